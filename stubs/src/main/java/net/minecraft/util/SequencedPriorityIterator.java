// Stand-in for Minecraft's SequencedPriorityIterator: yields higher priorities first, insertion order within a priority.
package net.minecraft.util;

import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.Deque;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TreeMap;

public final class SequencedPriorityIterator<T> implements Iterator<T> {
    private final TreeMap<Integer, Deque<T>> queues = new TreeMap<>(Comparator.reverseOrder());

    public void add(T value, int priority) {
        queues.computeIfAbsent(priority, p -> new ArrayDeque<>()).addLast(value);
    }

    @Override
    public boolean hasNext() {
        return !queues.isEmpty();
    }

    @Override
    public T next() {
        Map.Entry<Integer, Deque<T>> first = queues.firstEntry();
        if (first == null) {
            throw new NoSuchElementException();
        }
        T value = first.getValue().pollFirst();
        if (first.getValue().isEmpty()) {
            queues.remove(first.getKey());
        }
        return value;
    }
}
