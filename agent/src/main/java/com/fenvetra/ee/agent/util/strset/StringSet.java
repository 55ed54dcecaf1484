/*
 * Exact-membership query shared by the prefix and suffix sets.
 */
package com.fenvetra.ee.agent.util.strset;

public interface StringSet {
    
    boolean contains(String key);
}
