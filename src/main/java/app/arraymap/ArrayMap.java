/*
 * Maps keys to values with two arrays instead of hash buckets. hashes holds each key's hash code,
 * and array holds the matching key and value side by side, so entry i lives at hashes[i],
 * array[2i] and array[2i+1]. A lookup binary-searches hashes, then scans the run of equal hashes
 * for an equal key. put inserts at the position that search reports and grows capacity by half;
 * removeAt closes the gap and may shrink. Arrays of capacity 4 and 8 are recycled through two
 * static pools shared by all instances, and mutating methods compare count before and after to
 * report concurrent changes.
 */
package app.arraymap;

import java.util.ConcurrentModificationException;
import java.util.Map;

public class ArrayMap<K, V> {

    /**
     * Capacities 8 and its half, 4, are the only sizes that freeArrays pools and that allocArrays
     * takes from the pools. CACHE_SIZE caps each pool at 10 recycled arrays.
     */
    private static final int BASE_SIZE = 8;
    private static final int CACHE_SIZE = 10;

    /**
     * Head of a linked stack of freed Object arrays whose hash capacity is 4. In each one, slot 0
     * points to the next freed array and slot 1 holds its int[] of hashes. It is read and written
     * only while holding the CacheLock.class lock.
     */
    static Object[] smallCachePool;
    static int smallCacheSize;
    
    /**
     * Same kind of stack as smallCachePool, for arrays whose hash capacity is 8.
     */
    static Object[] baseCachePool;
    static int baseCacheSize;

    /**
     * Only the first count entries are live; the rest of each array is spare capacity and holds
     * null. A null key is stored with hash 0.
     */
    int[] hashes = ContainerHelpers.EMPTY_INTS;
    Object[] array = ContainerHelpers.EMPTY_OBJECTS;
    int count = 0;

    /**
     * Sets hashes to capacity n and array to twice that. For n of 8 or 4 it first pops the
     * matching pool: the popped Object array becomes array, its slot 0 becomes the new pool head,
     * and its slot 1 supplies hashes. Both slots are then cleared so the link does not appear as a
     * key or value. Any other n, or an empty pool, allocates fresh arrays. The fields are replaced
     * without copying, so callers must keep the old arrays to copy from.
     */
    private void allocArrays(final int n) {
        if (n == BASE_SIZE) {
            synchronized (CacheLock.class) {
                if (baseCachePool != null) {
                    final Object[] x = baseCachePool;
                    array = x;
                    baseCachePool = (Object[]) x[0];
                    hashes = (int[]) x[1];
                    x[1] = null;
                    x[0] = null;
                    baseCacheSize--;
                    return;
                }
            }
        } else if (n == (BASE_SIZE >> 1)) {
            synchronized (CacheLock.class) {
                if (smallCachePool != null) {
                    final Object[] x = smallCachePool;
                    array = x;
                    smallCachePool = (Object[]) x[0];
                    hashes = (int[]) x[1];
                    x[1] = null;
                    x[0] = null;
                    smallCacheSize--;
                    return;
                }
            }
        }

        hashes = new int[n];
        array = new Object[n << 1];
    }

    /**
     * If hashes is shorter than n, as when the arrays are replaced during a call, the index error
     * is rethrown as ConcurrentModificationException.
     */
    private static int binarySearchHashes(final int[] hashes, final int n, final int hash) {
        try {
            return ContainerHelpers.binarySearch(hashes, n, hash);
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new ConcurrentModificationException();
        }
    }

    /**
     * Pushes arrays of hash capacity 8 or 4 onto the matching pool unless that pool already holds
     * 10; other capacities, and arrays beyond the cap, are left to the garbage collector. Slots 2
     * through 2*size-1 are nulled so pooled arrays keep no keys or values. For size 3 that clears
     * indices 5 down to 2, while slots 0 and 1 are overwritten with the link and the hashes. The
     * caller must stop using these arrays.
     */
    private static void freeArrays(final int[] hashes, final Object[] array, final int size) {
        if (hashes.length == BASE_SIZE) {
            synchronized (CacheLock.class) {
                if (baseCacheSize < CACHE_SIZE) {
                    array[0] = baseCachePool;
                    array[1] = hashes;
                    for (int i = (size << 1) - 1; i >= 2; i--) {
                        array[i] = null;
                    }
                    baseCachePool = array;
                    baseCacheSize++;
                }
            }
        } else if (hashes.length == (BASE_SIZE >> 1)) {
            synchronized (CacheLock.class) {
                if (smallCacheSize < CACHE_SIZE) {
                    array[0] = smallCachePool;
                    array[1] = hashes;
                    for (int i = (size << 1) - 1; i >= 2; i--) {
                        array[i] = null;
                    }
                    smallCachePool = array;
                    smallCacheSize++;
                }
            }
        }
    }

