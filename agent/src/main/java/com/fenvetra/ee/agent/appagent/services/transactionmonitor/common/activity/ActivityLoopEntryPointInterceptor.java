/*
 * A singleton POJO entry point interceptor with a fixed identity: a constant name and description,
 * an id looked up in FastInterceptorClassRegistry, and the shared RootNode.ROOT_NODE as its root
 * node definition. All entry and exit handling is inherited from APOJOEntryPointInterceptor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.RootNode;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.config.APOJOEntryPointInterceptor;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ActivityLoopEntryPointInterceptor extends APOJOEntryPointInterceptor
{
    private final static String NAME = "com.fenvetra.ActivityLoopEntryInterceptor";
    private final static String DESC = "activity.consumer.LoopEntry";

    @Inject
    public ActivityLoopEntryPointInterceptor()
    {
    }

    public int getInterceptorId()
    {
        // The id is read from the registry on each call rather than kept in a field.
        return FastInterceptorClassRegistry.getActivityLoopEntryInterceptorId();
    }

    @Override
    public String getName()
    {
        return NAME;
    }

    public String getDescription()
    {
        return DESC;
    }

    @Override
    protected RootNode getRootNodeDefinition()
    {
        return RootNode.ROOT_NODE;
    }
}
