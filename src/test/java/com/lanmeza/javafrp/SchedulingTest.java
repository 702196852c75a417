/*
 * Checks the same scheduling rules on SchedulableFrpType, driven by a JobSelector built with 1:
 * remaining time and readiness before and after a delayed job, terminating one pending job and
 * then running its tag at once with new info, and the constructor rejecting a null selector.
 */
package com.lanmeza.javafrp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanmeza.utils.JobSelector;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/**
 * SchedulableFrpType; SchedulableFastFrpTest covers the FastFrp twin.
 */
public class SchedulingTest {

    enum Tag { A, B }
    enum Ev { NONE }

    static class Scheduled extends SchedulableFrpType<Scheduled, Ev, Tag> {
        final BlockingQueue<String> ran = new LinkedBlockingQueue<>();

        Scheduled(JobSelector selector) {
            super(selector, Tag.class);
        }

        @Override
        public void handleJob(Tag tag, Object info) {
            ran.add(tag + ":" + info);
        }
    }

    /**
     * The selector is activated only in the test that schedules jobs, but tearDown deactivates it
     * after every test, including the null-selector one.
     */
    private final JobSelector selector = new JobSelector(1);

    @After
    public void tearDown() {
        selector.activate(false);
    }

    @Test
    public void jobsRunNowOrAfterTheirDelayUnlessTerminated() throws Exception {
        selector.activate(true);
        Scheduled s = new Scheduled(selector);
        // A tag with no job reports -1.
        assertEquals(-1, s.getRemainingTime(Tag.A));
        s.doJobIn(Tag.A, "later", 300, true);
        s.doJobIn(Tag.B, "never", 300, true);
        assertFalse(s.isReady(Tag.A));
        assertTrue(s.getRemainingTime(Tag.A) > 0);
        // B's pending "never" job is removed, so the later doJob under B runs with "now" and
        // "never" never appears.
        assertTrue(s.terminateJob(Tag.B));
        s.doJob(Tag.B, "now");
        assertEquals("B:now", s.ran.poll(1, TimeUnit.SECONDS));
        assertEquals("A:later", s.ran.poll(2, TimeUnit.SECONDS));
        // Once A has run, isReady turns true, and the last poll confirms that no further job
        // arrives within 400 ms.
        assertTrue(s.isReady(Tag.A));
        assertNull(s.ran.poll(400, TimeUnit.MILLISECONDS));
    }

    @Test(expected = IllegalArgumentException.class)
    public void nullSelectorIsRejected() {
        new Scheduled(null);
    }
}