    /**
     * Grows only when the current capacity is below minimumCapacity; a smaller request does
     * nothing. It copies the live entries into the new arrays and returns the old ones to the
     * pool. count is checked afterwards so that a change made while copying is reported.
     */
    public void ensureCapacity(final int minimumCapacity) {
        final int osize = count;
        final int[] ohashes = hashes;
        if (ohashes.length < minimumCapacity) {
            final Object[] oarray = array;
            allocArrays(minimumCapacity);
            if (count > 0) {
                System.arraycopy(ohashes, 0, hashes, 0, osize);
                System.arraycopy(oarray, 0, array, 0, osize << 1);
            }
            freeArrays(ohashes, oarray, osize);
        }
        if (count != osize)
            throw new ConcurrentModificationException();
    }

    /**
     * Installs the empty arrays and a zero count before freeing the old arrays, so the map never
     * points at arrays already sitting in a pool. A count above zero afterwards means a put ran in
     * between.
     */
    public void clear() {
        final int osize = count;
        if (osize > 0) {
            final int[] ohashes = hashes;
            final Object[] oarray = array;
            hashes = ContainerHelpers.EMPTY_INTS;
            array = ContainerHelpers.EMPTY_OBJECTS;
            count = 0;
            freeArrays(ohashes, oarray, osize);
        }
        if (count > 0)
            throw new ConcurrentModificationException();
    }

    public boolean containsKey(final Object key) { return indexOfKey(key) >= 0; }

    public boolean containsValue(final Object value) { return indexOfValue(value) >= 0; }

    /**
     * key must not be null; indexOfKey sends null to indexOfNull. A miss from the binary search is
     * returned as is. If the hash exists but no key in its run is equal, the result is ~end, where
     * end is one past the run, so put places a colliding key after the others. Example: with
     * hashes [3, 5, 5, 9], an unequal key of hash 5 checks indices 1 and 2, stops at end 3 and
     * returns ~3, which is -4.
     */
    int indexOf(final Object key, final int hash) {
        final int n = count;
        if (n == 0)
            return -1;

        final int index = binarySearchHashes(hashes, n, hash);
        
        if (index < 0 || key.equals(array[index << 1]))
            return index;

        int end;
        for (end = index + 1; end < n && hashes[end] == hash; end++) {
            if (key.equals(array[end << 1]))
                return end;
        }

        int i = index - 1;
        while (i >= 0 && hashes[i] == hash) {
            if (key.equals(array[i << 1]))
                return i;
            i--;
        }

        return ~end;
    }
    
    /**
     * Another ArrayMap and any java.util.Map are handled the same way: sizes must match, then each
     * entry's value must equal the other map's value for the same key. A null value matches only
     * if the other map actually contains the key, not merely returns null for it. A
     * NullPointerException or ClassCastException from the other map's lookups makes the maps
     * unequal instead of failing.
     */
    @SuppressWarnings("unchecked")
    @Override
    public boolean equals(final Object o) {
        if (this == o)
            return true;
        if (o instanceof ArrayMap) {
            final ArrayMap<K, V> map = (ArrayMap<K, V>) o;
            if (size() != map.size())
                return false;
            try {
                for (int i = 0; i < count; i++) {
                    final K key = keyAt(i);
                    final V mine = valueAt(i);
                    final Object theirs = map.get(key);
                    if (mine == null) {
                        if (theirs != null || !map.containsKey(key))
                            return false;
                    } else if (!mine.equals(theirs)) {
                        return false;
                    }
                }
            } catch (NullPointerException | ClassCastException ignored) {
                return false;
            }
            return true;
        } else if (o instanceof Map) {
            final Map<K, V> map = (Map<K, V>) o;
            if (size() != map.size())
                return false;
            try {
                for (int i = 0; i < count; i++) {
                    final K key = keyAt(i);
                    final V mine = valueAt(i);
                    final Object theirs = map.get(key);
                    if (mine == null) {
                        if (theirs != null || !map.containsKey(key))
                            return false;
                    } else if (!mine.equals(theirs)) {
                        return false;
                    }
                }
            } catch (NullPointerException | ClassCastException ignored) {
                return false;
            }
            return true;
        }
        return false;
    }

