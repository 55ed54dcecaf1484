/*
 * Holds the per-information-point state attached to a transformation rule: the method definition
 * to match, optional custom metric definitions, a display name and the aggregators that collect
 * values. Hashing and equality rest only on the information point ID, so two contexts for the same
 * ID count as the same rule even when their definitions differ. isNewTransformationNecessary
 * decides whether the method match itself changed, and updateFrom copies a newer definition into
 * this instance, undefining custom metrics that disappeared. As an Observer it drops its
 * aggregators whenever it is notified with anything other than Boolean.TRUE.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.infopoint;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ATransformationRuleContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.InfoPointMetricReporter;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;
import com.fenvetra.ee.controller.api.dto.InfoPointMetricDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;
import com.fenvetra.ee.util.collections.EqualsUtil;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.Observable;
import java.util.Observer;

public class InformationPointRuleContext extends ATransformationRuleContext implements Observer {

    final String informationPointID;
	private POJOMethodDefinition methodDefinition;
    private InfoPointMetricDefinition[] customMetrics;
    String name;
    /**
     * Volatile, so the null written by update() on the notifying thread is seen by threads reading
     * through getAggregators; null means no aggregators are attached.
     */
    private volatile InfoPointAggregators aggregators = null;


    public InformationPointRuleContext(String informationPointID) {
        this.informationPointID = informationPointID;
    }

    public String getInformationPointID() {
        return informationPointID;
    }

    public InfoPointMetricDefinition[] getCustomMetrics() {
        return customMetrics;
    }

    public void setCustomMetrics(InfoPointMetricDefinition[] customMetrics) {
        this.customMetrics = customMetrics;
    }

    public POJOMethodDefinition getMethodDefinition() {
        return methodDefinition;
    }

    public void setMethodDefinition(POJOMethodDefinition methodDefinition) {
        this.methodDefinition = methodDefinition;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public InfoPointAggregators getAggregators() {
        return aggregators;
    }

    public void setAggregators(InfoPointAggregators aggregators) {
        this.aggregators = aggregators;
    }

    /**
     * Matches by name only: each old metric whose name is absent from the current customMetrics is
     * undefined, so customMetrics must already hold the new set. Example: old {a, b} and new {b,
     * c} undefine only a; a null new array undefines every old metric; a null old array does
     * nothing.
     */
    private void undefineDeletedCustomMetrics(InfoPointMetricDefinition[] oldCustomMetrics) {
        if (oldCustomMetrics != null){
            for(InfoPointMetricDefinition nextCustomMetric : oldCustomMetrics){
                String metricName =  nextCustomMetric.getName();

                boolean bFound = false;
                if (customMetrics != null){
                    for(InfoPointMetricDefinition newCustomMetric : customMetrics){
                        if (metricName.equals(newCustomMetric.getName())){
                            bFound = true;
                            break;
                        }
                    }
                }

                if (!bFound){
                    // metric was deleted - undefine it
                    undefineMetric(nextCustomMetric);
                }
            }
        }
    }

    /**
     * AVERAGE metrics are removed from the average aggregator and every other rollup type from the
     * sum aggregator, matching how values are reported; each removal is skipped when its target is
     * null.
     */
    private void undefineMetric(InfoPointMetricDefinition customMetric) {
        if (aggregators != null){
            if(customMetric.getMetricTimeRollupType() == MetricTimeRollupType.AVERAGE){
                aggregators.undefineAverageAggregator(customMetric.getName());
            }
            else{
                aggregators.undefineSumAggregator(customMetric.getName());
            }
        }
        // custom metric was removed, we undefine it in the metric reporter, too
        InfoPointMetricReporter metricReporter = TransactionMonitoringService.getTransactionMonitor().getInfoPointMetricReporter();
        if(metricReporter != null){
            metricReporter.undefineCustomMetric(customMetric, informationPointID);
        }
    }


    /**
     * Removes everything the reporter holds for this context, and does nothing when no reporter
     * exists.
     */
    void deleteAllMetrics() {
        InfoPointMetricReporter metricReporter = TransactionMonitoringService.getTransactionMonitor().getInfoPointMetricReporter();
        if (metricReporter != null){
            metricReporter.undefineAllMetricsFor(this);
        }
    }

    /**
     * Consistent with _equals, which also looks only at the ID.
     */
    protected int _hashCode() {
        return informationPointID.hashCode();
    }

    /**
     * Name, method definition and custom metrics play no part in equality.
     */
    protected boolean _equals(ATransformationRuleContext other) {
        return EqualsUtil.safeCompareStrings(informationPointID, ((InformationPointRuleContext)other).informationPointID);
    }

	/**
	 * Returns false only when match type, class name, method name and every parameter type agree.
	 * Two null parameter arrays count as equal; one null, or different lengths, counts as changed.
	 * Example: (String, int) against (String, long) differs at index 1, so the result is true.
	 */
	boolean isNewTransformationNecessary(InformationPointRuleContext newRuleContext) {
		boolean bReturn = true;
		if (methodDefinition.getMatchType() == newRuleContext.methodDefinition.getMatchType()
		&& StringOperations.eqOrNull(methodDefinition.getClassName(), newRuleContext.methodDefinition.getClassName())
		&& StringOperations.eqOrNull(methodDefinition.getMethodName(), newRuleContext.methodDefinition.getMethodName())) {
			String thisMethodParameterTypes[] = methodDefinition.getMethodParameterTypes();
			String otherMethodParameterTypes[] = newRuleContext.methodDefinition.getMethodParameterTypes();
			if (thisMethodParameterTypes != null) {
				if (otherMethodParameterTypes != null && (thisMethodParameterTypes.length == otherMethodParameterTypes.length)) {
					// Assume unchanged until an element differs.
					bReturn = false;
					for (int i = 0; i < thisMethodParameterTypes.length; i ++) {
						if (!StringOperations.eqOrNull(thisMethodParameterTypes[i], otherMethodParameterTypes[i])) {
							bReturn = true;
							break;
						}
					}
				}
			}
			else {
				if (otherMethodParameterTypes == null) bReturn = false;
			}
		}
		return bReturn;
	}

	void updateFrom(InformationPointRuleContext otherContext) {
		this.name = otherContext.name; //todo: this is not in the equals() so we shouldn't care if it changes.  But, is there a sideffect?

        // The old array is kept before the field is replaced so the old set can be compared with
        // the new one; running the comparison first would compare the old set with itself and
        // undefine nothing.
        InfoPointMetricDefinition currentCustomMetrics[] = this.customMetrics;
        this.customMetrics = otherContext.customMetrics;
        undefineDeletedCustomMetrics(currentCustomMetrics);

        this.methodDefinition = otherContext.methodDefinition;
	}

    /**
     * Only disabling has an effect here; an enable notification does not restore aggregators.
     */
    @Override
    public void update(Observable o, Object isAgentEnabled) {
        if(!isEnabled(isAgentEnabled)){
            aggregators = null;
        }
    }

    private static boolean isEnabled(Object isAgentEnabled) {
        return isAgentEnabled instanceof Boolean && ((Boolean)isAgentEnabled);
    }
}
