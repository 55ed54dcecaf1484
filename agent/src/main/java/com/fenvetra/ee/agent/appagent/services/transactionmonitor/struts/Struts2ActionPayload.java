/*
 * Carries the Struts 2 action name, method name and action proxy handed to init, and resolves the
 * action class only when a class-name getter first asks for it. Resolution calls getInvocation on
 * the proxy and getAction on the result by reflection, then keeps the action's runtime class for
 * later calls. A failed lookup is remembered, so it is not retried until init or reset clears that
 * state.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.struts;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AMatchPointPayload;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

/**
 * Payload for Struts 2 actions; the action class is resolved lazily from the action proxy.
 *
 */
public class Struts2ActionPayload extends AMatchPointPayload implements IStrutsActionPayload
{
    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.struts.Struts2ActionPayload");
	private String actionName;
	private String methodName;
    private Object proxyObject;
    private Class<?> actionClass;
    /**
     * Set when a lookup was attempted and did not yield an action; it stops repeated reflection
     * and repeated warning logs for the same payload.
     */
    private boolean errorGettingActionClass;

	@Override
    public void reset() {
        actionName = null;
        methodName = null;
        actionClass = null;
        proxyObject = null;
        errorGettingActionClass = false;
        super.reset();
    }
	
    public Struts2ActionPayload init(String actionName, String methodName, Object proxyObject) {
		this.actionName = actionName;
		this.methodName = methodName;
        this.proxyObject = proxyObject;
        // Clears the lazily resolved class and the failure flag so a reused instance resolves
        // against the new proxy.
        this.actionClass = null;
        this.errorGettingActionClass = false;

        return this;
    }

	@Override
	public String getActionName() 
    {
		return actionName;
	}

	@Override
	public String getMethodName() {
		return methodName;
	}
    
    @Override
    public String getActionClassName()
    {
        getActionClass();
        // Null when the action class could not be resolved, for example when the proxy's
        // invocation or its action is null.
        String actionClassName = this.actionClass != null ? this.actionClass.getName() : null;
        return actionClassName;
    }

    @Override
    public String getActionSimpleClassName()
    {
        getActionClass();
        String actionClassName = this.actionClass != null ? this.actionClass.getSimpleName() : null;
        return actionClassName;
    }

    private Class<?> getActionClass() {
        if(this.actionClass == null && !errorGettingActionClass) {
            try {
                // Set before the reflective calls so any early exit, whether a null result or a
                // ReflectionException, leaves the lookup marked as failed; only the branch that
                // finds an action clears it.
                this.errorGettingActionClass = true;
                Object invocationObject  = ReflectionUtility.invokeSimpleGetter(this.proxyObject, "getInvocation");
                if(invocationObject != null) {
                    Object actionObject = ReflectionUtility.invokeSimpleGetter(invocationObject, "getAction");
                    if(actionObject != null) {
                        this.actionClass = actionObject.getClass();
                        this.errorGettingActionClass = false;
                    } else {
                        logger.warn("Unable to determine Struts action class - Action object is missing");
                    }
                } else {
                    logger.warn("Unable to determine Struts action class - invocation object is missing");
                }
            } catch (ReflectionException re) {
                logger.error("Unable to determine Struts action class for proxy Object: " + (this.proxyObject != null ? this.proxyObject.toString() : "null") + " because of ReflectionException: " + re.toString(), re);
            }
        }
        return this.actionClass;
    }
	/*
	 * This method is used for debug purpose.
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("Struts2ActionPayload");
		sb.append("{actionName='").append(actionName).append('\'');
		sb.append(", methodName='").append(methodName).append('\'');
		// The action class is left out, so printing the payload never triggers the reflective
		// lookup.
		sb.append(",proxyObject='").append(proxyObject).append('\'');
		sb.append('}');
		return sb.toString();
	}
}
