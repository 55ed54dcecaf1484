/*
 * Holds one collector of each self-monitoring kind and passes instrumentation points, payloads and
 * business transaction names to them. A collector is enabled by passing an implementation to its
 * setter and disabled by swapping the shared no-op instance back in. Because the constructor
 * installs no-ops first, every collect and remove call has a non-null target, unless a setter is
 * later given null. The async-handoff and exit-call name collectors share one no-op instance but
 * are switched independently.
 */
package com.fenvetra.ee.util.selfmonitoring;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AgentSelfMonitoringManager
{
    private IInstrumentationPointCollector instrumentationPointCollector;
    private IInstrumentationPointPayloadCollector instrumentationPointPayloadCollector;
    private IBusinessTransactionNameCollector businessTransactionAsyncHandoffNameCollector;
    private IBusinessTransactionNameCollector businessTransactionExitCallNameCollector;
    /**
     * One no-op per collector type is made for each manager and reused by every disable call, so
     * disabling allocates nothing.
     */
    private final IInstrumentationPointCollector NO_OP_INSTRUMENTATION_POINT_COLLECTOR = new NoopInstrumentationPointCollector();
    private final IInstrumentationPointPayloadCollector NO_OP_PAYLOAD_COLLECTOR = new NoopInstrumentationPointPayloadCollector();
    private final IBusinessTransactionNameCollector NO_OP_BT_NAME_COLLECTOR = new NoopBusinessTransactionNameCollector();

    /**
     * Starts with all four collectors disabled, so calls made before any setter runs are simply
     * dropped.
     */
    @Inject
    public AgentSelfMonitoringManager()
    {
        disableInstrumentationPointCollector();
        disableInstrumentationPointPayloadCollector();
        disableBusinessTransactionAsyncHandoffNameCollector();
        disableBusinessTransactionExitCallNameCollector();
    }

    public void disableBusinessTransactionAsyncHandoffNameCollector()
    {
        setBusinessTransactionAsyncHandoffNameCollector(NO_OP_BT_NAME_COLLECTOR);
    }

    public void setBusinessTransactionAsyncHandoffNameCollector(IBusinessTransactionNameCollector businessTransactionAsyncHandoffNameCollector)
    {
        this.businessTransactionAsyncHandoffNameCollector = businessTransactionAsyncHandoffNameCollector;
    }

    public void disableInstrumentationPointCollector()
    {
        setInstrumentationPointCollector(NO_OP_INSTRUMENTATION_POINT_COLLECTOR);
    }

    public void setInstrumentationPointCollector(IInstrumentationPointCollector instrumentationPointCollector)
    {
        this.instrumentationPointCollector = instrumentationPointCollector;
    }

    public void disableInstrumentationPointPayloadCollector()
    {
        setInstrumentationPointPayloadCollector(NO_OP_PAYLOAD_COLLECTOR);
    }

    public void setInstrumentationPointPayloadCollector(IInstrumentationPointPayloadCollector instrumentationPointPayloadCollector)
    {
        this.instrumentationPointPayloadCollector = instrumentationPointPayloadCollector;
    }

    /**
     * One call reports to two collectors in a fixed order: the class and method go to the point
     * collector, then the same pair plus the payload go to the payload collector. Each can be
     * disabled alone, so one may record while the other ignores the call.
     */
    public void collectInstrumentationPointPayload(String className, String methodName, Object payload)
    {
        instrumentationPointCollector.collectInstrumentationPoint(className, methodName);
        instrumentationPointPayloadCollector.collectPayload(className, methodName, payload);
    }

    /**
     * Names go to the async-handoff collector, which is separate from the exit-call collector fed
     * by collectBTExitCallName.
     */
    public void collectBTAsyncHandoffName(String btName){
        businessTransactionAsyncHandoffNameCollector.collectInstrumentationPoint(btName);
    }
    
    /**
     * Only the payload collector sees removals; the point collector keeps whatever it recorded for
     * that payload's class and method.
     */
    public void removePayload(Object payload){
        instrumentationPointPayloadCollector.removePayload(payload);
    }

    public void setBusinessTransactionExitCallNameCollector(IBusinessTransactionNameCollector businessTransactionExitCallNameCollector)
    {
        this.businessTransactionExitCallNameCollector = businessTransactionExitCallNameCollector;
    }

    public void disableBusinessTransactionExitCallNameCollector()
    {
        setBusinessTransactionExitCallNameCollector(NO_OP_BT_NAME_COLLECTOR);
    }

    public void collectBTExitCallName(String btName)
    {
        businessTransactionExitCallNameCollector.collectInstrumentationPoint(btName);
    }


}
