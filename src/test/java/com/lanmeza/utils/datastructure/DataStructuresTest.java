/*
 * JUnit 4 checks of four structures in this package: a JSON wrapper read through typed getters, a
 * bit map walked with callbacks, a queue that feeds an observer, and a linked list that removes by
 * value. Each test builds its own instance, so no state is shared and the tests can run in any
 * order.
 */
package com.lanmeza.utils.datastructure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class DataStructuresTest {

    @Test
    public void jsonWrapsNestedMapsAndConvertsNumbers() {
        // The input mixes a nested object, an array of objects and a price held as text, and age
        // is written as 41.0, so the integer getters must convert a decimal number.
        Json json = Json.parse("{\"user\":{\"age\":41.0,\"ok\":true},\"items\":[{\"n\":1}],\"price\":\"10.25\"}");
        Json user = json.getJson("user");
        // assertSame requires both calls to return the very same wrapper for the nested map, not a
        // new one per access.
        assertSame(user, json.get("user"));
        assertEquals(41, user.getInteger("age"));
        assertEquals(41, (int) json.get("user", Json.class).get("age", Integer.class));
        assertEquals(7, user.getInteger("missing", 7));
        assertTrue(user.getBoolean("ok", false));
        assertEquals(1, json.getJsonArray("items").get(0).getInteger("n"));
        assertEquals(new BigDecimal("10.25"), json.getDecimal("price"));
        Json back = Json.parse(new Json("a", new Dictionary<String, Object>("b", 2).add("c", "x")).toJson());
        assertEquals("x", back.getJson("a").getString("c"));
    }

    @Test
    public void bitMapPacksEightBitsPerLong() {
        BitMap bits = new BitMap(20);
        bits.setBit(3, true);
        bits.setBit(19, true);
        // Bit 3 is set and then cleared, which leaves only 8 and 19 set, so the other 18 of the 20
        // bits must be reported as zeros.
        bits.setBit(3, false);
        bits.setBit(8, true);
        List<Integer> ones = new ArrayList<>(), zeros = new ArrayList<>();
        bits.forEachOne((i, b) -> ones.add(i));
        bits.forEachZero((i, b) -> zeros.add(i));
        assertEquals(List.of(8, 19), ones);
        assertEquals(18, zeros.size());
        assertTrue(bits.getBit(19));
        // 20 equals the size, one past the last index. The AssertionError is not an
        // IndexOutOfBoundsException, so it escapes the catch and fails the test.
        try {
            bits.getBit(20);
            throw new AssertionError("no exception");
        } catch (IndexOutOfBoundsException expected) { }
    }

    @Test
    public void messageQueueDeliversInOrderAndSurvivesFailures() throws Exception {
        BlockingQueue<String> out = new LinkedBlockingQueue<>();
        MessageQueue<String> queue = new MessageQueue<>(new MessageQueue.MessageObserver<String>() {
            public void onMessage(String m) {
                // The failure thrown for bad must reach onError without stopping delivery, as the
                // next two polls expect.
                if (m.equals("bad")) throw new IllegalStateException(m);
                out.add(m);
            }
            public void onError(Throwable t) { out.add("error:" + t.getMessage()); }
        }, "END");
        queue.add("a");
        queue.add("bad");
        queue.add("b");
        queue.startProcessing();
        assertEquals("a", out.poll(1, TimeUnit.SECONDS));
        assertEquals("error:bad", out.poll(1, TimeUnit.SECONDS));
        assertEquals("b", out.poll(1, TimeUnit.SECONDS));
        // After END, neither END itself nor any later message may reach the observer, so the 200
        // ms poll must come back empty.
        queue.add("END");
        queue.add("late");
        assertEquals(null, out.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void optimisticLinkedListRemovesByValue() {
        OptimisticLinkedList<String> list = new OptimisticLinkedList<>();
        list.add("a");
        list.add("b");
        list.add("c");
        assertFalse(list.addIfAbsent("b"));
        assertTrue(list.remove("b"));
        assertFalse(list.remove("b"));
        assertEquals("[\"a\",\"c\"]", list.toString());
        assertSame(list.getHeadPointer(), list.getHeadPointer().next().nextOrReset());
        assertTrue(list.remove("a") && list.remove("c"));
        assertTrue(list.isEmpty());
        assertEquals("[]", list.toString());
    }

    @Test
    public void optimisticLinkedListRemovesEachOfEqualValues() {
        OptimisticLinkedList<String> list = new OptimisticLinkedList<>();
        list.add("a");
        list.add("a");
        // With two equal values, remove takes out only one, so addIfAbsent still finds the value
        // present.
        assertTrue(list.remove("a"));
        assertFalse(list.addIfAbsent("a"));
        assertTrue(list.remove("a"));
        assertTrue(list.isEmpty());
    }
}
