/*
 * Declares two private static final Object instances, reachable from no code outside this class.
 */
package app.arraymap;

/**
 * Holds two static lock objects, private to this class.
 */
public class CacheLock {

    private final static Object firstLock = new Object();
    private final static Object secondLock = new Object();

}
