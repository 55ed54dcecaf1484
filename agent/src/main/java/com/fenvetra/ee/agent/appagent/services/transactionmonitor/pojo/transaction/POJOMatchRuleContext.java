/*
 * Context attached to a POJO transformation rule: one match point definition plus the
 * service-end-point and transient-BT flags. Equality and hashing use all three values, so rules
 * that differ only in a flag stay distinct.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.transaction;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ATransformationRuleContext;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;

public class POJOMatchRuleContext extends ATransformationRuleContext {

	private CustomMatchPointDefinition customDef;
	private boolean serviceEndPoint = false;
    private boolean transientBT = false;

    public POJOMatchRuleContext(CustomMatchPointDefinition pojoMatchRule) {
		this.customDef = pojoMatchRule;
	}

	public boolean isServiceEndPoint() {
		return serviceEndPoint;
	}

	public void setServiceEndPoint(boolean serviceEndPoint) {
		this.serviceEndPoint = serviceEndPoint;
	}

	public CustomMatchPointDefinition getTransaction() {
		return customDef;
	}

    public boolean isTransientBT() {
        return transientBT;
    }

    public void setTransientBT(boolean transientBT) {
        this.transientBT = transientBT;
    }

    /**
     * Starts at 17 and, for each non-null value, multiplies by 37 and adds its hash. Null values
     * are skipped. Example: (false, false, null) gives 37*17+1237=1866, then 37*1866+1237=70279,
     * and the null adds nothing.
     */
    private int computeHash(Object... objs) {
		int result = 17;
		for (Object obj : objs) {
			if (obj != null) {
				result = 37 * result + obj.hashCode();
			}
		}
		return result;
	}

	protected int _hashCode() {
		return computeHash(transientBT, serviceEndPoint, customDef);
	}

	protected boolean _equals(ATransformationRuleContext o) {
		// Relies on the caller passing a POJOMatchRuleContext; any other subtype makes this cast
		// throw ClassCastException.
		POJOMatchRuleContext otherPOJOMatchRuleContext = (POJOMatchRuleContext) o;
		CustomMatchPointDefinition otherCustomMatchPointDefinition = otherPOJOMatchRuleContext.getTransaction();

        if(transientBT != otherPOJOMatchRuleContext.transientBT) {
            return false;
        } else if(serviceEndPoint != otherPOJOMatchRuleContext.serviceEndPoint) {
			return false;
		} else if (customDef != null) {
			return customDef.equals(otherCustomMatchPointDefinition);
		}

		// Reached only when this definition is null, so two contexts with null definitions and
		// equal flags are equal.
		return (otherCustomMatchPointDefinition == null);
	}
}
