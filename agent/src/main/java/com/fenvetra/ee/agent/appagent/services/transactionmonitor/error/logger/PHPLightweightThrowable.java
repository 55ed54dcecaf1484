/*
 * Wraps a Throwable as a LightweightThrowable whose fully qualified name is supplied by the caller
 * instead of being taken from the Throwable.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.LightweightThrowable;

public class PHPLightweightThrowable extends LightweightThrowable {

    private final String fullyQualifiedName;

    public PHPLightweightThrowable(Throwable t, String fullyQualifiedName) {
        super(t);
        // A trailing space is appended, so "Foo" is returned as "Foo ".
        this.fullyQualifiedName = fullyQualifiedName + " ";
    }

    @Override
    public String getFullyQualifiedName() {
        return fullyQualifiedName;
    }


}
