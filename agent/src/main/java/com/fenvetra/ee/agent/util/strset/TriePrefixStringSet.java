/*
 * Answers exact membership and stored-prefix queries by walking the sorted trie from the root, one
 * key character per level. Each step binary-searches the current node's children. Both queries
 * return false as soon as a character has no child.
 */
package com.fenvetra.ee.agent.util.strset;

import java.util.Collection;

public class TriePrefixStringSet extends ATrie implements PrefixStringSet {

    public TriePrefixStringSet(String[] strings) {
        super(strings);
    }

    public TriePrefixStringSet(Collection<String> strings) {
        super(strings);
    }

    /**
     * Consumes all of key and then returns the reached node's end flag. For example, "AB" in a set
     * holding only "ABC" reaches an unflagged node and returns false.
     */
    public boolean contains(String key) {
        int sLength = key.length();
        ImmutableTrieNode node = root;
        int index = 0;
        nextChar:
        while (index < sLength) {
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
                    index++;
                    continue nextChar;
                }
            }

            return false; // key not found
        }
        return node.isEndOfString;
    }

    /**
     * Checks the end flag before consuming each character, so the shortest stored prefix ends the
     * search. With "AB" stored, key "ABX" returns true at the node for 'B'. The final return
     * covers a key that is exactly a stored string, including the empty key.
     */
    public boolean containsPrefixOf(String key) {
        int sLength = key.length();
        ImmutableTrieNode node = root;
        int index = 0;
        nextChar:
        while (index < sLength) {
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
                    index++;
                    continue nextChar;
                }
            }

            return false; // key not found
        }
        return node.isEndOfString;
    }

}
