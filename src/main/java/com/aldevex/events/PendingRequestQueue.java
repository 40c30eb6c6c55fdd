/*
 * Holds request descriptions in first-in, first-out order to be handled later. EventBusHelper also
 * clears a sticky instance of this class.
 */
package com.aldevex.events;

import java.util.LinkedList;
import java.util.Queue;

public class PendingRequestQueue {
    private Queue<Request> queue = new LinkedList<>();

    /**
     * Arguments go to Request in the same key, name, value, label, type order.
     */
    public void enqueue(String key, String name, String value, String label, String type) {
        this.queue.add(new Request(key, name, value, label, type));
    }

    /**
     * Returns the oldest request and removes it, or returns null when the queue is empty, because
     * of Queue.poll.
     */
    public Request dequeue() {
        return this.queue.poll();
    }

    public static class Request {
        String key;
        String label;
        String name;
        String type;
        String value;

        /**
         * The parameter order differs from the field declaration order, so callers must pass key,
         * name, value, label and type in this order.
         */
        public Request(String key, String name, String value, String label, String type) {
            this.key = key;
            this.name = name;
            this.value = value;
            this.label = label;
            this.type = type;
        }

        public String getType() {
            return this.type;
        }

        public String getName() {
            return this.name;
        }

        public String getLabel() {
            return this.label;
        }

        public String getValue() {
            return this.value;
        }

        public String getKey() {
            return this.key;
        }
    }
}
