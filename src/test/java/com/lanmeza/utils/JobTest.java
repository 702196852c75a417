/*
 * Checks that jobs scheduled through a JobSelector wait for the selector: jobs queued with doJob
 * or doJobIn before activation each run once after it, and a Job without a selector refuses a
 * delayed schedule.
 */
package com.lanmeza.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class JobTest {

    static class Counter extends Job {
        /**
         * Counts handleJob calls; the test thread reads it.
         */
        final AtomicInteger runs = new AtomicInteger();

        Counter(JobSelector selector) {
            super(selector);
        }

        @Override
        protected void handleJob() {
            runs.incrementAndGet();
        }
    }

    @Test
    public void queuedJobsRunOnceTheSelectorIsActivated() throws Exception {
        JobSelector selector = new JobSelector(1);
        Counter now = new Counter(selector), later = new Counter(selector);
        try {
            now.doJob();
            later.doJobIn(50, false);
            // Once scheduled with a delay, the job reports not ready.
            assertFalse(later.isReady());
            Thread.sleep(100);
            // 100 ms is past the 50 ms delay, yet nothing has run because the selector is still
            // inactive.
            assertEquals(0, now.runs.get() + later.runs.get());
            selector.activate(true);
            long end = System.currentTimeMillis() + 2000;
            while (now.runs.get() + later.runs.get() < 2 && System.currentTimeMillis() < end) Thread.sleep(10);
            assertEquals(1, now.runs.get());
            assertEquals(1, later.runs.get());
            // A job that has already run has nothing left to terminate.
            assertFalse(later.terminateJob());
        } finally {
            selector.activate(false);
        }
    }

    @Test
    public void jobWithoutSelectorCannotBeScheduled() {
        Counter c = new Counter(null);
        assertFalse(c.terminateJob());
        try {
            c.doJobIn(10, true);
            throw new AssertionError("no exception");
        } catch (IllegalStateException expected) {
            // The rejected schedule leaves the job ready.
            assertTrue(c.isReady());
        }
    }
}
