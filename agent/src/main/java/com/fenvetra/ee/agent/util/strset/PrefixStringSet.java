/*
 * Set that can also report whether it holds a prefix of a key.
 */
package com.fenvetra.ee.agent.util.strset;

public interface PrefixStringSet extends StringSet {
    boolean containsPrefixOf(String key);

}
