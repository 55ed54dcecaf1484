/*
 * Abstract base for interceptors of one method. Matching is handed to InstrumentationPointUtil,
 * and the tracked begin and end hooks do nothing unless a subclass overrides them.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.boot.ATrackedMethodInterceptor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;

/**
 * A interceptor that can intercept one method.
 */

public abstract class InstrumentationPointInterceptor extends ATrackedMethodInterceptor {

    /**
     * Returns the shared utility's result unchanged, so a subclass must override this to match
     * differently.
     */
    public boolean matchMethod(POJOMethodDefinition matchedDefinition, MethodExecutionEnvironment exec) {
        return InstrumentationPointUtil.matchMethod(matchedDefinition, exec);
    }

    // No-op by default; subclasses override as needed
    public void onMethodBeginTracked(MethodExecutionEnvironment exec) {}
    /**
     * Empty like the begin hook, so a subclass can override just one of the pair.
     */
    public void onMethodEndTracked(MethodExecutionEnvironment exec) {}


}
