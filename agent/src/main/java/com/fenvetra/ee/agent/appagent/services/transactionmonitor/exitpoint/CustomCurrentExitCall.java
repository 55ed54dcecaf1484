/*
 * Carries the per-call state of a custom exit point: the matched definition, plus the
 * transformation id and exit-point type string given at construction. Two values are filled in
 * later by CustomBackendResolver: the backend lookup name, and a flag saying the definition name
 * served as an identifying property. The resolver reads the definition and type from it and writes
 * the other two back, so an instance is changed during backend identification.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.exitpoint;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICustomCurrentExitCall;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.CustomExitPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.enums.EnumHelper;

public class CustomCurrentExitCall extends CurrentExitCall
        implements ICustomCurrentExitCall {


    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.CustomCurrentExitCall");


    private CustomExitPointDefinition exitPointDefinition;
    private int transformationId;
    /**
     * Null until the resolver stores the lookup name, so getExitName also returns null before
     * that.
     */
    private String backendName;
    private String exitPointType;
    /**
     * Set to true by the resolver when the definition name was added as an identifying property;
     * nothing here resets it.
     */
    private boolean usingDefinitionNameForIdentifyingProperties;

    public CustomCurrentExitCall(AFastTransactionExitPointInterceptor aFastTransactionExitPointInterceptor,
                                 CustomExitPointDefinition exitPointDefinition, String exitPointType, int transformationId) {
        super(aFastTransactionExitPointInterceptor);
        this.exitPointDefinition = exitPointDefinition;
        this.transformationId = transformationId;
        this.exitPointType = exitPointType;
    }


    @Override
    public CustomExitPointDefinition getExitPointDefinition() {
        return this.exitPointDefinition;
    }

    @Override
    public String getExitName() {
        return getBackendName();
    }

    public int getTransformationId() {
        return transformationId;
    }

    public void setBackendName(String name) {
        this.backendName = name;
    }

    public String getBackendName() {
        return this.backendName;
    }

    public String getExitPointType() {
        return exitPointType;
    }

    @Override
    public boolean isHighVolume() {
        // Exit calls whose definition type equals the name EnumHelper gives for the CACHE constant
        // always count as high volume. Every other case, including a null definition, defers to
        // the parent's rule.
        if (this.exitPointDefinition !=null &&
                this.exitPointDefinition.getType().equals(EnumHelper.getNameForEnumConstant(TransactionExitPointType.CACHE, TransactionExitPointType.CACHE))) {
            return true;
        }
        return super.isHighVolume();
    }

    @Override
    public String toString() {
        // This text reads the definition's name and type, so it needs a definition to be set.
        return "CustomCurrentExitCall{" +
                "exitPointDefinition=" + exitPointDefinition.getName() +"." + exitPointDefinition.getType() +
                ", transformationId=" + transformationId +
                ", backendName='" + backendName + '\'' +
                ", exitPointType='" + exitPointType + '\'' +
                '}';
    }

    @Override
    public String getExitPointIDInString() {
        return this.exitPointDefinition.getExitPointIdInString();
    }

    @Override
    public String getAnalyticsExitCallType() {
        // The analytics type is the exit-point type string passed to the constructor, not a value
        // derived from the definition.
        return getExitPointType();
    }

    public void setUsingDefinitionNameForIdentifyingProperties(boolean usingDefinitionNameForIdentifyingProperties) {
        this.usingDefinitionNameForIdentifyingProperties = usingDefinitionNameForIdentifyingProperties;
    }

    @Override
    public boolean isUsingDefinitionNameForIdentifyingProperties() {
        return usingDefinitionNameForIdentifyingProperties;
    }
}
