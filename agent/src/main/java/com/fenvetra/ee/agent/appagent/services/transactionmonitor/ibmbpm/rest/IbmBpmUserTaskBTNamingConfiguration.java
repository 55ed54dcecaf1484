/*
 * Holds the switch for user-task transaction naming and records the path of a request URL as
 * snapshot data. changeProperty updates a volatile flag once the instance has registered with the
 * config manager. AIbmBpmUserTaskRequest.getUri reads isDisabled() to choose between its parent's
 * URI and a generated one. addActualUrlToSnapshotData does nothing while naming is disabled.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest;

import com.appdynamics.apm.appagent.api.DataScope;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.IbmBpmConstants;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.IbmBpmUtils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.string.StringOperations;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton @NodePropertyListener(id = "IbmBpmUserTaskBTNamingConfiguration")
public class IbmBpmUserTaskBTNamingConfiguration implements IbmBpmConstants
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ibmbpm.IbmBpmUserTaskBTNamingConfiguration");
    private static final String DISABLE_IBMBPM_USERTASK_BTNAMING = "disable-ibmbpm-usertask-bt-naming";
    private static final boolean DEFAULT_DISABLED_STATE = false;

    /**
     * Volatile so updates are visible across threads; false means naming is enabled.
     */
    private volatile boolean disabled = DEFAULT_DISABLED_STATE;

    private final IbmBpmUtils ibmBpmUtils;

    @Inject
    public IbmBpmUserTaskBTNamingConfiguration(IConfigManager configManager, IbmBpmUtils ibmBpmUtils)
    {
        configManager.registerConfigPropertyChangeListener(this);
        this.ibmBpmUtils = ibmBpmUtils;
    }

    @NodeProperty(key = DISABLE_IBMBPM_USERTASK_BTNAMING,
            description = "Sets whether BT naming scheme for IBM-BPM UserTask BTs should be disabled or enabled",
            defaultValue = "false")
    public void changeProperty(boolean newPropertyValue) {
        // Logs and writes only when the new value differs from the current one.
        if (disabled != newPropertyValue)
        {
            logger.info("Setting " + DISABLE_IBMBPM_USERTASK_BTNAMING + " to " + newPropertyValue);
            this.disabled = newPropertyValue;
        }
    }

    public boolean isDisabled()
    {
        return this.disabled;
    }

    protected void addActualUrlToSnapshotData(IADLogger interceptorLogger, String urlString, ICurrentTransactionContext currentTransactionContext, Set<DataScope> dataScopes)
    {
        if (!isDisabled())
        {
            try
            {
                // A string without a recognised protocol throws MalformedURLException, which is
                // handled below.
                URL url = new URL(urlString);
                if (url != null)
                {
                    // getPath keeps only the path and drops the host, port, query and fragment.
                    // For a URL whose path /a/b is followed by ?x=1, the value is /a/b. A URL with
                    // no path gives an empty string, which is skipped.
                    String actualUrl = url.getPath();
                    if (!StringOperations.isEmpty(actualUrl))
                    {
                        ibmBpmUtils.addIbmBpmData("ACTUAL URL", actualUrl, currentTransactionContext, dataScopes, true);
                    }

                }
            }
            catch (MalformedURLException mue)
            {
                // A malformed URL is logged at debug level through the calling interceptor's
                // logger and otherwise ignored, so nothing is added and the caller carries on.
                interceptorLogger.debug("Error in retrieving the actual URL : " + mue.getMessage(), mue.getCause());
            }
        }
    }
}