    public int indexOfKey(final Object key) {
        return key == null ? indexOfNull() : indexOf(key, key.hashCode());
    }

    /**
     * Same search as indexOf, but for the null key. put stores it under hash 0, and it is matched
     * by identity rather than equals.
     */
    int indexOfNull() {
        final int n = count;
        if (n == 0)
            return -1;

        final int index = binarySearchHashes(hashes, n, 0);
        
        if (index < 0 || array[index << 1] == null) {
            return index;
        }

        int end;
        for (end = index + 1; end < n && hashes[end] == 0; end++) {
            if (array[end << 1] == null)
                return end;
        }

        int i = index - 1;
        while (i >= 0 && hashes[i] == 0) {
            if (array[i << 1] == null)
                return i;
            i--;
        }

        return ~end;
    }

    @SuppressWarnings("unchecked")
    public V get(final Object key) {
        final int index = indexOfKey(key);
        return index >= 0 ? (V) array[(index << 1) + 1] : null;
    }

    /**
     * Scans the value slots, the odd indices below 2*count, in entry order and returns the first
     * match as an entry index; slot 5, for example, is entry 2. A null value matches by identity,
     * others by equals. Each call is a linear pass.
     */
    int indexOfValue(final Object value) {
        final int n = count * 2;
        final Object[] arr = array;
        
        if (value == null) {
            for (int i = 1; i < n; i += 2) {
                if (arr[i] == null)
                    return i >> 1;
            }
        } else {
            for (int i = 1; i < n; i += 2) {
                if (value.equals(arr[i]))
                    return i >> 1;
            }
        }
        
        return -1;
    }
    
    /**
     * For each entry, adds the stored key hash XOR the value's hash, with a null value giving 0. A
     * null key is stored with hash 0, so the sum equals the formula java.util.Map specifies, and
     * equal maps of either kind hash alike.
     */
    @Override
    public int hashCode() {
        final int[] hashes = this.hashes;
        final Object[] array = this.array;
        int result = 0;
        for (int i = 0, v = 1, s = count; i < s; i++, v += 2) {
            final Object value = array[v];
            result += hashes[i] ^ (value == null ? 0 : value.hashCode());
        }
        return result;
    }
    
    /**
     * index must be below count. Above it, the spare slots return null; past capacity, the array
     * access throws.
     */
    @SuppressWarnings("unchecked")
    public K keyAt(final int index) { return (K) array[index << 1]; }
    
    public boolean isEmpty() { return count <= 0; }

    /**
     * Removes entry index and returns its value. When it is the only entry, the arrays go back to
     * the pool and the map reverts to the empty arrays. Otherwise, if capacity exceeds 8 and the
     * map is under a third full, entries move into smaller arrays around the removed one. The new
     * size is 1.5 times the entry count, or 8 for up to 8 entries: capacity 30 with 9 entries
     * gives 9 + 4 = 13. In the remaining case the tail shifts left in place.
     */
    @SuppressWarnings("unchecked")
    public V removeAt(final int index) {
        final Object[] array = this.array;
        final int oldval = index << 1;
        final Object old = array[oldval + 1];
        final int osize = count;
        final int nsize;
        
        if (osize <= 1) {
            freeArrays(hashes, array, osize);
            hashes = ContainerHelpers.EMPTY_INTS;
            this.array = ContainerHelpers.EMPTY_OBJECTS;
            nsize = 0;
        } else {
            nsize = osize - 1;
            final int[] ohashes = hashes;
            
            if (ohashes.length > BASE_SIZE && osize < ohashes.length / 3) {
                final int n = osize > BASE_SIZE ? osize + (osize >> 1) : BASE_SIZE;
                
                allocArrays(n);
                
                // The copy lengths below come from osize, so a changed count must stop the copy.
                if (osize != count) {
                    throw new ConcurrentModificationException();
                }

                if (index > 0) {
                    System.arraycopy(ohashes, 0, hashes, 0, index);
                    System.arraycopy(array, 0, this.array, 0, oldval);
                }
                
                if (index < nsize) {
                    System.arraycopy(ohashes, index + 1, hashes, index, nsize - index);
                    System.arraycopy(array, (index + 1) << 1, this.array, oldval, (nsize - index) << 1);
                }
            } else {
                if (index < nsize) {
                    System.arraycopy(ohashes, index + 1, ohashes, index, nsize - index);
                    System.arraycopy(this.array, (index + 1) << 1, this.array, oldval, (nsize - index) << 1);
                }
                
                // Nulls the vacated last pair so the array keeps no reference to the moved entry.
                this.array[nsize << 1] = null;
                this.array[(nsize << 1) + 1] = null;
            }
        }
        
        if (osize != count)
            throw new ConcurrentModificationException();
        
        count = nsize;
        
        return (V) old;
    }
    
