/*
 * Runs SchedulableFastFrp jobs on a live JobSelector built with 2, where handleJob pushes
 * "tag:info" strings onto a blocking queue that the tests poll with timeouts. The selector is
 * activated before the scheduler is built and deactivated after each test. The tests check an
 * immediate job against a delayed one, a later registration under the same tag replacing a pending
 * job, a registration with the flag false keeping the pending deadline while taking the new info,
 * and termination of a pending job.
 */
package com.lanmeza.javafrp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanmeza.utils.JobSelector;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SchedulableFastFrpTest {

    enum Tag { A, B }
    enum Event { NONE }

    static class Scheduler extends SchedulableFastFrp<Scheduler, Event, Tag> {
        /**
         * A blocking queue lets the test thread wait for results that handleJob adds from the
         * selector's side.
         */
        final BlockingQueue<String> ran = new LinkedBlockingQueue<>();

        Scheduler(JobSelector selector) {
            super(selector, Tag.class);
        }

        @Override
        public void handleJob(Tag tag, Object info) {
            ran.add(tag + ":" + info);
        }
    }

    private JobSelector selector;
    private Scheduler scheduler;

    @Before
    public void setUp() {
        selector = new JobSelector(2);
        selector.activate(true);
        scheduler = new Scheduler(selector);
    }

    @After
    public void tearDown() {
        selector.activate(false);
    }

    /**
     * Returns null when nothing arrives within the timeout; several tests use that null to assert
     * that a job never ran.
     */
    private String next(long millis) throws InterruptedException {
        return scheduler.ran.poll(millis, TimeUnit.MILLISECONDS);
    }

    @Test
    public void runsNowAndLater() throws Exception {
        long start = System.currentTimeMillis();
        // B is registered first with a 300 ms delay and A immediately after, yet A must come out
        // first; B must not arrive before 300 ms have passed.
        scheduler.doJobIn(Tag.B, "later", 300, true);
        scheduler.doJob(Tag.A, "now");
        assertEquals("A:now", next(1000));
        assertEquals("B:later", next(2000));
        assertTrue(System.currentTimeMillis() - start >= 300);
    }

    @Test
    public void laterRegistrationReplacesPendingJob() throws Exception {
        long start = System.currentTimeMillis();
        // Registering "second" with true replaces "first": only "second" runs, no earlier than 400
        // ms after the start, and nothing else arrives in the following 300 ms.
        scheduler.doJobIn(Tag.A, "first", 100, true);
        scheduler.doJobIn(Tag.A, "second", 400, true);
        assertEquals("A:second", next(2000));
        assertTrue(System.currentTimeMillis() - start >= 400);
        assertEquals(null, next(300));
    }

    @Test
    public void ifNotExistsKeepsPendingTime() throws Exception {
        long start = System.currentTimeMillis();
        // With false, the second call keeps the 200 ms deadline of the pending job but still runs
        // with "second", well before the 5000 ms it asked for.
        scheduler.doJobIn(Tag.A, "first", 200, false);
        scheduler.doJobIn(Tag.A, "second", 5000, false);
        assertEquals("A:second", next(2000));
        assertTrue(System.currentTimeMillis() - start < 5000);
    }

    @Test
    public void terminatedJobNeverRuns() throws Exception {
        scheduler.doJobIn(Tag.A, "x", 200, true);
        // terminateJob returns true for a pending job and false once no job is left under that
        // tag; the terminated job then never runs.
        assertTrue(scheduler.terminateJob(Tag.A));
        assertFalse(scheduler.terminateJob(Tag.A));
        assertEquals(null, next(500));
    }
}
