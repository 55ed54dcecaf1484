/*
 * Dagger factory that builds a new CustomRuleResolver on each get call, taking an install manager
 * from the provider each time. create is the static entry point that wraps a provider in this
 * factory.
 */
package com.fenvetra.ee.agent.resolver;

import com.fenvetra.ee.agent.appagent.kernel.IAgentInstallManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class CustomRuleResolver_Factory implements Factory<CustomRuleResolver>
{
    private final Provider <IAgentInstallManager> installManagerProvider;

    public CustomRuleResolver_Factory( Provider<IAgentInstallManager> installManagerProvider )
    {
        // Checked only when JVM assertions are enabled.
        assert installManagerProvider != null;
        this.installManagerProvider = installManagerProvider;
    }



    /* (non-Javadoc)
     * @see javax.inject.Provider#get()
     */
    @Override
    public CustomRuleResolver get()
    {
        return new CustomRuleResolver( installManagerProvider.get() );
    }

    public static Factory<CustomRuleResolver> create( Provider<IAgentInstallManager> installManagerProvider )
    {
        return new CustomRuleResolver_Factory( installManagerProvider );
    }
}
