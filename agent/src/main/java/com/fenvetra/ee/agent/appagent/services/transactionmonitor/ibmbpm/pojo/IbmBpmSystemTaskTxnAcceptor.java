/*
 * Names business transactions for BPM system tasks. When discovery is on, it reads the configured
 * identifier list from IbmBpmSystemTaskBTNamingConfiguration, picks the matching fields out of an
 * IbmBpmSystemTaskPayload, and hands them to ibmBpmUtils.listJoin with " / " as the separator.
 * Both naming entry points end in the same protected method. The enable switch comes from the
 * injected naming configuration, not from any config holder passed in.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.pojo;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.IbmBpmUtils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IConfigHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IEntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.POJOTransactionAcceptor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.DiscoveryNamingConfig;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class IbmBpmSystemTaskTxnAcceptor extends POJOTransactionAcceptor
{
    private final IbmBpmSystemTaskBTNamingConfiguration ibmBpmSystemTaskBTNamingConfiguration;
    private final IbmBpmUtils ibmBpmUtils;
    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.IbmBpmSystemTaskTxnAcceptor");

    @Inject
    public IbmBpmSystemTaskTxnAcceptor(ATEPConstructorArgs args,
                                       IbmBpmSystemTaskBTNamingConfiguration ibmBpmSystemTaskBTNamingConfiguration,
                                       IbmBpmUtils ibmBpmUtils)
    {
        super(args.getTransactionMonitor());
        this.ibmBpmSystemTaskBTNamingConfiguration = ibmBpmSystemTaskBTNamingConfiguration;
        this.ibmBpmUtils = ibmBpmUtils;
    }

    @Override
    protected boolean isDiscoveryEnabled(IConfigHolder configHolder)
    {
        // Discovery depends only on the injected naming configuration; the configHolder argument
        // is not read.
        return ibmBpmSystemTaskBTNamingConfiguration.isEnabled();
    }

    @Override
    protected String getNameFromConfiguredNamingScheme(IMatchPointPayload payload, IConfigHolder configHolder)
    {
        // The cast assumes every payload routed here is an IbmBpmSystemTaskPayload; any other
        // payload type throws ClassCastException.
        IbmBpmSystemTaskPayload ibpmPayload = (IbmBpmSystemTaskPayload)payload;
        List<String> elState = new ArrayList<String>();
        // Fields are appended in the order the identifiers are configured, so identifiers
        // [TASK_NAME_IDENTIFIER, PROJECT_NAME_IDENTIFIER] give [taskName, projectName]. An
        // identifier that matches none of the four branches adds nothing.
        for (IbmBpmBtIdentifier id : ibmBpmSystemTaskBTNamingConfiguration.getIdentifiers())
        {
            if (id == IbmBpmBtIdentifier.PROJECT_NAME_IDENTIFIER)
            {
                elState.add(ibpmPayload.getProjectName());
            }
            else if (id == IbmBpmBtIdentifier.BPD_NAME_IDENTIFIER)
            {
                elState.add(ibpmPayload.getBpdName());
            }
            else if (id == IbmBpmBtIdentifier.TASK_NAME_IDENTIFIER)
            {
                elState.add(ibpmPayload.getTaskName());
            }
            else if (id == IbmBpmBtIdentifier.IMPLEMENTATION_NAME_IDENTIFIER)
            {
                // IMPLEMENTATION_NAME_IDENTIFIER takes the payload's process name, not a
                // separately named implementation field.
                elState.add(ibpmPayload.getProcessName());
            }
        }

        // When no identifiers are configured, or none is recognised, this returns null instead of
        // joining an empty list.
        if (elState.isEmpty())
        {
            return null;
        }

        return this.ibmBpmUtils.listJoin(elState, " / ");
    }

    @Override
    public String getNameFromConfiguredNamingScheme(
            IMatchPointPayload payload, DiscoveryNamingConfig config, IEntryPointDelegate epd, boolean btExcludeEarly)
    {
        // The null config holder is never dereferenced, because the protected overload does not
        // read that argument; config, epd and btExcludeEarly are ignored here.
        return getNameFromConfiguredNamingScheme(payload, (IConfigHolder)null);
    }
}
