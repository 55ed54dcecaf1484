/*
 * Exit-point interceptor for message sends that take the destination first and the message second,
 * such as send(destination, message). It gives the base class these two arguments along with its
 * registry id, name and description.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TxCorrelator;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class JMSExitPointWithDestinationInterceptor extends AJMSExitPointInterceptor {

    private static final String NAME = "com.fenvetra.JMSExitPointWithDestinationInterceptor";
    private static final String DESCRIPTION = "exit.jms.MessageSendWithDestination";
    /**
     * The ordinal of this entry in the registry enum serves as the interceptor id; reordering the
     * enum changes it.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.JMSExitPointWithDestinationInterceptor.ordinal();
    
    @Inject
    public JMSExitPointWithDestinationInterceptor(AFTEPConstructorArgs args, TxCorrelator txCorrelator) {
        super(args, txCorrelator);
    }
    
    @Override
    public Object getMessageObject(Object[] paramValues) {    
        // Argument 1 is the message; the call needs at least two arguments.
        return paramValues[1];
    }

    @Override
    public Object getDestination(Object[] paramValues) {
        // Argument 0 is the destination, unlike JMSExitPointInterceptor, which returns null here.
        return paramValues[0];
    }
    
    @Override
    public int getInterceptorId() {
        return ID;
    }

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public String getDescription() {
		return DESCRIPTION;
	}
}
