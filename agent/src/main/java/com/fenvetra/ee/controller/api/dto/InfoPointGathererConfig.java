/*
 * Configuration for an info point: the POJO method it targets, the metric definitions it gathers,
 * and a JSON definition string. deepCopy() creates an empty instance and fills it through the
 * protected deepCopy, which subclasses or callers can also use to give the copy a different
 * application id. Null method or metric definitions are left unset in the copy.
 */
package com.fenvetra.ee.controller.api.dto;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fenvetra.ee.controller.api.dto.annotations.FieldPosition;
import com.fenvetra.ee.controller.api.dto.annotations.GenProto;
import com.fenvetra.ee.controller.api.dto.annotations.IgnoreProtoGen;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;
import com.fenvetra.ee.util.collections.CollectionHelper;

import java.util.ArrayList;
import java.util.List;

@GenProto
@UiCodeGen
@TSCodeGen(exclude = true)
public class InfoPointGathererConfig extends AAppConfigObject implements SingularitySerializable {
    @IgnoreProtoGen
    private static final long serialVersionUID = 1L;

    @FieldPosition(2)
    private POJOMethodDefinition methodDefinition;
    @FieldPosition(3)
    private InfoPointMetricDefinition[] metricDefinitions;
    @IgnoreProtoGen
    private String jsonDefinition;

    /**
     * Keeps this object's application id on the copy.
     */
    public InfoPointGathererConfig deepCopy() {
        InfoPointGathererConfig copy = new InfoPointGathererConfig();

        deepCopy(copy, getApplicationId());

        return copy;
    }


    /**
     * Copies only the name and application id from the inherited state, with applicationId
     * replacing this object's own id. A null element in the metric array throws
     * NullPointerException.
     */
    protected void deepCopy(final InfoPointGathererConfig copy, long applicationId) {
        copy.setName(this.getName());
        copy.setApplicationId(applicationId);

        final POJOMethodDefinition methodDefinition = this.getMethodDefinition();
        if (methodDefinition != null) {
            copy.setMethodDefinition(methodDefinition.copy());
        }

        final InfoPointMetricDefinition[] metricDefinitions = this.getMetricDefinitions();
        if (metricDefinitions != null) {
            List<InfoPointMetricDefinition> copyMetricDefinitions = new ArrayList<InfoPointMetricDefinition>();
            // Each metric is copied through its deepCopy, so the copy's array does not reuse this
            // object's elements.
            for (InfoPointMetricDefinition metricDefinition : metricDefinitions) {
                copyMetricDefinitions.add(metricDefinition.deepCopy());
            }
            copy.setMetricDefinitions(CollectionHelper.collectionToArray(copyMetricDefinitions, new InfoPointMetricDefinition[copyMetricDefinitions.size()]));
        }

        // The JSON string is assigned directly; Java strings cannot be modified, so the copy is
        // unaffected by later changes to this object.
        copy.setJsonDefinition(this.getJsonDefinition());
    }


    public POJOMethodDefinition getMethodDefinition() {
        return methodDefinition;
    }

    public void setMethodDefinition(POJOMethodDefinition methodDefinition) {
        this.methodDefinition = methodDefinition;
    }

    public InfoPointMetricDefinition[] getMetricDefinitions() {
        return metricDefinitions;
    }

    /**
     * As varargs, calling it with no arguments stores an empty array, while passing an array
     * stores that same array.
     */
    public void setMetricDefinitions(InfoPointMetricDefinition... metricDefinitions) {
        this.metricDefinitions = metricDefinitions;
    }

    public String getJsonDefinition() {
        return jsonDefinition;
    }

    public void setJsonDefinition(String jsonDefinition) {
        this.jsonDefinition = jsonDefinition;
    }

    @Override
    public String toString() {
        // Metrics are printed through CollectionHelper.arrayToString rather than the array's
        // default identity string.
        return "InfoPointGathererConfig{" +
                "methodDefinition=" + methodDefinition +
                ", metricDefinitions=" + CollectionHelper.arrayToString(metricDefinitions) +
                ", jsonDefinition='" + jsonDefinition + '\'' +
                '}';
    }
}
