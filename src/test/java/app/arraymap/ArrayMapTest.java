/*
 * Unit tests for ArrayMap, which keeps hashes sorted in hashes and each key and value side by side
 * in array, key at 2i and value at 2i + 1. The tests read those package-private arrays directly to
 * check layout, clearing of freed slots, shrinking and the reuse of freed arrays between maps. Key
 * forces hash collisions, and numbers builds the integer maps most tests start from.
 */
package app.arraymap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.junit.Test;

public class ArrayMapTest {

    /** A key whose hash code is given, so that several keys can share one. */
    private static final class Key {
        /**
         * Only name takes part in equality.
         */
        final String name;
        /**
         * Returned unchanged by hashCode, so any number of distinct keys can collide.
         */
        final int hash;

        Key(String name, int hash) {
            this.name = name;
            this.hash = hash;
        }

        /**
         * Two Keys with the same hash but different names stay distinct entries, which is what the
         * collision tests rely on.
         */
        @Override
        public boolean equals(Object o) {
            return o instanceof Key && ((Key) o).name.equals(name);
        }

        @Override
        public int hashCode() {
            return hash;
        }
    }

    /**
     * Maps i to "v" + i for every i in [from, to); to <= from gives an empty map.
     */
    private static ArrayMap<Integer, String> numbers(int from, int to) {
        ArrayMap<Integer, String> map = new ArrayMap<>();
        for (int i = from; i < to; i++) {
            map.put(i, "v" + i);
        }
        return map;
    }

    /**
     * put returns the old value, or null for a new key; indexOfKey is negative for a missing key
     * and otherwise an index that keyAt accepts.
     */
    @Test
    public void putGetAndLookUp() {
        ArrayMap<String, Integer> map = new ArrayMap<>();
        assertNull(map.put("a", 1));
        assertNull(map.put("b", 2));
        // Overwriting "a" returns 1 and leaves the size at 2.
        assertEquals(Integer.valueOf(1), map.put("a", 10));
        assertEquals(2, map.size());
        assertEquals(Integer.valueOf(10), map.get("a"));
        assertTrue(map.containsKey("b"));
        assertFalse(map.containsKey("c"));
        assertNull(map.get("c"));
        assertTrue(map.indexOfKey("c") < 0);
        assertEquals("b", map.keyAt(map.indexOfKey("b")));
    }

    @Test
    public void nullKeyBesideKeysOfHashZero() {
        ArrayMap<Object, String> map = new ArrayMap<>();
        // On an empty map the null key is reported missing.
        assertTrue(map.indexOfKey(null) < 0);
        map.put(new Key("zero", 0), "z");
        assertFalse(map.containsKey(null));
        map.put(null, "n");
        map.put(new Key("other", 0), "o");
        assertEquals("n", map.get(null));
        assertEquals("z", map.get(new Key("zero", 0)));
        assertEquals("o", map.get(new Key("other", 0)));
        // Replacing the null key's value returns "n" and adds no entry, so the size stays 3.
        assertEquals("n", map.put(null, "m"));
        assertEquals(3, map.size());
    }

    @Test
    public void keysOfEqualHashAreFoundOnBothSidesOfTheSearch() {
        ArrayMap<Key, Integer> map = new ArrayMap<>();
        map.put(new Key("low", 3), 0);
        for (int i = 1; i <= 7; i++) {
            map.put(new Key("k" + i, 5), i);
        }
        map.put(new Key("high", 9), 8);
        for (int i = 1; i <= 7; i++) {
            assertEquals(Integer.valueOf(i), map.get(new Key("k" + i, 5)));
        }
        assertEquals(Integer.valueOf(0), map.get(new Key("low", 3)));
        assertEquals(Integer.valueOf(8), map.get(new Key("high", 9)));
        // A missing key of a shared hash is inserted after that run, before the higher hash.
        assertEquals(~8, map.indexOfKey(new Key("k8", 5)));
        map.put(new Key("k8", 5), 88);
        // Inserting k8 at index 8 moves high from 8 to 9.
        assertEquals(new Key("high", 9), map.keyAt(9));
    }

    @Test
    public void removeKeepsOrderAndEmpties() {
        ArrayMap<Integer, String> map = numbers(0, 5);
        assertEquals("v2", map.remove(2));
        // A second remove of the same key returns null.
        assertNull(map.remove(2));
        assertEquals("v0", map.removeAt(0));
        assertEquals(3, map.size());
        assertEquals(Integer.valueOf(1), map.keyAt(0));
        assertEquals(Integer.valueOf(3), map.keyAt(1));
        assertEquals("v4", map.valueAt(2));
        // Slots 6 and 7 held the fourth pair before the removals; once entries shift down they
        // must be nulled.
        assertNull(map.array[6]);
        assertNull(map.array[7]);

        map.remove(1);
        map.remove(3);
        map.remove(4);
        assertTrue(map.isEmpty());
        assertEquals("{}", map.toString());
        // Emptying through remove drops back to a zero-length hashes array.
        assertEquals(0, map.hashes.length);
    }

