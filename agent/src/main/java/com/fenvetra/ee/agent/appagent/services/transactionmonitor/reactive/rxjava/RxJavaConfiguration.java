/*
 * Holds the runtime on/off switch for RxJava in-process correlation. It registers itself with the
 * config manager as a node property listener, and when the enable-rxjava-inprocess property
 * changes it applies or removes the RxJava rules through the injected rule applier. The current
 * state is kept in a volatile flag so any thread can read it through isRxJavaEnabled.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.reactive.rxjava;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
@NodePropertyListener(id = "RxJavaConfiguration")
public class RxJavaConfiguration {
    private static final String ENABLE_RXJAVA_INPROCESS = "enable-rxjava-inprocess";
    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.RxJavaConfiguration");

    private final RxJavaRuleApplier rxJavaRuleApplier;

    /**
     * Starts as true, matching the property default, so a first notification of true changes
     * nothing and only a later false triggers unapply.
     */
    private volatile boolean rxJavaEnabled = true;

    @Inject
    public RxJavaConfiguration(IConfigManager configManager, RxJavaRuleApplier rxJavaRuleApplier){
        // Registration happens before the applier field is assigned.
        configManager.registerConfigPropertyChangeListener(this);
        this.rxJavaRuleApplier = rxJavaRuleApplier;
    }

    @NodeProperty(key = ENABLE_RXJAVA_INPROCESS, defaultValue = "true",
            description = "Apply or Un-apply Rx Java rules")
    public void applyRxJavaRules(boolean flag){
        if (flag == rxJavaEnabled) {
            logger.debugParams("Rx Java in process correlation is already {}", new Object[]{flag ? "enabled" : "disabled"});
            return;
        }

        if (flag) {
            rxJavaRuleApplier.apply();
        } else {
            rxJavaRuleApplier.unapply();
        }
        this.rxJavaEnabled = flag;
    }

    public boolean isRxJavaEnabled() {
        return rxJavaEnabled;
    }
}
