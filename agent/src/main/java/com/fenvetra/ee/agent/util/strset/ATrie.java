/*
 * Builds a character trie from a set of strings and freezes it into immutable nodes whose children
 * are sorted by character, so subclasses can walk it with binary search. Construction first
 * inserts every string into mutable nodes that keep unsorted child lists. It then converts the
 * whole tree once through getImmutableTrieNode, and only the frozen root is kept. An empty string
 * cannot be a path, so it marks the root itself as an end of string.
 */
package com.fenvetra.ee.agent.util.strset;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class ATrie {

    /**
     * Frozen node; sortedChildren is in ascending order of content, which the subclasses' binary
     * searches depend on, and isEndOfString marks that a stored string ends here.
     */
    static class ImmutableTrieNode {
        final char content;
        final ImmutableTrieNode[] sortedChildren;
        final boolean isEndOfString;

        ImmutableTrieNode(char content, ImmutableTrieNode[] sortedChildren, boolean isEndOfString) {
            this.content = content;
            this.sortedChildren = sortedChildren;
            this.isEndOfString = isEndOfString;
        }

    }

    private static final ImmutableTrieNode[] EMPTY = new ImmutableTrieNode[0];

    final ImmutableTrieNode root;

    /**
     * Throws NullPointerException if the array or any element is null. Duplicate strings walk the
     * same path and only set the same flag again.
     */
    ATrie(String[] strings) {
        MutableTrieNode tempRoot = new MutableTrieNode('\0');
        int len = strings.length;
        for (int i = 0;  i < len; i++) {
            String string = strings[i];
            if (string.length() == 0) {
                tempRoot.isEndOfString = true;
            } else {
                tempRoot.add(string);
            }
        }
        this.root = tempRoot.getImmutableTrieNode();
    }

    /**
     * Same as the array constructor, taking strings in the collection's iteration order.
     */
    ATrie(Collection<String> strings) {
        MutableTrieNode tempRoot = new MutableTrieNode('\0');
        for (String string : strings) {
            if (string.length() == 0) {
                tempRoot.isEndOfString = true;
            } else {
                tempRoot.add(string);
            }
        }
        this.root = tempRoot.getImmutableTrieNode();
    }

    /**
     * Build-time node; its children stay in insertion order and are searched linearly, starting
     * with room for two.
     */
    private static class MutableTrieNode {
        public final char content;
        public final List<MutableTrieNode> children = new ArrayList<MutableTrieNode>(2);
        public boolean isEndOfString = false;

        public MutableTrieNode(char content) {
            this.content = content;
        }

        /**
         * Walks down from this node one character at a time, reusing a matching child or appending
         * a new one, and flags the last node reached. Adding "ab" and then "ac" shares one 'a'
         * node, which gets the children 'b' and 'c'.
         */
        public void add(String string) {
            MutableTrieNode node = this;
            for (int index = 0; index < string.length(); index++) {
                char key = string.charAt(index);
                MutableTrieNode child = null;
                int len = node.children.size();
                for (int i = 0; i < len; i++) {
                    MutableTrieNode existing = node.children.get(i);
                    if (existing.content == key) {
                        child = existing;
                        break;
                    }
                }
                if (child == null) {
                    child = new MutableTrieNode(key);
                    node.children.add(child);
                }
                node = child;
            }
            node.isEndOfString = true;
        }

        /**
         * Recursively sorts each child list in place and copies it into an array; every leaf
         * shares the EMPTY array.
         */
        public ImmutableTrieNode getImmutableTrieNode() {
            if (children.isEmpty()) {
                return new ImmutableTrieNode(content, EMPTY, isEndOfString);
            }
            Collections.sort(children, new Comparator<MutableTrieNode>() {
                public int compare(MutableTrieNode trie1, MutableTrieNode trie2) {
                    // Subtracting two chars cannot overflow, since both lie in 0 to 65535.
                    return trie1.content - trie2.content;
                }
            });
            ImmutableTrieNode[] nodes = new ImmutableTrieNode[children.size()];
            int len = children.size();
            for (int i = 0; i < len; i++) {
                nodes[i] = children.get(i).getImmutableTrieNode();
            }
            return new ImmutableTrieNode(content, nodes, isEndOfString);
        }
    }

}
