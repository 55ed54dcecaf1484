/*
 * Extends the basic match-point payload with the EJB bean class and the invoked method name. Each
 * value is looked up through WLEJBReflector from the inherited methodEnv the first time it is
 * asked for, then cached in a field until reset clears it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ejb.WLEJBReflector;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.logging.ILogger;

public class WLEJBMatchPointPayload extends BasicMatchPointPayload {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.WLEJBMatchPointPayload");
    /**
     * The same logger, typed as the ILogger that the WLEJBReflector lookups take.
     */
    private static final ILogger _logger = logger;

    protected Class beanClass;
    protected String methodName;

    public Class getEjbBeanClass() {
        // A null lookup result is not cached, so the reflector is called again on the next call.
        if (null == beanClass) {
            beanClass = WLEJBReflector.getEjbBeanClass(methodEnv, _logger);
        }
        return beanClass;
    }

    public String getMethodName() {
        if (null == methodName) {
            methodName = WLEJBReflector.getEjbBeanInvokedMethodName(methodEnv, _logger);
        }
        return methodName;
    }

    /**
     * Clearing both caches after the base reset makes the next getter read from the current
     * methodEnv instead of returning values left over from an earlier use of this payload.
     */
    @Override
    public void reset() {
        super.reset();
        beanClass = null;
        methodName = null;
    }
}
