/*
 * Holds a persistable description of one instrumented method: a POJO method definition, the custom
 * metric definitions and data gatherer configurations attached to it, and which business
 * transactions it applies to. Besides getters and setters, the only logic is copy(). It builds a
 * new instance by copying the method definition and calling deepCopy on each element of the two
 * configuration arrays to fill fresh arrays. It then carries the transaction flag and the id array
 * across unchanged.
 */
package com.fenvetra.ee.controller.api.dto;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fenvetra.ee.controller.api.dto.annotations.FieldPosition;
import com.fenvetra.ee.controller.api.dto.annotations.GenProto;
import com.fenvetra.ee.controller.api.dto.annotations.IgnoreProtoGen;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;
import com.fenvetra.ee.util.collections.CollectionHelper;

import java.util.ArrayList;
import java.util.List;

@GenProto
@UiCodeGen
@TSCodeGen(exclude=true)
public class InstrumentationPoint extends APersistentObject implements SingularitySerializable {

    @IgnoreProtoGen
    private static final long serialVersionUID = 1L;

    @FieldPosition(2)
    private POJOMethodDefinition methodDefinition;

    @FieldPosition(3)
    private InfoPointMetricDefinition[] customMetricDefinitions;

    @FieldPosition(4)
    private MethodInvocationDataGathererConfig[] dataGathererConfigurations;

    @FieldPosition(5)
    private boolean applyForAllTransactions;

    @FieldPosition(6)
    private long[] businessTransactionIds;

    @Override
    public InstrumentationPoint copy() {
        // Needs methodDefinition, customMetricDefinitions and dataGathererConfigurations to be
        // non-null, since each is dereferenced without a check; an empty array gives an empty
        // array in the copy. No id or version is set here, unlike Property.copy.
        InstrumentationPoint copy = new InstrumentationPoint();
        copy.setMethodDefinition(this.methodDefinition.copy());
        // Each metric definition is deep-copied into a list, which is then turned into an array
        // sized exactly to that list, so the copy gets its own array rather than the source's.
        List<InfoPointMetricDefinition> impDefs = new ArrayList<InfoPointMetricDefinition>();
        for (InfoPointMetricDefinition impDef : this.customMetricDefinitions) {
            impDefs.add(impDef.deepCopy());
        }
        copy.setCustomMetricDefinitions(CollectionHelper.collectionToArray(impDefs,
                new InfoPointMetricDefinition[impDefs.size()]));

        List<MethodInvocationDataGathererConfig> midgConfigs = new ArrayList<MethodInvocationDataGathererConfig>();
        for (MethodInvocationDataGathererConfig config : this.dataGathererConfigurations) {
            midgConfigs.add(config.deepCopy());
        }
        copy.setDataGathererConfigurations(CollectionHelper.collectionToArray(midgConfigs,
                new MethodInvocationDataGathererConfig[midgConfigs.size()]));
        copy.setApplyForAllTransactions(this.applyForAllTransactions);
        // Unlike the two arrays above, the business transaction id array is assigned by reference,
        // so a write into it through either object is seen by both.
        copy.setBusinessTransactionIds(this.businessTransactionIds);

        return copy;
    }

    public boolean isApplyForAllTransactions() {
        return applyForAllTransactions;
    }

    public void setApplyForAllTransactions(boolean applyForAllTransactions) {
        this.applyForAllTransactions = applyForAllTransactions;
    }

    public long[] getBusinessTransactionIds() {
        return businessTransactionIds;
    }

    public void setBusinessTransactionIds(long[] businessTransactionIds) {
        this.businessTransactionIds = businessTransactionIds;
    }

    public MethodInvocationDataGathererConfig[] getDataGathererConfigurations() {
        return dataGathererConfigurations;
    }

    /**
     * Varargs setter: callers may pass elements directly or an existing array, and that array is
     * stored without copying.
     */
    public void setDataGathererConfigurations(MethodInvocationDataGathererConfig... dataGathererConfigurations) {
        this.dataGathererConfigurations = dataGathererConfigurations;
    }

    public InfoPointMetricDefinition[] getCustomMetricDefinitions() {
        return customMetricDefinitions;
    }

    public void setCustomMetricDefinitions(InfoPointMetricDefinition... customMetricDefinitions) {
        this.customMetricDefinitions = customMetricDefinitions;
    }

    public POJOMethodDefinition getMethodDefinition() {
        return methodDefinition;
    }

    public void setMethodDefinition(POJOMethodDefinition methodDefinition) {
        this.methodDefinition = methodDefinition;
    }
}
