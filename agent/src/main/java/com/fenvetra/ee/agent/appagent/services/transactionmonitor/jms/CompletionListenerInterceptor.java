/*
 * Entry interceptor for JMS completion listeners. It reuses MessageListenerInterceptor's behaviour
 * but does nothing unless the transaction monitor has completion-listener correlation enabled. For
 * snapshots it maps the listener's class to a display name built from the destination type and
 * name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.message.JavaJMSMessage;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.MessageDestinationType;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Interceptor for JMS completion listeners. Only active when completion listener correlation is enabled.
 */
@Singleton
public class CompletionListenerInterceptor extends MessageListenerInterceptor {
    
    /**
     * The ordinal of this interceptor's entry in the registry enum, so reordering that enum
     * changes the id.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.CompletionListenerInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.CompletionListenerInterceptor";
    private static final String DESCRIPTION = "entry.jms.CompletionListener";
      
    /**
     * Both labels are used as prefixes joined directly to the destination name, with no separator.
     */
    public static final String TOPIC_LISTENER = "Completion Listener for Topic";
    public static final String QUEUE_LISTENER = "Completion Listener for Queue";
    
    @Inject
    public CompletionListenerInterceptor() {
        super();
    }
    
    /**
     * @see com.fenvetra.ee.agent.appagent.services.bciengine.AFastInterceptor#getName()
     */
    public String getName() {
        return NAME;
    }

    /**
     * @see com.fenvetra.ee.agent.appagent.services.bciengine.AFastInterceptor#getDescription()
     */
    public String getDescription() {
        return DESCRIPTION;
    }
    
    @Override
    public Object onMethodBeginTracked(Object invokedObject,
            String className,
            String methodName,
            Object[] paramValues,
            int transformationId) {
        // The setting is read on every call, so switching it takes effect on the next intercepted
        // method. When it is off, null is returned and the parent logic never runs.
        if(TransactionMonitoringService.getTransactionMonitor().isEnableCompletionListenerCorrelation()) {
            return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
        }
        return null;
    }
    
    /**
     * The payload must be a JavaJMSMessage with a destination and a message listener. Snapshot
     * calls on that listener class are then shown under the built display name.
     */
    protected void addDisplayNameForSnapshot(IBTContext btContext, String className, IMatchPointPayload payload) {
        JavaJMSMessage jmsMessage = (JavaJMSMessage) payload;
        Object messageListener = jmsMessage.getMessageListener();
        String displayName = null;
        // Only QUEUE gets the queue label; a topic, UNKNOWN or any other type gets the topic
        // label. Example: queue "orders" gives "Completion Listener for Queueorders".
        if(jmsMessage.getDestination().getType()==MessageDestinationType.QUEUE){
            displayName = QUEUE_LISTENER + jmsMessage.getDestination().getDestinationName();
        }
        else{
            displayName = TOPIC_LISTENER + jmsMessage.getDestination().getDestinationName();
            
        }
        TransactionMonitoringService.getTransactionMonitor().getSnapshotService().addClassMapping(messageListener.getClass().getName(),
                CallType.JMS_MESSAGE_LISTENER, displayName);
    }

	@Override
	public int getInterceptorId() {
		return ID;
	}

}
