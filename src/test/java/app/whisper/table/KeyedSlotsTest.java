/*
 * Checks KeyedSlots.sameAt slot by slot against an earlier KeyedSlots. A null earlier set does not
 * match. A slot matches when it holds the same key and the same value object, and two null slots
 * match too. Replacing the key in the passed array changes the answer, while replacing the value
 * there does not.
 */
package app.whisper.table;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import k0.d0_2;
import s0.b0_2;

import org.junit.Test;

public class KeyedSlotsTest {
    @Test
    public void sameAtComparesKeyAndValue() {
        b0_2 key = new b0_2();
        KeepAliveSupport value = new KeepAliveSupport();
        b0_2[] keys = {key, null, key};
        KeepAliveSupport[] values = {value, null, value};
        KeyedSlots slots = new KeyedSlots(keys, values, new d0_2(), null);
        KeyedSlots prev = new KeyedSlots(new b0_2[] {key, null, key},
                new KeepAliveSupport[] {value, null, new KeepAliveSupport()}, new d0_2(), null);

        assertFalse(slots.sameAt(null, 0));
        assertTrue(slots.sameAt(prev, 0));
        assertTrue(slots.sameAt(prev, 1));
        assertFalse(slots.sameAt(prev, 2));
        values[0] = new KeepAliveSupport();
        assertTrue(slots.sameAt(prev, 0));
        keys[0] = new b0_2();
        assertFalse(slots.sameAt(prev, 0));
    }
}
