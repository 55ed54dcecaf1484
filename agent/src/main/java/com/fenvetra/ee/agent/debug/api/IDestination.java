/*
 * Method-less marker type used as an opaque reply target.
 */
package com.fenvetra.ee.agent.debug.api;

public abstract interface IDestination {}
