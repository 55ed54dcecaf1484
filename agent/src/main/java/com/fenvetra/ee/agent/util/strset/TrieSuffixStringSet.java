/*
 * Answers exact membership and stored-suffix queries by storing every string reversed in the trie
 * and reading each key from its last character backwards. A stored suffix then becomes a prefix of
 * the reversed key, so the walk mirrors the prefix set. Each step binary-searches the current
 * node's sorted children.
 */
package com.fenvetra.ee.agent.util.strset;

import java.util.Collection;

public class TrieSuffixStringSet extends ATrie implements SuffixStringSet {

    /**
     * These constructors are package-private; reverse runs before the trie is built, so for "ABC"
     * the tree holds the path "CBA".
     */
    TrieSuffixStringSet(String[] strings) {
        super(reverse(strings));
    }

    TrieSuffixStringSet(Collection<String> strings) {
        super(reverse(strings));
    }

    /**
     * The end flag is tested before each step, so a stored suffix ends the search early. With "BC"
     * stored, key "ABC" reads 'C' and then 'B', finds the flag while index is 0, and returns true.
     * An empty stored string flags the root and matches every key.
     */
    public boolean containsSuffixOf(String key) {
        ImmutableTrieNode node = root;
        int index = key.length() - 1;
        nextChar:
        while (index >= 0) {
            if (node.isEndOfString) {
                return true;
            }

            char keyChar = key.charAt(index);
            int low = 0;
            int high = node.sortedChildren.length - 1;

            while (low <= high) {
                int mid =(low + high) >>> 1;
                char midVal = node.sortedChildren[mid].content;

                if (midVal < keyChar)
                    low = mid + 1;
                else if (midVal > keyChar)
                    high = mid - 1;
                else {
                    node = node.sortedChildren[mid];
                    index--;
                    continue nextChar;
                }
            }

            return false; // key not found
        }
        return node.isEndOfString;
    }

    /**
     * Reading key backwards along reversed paths compares the same characters as a forward exact
     * match, so the reached node's end flag decides membership.
     */
    public boolean contains(String key) {
        ImmutableTrieNode node = root;
        int index = key.length() - 1;
        nextChar:
        while (index >= 0) {
            char keyChar = key.charAt(index);
            int low = 0;
            int high = node.sortedChildren.length - 1;

            while (low <= high) {
                int mid =(low + high) >>> 1;
                char midVal = node.sortedChildren[mid].content;

                if (midVal < keyChar)
                    low = mid + 1;
                else if (midVal > keyChar)
                    high = mid - 1;
                else {
                    node = node.sortedChildren[mid];
                    index--;
                    continue nextChar;
                }
            }

            return false; // key not found
        }
        return node.isEndOfString;
    }

    /**
     * Reverses each element with StringBuilder; a null element throws NullPointerException.
     */
    private static String[] reverse(String[] strings) {
        String[] reversed = new String[strings.length];
        int len = strings.length;
        for (int i = 0; i < len; i++) {
            StringBuilder sb = new StringBuilder(strings[i]);
            reversed[i] =  sb.reverse().toString();
        }
        return reversed;
    }

    /**
     * The array is sized from size() before iterating and filled in iteration order.
     */
    private static String[] reverse(Collection<String> strings) {
        String[] reversed = new String[strings.size()];
        int i = 0;
        for (String string : strings) {
            StringBuilder sb = new StringBuilder(string);
            reversed[i++] =  sb.reverse().toString();
        }
        return reversed;
    }

}
