/*
 * Stands in as a deferred class retransformer that does no work: every class passed to
 * classInspected is answered with true, the approved list is ignored, and it reports that class
 * bytes are not needed.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.management.memory.IMemoryLimitCheck;

import java.lang.instrument.Instrumentation;
import java.util.List;

public class NoOpBootClassRetransformer extends ADeferredClassRetransformer {

    protected NoOpBootClassRetransformer(Instrumentation instrumentation, IMemoryLimitCheck memoryLimitCheck) {
        super(instrumentation, memoryLimitCheck);
    }

    /**
     * Ignores the class, its loader, its bytes and the buffer, and returns true for each call.
     */
    @Override
    protected boolean classInspected(Class clazz, ClassLoader referencingClassLoader, byte[] classBytes, List classBuffer) {
        return true;
    }

    @Override
    protected void processApprovedClasses(List eligibleClasses, int numberOfSubmittedClasses) {

    }

    /**
     * Returning false tells the base class that no class bytes have to be read for this
     * retransformer.
     */
    @Override
    public boolean areClassBytesRequired() {
        return false;
    }
}
