/*
 * Exit interceptor that SQSRuleApplier binds to both sendMessageBatch overloads. It fills in the
 * hooks of ASQSSendMessageExitInterceptor: it takes the first call argument as the object to
 * decorate and writes the header into each batch entry through SendMessageBatchRequestUtil. The
 * logger, name, description and registry id it reports identify it as a separate interceptor from
 * the single-message one.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.sqs;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SQSSendMessageBatchExitInterceptor extends ASQSSendMessageExitInterceptor {

	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.amazon.sqsSQSSendMessageBatchExitInterceptor");

	private final static String NAME = "com.fenvetra.SQSSendMessageBatchExitInterceptor";
	private final static String DESC = "exit.amazon-sqs";
	/**
	 * The id is the ordinal of the registry enum constant, so reordering that enum changes this
	 * value.
	 */
	private final static int ID = FastInterceptorClassRegistry.Id.SQSSendMessageBatchExitInterceptor.ordinal();
	private final SendMessageBatchRequestUtil sendMessageBatchRequestUtil;

	@Inject
	public SQSSendMessageBatchExitInterceptor(SendMessageBatchRequestUtil sendMessageBatchRequestUtil){
		super();
		this.sendMessageBatchRequestUtil = sendMessageBatchRequestUtil;
	}

	@Override
	protected Object getObjectToDecorate(Object[] params){
		// Returns the first intercepted argument, so params must hold at least one element.
		return params[0];
	}

	@Override
	protected void decoratePayload(Object toDecorate, String headerName, String header) throws ReflectionException {
		// Passes this class's logger, so the per-entry messages are logged under this
		// interceptor's name.
		sendMessageBatchRequestUtil.setHeader(logger, toDecorate, headerName, header);
	}

	@Override
	protected IADLogger getLogger() {
		return logger;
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
		return DESC;
	}
}
