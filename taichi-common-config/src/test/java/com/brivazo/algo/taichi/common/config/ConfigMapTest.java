/*
 * Exercises ConfigMap through its public API. The first test checks how mutable and immutable maps
 * copy, guard and share content, nested maps included. The second checks typed reads, their
 * defaults and their failures. Each test builds its own map, so they share no state.
 */
package com.brivazo.algo.taichi.common.config;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConfigMapTest {

    @Test
    void mutableAndImmutableMapsGuardTheirContent() {
        Map<String, Object> nested = new HashMap<>();
        nested.put("port", 2181);
        Map<String, Object> source = new HashMap<>();
        source.put("zk", nested);

        // newMutableConfigMap copies source, so the put below must not reach it.
        ConfigMap mutable = ConfigMap.newMutableConfigMap(source);
        mutable.put("host", "127.0.0.1");
        assertFalse(source.containsKey("host"), "a mutable map copies its source");
        // Blank keys and null values are refused with IllegalArgumentException, while get(null)
        // just yields null.
        assertThrows(IllegalArgumentException.class, () -> mutable.put(" ", "x"));
        assertThrows(IllegalArgumentException.class, () -> mutable.put("k", null));
        assertNull(mutable.get(null));

        // The immutable map equals the mutable one with the same hash, refuses put and remove, and
        // returns itself when converted again.
        ConfigMap immutable = mutable.toImmutableConfigMap();
        assertTrue(immutable.isImmutable());
        assertThrows(UnsupportedOperationException.class, () -> immutable.put("a", "b"));
        assertThrows(UnsupportedOperationException.class, () -> immutable.remove("host"));
        assertEquals(mutable, immutable);
        assertEquals(mutable.hashCode(), immutable.hashCode());
        assertSame(immutable, immutable.toImmutableConfigMap());

        // Nested maps follow their parent. Read through the immutable map they are immutable. Read
        // through the mutable map, getConfigMap hands out a copy, so writing 2182 leaves the
        // stored 2181 intact.
        ConfigMap zk = immutable.getConfigMap("zk");
        assertTrue(zk.isImmutable());
        assertEquals(2181, zk.getIntValue("port"));
        assertThrows(UnsupportedOperationException.class, () -> zk.put("port", 1));
        ConfigMap zkMutable = mutable.getConfigMap("zk");
        zkMutable.put("port", 2182);
        assertEquals(2181, mutable.getConfigMap("zk").getIntValue("port"), "a nested mutable map is a copy");

        // The removal shows through the immutable map, so it shares the content instead of copying
        // it.
        mutable.remove("host");
        assertFalse(immutable.containsKey("host"), "the immutable view shows later changes");
        assertTrue(immutable.toString().startsWith("ImmutableConfigMap{"));
    }

    @Test
    void typedReadsConvertOrFail() {
        ConfigMap map = ConfigMap.newMutableConfigMap();
        // Values are stored as given and converted on read: "12" reads back as 12 and still as
        // "12" from getString, and the int 7 reads as 7L.
        map.put("int", "12");
        map.put("long", 7);
        map.put("bool", "TRUE");
        map.put("double", "0.25");
        map.put("byte", "300");
        map.put("roles", "server, pre-server");
        map.put("list", Arrays.asList(1, 2));
        map.put("state", "BLOCKED");

        assertEquals(12, map.getIntValue("int"));
        assertEquals(7L, map.getLongValue("long"));
        assertTrue(map.getBooleanValue("bool"));
        assertEquals(0.25, map.getDoubleValue("double"));
        assertEquals("12", map.getString("int"));
        // getStringList splits a string on the given regex, and turns a list into the strings of
        // its elements.
        assertEquals(Arrays.asList("server", "pre-server"), map.getStringList("roles", ",\\s*"));
        assertEquals(Arrays.asList("1", "2"), map.getStringList("list"));
        // convert parses an enum constant from its name and returns the default when the key is
        // missing.
        assertEquals(Thread.State.BLOCKED, map.convert(Thread.State.class, "state", Thread.State.NEW));
        assertEquals(Thread.State.NEW, map.convert(Thread.State.class, "missing", Thread.State.NEW));

        // Default-taking getters fall back on a missing key and also on a value that does not fit,
        // as with "300" for a byte. Optional getters return null. Plain getters throw
        // NoSuchElementException for a missing key, and a RuntimeException naming key and value
        // when conversion fails.
        assertEquals(5, map.getIntValue("missing", 5));
        assertEquals((byte) 1, map.getByteValue("byte", (byte) 1), "a value out of range falls back to the default");
        assertNull(map.getIntegerOptional("missing"));
        assertThrows(NoSuchElementException.class, () -> map.getInteger("missing"));
        RuntimeException bad = assertThrows(RuntimeException.class, () -> map.getByte("byte"));
        assertEquals("Format key[byte] with value [300] failed!", bad.getMessage());
    }
}
