package app.pool;

/**
 * Holds two static lock objects, private to this class.
 */
public class PoolLock {

    private final static Object firstLock = new Object();
    private final static Object secondLock = new Object();

}
