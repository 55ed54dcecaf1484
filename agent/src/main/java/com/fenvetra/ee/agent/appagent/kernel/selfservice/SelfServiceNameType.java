package com.fenvetra.ee.agent.appagent.kernel.selfservice;

/**
 * Argument passed to observers when the self-service node name has been resolved.
 * @see ASelfServiceNameProvider
 */
public enum SelfServiceNameType {
    /**
     * The only value, passed by SelfServiceNameResolver to observers once the name is resolved.
     */
    unapply,
}
