package com.fenvetra.ee.agent.appagent.services.transactionmonitor.topk.datastructures;

import java.util.Comparator;

/**
 * The statistics of one exit call type, one Entry per (toComponentId, detail) pair: a hash table
 * of entries (chained through Entry.next) to find an entry, and a min-heap on the comparator to
 * find the smallest one. Once the map is full, a new pair only gets in by evicting the smallest
 * entry, and only if it is larger than that entry, so the map keeps the top entries.
 * Not synchronized; one thread processes a map at a time.
 */
public class PriorityMap extends PriorityHeap {

    /**
     * Must be a power of two, since indexFor masks with length - 1; doubling in resize keeps it
     * one.
     */
    private static final int INITIAL_CAPACITY = 16;

    private final Comparator<Entry> comparator;
    private Entry[] table = new Entry[INITIAL_CAPACITY];
    /**
     * Counts table entries. put and eviction change the table and the heap together, so this
     * equals heapSize().
     */
    private int size;

    public PriorityMap(Comparator<Entry> comparator) {
        super(INITIAL_CAPACITY, comparator);
        this.comparator = comparator;
    }

    /**
     * The number of entries in the map.
     */
    public int pmSize() {
        return size;
    }

    /**
     * The entry of the pair, or null.
     */
    public Entry get(String toComponentId, String detail) {
        int hash = hash(toComponentId, detail);
        for (Entry e = table[indexFor(hash, table.length)]; e != null; e = e.next) {
            if (e.hash == hash && same(e.toComponentId, toComponentId) && same(e.detail, detail)) {
                return e;
            }
        }
        return null;
    }

    /**
     * Adds the datum to the pair's entry, or adds an entry for the pair.
     */
    public void updateIfExistsOrPut(String toComponentId, String detail, String snapshotGuid, String exitCallName,
                                    int count, int timeTaken, int maxTimeTaken, int minTimeTaken) {
        // No limit here: a new pair always gets an entry, so the map can grow without bound.
        Entry existing = get(toComponentId, detail);
        if (existing != null) {
            existing.update(toComponentId, detail, snapshotGuid, exitCallName, count, timeTaken, maxTimeTaken,
                    minTimeTaken, this);
            return;
        }
        put(toComponentId, detail, snapshotGuid, exitCallName, count, timeTaken, maxTimeTaken, minTimeTaken);
    }

    /**
     * Adds the datum to the pair's entry; a new pair replaces the smallest entry when it is larger
     * than it and is dropped otherwise, so the size does not grow.
     */
    public void updateIfExistsOrEvictAndPut(String toComponentId, String detail, String snapshotGuid,
                                            String exitCallName, int count, int timeTaken, int maxTimeTaken,
                                            int minTimeTaken) {
        Entry existing = get(toComponentId, detail);
        if (existing != null) {
            existing.update(toComponentId, detail, snapshotGuid, exitCallName, count, timeTaken, maxTimeTaken,
                    minTimeTaken, this);
            return;
        }
        Entry smallest = peek();
        if (smallest != null) {
            // Built only to compare with the smallest; put creates the entry that is stored.
            Entry candidate = new Entry(null, hash(toComponentId, detail), toComponentId, detail, count, timeTaken,
                    maxTimeTaken, minTimeTaken, snapshotGuid, exitCallName, -1);
            // On a tie the existing entry stays.
            if (comparator.compare(candidate, smallest) <= 0) {
                return;
            }
            // peek() returned the root, so poll() removes exactly that entry before it is unlinked
            // from its chain.
            poll();
            removeFromTable(smallest);
        }
        put(toComponentId, detail, snapshotGuid, exitCallName, count, timeTaken, maxTimeTaken, minTimeTaken);
    }

    private void put(String toComponentId, String detail, String snapshotGuid, String exitCallName, int count,
                     int timeTaken, int maxTimeTaken, int minTimeTaken) {
        // Load factor 3/4. With 16 buckets, the 13th entry doubles the table to 32.
        if (size + 1 > table.length * 3 / 4) {
            resize(table.length * 2);
        }
        int hash = hash(toComponentId, detail);
        int index = indexFor(hash, table.length);
        Entry entry = new Entry(table[index], hash, toComponentId, detail, count, timeTaken, maxTimeTaken,
                minTimeTaken, snapshotGuid, exitCallName, -1);
        table[index] = entry;
        size++;
        // add() replaces the -1 heapIndex with the entry's real heap slot.
        add(entry);
    }

    private void removeFromTable(Entry entry) {
        int index = indexFor(entry.hash, table.length);
        Entry prev = null;
        for (Entry e = table[index]; e != null; prev = e, e = e.next) {
            // Matches by identity, since each pair has exactly one entry.
            if (e == entry) {
                if (prev == null) {
                    table[index] = e.next;
                } else {
                    prev.next = e.next;
                }
                e.next = null;
                size--;
                return;
            }
        }
    }

    private void resize(int newCapacity) {
        Entry[] newTable = new Entry[newCapacity];
        // Uses the stored hash. Chains may come out in reversed order, which lookups do not depend
        // on.
        for (Entry head : table) {
            Entry e = head;
            while (e != null) {
                Entry next = e.next;
                int index = indexFor(e.hash, newCapacity);
                e.next = newTable[index];
                newTable[index] = e;
                e = next;
            }
        }
        table = newTable;
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    static int hash(String toComponentId, String detail) {
        // A null part hashes as 0. The high 16 bits are folded into the low ones because indexFor
        // keeps only the low bits.
        int h = 31 * (toComponentId == null ? 0 : toComponentId.hashCode()) + (detail == null ? 0 : detail.hashCode());
        return h ^ (h >>> 16);
    }

    private static int indexFor(int hash, int length) {
        return hash & (length - 1);
    }
}
