/*
 * Exit interceptor for AmazonSQSClient.sendMessage(SendMessageRequest). It fills in the hooks of
 * ASQSSendMessageExitInterceptor: it takes the first call argument as the request and adds the
 * header to it as a String message attribute through SendMessageRequestUtil.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.sqs;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SQSSendMessageExitInterceptor extends ASQSSendMessageExitInterceptor {
	

	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.amazon.sqsSQSSendMessageExitInterceptor");
	
	private final static String NAME ="com.fenvetra.SQSSendMessageExitInterceptor";
	private final static String DESC = "exit.amazon-sqs";
	/**
	 * The id is the ordinal of the named registry enum constant, so it shifts if that enum is
	 * reordered.
	 */
	private final static int ID = FastInterceptorClassRegistry.Id.SQSExitPointInterceptor.ordinal();
    private final SendMessageRequestUtil sendMessageRequestUtil;

	@Inject
	public SQSSendMessageExitInterceptor(SendMessageRequestUtil sendMessageRequestUtil){
		super();
        this.sendMessageRequestUtil = sendMessageRequestUtil;
	}
	
	@Override
	protected Object getObjectToDecorate(Object[] params){
		// Expects params to be non-empty; the first argument is returned as the request to
		// decorate.
		return params[0];
	}

	@Override
	protected void decoratePayload(Object sendMessageRequest, String headerName, String header) throws ReflectionException {
		// Passes this class's logger, so the util's null and type-mismatch messages are logged
		// under this interceptor.
		sendMessageRequestUtil.setHeader(logger, sendMessageRequest, headerName, header);
	}

	@Override
	protected IADLogger getLogger() {
		return logger;
	}
	
	@Override
	public int getInterceptorId(){
		return ID;
	}
	
	@Override
	public String getName() {
		return NAME;
	}
	
	@Override
	public String getDescription() {
		return DESC;
	}
}