    /**
     * Changes only the value, leaving the key and hash in place, and returns the previous value.
     */
    @SuppressWarnings("unchecked")
    public V setValueAt(final int index, final V value) {
        final int oldval = (index << 1) + 1;
        final Object[] array = this.array;
        final Object old = array[oldval];
        array[oldval] = value;
        return (V) old;
    }
    
    @SuppressWarnings("unchecked")
    public V valueAt(final int index) { return (V) array[(index << 1) + 1]; }

    /**
     * When the key exists, the value is replaced and the old one returned. Otherwise the entry is
     * inserted at ~index, the position the search reported, and null is returned.
     */
    @SuppressWarnings("unchecked")
    public V put(final K key, final V value) {
        final int osize = count;
        final int hash;
        final int index;
        
        if (key == null) {
            hash = 0;
            index = indexOfNull();
        } else {
            hash = key.hashCode();
            index = indexOf(key, hash);
        }
        
        if (index >= 0) {
            final int oldval = (index << 1) + 1;
            final Object[] array = this.array;
            final Object old = array[oldval];
            array[oldval] = value;
            return (V) old;
        }
        
        final int n = ~index;
        final int[] ohashes = hashes;
        
        if (osize >= ohashes.length) {
            // Growth rule: from 8 entries up, capacity grows by half, so 8 becomes 12 and 12
            // becomes 18. From 4 to 7 entries it jumps to 8, and below 4 it becomes 4. Only full
            // arrays grow, so the first put on an empty map allocates capacity 4.
            final int nsize = osize >= BASE_SIZE ? osize + (osize >> 1) : osize >= (BASE_SIZE >> 1) ? BASE_SIZE : (BASE_SIZE >> 1);
            final Object[] oarray = array;
            
            allocArrays(nsize);
            
            if (osize != count) {
                throw new ConcurrentModificationException();
            }
            
            if (hashes.length > 0) {
                System.arraycopy(ohashes, 0, hashes, 0, ohashes.length);
                // Copies the whole old arrays before they go back to the pool, where freeArrays
                // clears them.
                System.arraycopy(oarray, 0, array, 0, oarray.length);
            }
            
            freeArrays(ohashes, oarray, osize);
        }
        
        // Opens slot n by shifting entries n through osize-1 one place right. Appending at the end
        // needs no shift.
        if (n < osize) {
            System.arraycopy(hashes, n, hashes, n + 1, osize - n);
            System.arraycopy(array, n << 1, array, (n + 1) << 1, (count - n) << 1);
        }
        
        // A changed count or an insertion point outside hashes is reported as a concurrent change
        // before anything is written.
        if (osize != count || n >= hashes.length) {
            throw new ConcurrentModificationException();
        }
        
        hashes[n] = hash;
        array[n << 1] = key;
        array[(n << 1) + 1] = value;
        count++;
        return null;
    }

    /**
     * Returns null both when key is absent and when it mapped to null.
     */
    public V remove(final Object key) {
        final int index = indexOfKey(key);
        return index >= 0 ? removeAt(index) : null;
    }

    public int size() { return count; }

    /**
     * The estimate of 28 characters per entry only sizes the builder. A key or value that is this
     * map itself prints as (this Map) instead of recursing.
     */
    @Override
    public String toString() {
        if (isEmpty())
            return "{}";

        StringBuilder buffer = new StringBuilder(count * 28);
        buffer.append('{');
        
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                buffer.append(", ");
            }
            final K key = keyAt(i);
            if (key != this) {
                buffer.append(key);
            } else {
                buffer.append("(this Map)");
            }
            buffer.append('=');
            final V value = valueAt(i);
            if (value != this) {
                buffer.append(value);
            } else {
                buffer.append("(this Map)");
            }
        }
        buffer.append('}');
        return buffer.toString();
    }

}
