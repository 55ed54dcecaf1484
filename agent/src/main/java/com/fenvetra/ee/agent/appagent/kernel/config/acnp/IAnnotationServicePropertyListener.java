package com.fenvetra.ee.agent.appagent.kernel.config.acnp;

/**
 * Marker interface for Agent services whose objects are notified when a node property changes.
 * <p/>
 * Implementors mark the class with the NodePropertyListener annotation and the setter methods
 * with the NodeProperty annotation.
 *
 *
 * @see  NodePropertyListener
 */
public interface IAnnotationServicePropertyListener {

}