    @Test
    public void removingMostEntriesShrinksArrays() {
        ArrayMap<Integer, String> map = numbers(0, 13);
        // The test expects a capacity of 18 after 13 puts.
        assertEquals(18, map.hashes.length);
        // Removes 0, 2, 4, 6 and 8, then 12, 11, 10 and 9: 9 of the 13 entries, leaving 1, 3, 5
        // and 7.
        for (int i = 0; i < 9; i += 2) {
            map.remove(i);
        }
        for (int i = 12; i > 8; i--) {
            map.remove(i);
        }
        // 4 entries left, and capacity has shrunk from 18 to 8.
        assertEquals(8, map.hashes.length);
        assertEquals(4, map.size());
        assertEquals("{1=v1, 3=v3, 5=v5, 7=v7}", map.toString());
    }

    @Test
    public void indexAccess() {
        ArrayMap<Integer, String> map = numbers(0, 3);
        assertEquals(Integer.valueOf(1), map.keyAt(1));
        assertEquals("v1", map.valueAt(1));
        // setValueAt returns the value it replaced.
        assertEquals("v1", map.setValueAt(1, null));
        // A null value leaves the key present: get gives null while containsKey stays true.
        assertNull(map.get(1));
        assertTrue(map.containsKey(1));
        assertTrue(map.containsValue(null));
        assertTrue(map.containsValue("v2"));
        assertFalse(map.containsValue("v1"));
        // A map holding no null values reports containsValue(null) false.
        assertFalse(numbers(0, 3).containsValue(null));
    }

    @Test
    public void ensureCapacityKeepsEntriesAndClearEmpties() {
        ArrayMap<Integer, String> map = numbers(0, 3);
        // ensureCapacity(20) gives exactly 20 hashes and keeps the three entries in order.
        map.ensureCapacity(20);
        assertEquals(20, map.hashes.length);
        assertEquals("{0=v0, 1=v1, 2=v2}", map.toString());
        map.put(3, "v3");
        map.clear();
        assertTrue(map.isEmpty());
        assertNull(map.get(0));
        // clear returns to a zero-length hashes array.
        assertEquals(0, map.hashes.length);
    }

    @Test
    public void freedArraysOfFourAndEightAreReusedEmpty() {
        ArrayMap<Integer, String> small = numbers(0, 4);
        ArrayMap<Integer, String> base = numbers(0, 8);
        Object[] smallArray = small.array;
        int[] smallHashes = small.hashes;
        Object[] baseArray = base.array;
        small.clear();
        base.clear();

        ArrayMap<Integer, String> next = numbers(10, 11);
        assertSame(smallArray, next.array);
        assertSame(smallHashes, next.hashes);
        // A capacity of 4 uses an 8-slot array; only the new pair may be set, and the six stale
        // slots from small must be null.
        assertArrayEquals(new Object[] {10, "v10", null, null, null, null, null, null}, next.array);
        // Growing to 8 takes base's freed 16-slot array.
        next.ensureCapacity(8);
        assertSame(baseArray, next.array);
        assertEquals("{10=v10}", next.toString());
        // From slot 2 on, nothing of base's 8 old pairs may remain.
        for (int i = 2; i < next.array.length; i++) {
            assertNull(next.array[i]);
        }
    }

    @Test
    public void equalsHashCodeAndToString() {
        ArrayMap<String, Integer> map = new ArrayMap<>();
        map.put("a", 1);
        map.put("b", null);
        ArrayMap<String, Integer> same = new ArrayMap<>();
        same.put("b", null);
        same.put("a", 1);
        HashMap<String, Integer> hashMap = new HashMap<>();
        hashMap.put("a", 1);
        hashMap.put("b", null);

        assertTrue(map.equals(same));
        assertTrue(map.equals(hashMap));
        assertEquals(same.hashCode(), map.hashCode());
        assertEquals(hashMap.hashCode(), map.hashCode());

        // A differing value for one key breaks equality.
        hashMap.put("a", 2);
        assertFalse(map.equals(hashMap));
        hashMap.remove("b");
        hashMap.put("c", 1);
        hashMap.put("a", 1);
        // hashMap is now {a=1, c=1}: the same size 2, but c in place of b.
        assertFalse(map.equals(hashMap));
        same.put("c", 3);
        // same is {a=1, b=null, c=3}: size 3 against 2.
        assertFalse(map.equals(same));
        same.remove("b");
        // same is {a=1, c=3}: size 2, but its key set differs.
        assertFalse(map.equals(same));
        assertNotEquals(map, "a=1");

        ArrayMap<String, Object> self = new ArrayMap<>();
        // A map that holds itself as a value prints "(this Map)" instead of recursing.
        self.put("me", self);
        self.put("x", "y");
        assertTrue(self.toString().contains("me=(this Map)"));
        // Entries print in index order, here "a" before "b".
        assertEquals("{a=1, b=null}", map.toString());
    }
}
