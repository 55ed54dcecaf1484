/*
 * Exit-point interceptor for message sends where the message is the first argument and no
 * destination is taken from the arguments. It supplies the base class with its registry id, name
 * and description; the base class receives the shared constructor args and transaction correlator.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TxCorrelator;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton 
public class JMSExitPointInterceptor extends AJMSExitPointInterceptor {

    private static final String NAME = "com.fenvetra.JMSExitPointInterceptor";
    private static final String DESCRIPTION = "exit.jms.MessageSend";
    /**
     * The id is the ordinal of this interceptor's entry in the registry enum, so it shifts if
     * entries before it are reordered.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.JMSExitPointInterceptor.ordinal();
   @Inject
    public JMSExitPointInterceptor(AFTEPConstructorArgs args, TxCorrelator txCorrelator) {
        super(args, txCorrelator);
    }
    
    @Override
    public int getInterceptorId() {
        return ID;
    }
    
    @Override
    public Object getMessageObject(Object[] paramValues) {
        // Expects at least one argument and treats argument 0 as the message.
        return paramValues[0];
    }
    
    @Override
    public Object getDestination(Object[] paramValues) {
        // This send shape carries no destination argument, so null is returned.
        return null;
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
