/*
 * A final POJO entry-point interceptor with its own registry id, name and description, whose
 * priority sits one below the inherited POJO value (9900 - 1 = 9899).
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.config;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;

public final class LocalPOJOEntryPointInterceptor extends APOJOEntryPointInterceptor {


    /**
     * The id is the ordinal of an enum constant, so reordering FastInterceptorClassRegistry.Id
     * changes it.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.LocalPOJOEntryPointInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.LocalPOJOEntryPointInterceptor";
    private static final String DESCRIPTION = "entry.pojo.local.Identifier";

    public LocalPOJOEntryPointInterceptor() {
    }

    public int getInterceptorId() {
        return ID;
    }

    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESCRIPTION;
    }


    @Override
    public int getPriority() {
        // one step ahead of the parent's priority
        return super.getPriority() - 1;
    }

}
