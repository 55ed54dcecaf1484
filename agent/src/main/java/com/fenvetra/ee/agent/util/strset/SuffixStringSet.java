/*
 * Set that can also report whether it holds a suffix of a key.
 */
package com.fenvetra.ee.agent.util.strset;

public interface SuffixStringSet extends StringSet {
    boolean containsSuffixOf(String key);

}
