/*
 * Intercepts a method and, at its start, reads the node name from the intercepted object and hands
 * it to the base class's name handling. The rule applier attaches it to doExecute of the TIBCO BW
 * admin node start command. Nothing is done when the method ends, and the begin hook returns null
 * as its state.
 */
package com.fenvetra.ee.agent.appagent.kernel.selfservice;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.kernel.spi.IJavaAgent;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import javax.inject.Inject;

public class Tibco6SelfServiceAppNodeInterceptor extends
		ATibcoSelfServiceAppNodeInterceptor {

	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.kernel.selfservice.Tibco6SelfServiceAppNodeInterceptor");
    private static final int ID = FastInterceptorClassRegistry.Id.Tibco6SelfServiceAppnodeInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.Tibco6SelfServiceAppNodeInterceptor";
    private static final String DESCRIPTION = "tibco.Tibco6SelfServiceAppNodeInterceptor";
    private static final String BW_APPNODE = "bw.appnode";

    @Inject
	public Tibco6SelfServiceAppNodeInterceptor(IJavaAgent javaAgent, TibcoSelfServiceProperties selfServiceProperties) {
		super(javaAgent, selfServiceProperties);
	}
	

	public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) 
	{
		// null is passed as the return value because this runs before the method has returned, and
		// extractNodeName below does not read it.
		updateNodeNameToResolver(invokedObject, className, methodName, paramValues,null);/*no return value*/
		return null;
	}

	public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) 
	{
	}
	
	@Override
	protected String extractNodeName(Object invokedObject, String className, String methodName, Object[] paramValues, Object returnValue)
	{
		// Reads the value through the reflective path session, variables, get(bw.appnode) on the
		// intercepted object. The result is cast to String, so a non-String value there would
		// throw ClassCastException, and a null result is still returned to the caller.
		String nodeName = (String)ReflectionUtility.invokeSimpleGetterRecursiveWithString(invokedObject, "session.variables.get(bw.appnode)");
		if(nodeName == null){
			logger.debug("Could not fetch tibco bw appnode, autonaming as UnresolvedNodeName");
		}
		return nodeName;
	}
	
	@Override
	protected IADLogger getLogger()
	{
		return logger;
	}

	public int getInterceptorId() {
		return ID;
	}

	@Override
	public String getName() {
		return NAME;
	}

	public String getDescription() {
		return DESCRIPTION;
	}

}
