/*
 * Shared base for the PHP entry-point delegates. Each subclass passes a business transaction type
 * and a matching entry-point type string, and supplies its own tag name and match-rule parser. The
 * lifecycle hooks do nothing here, and naming always goes through the PHPNamingSchemeParser
 * singleton. initTransactionAcceptor stores in the inherited txAcceptor a ProxyTransactionAcceptor
 * built from the monitor and the two stored values.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.php;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotServiceBase;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AEntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.xml.INamingSchemeParser;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.instrumentation.DynamicRulesManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndPointConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;

public abstract class AProxyEntryPointDelegate extends AEntryPointDelegate 
{
    private final BusinessTransactionType businessTransactionType;
    private final String transactionEntryPointType;
    /**
     * Fetched once, when the delegate is constructed, and handed to every acceptor this class
     * creates.
     */
    protected final ITransactionMonitor transactionMonitor;


    protected AProxyEntryPointDelegate(BusinessTransactionType businessTransactionType, String transactionEntryPointType)
    {
        this.businessTransactionType = businessTransactionType;
        this.transactionEntryPointType = transactionEntryPointType;
        transactionMonitor = TransactionMonitoringService.getTransactionMonitor();
    }


    /**
     * Final and empty, so no subclass can act on the service configuration at init time.
     */
    public final void init(IServiceConfig iServiceConfig, IConfigManager iConfigManager)
    {
    }


    /**
     * Does nothing here; unlike init and stop it is not final, so a subclass may override it.
     */
    protected void _start(DynamicRulesManager dynamicRulesManager,
                          IBCIEngineService ibciEngineService,
                          ITransactionSnapshotServiceBase iTransactionSnapshotService,
                          TransactionMatchPointConfig transactionMatchPointConfig,
                          ServiceEndPointConfiguration serviceEndPointConfiguration)
    {
    }


    /**
     * Final and empty, so no subclass can add shutdown work here.
     */
    public final void stop()
    {
    }


    public final INamingSchemeParser getNamingSchemeParser() {

        return PHPNamingSchemeParser.getInstance();
    }


    protected final void initTransactionAcceptor() {

        // The new acceptor carries the type and the entry-point string fixed in the constructor,
        // and replaces whatever txAcceptor held before.
        txAcceptor.set(new ProxyTransactionAcceptor(transactionMonitor, businessTransactionType, transactionEntryPointType));
    }


}
