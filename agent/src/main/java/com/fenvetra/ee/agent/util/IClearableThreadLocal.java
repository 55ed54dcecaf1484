/*
 * Marker interface with no methods; ClearableThreadLocalHelper acts only on ClearableThreadLocal
 * instances.
 */
package com.fenvetra.ee.agent.util;

public interface IClearableThreadLocal {

}
