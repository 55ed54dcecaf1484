/*
 * A listener for identified EJB classes. It records a snapshot class mapping from the class's
 * dotted name to the EJB call type, with a description of "EJB - " followed by the EJB name. Only
 * the overload that takes runtime and bytecode information does any work; the basic overload is
 * empty.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.ejb;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassIdentificationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IClassIdentificationListener;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.BasicClassInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ByteCodeClassInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.RuntimeClassInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ejb.config.naming.EJBNameResolver;
import com.fenvetra.ee.controller.api.constants.CallType;

public class EJBClassIdentificationListener implements IClassIdentificationListener
{

    public void identifiedClass(BasicClassInfo aBasicClassInfo, ClassIdentificationRule aClassIdentificationRule)
    {

    }

    public void identifiedClass(BasicClassInfo aBasicClassInfo, RuntimeClassInfo aRuntimeClassInfo, ByteCodeClassInfo aByteCodeClassInfo, ClassIdentificationRule aClassIdentificationRule)
    {
        // The EJB name is resolved from the basic and bytecode class info. The class name is
        // converted from slash form to dot form before mapping; for example, com/x/Foo becomes
        // com.x.Foo.
        String ejbName = EJBNameResolver.getEJB30Name(aBasicClassInfo, aByteCodeClassInfo);
        TransactionMonitoringService.getTransactionMonitor().getSnapshotService().
                addClassMapping(aBasicClassInfo.getClassName().replace('/', '.'), CallType.EJB, AEJBInterceptor.EJB_DESC + ejbName);
    }


}
