/*
 * Specializes the custom exit-point interceptor for asynchronous calls. It reuses the parent's
 * construction and behaviour unchanged, and changes only the exit-point type it reports plus the
 * name, description and numeric interceptor id that identify it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.exitpoint;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class CustomAsyncExitPointInterceptor extends CustomExitPointInterceptor {

   public static final String NAME = "com.fenvetra.CustomAsyncExitPointInterceptor";
   public static final String DESC = "exit.CustomAsync";

    @Inject
    public CustomAsyncExitPointInterceptor(AFTEPConstructorArgs args, CustomExitPointDefinitionManager customExitPointDefinitionManager) {
        super(args, customExitPointDefinitionManager);
    }

	@Override
	protected TransactionExitPointType getExitPointType() {
		return TransactionExitPointType.CUSTOM_ASYNC;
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
        // The id comes from the fast interceptor registry rather than a local constant, so it
        // matches the id that registry holds for this interceptor.
        return FastInterceptorClassRegistry.getCustomAsyncExitPointInterceptorId();
    }

}
