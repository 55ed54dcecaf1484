/*
 * Array-backed binary min-heap of Entry objects ordered by a supplied comparator, where every move
 * writes the entry's heapIndex. That stored index lets Entry.update call update to re-sift an
 * entry after its key changes in place, without searching the array. add sifts new entries up,
 * poll moves the last entry to the root and sifts it down, and grow enlarges the array when it is
 * full.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.topk.datastructures;

import java.util.Arrays;
import java.util.Comparator;

public class PriorityHeap {
    private Entry[] queue;
    private int sizeField = 0;
    private Comparator<Entry> comparator;

    public PriorityHeap(int capacity, Comparator<Entry> comparator) {
        queue = new Entry[capacity];
        this.comparator = comparator;
    }

    public boolean add(Entry e) {
        int i = sizeField;
        if (i >= queue.length) {
            grow(i + 1);
        }
        sizeField = i + 1;
        if (i == 0) {
            queue[0] = e;
            e.heapIndex = 0;
        } else {
            siftUp(i, e);
        }
        return true;
    }

    public Entry peek() {
        if (sizeField == 0) {
            return null;
        }
        return queue[0];
    }

    private void grow(int minCapacity) {
        if (minCapacity < 0) {// overflow
            throw new OutOfMemoryError();
        }
        // Example: a capacity of 10 grows to 22, and a capacity of 100 grows to 150.
        int oldCapacity = queue.length;
        // Double size if small; else grow by 50%
        int newCapacity = ((oldCapacity < 64) ?
                ((oldCapacity + 1) * 2) :
                ((oldCapacity / 2) * 3));
        if (newCapacity < 0) {// overflow
            newCapacity = Integer.MAX_VALUE;
        }
        if (newCapacity < minCapacity) {
            newCapacity = minCapacity;
        }
        Entry[] newArr = new Entry[newCapacity];
        System.arraycopy(queue, 0, newArr, 0, Math.min(newCapacity, oldCapacity));
        queue = newArr;
    }

    private boolean rangeCheck(int i) {
        return (i >= 0 && i <= sizeField);
    }

    public boolean update(int heapIndex) {
        if (rangeCheck(heapIndex)) {
            // Sifts down, then up, so the entry settles whichever way its key moved.
            Entry x = queue[heapIndex];
            // siftDown can move x, so siftUp starts from x.heapIndex as updated rather than from
            // the original index.
            siftDown(heapIndex, x);
            siftUp(x.heapIndex, x);
            return true;
        } else {
            return false;
        }
    }

    private void siftUp(int k, Entry x) {
        while (k > 0) {
            // The parent of slot k is (k - 1) / 2; for example, slots 5 and 6 both have parent 2.
            int parent = (k - 1) >>> 1;
            Entry e = queue[parent];
            // Ties stop the climb, so entries with equal keys keep their current positions.
            if (comparator.compare(x, e) >= 0)
                break;
            queue[k] = e;
            e.heapIndex = k;
            k = parent;
        }
        queue[k] = x;
        x.heapIndex = k;
    }


    public Entry poll() {
        if (sizeField == 0)
            return null;
        // The last entry fills the root and sinks. With one entry left, s is 0 and the heap is
        // simply emptied.
        int s = --sizeField;
        Entry result = queue[0];
        Entry x = queue[s];
        queue[s] = null;
        if (s != 0)
            siftDown(0, x);
        return result;
    }

    private void siftDown(int k, Entry x) {
        // Only slots below half have children; the smaller child is picked so the parent stays no
        // larger than either child.
        int half = sizeField >>> 1;
        while (k < half) {
            int child = (k << 1) + 1;
            Entry c = queue[child];
            int right = child + 1;
            if (right < sizeField &&
                    comparator.compare(c, queue[right]) > 0)
                c = queue[child = right];
            if (comparator.compare(x, c) <= 0)
                break;
            queue[k] = c;
            c.heapIndex = k;
            k = child;
        }
        queue[k] = x;
        x.heapIndex = k;
    }


    public int heapSize() {
        return sizeField;
    }

    Entry[] getEntries() {
        // Copies only the live slots, in heap order rather than sorted order.
        return Arrays.copyOf(queue, sizeField);
    }

}
