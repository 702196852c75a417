/*
 * Exercises Frp's observer mechanism and FastFrp's single-listener variant, using a twelve-value
 * enum and two minimal subclasses. Every handler appends a string to the shared seen list, and
 * each test compares that list's contents and order. The tests cover dispatch order (the on
 * handler, then the runnable it passes to complete, then complete observers), a thrown handler
 * exception becoming an error callback, errors and logs forwarded to a parent, and how removing
 * handlers or unregistering shrinks an owner's observer list until getObserversFor returns null.
 */
package com.lanmeza.javafrp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class FrpTest {

    /**
     * Ev.L appears only where a handler that was never set is removed.
     */
    enum Ev { A, B, C, D, E, F, G, H, I, J, K, L }

    /**
     * Source is the concrete Frp the tests fire events on; it passes null to the superclass
     * constructor and adds nothing else.
     */
    static class Source extends Frp<Source, Ev> {
        Source() {
            super(null);
        }
    }

    /**
     * Fast hands its listener straight to FastFrp; one test builds it with null and sets the
     * listener later.
     */
    static class Fast extends FastFrp<Fast, Ev> {
        Fast(FastFrpListener<Fast, Ev> l) {
            super(l);
        }
    }

    /**
     * JUnit creates a new instance for each test method, so every test starts with an empty
     * record.
     */
    private final List<String> seen = new ArrayList<>();

    @Test
    public void onThenSignalCompleteThenCompleteObservers() {
        Source src = new Source();
        // The A handler records its data and then calls complete with a runnable; the expected
        // order shows that runnable runs before the complete(Ev.A) observer, and the B handler
        // stays silent because only A is fired.
        src.createObserver(this)
            .on(Ev.A, s -> {
                seen.add("on:" + s.data);
                s.complete(() -> seen.add("signal"));
            })
            .on(Ev.B, s -> seen.add("wrong"))
            .complete(Ev.A, s -> seen.add("complete"));
        src.fireEvent(Ev.A, "x");
        assertEquals(List.of("on:x", "signal", "complete"), seen);
    }

    @Test
    public void failingHandlerBecomesErrorAndLogsReachLogObserver() {
        Source src = new Source();
        RuntimeException boom = new RuntimeException("boom");
        // The thrown exception must reach the error observer as the same object (e.exception ==
        // boom), and the log observer receives the log formatted from its type and message as
        // "[WARNING]: w".
        src.createObserver(this)
            .on(Ev.A, s -> { throw boom; })
            .error(e -> seen.add("error:" + (e.exception == boom)))
            .log(l -> seen.add(l.toString()));
        src.fireEvent(Ev.A);
        src.fireLogEvent(LogType.WARNING, "w");
        assertEquals(List.of("error:true", "[WARNING]: w"), seen);
    }

    @Test
    public void forwardedErrorsAndLogsComeFromTheParent() {
        Source child = new Source(), parent = new Source();
        // The child has no error or log handlers of its own; the parent's observers receive the
        // forwarded events with frp set to the parent rather than the child.
        child.createObserver(this).forwardErrorsTo(parent).forwardLogsTo(parent);
        parent.createObserver(this)
            .error(e -> seen.add("error:" + e.message + ":" + (e.frp == parent)))
            .log(l -> seen.add("log:" + l.message + ":" + (l.frp == parent)));
        child.fireErrorEvent("e", null);
        child.fireLogEvent(LogType.INFO, "i");
        assertEquals(List.of("error:e:true", "log:i:true"), seen);
    }

    @Test
    public void removedHandlersLeaveTheOwnerList() {
        Source src = new Source();
        // After registering on and error, the owner list holds two entries for this single
        // observer; removing on leaves one entry.
        FrpObserver<Source, Ev> obs = src.createObserver(this)
            .on(Ev.A, s -> seen.add("on")).error(e -> seen.add("error"));
        assertEquals(2, src.getObserversFor(this).size());
        obs.on(Ev.A, null);
        assertEquals(List.of(obs), src.getObserversFor(this));
        // Removing the last handler unregisters the observer, and getObserversFor then returns
        // null rather than an empty list, so later events reach nothing.
        obs.error(null);
        assertFalse(obs.isRegistered());
        assertNull(src.getObserversFor(this));
        src.fireEvent(Ev.A);
        src.fireErrorEvent("e", null);
        assertEquals(List.of(), seen);
    }

    @Test
    public void removingAHandlerPastTheHandlerSlotsChangesNothing() {
        Source src = new Source();
        // Clearing the never-set Ev.L handlers leaves the Ev.A on and complete handlers in place.
        src.createObserver(this).on(Ev.A, s -> seen.add("on")).complete(Ev.A, s -> seen.add("complete"))
            .on(Ev.L, null).complete(Ev.L, null);
        src.fireEvent(Ev.A);
        assertEquals(List.of("on", "complete"), seen);
    }

    @Test
    public void unregisteredObserversLeaveTheOwnerList() {
        Source src = new Source();
        // unregister at the end of the chain removes the observer even though it still has
        // handlers.
        src.createObserver(this).on(Ev.A, s -> seen.add("on")).log(l -> seen.add("log")).unregister();
        assertNull(src.getObserversFor(this));

        src.createObserver(this).on(Ev.A, s -> seen.add("on1")).error(e -> seen.add("err1"));
        src.createObserver(this).complete(Ev.A, s -> seen.add("c2")).log(l -> seen.add("log2"));
        Object other = new Object();
        src.createObserver(other).on(Ev.A, s -> seen.add("other"));
        // unregisterObserversFor removes both observers of this owner but leaves the observer of
        // other, so only "other" is recorded and the log event reaches no one.
        src.unregisterObserversFor(this);
        assertNull(src.getObserversFor(this));
        src.fireEvent(Ev.A);
        src.fireLogEvent(LogType.INFO, "i");
        assertEquals(List.of("other"), seen);
    }

    @Test
    public void fastFrpNotifiesItsSingleListener() {
        // With a null listener, the fired event is dropped without an exception; the listener set
        // afterwards sees only later events.
        Fast f = new Fast(null);
        f.fireEvent(Ev.A, "dropped");
        f.setListener(new FastFrpListener<Fast, Ev>() {
            public void error(Fast frp, String message, Throwable t) { seen.add("error:" + message); }
            public void log(Fast frp, LogType type, String message) { seen.add(type + ":" + message); }
            public void on(Fast frp, Ev value, Object data) {
                assertSame(f, frp);
                seen.add(value + ":" + data);
            }
        });
        f.fireEvent(Ev.B, 7);
        f.fireErrorEvent("e", null);
        f.fireLogEvent(LogType.INFO, "i");
        // Log entries print the LogType name, so INFO plus "i" is recorded as "INFO:i".
        assertEquals(List.of("B:7", "error:e", "INFO:i"), seen);
    }
}
