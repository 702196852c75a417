package com.lanmeza.utils.datastructure;

import java.util.concurrent.LinkedBlockingDeque;

/**
 * Delivers queued messages to the observer on one background thread. The run ends when a message
 * equal to terminationMessage is taken.
 */
public class MessageQueue<T> {

    public interface MessageObserver<T> {
        void onMessage (T message);
        void onError (Throwable throwable);
    }

    private final T terminationMessage;
    private volatile LinkedBlockingDeque<T> queue = new LinkedBlockingDeque<>();
    private MessageObserver observer;
    private MessageProcessor processor;

    public MessageQueue(MessageObserver observer, T terminationMessage) {
        this.observer = observer;
        this.terminationMessage = terminationMessage;
    }

    public void setObserver(MessageObserver observer) {
        this.observer = observer;
    }

    public void startProcessing() {
        if (processor == null) {
            processor = new MessageProcessor();
            processor.start();
        }
    }

    /**
     * Pending messages are dropped, so the termination message is the next one taken. Later
     * messages go to a new queue, so a thread made later by startProcessing never takes that
     * message, even while the old one is still delivering. Clearing processor lets
     * startProcessing create that thread.
     */
    public void stopProcessing() {
        if (processor != null) {
            queue.clear();
            queue.add(terminationMessage);
            queue = new LinkedBlockingDeque<>();
            processor = null;
        }
    }

    public void add(T message) {
        queue.add(message);
    }

    private class MessageProcessor extends Thread {
        private final LinkedBlockingDeque<T> queue = MessageQueue.this.queue;

        public MessageProcessor() {
            super("MessageQueue(MessageProcessor)");
        }

        @Override
        public void run() {
            // process queue until the termination message is received
            while (true){
                try {
                    T message;
                    // Interrupts are ignored, so only the termination message ends this loop.
                    while (true) {
                        try {
                            message = queue.take();
                            if (message != null) {
                                // Matching uses equals, so any message equal to the termination
                                // message also stops processing.
                                if (message.equals(terminationMessage)) break;
                                else observer.onMessage(message);
                            }
                        } catch (InterruptedException ignore) { }
                    }
                    // Reached only after the termination message. The outer loop exists so an
                    // exception from onMessage is reported and taking resumes.
                    break;
                } catch (Throwable error){
                    observer.onError(error);
                }
            }
        }
    };

}
