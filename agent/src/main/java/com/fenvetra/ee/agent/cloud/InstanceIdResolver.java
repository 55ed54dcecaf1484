/*
 * Pairs a provider's attribute name with a lookup of its instance id.
 */
package com.fenvetra.ee.agent.cloud;

public interface InstanceIdResolver {
    String getAttributeName();

    String getInstanceId();
}
