/*
 * Test helper that polls a condition while draining the Robolectric main looper, so that results
 * posted from background threads reach the views.
 */
package com.telbetia.ipaddress;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Waits for work that the app runs off the main thread. */
class Await {

    /** Runs the main looper until done holds, for up to 10 s. */
    static void until(BooleanSupplier done) throws InterruptedException {
        // 200 rounds of 50 ms; it returns silently on timeout, so callers assert afterwards.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
