/*
 * Tracks messages awaiting confirmation, keyed by id, and re-runs each one on a JobSelector until
 * it is confirmed, removed or out of retries. put creates a MessageJob, which enters messageMap in
 * its constructor and starts with doJob. Each run reschedules itself after confTimeout and fires
 * MESSAGE_CONSUMED; a run with no retries left fires MESSAGE_FAILED. confirm and
 * removeUnconfirmedMessage take the entry out of the map and stop the job, and only confirm fires
 * an event.
 */
package com.lanmeza.snet.utils;

import com.lanmeza.javafrp.FastFrp;
import com.lanmeza.javafrp.FastFrpListener;
import com.lanmeza.utils.Job;
import com.lanmeza.utils.JobSelector;

import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class TwoPhaseMessageQueue<ID,M> extends FastFrp<TwoPhaseMessageQueue<ID,M>, TwoPhaseMessageQueue.Events> {

    private final ConcurrentHashMap<ID,MessageJob> messageMap;
    private final JobSelector selector;

    public TwoPhaseMessageQueue(JobSelector selector, FastFrpListener<TwoPhaseMessageQueue<ID,M>, TwoPhaseMessageQueue.Events> listener) {
        super(listener);
        this.selector = selector;
        messageMap = new ConcurrentHashMap<>();
    }

    /**
     * A second put with the same id replaces the map entry, so confirm then reaches only the newer
     * job.
     */
    public void put(ID id, M message, long confTimeout, int retries) {
        new MessageJob(id, message, confTimeout, retries).doJob();
    }

    /**
     * Returns false for an unknown id, or for one already confirmed, removed or failed, since
     * those entries are gone from the map.
     */
    public boolean confirm(ID id) {
        MessageJob mj = messageMap.remove(id);
        if (mj != null) {
            return mj.confirm();
        } else {
            return false;
        }
    }

    /**
     * Drops a message without firing any event; the result comes from terminateJob.
     */
    public boolean removeUnconfirmedMessage(ID id) {
        MessageJob mj = messageMap.remove(id);
        if (mj != null) {
            return mj.terminateJob();
        } else {
            return false;
        }
    }

    public int messageMapSize() {
        return messageMap.size();
    }

    /**
     * Reports the shared selector's state as a one-line string for diagnostics.
     */
    public String getJobSelectorStatus() {
        return "("
                + "status: " + selector.isActive()
                + ", secheduler_status: " + selector.getSchedulerStatus()
                + ", active_workers: " + selector.getNumOfActiveSelectorWorkers()
                + ")";
    }

    /**
     * Joins the summaries of the messages still in the map with commas; the result is empty when
     * there are none.
     */
    public String getStats() {
        return messageMap.values()
                .stream()
                .map(job -> job.getStats())
                .collect(Collectors.joining(","));
    }

    public class MessageJob extends Job {

        public final ID id;
        public final M message;
        private long confTimeout;
        private int retries;
        private MessageStatus status;

        private MessageJob(ID id, M message, long confTimeout, int retries) {
            super(TwoPhaseMessageQueue.this.selector);
            this.id = id;
            this.message = message;
            this.confTimeout = confTimeout;
            this.retries = retries;
            this.status = MessageStatus.INPROGRESS;
            messageMap.put(this.id, this);
        }

        public MessageStatus getStatus() {
            return status;
        }

        /**
         * The status leaves INPROGRESS at most once, so a confirmation and a failure racing on one
         * job cannot both win; callers compare the returned status to learn whether their change
         * took effect.
         */
        private synchronized MessageStatus setStatusIfInProgress(MessageStatus status) {
            if (this.status == MessageStatus.INPROGRESS) {
                this.status = status;
            }
            return this.status;
        }

        public boolean confirm() {
            // terminateJob is called whatever the status; the event then fires only if this call
            // moved the status to CONFIRMED.
            this.terminateJob();
            if(setStatusIfInProgress(MessageStatus.CONFIRMED) == MessageStatus.CONFIRMED) {
                TwoPhaseMessageQueue.this.fireEvent(Events.MESSAGE_CONFIRMED, this);
                return true;
            } else {
                return false;
            }
        }

        public void fail() {
            // Removes only this job's own entry, not a newer message put under the same id.
            messageMap.remove(this.id, this);
            if (setStatusIfInProgress(MessageStatus.FAILED) == MessageStatus.FAILED) {
                TwoPhaseMessageQueue.this.fireEvent(Events.MESSAGE_FAILED, this);
            }
        }

        @Override
        public void handleJob() {
            // Example: retries 2 gives two runs that reschedule and fire MESSAGE_CONSUMED, then a
            // third run that fails; retries 0 fails on the first run without a consumed event.
            if (retries-- <= 0) {
                fail();
            } else {
                doJobIn(confTimeout, true);
                TwoPhaseMessageQueue.this.fireEvent(Events.MESSAGE_CONSUMED, this);
            }
        }

        /**
         * inQueue and getRemainingTime come from Job and describe the job's scheduling.
         */
        public String getStats() {
            return "["
                    + "id: " + this.id
                    + ", status: " + this.status.name()
                    + ", retries: " + this.retries
                    + ", in_queue: " + this.inQueue
                    + ", runs_in: " + getRemainingTime()
                    + "]";
        }
    }

    public static enum MessageStatus {
        INPROGRESS,
        CONFIRMED,
        FAILED
    }

    public enum Events {
        MESSAGE_CONFIRMED,
        MESSAGE_FAILED,
        MESSAGE_CONSUMED
    }
}
