/*
 * Holds shared zero-length arrays and a binary search that finds a hash in a sorted int array or
 * gives its insertion point.
 */
package app.arraymap;

/**
 * Empty arrays shared by every empty map, and the binary search over sorted hashes.
 */
class ContainerHelpers {

    static final int[] EMPTY_INTS = new int[0];
    static final Object[] EMPTY_OBJECTS = new Object[0];

    /**
     * Returns the index of value in array[0..size), or the complement of its insertion point.
     */
    static int binarySearch(int[] array, int size, int value) {
        int lo = 0;
        int hi = size - 1;
        while (lo <= hi) {
            // The unsigned shift keeps the midpoint correct even when lo + hi overflows int.
            final int mid = (lo + hi) >>> 1;
            final int midVal = array[mid];
            if (midVal < value) {
                lo = mid + 1;
            } else if (midVal > value) {
                hi = mid - 1;
            } else {
                return mid;
            }
        }
        // ~lo is always negative: a miss at insertion point 0 gives -1, size 0 gives -1 at once,
        // and ~result recovers the point.
        return ~lo;
    }
}
