/*
 * Checks WeakMultiMap's value-moving and removal operations with plain Object values held in
 * locals for the whole test.
 */
package com.melnovan.common.multimap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WeakMultiMapTest {

    @Test
    public void setExclusiveMovesTheValueAndDropsEmptiedKeys() {
        WeakMultiMap<String, Object> map = new WeakMultiMap<>();
        Object listener = new Object();
        map.add("a", listener);
        map.add("b", listener);
        map.add("b", new Object());

        // listener sat under "a" and "b"; afterwards "a" is empty and dropped, "b" keeps only the
        // other object, and "c" holds listener.
        map.setExclusive("c", listener);

        assertFalse(map.containsKey("a"));
        assertEquals(1, map.countOf("b"));
        assertEquals(1, map.countOf("c"));
        assertTrue(map.containsValue(listener));
    }

    @Test
    public void removeValueEverywhereCountsEachRemoval() {
        WeakMultiMap<String, Object> map = new WeakMultiMap<>();
        Object listener = new Object();
        map.add("a", listener);
        map.add("b", listener);

        // Returns 2, one for each key the value was removed from.
        assertEquals(2, map.removeValueEverywhere(listener));
        assertFalse(map.containsValue(listener));
    }
}
