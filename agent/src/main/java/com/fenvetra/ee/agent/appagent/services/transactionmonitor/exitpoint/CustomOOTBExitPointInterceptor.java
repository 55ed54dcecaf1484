/*
 * Reuses all custom exit-point behaviour of CustomExitPointInterceptor and differs only in
 * identity: its own name and description, an interceptor id taken from an enum ordinal, and
 * priority 6001 instead of 6002. It is built through the same injected constructor arguments.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.exitpoint;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.util.enums.EnumHelper;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class CustomOOTBExitPointInterceptor extends CustomExitPointInterceptor {

    private static final String NAME = "com.fenvetra.CustomOOTBExitPointInterceptor";
    private static final String DESC = "exit.CustomOOTB";

    @Inject
    public CustomOOTBExitPointInterceptor(AFTEPConstructorArgs args, CustomExitPointDefinitionManager customExitPointDefinitionManager) {
        super(args, customExitPointDefinitionManager);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESC;
    }

    @Override
    public int getInterceptorId() {
        // The id is the ordinal of the enum constant, so reordering the Id enum changes the value
        // returned here.
        return EnumHelper.getOrdinal(FastInterceptorClassRegistry.Id.CustomOOTBExitPointInterceptor);
    }

    @Override
    public int getPriority() {
        return 6001;
    }
}
