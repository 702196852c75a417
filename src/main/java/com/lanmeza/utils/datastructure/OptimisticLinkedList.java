/*
 * Keeps values in a doubly linked list alongside a HashMap from each value to the most recently
 * added node holding it, so removing by value needs no scan. Equal values may repeat: each node
 * links through earlier to the previous node for the same value, and removal hands the map entry
 * back to it. Mutations lock on nodeMap. forEach, getSize, isEmpty and the head and tail getters
 * read the fields without that lock.
 */
package com.lanmeza.utils.datastructure;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.Consumer;

public class OptimisticLinkedList<T> {

    public class Node {
        Node next;
        Node prev;
        // An earlier node of an equal value, which gets the map entry back when this one is removed.
        Node earlier;
        T value;

        private Node(T value) {
            this.value = value;
        }

        public Node next() {
            return next;
        }

        public Node prev() {
            return prev;
        }

        /**
         * Wraps from the tail back to head, so a caller can cycle through the list with a Node
         * pointer.
         */
        public Node nextOrReset () {
            Node next = this.next;
            return next == null ? head : next;
        }

        public Node prevOrReset () {
            Node prev = this.prev;
            return prev == null ? tail : prev;
        }

        public T getValue() {
            return value;
        }
    }

    private int size;

    private final HashMap<T, Node> nodeMap;

    private Node head;
    private Node tail;

    public OptimisticLinkedList(int initialCapacity) {
        nodeMap = new HashMap<>(initialCapacity);
    }

    public OptimisticLinkedList() {
        nodeMap = new HashMap<>();
    }

    public void add(T value) {
        synchronized (nodeMap) {
            Node node = new Node(value);
            if (tail == null) {
                head = node;
            } else {
                tail.next = node;
            }
            node.prev = tail;
            tail = node;

            // put returns the node previously mapped for an equal value, so adding A, B, A leaves
            // A mapped to the third node, whose earlier points at the first.
            node.earlier = nodeMap.put(value, node);
            size++;
        }
    }

    public boolean addIfAbsent(T value) {
        synchronized (nodeMap) {
            if (!nodeMap.containsKey(value)) {
                // The lock is reentrant, so add can take it again while it is held here.
                add(value);
                return true;
            }
        }
        return false;
    }

    public boolean remove(T value) {
        synchronized (nodeMap) {
            // Takes the latest node for the value: after adding A, B, A, remove(A) unlinks the
            // third node and the map points at the first again.
            Node node = nodeMap.remove(value);
            if (node == null) return false;
            if (node.earlier != null) nodeMap.put(value, node.earlier);

            // A node other than the tail always has a next node, and likewise prev below. The
            // removed node keeps its own links, so a holder of it can still step onward.
            if (node != tail) node.next.prev = node.prev;
            else tail = node.prev;

            if (node != head) node.prev.next = node.next;
            else head = node.next;

            size--;
        }
        return true;
    }

    public int getSize() {
        return size;
    }

    public void clear() {
        synchronized (nodeMap) {
            head = null;
            tail = null;
            size = 0;
            nodeMap.clear();
        }
    }

    public boolean isEmpty() {
        return head == null;
    }

    public void forEach(Consumer<T> consumer) {
        Node current = head;
        while (current != null) {
            consumer.accept(current.value);
            current = current.next;
        }
    }

    public List<T> toList() {
        List<T> newList = new ArrayList<>();
        synchronized (nodeMap) {
            forEach(new Consumer<T>() {
                @Override
                public void accept(T t) {
                    newList.add(t);
                }
            });
        }
        return newList;
    }

    public T getHead() {
        Node head = this.head;
        return head == null ? null : head.value;
    }

    public T getTail() {
        Node tail = this.tail;
        return tail == null ? null : tail.value;
    }

    public Node getHeadPointer() {
        return head;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append('[');
        forEach(new Consumer<T>() {
            @Override
            public void accept(T t) {
                builder.append('"');
                builder.append(t.toString());
                builder.append('"');
                builder.append(',');
            }
        });
        if (builder.length() == 1) builder.append(']');
        else builder.setCharAt(builder.length()-1, ']');
        return builder.toString();
    }
}
