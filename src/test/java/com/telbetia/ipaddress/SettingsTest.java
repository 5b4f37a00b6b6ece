/*
 * Robolectric tests for the Settings activity: the status shown on its reload button, the result
 * it sets as a widget configuration screen, its location request with code 250 and when a grant
 * closes it, widget pinning from the button, and IntentResolver. One LookupServer, started for the
 * whole class, answers the app's address lookups through the ipaddress.lookup property. Tests that
 * point that property elsewhere restore it in finally, so that later tests reach the server again.
 */
package com.telbetia.ipaddress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Button;

import com.sun.net.httpserver.HttpServer;
import com.telbetia.ipaddress.host.LookupServer;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Passed to onRequestPermissionsResult as the permissions the screen asked for.
     */
    private static final String[] FINE = {Manifest.permission.ACCESS_FINE_LOCATION};
    /**
     * Shared by every test in the class and stopped once in stopLookup.
     */
    private static HttpServer lookup;
    private Application app;

    @BeforeClass
    public static void startLookup() throws Exception {
        // LookupServer.start also points ipaddress.lookup at this server, so every lookup in the
        // class goes to it.
        lookup = LookupServer.start();
    }

    @AfterClass
    public static void stopLookup() {
        lookup.stop(0);
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * setup() drives the activity through create, start and resume, so whatever onCreate requests
     * has already happened when this returns.
     */
    private Settings open(Intent intent) {
        return Robolectric.buildActivity(Settings.class, intent).setup().get();
    }

    /**
     * Opens the screen as a configuration step for the given widget id.
     */
    private Settings openForWidget(int widgetId) {
        return open(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setPackage(app.getPackageName())
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
    }

    @Test
    public void launcherOpensScreenWithStatusAndAsksForLocation() throws Exception {
        Settings settings = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));

        Button reload = settings.findViewById(R.id.reload);
        // The server echoes the caller's address, here loopback, so the last line of the status is
        // 127.0.0.1.
        String status = BaseWidgetService.getNetworkStatus(app);
        assertTrue(status.endsWith("\n127.0.0.1"));
        // The button gets its text from a lookup off the main thread, so wait for it.
        Await.until(() -> reload.length() > 0);
        assertEquals(status, reload.getText().toString());
        ShadowActivity shadow = shadowOf(settings);
        // Opened without a widget id, the screen still sets RESULT_OK, with INVALID_APPWIDGET_ID
        // in the result intent.
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(AppWidgetManager.INVALID_APPWIDGET_ID, shadow.getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertEquals(250, shadow.getLastRequestedPermission().requestCode);
        assertEquals(FINE[0], shadow.getLastRequestedPermission().requestedPermissions[0]);

        // Granted from the launcher: the screen stays.
        settings.onRequestPermissionsResult(250, FINE, new int[] {PackageManager.PERMISSION_GRANTED});
        assertFalse(settings.isFinishing());
    }

    @Test
    public void screenOpensWhileLookupIsPending() throws Exception {
        // Non-null here because startLookup set it, which matters since setProperty throws on
        // null.
        String working = System.getProperty("ipaddress.lookup");
        try {
            Button reload;
            // The socket is bound and queues connections but never answers, so the lookup stays
            // pending.
            try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
                System.setProperty("ipaddress.lookup", "http://127.0.0.1:" + silent.getLocalPort() + "/");
                reload = open(new Intent()).findViewById(R.id.reload);
                // The button is still empty when setup returns.
                assertEquals(0, reload.length());
            }
            // Lets the failed lookup finish before the next test.
            Await.until(() -> reload.length() > 0);
        } finally {
            System.setProperty("ipaddress.lookup", working);
        }
    }

    @Test
    public void configurationReportsWidgetAndClosesOnlyOnGrant() {
        // Opened for widget 7, the result intent carries that id.
        Settings settings = openForWidget(7);
        assertEquals(7, shadowOf(settings).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));

        // A denial keeps the screen open; only a grant finishes it.
        settings.onRequestPermissionsResult(250, FINE, new int[] {PackageManager.PERMISSION_DENIED});
        assertFalse(settings.isFinishing());
        settings.onRequestPermissionsResult(250, FINE, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(settings.isFinishing());
    }

    @Test
    public void grantedLocationIsNotAskedAgainAndOtherRequestsRecheckIt() {
        shadowOf(app).grantPermissions(FINE);
        Settings settings = openForWidget(7);
        assertNull(shadowOf(settings).getLastRequestedPermission());

        // Any result callback, even one with code 1 and empty arrays, makes the screen check the
        // permission again and finish because it holds.
        settings.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void buttonPinsWidgetWhereSupported() {
        shadowOf(AppWidgetManager.getInstance(app)).setRequestPinAppWidgetSupported(true);
        Settings settings = open(new Intent());

        settings.findViewById(R.id.reload).performClick();
        assertEquals(1, Settings.countWidgets(app));
        Intent callback = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(Settings.class.getName(), callback.getComponent().getClassName());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void buttonShowsNotSupportedWhereLauncherCannotPin() {
        shadowOf(AppWidgetManager.getInstance(app)).setRequestPinAppWidgetSupported(false);
        Settings settings = open(new Intent());

        settings.findViewById(R.id.reload).performClick();
        assertEquals("Not supported", ShadowToast.getTextOfLatestToast());
        assertEquals(0, Settings.countWidgets(app));
        assertFalse(settings.isFinishing());
    }

    @Test
    public void resolveExplicitIntentAimsAtMatchingReceiverOnly() {
        Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra("k", 5);
        Intent explicit = IntentResolver.resolveExplicitIntent(app, update);
        assertEquals(IpAddressWidgetProvider.class.getName(), explicit.getComponent().getClassName());
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, explicit.getAction());
        assertEquals(5, explicit.getIntExtra("k", 0));

        Intent unmatched = new Intent("com.telbetia.ipaddress.NOTHING");
        assertSame(unmatched, IntentResolver.resolveExplicitIntent(app, unmatched));
        assertSame(unmatched, IntentResolver.resolveExplicitIntent(null, unmatched));
    }
}
