/*
 * Filters generic OSB exit calls by transport protocol before handing them to the shared custom
 * exit-point handling in the superclass. On method begin it reads the protocol by reflection,
 * drops the call when the protocol is missing or listed in OSBGenericExitConfiguration, and
 * otherwise delegates; the begin result is the state later passed to method end, which delegates
 * only when that state is non-null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.osb;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.exitpoint.CustomExitPointDefinitionManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.exitpoint.CustomOOTBExitPointInterceptor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.util.string.StringOperations;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class OSBGenericExitInterceptor extends CustomOOTBExitPointInterceptor {

	private final static String INTERCEPTOR = "OSBGenericExitInterceptor";
	private final static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.OSB.OSBGenericExitInterceptor");

	private final static String NAME = "com.fenvetra." + INTERCEPTOR;
	private final static String DESC = "exit.OSBGenericExitInterceptor";
	/**
	 * Taken from the enum constant's ordinal, so reordering FastInterceptorClassRegistry.Id
	 * changes this interceptor's id.
	 */
	private static final int ID = FastInterceptorClassRegistry.Id.OSBGenericExitInterceptor.ordinal();

	private final OSBGenericExitConfiguration osbGenericExitConfiguration;

	@Inject
	public OSBGenericExitInterceptor(AFTEPConstructorArgs args, CustomExitPointDefinitionManager customExitPointDefinitionManager, OSBGenericExitConfiguration osbGenericExitConfiguration) {
		super(args, customExitPointDefinitionManager);
		this.osbGenericExitConfiguration = osbGenericExitConfiguration;
	}


	/**
	 * The all entry wins over any listed type; otherwise the protocol is lowercased to match the
	 * lowercased configured values, so JMS is ignored by the default jms entry. Callers must pass
	 * a non-null protocol.
	 */
	public boolean ignoreProtocol(String protocol){
		if(osbGenericExitConfiguration.getOSBIgnoreExitTypes().contains(OSBGenericExitConfiguration.IGNORE_ALL)){
			return true;
		}
		return osbGenericExitConfiguration.getOSBIgnoreExitTypes().contains(protocol.toLowerCase());
	}

	@Override
	public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
		try {
			// the protocol is held in the "_providerId" field of the superclass
			String protocol = (String) ReflectionUtility.getFieldFromSpecifiedClass(invokedObject.getClass().getSuperclass(), invokedObject, "_providerId");
			// A protocol that fails isNotEmpty stops here, before ignoreProtocol would lowercase
			// it.
			if (!StringOperations.isNotEmpty(protocol)) {
				logger.debug("Didn't find any protocol");
				return null;
			}
			if (ignoreProtocol(protocol)) {
				logger.debugParams("Ignoring this protocol : {}", protocol);
				return null;
			}
			return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
		} catch (ReflectionException e) {
			// Only exceptions whose isCached() is false are logged; in every case the method falls
			// through to return null, so no state reaches method end.
			if (!e.isCached()) {
				logger.debug("Error getting protocol for osb exit, exit will not bbe detected ", e);
			}
		}
		return null;

	}

	@Override
	public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
		// A null state means begin skipped this call or the superclass returned nothing, so there
		// is no exit to finish.
		if(state == null){
			return;
		}else{
			super.onMethodEndTracked(state, invokedObject, className, methodName, paramValues, thrownException, returnValue, transformationId);
		}
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public String getDescription() {
		return DESC;
	}

	@Override
	public int getInterceptorId() {
		return ID;
	}
}
