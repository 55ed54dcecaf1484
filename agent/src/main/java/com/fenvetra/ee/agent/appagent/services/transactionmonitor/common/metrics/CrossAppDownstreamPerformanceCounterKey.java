/*
 * Describes one cross-application downstream metric as a map key. It records the source (account,
 * app, component, upstream BT), the target (component, downstream BT, app), the exit type and
 * subtype, the counter type, the call and correlation types, and which MetricType path layout to
 * use. The constructor stores the fields, strips an unresolved wrapper from the backend id and
 * precomputes the hash. generateMetricRoot picks the path segments from metricType, and
 * generateMetricIdentifier adds the counter type's id and converts the result. The cached hash and
 * field-by-field equals let the key index aggregator maps.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitTypeConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CrossAppBreadCrumb;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.AgentRawMetricIdentifier;
import com.fenvetra.ee.agent.util.IAgentCacheable;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.metrics.BusinessTransactionMetrics;
import com.fenvetra.ee.metrics.boot.CategoryNav;
import com.fenvetra.ee.metrics.boot.PerformanceCounter;
import com.fenvetra.ee.util.enums.EnumHelper;
import com.fenvetra.ee.util.object.ObjectComparisonUtils;
import com.fenvetra.ee.util.string.StringOperations;

public class CrossAppDownstreamPerformanceCounterKey implements IAgentCacheable {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.CrossAppDownstreamPerformanceCounterKey");
    private final String fromAppId;
    private final String backendId;  // backend id without the unresolved markers
    private final String fullBackendId;  // full backend id
    private final String fromComponent;
    private final String upstreamBtid;
    private final String toComponent;
    private final String downstreamBTId;
    private final String toAppId;
    private final String exitSubType;
    private final String fromAccountGuid;

    /**
     * True when the backend id passed in carried the unresolved wrapper; several layouts then show
     * the wrapped fullBackendId where they would otherwise show the target component.
     */
    private final boolean fullBackendIdIsUnresolved;
    private final TransactionExitPointType exitType;
    protected final BTPerformanceCounterType type;

    /**
     * Chooses the layout built in generateMetricRoot; the trailing comments show each layout's
     * path segments in order.
     */
    public enum MetricType {
        APP_SUMMARY_CROSS_APP,  // app summary / cross app / exit call / [from app]
        APP_SUMMARY_CROSS_APP_ASYNC,  // app summary / cross app / exit call / [from full backend id]
        APP_SUMMARY_FOR_COMPONENT, // app summary / component X / exit call / [from app] / [from component or backend]
        BT_METRIC_FOR_UPSTREAM_BT_ASYNC,  // BT / upstream BT / component X / exit call / [to]
        BT_METRIC_FOR_DOWNSTREAM_BT_SYNC,  // BT / downstream BT / component X / exit call / [from app] / [from component]
        /**
         * Layout: BTs / BT <downstream BT> / Component <to component> / Exit Call / From:App <from
         * app> / From <wrapped backend id if unresolved, else to component>.
         */
        BT_METRIC_FOR_DOWNSTREAM_BT_ASYNC,
        BT_TO_BT_SERVICE_MONITORING,  // BT / downstream BT / component X / exit call / [from app] / [from component] / [from BT]
    }

    protected boolean canRecycleField = false;
    private final MetricType metricType;
    /**
     * Computed once in the constructor, so hashCode is just a field read.
     */
    private int hashValue;
    private static IConfigurationChannel config;

    private final CrossAppBreadCrumb.CallType callType;
    private final CrossAppBreadCrumb.CrossAppCorrelationType crossAppCorrelationType;


    /**
     * fromAccountGuid, fromAppId and backendId must be non-null, because methods are called on
     * them here. The other string arguments may be null or empty.
     */
    CrossAppDownstreamPerformanceCounterKey(String fromAccountGuid, String fromAppId, String backendId,
                                            TransactionExitPointType exitType, String exitSubType,
                                            BTPerformanceCounterType type, String fromComponent, String upstreamBtid, String toComponent, String downstreamBTId,
                                            MetricType metricType, CrossAppBreadCrumb.CallType callType, CrossAppBreadCrumb.CrossAppCorrelationType crossAppCorrelationType, String toAppId) {
        this.fromAccountGuid = fromAccountGuid;
        this.fromAppId = fromAppId;
        this.exitType = exitType;
        this.exitSubType = exitSubType;
        this.type = type;
        this.fullBackendId = backendId;
        this.fromComponent = fromComponent;
        this.upstreamBtid = upstreamBtid;
        this.toComponent = toComponent;
        this.downstreamBTId = downstreamBTId;
        this.metricType = metricType;
        this.callType = callType;
        this.crossAppCorrelationType = crossAppCorrelationType;
        this.toAppId = toAppId;

        // an exception for handling unresolved backend metrics
        
        fullBackendIdIsUnresolved = backendId.startsWith("{[UNRESOLVED][") &&
                backendId.endsWith("]}");
        // Strips the wrapper. For example, "{[UNRESOLVED][abc]}" has length 19, so substring(14,
        // 17) keeps "abc", while fullBackendId still holds the wrapped form. Ids missing either
        // end of the wrapper are kept as they are.
        if (fullBackendIdIsUnresolved) {
            this.backendId = backendId.substring("{[UNRESOLVED][".length(),
                    backendId.length() - "]}".length());
        } else {
            this.backendId = backendId;
        }

        this.hashValue = fromAccountGuid.hashCode();
        this.hashValue = fromAppId.hashCode();
        // XOR uses the stripped backend id, so a wrapped id and a plain id with the same core give
        // the same contribution.
        this.hashValue ^= this.backendId.hashCode();
        this.hashValue ^= EnumHelper.getHashCode(this.exitType);
        // A null and an empty optional string both leave the hash untouched, so the two hash
        // alike.
        if (!StringOperations.isEmpty(exitSubType)) {
        	this.hashValue ^= exitSubType.hashCode();
		}
        this.hashValue ^= EnumHelper.getHashCode(this.type);
        // XOR ignores field order, so swapping values between fields, such as fromComponent "a"
        // with toComponent "b" and the reverse, yields the same hash; equals then separates the
        // two keys.
        if (!StringOperations.isEmpty(fromComponent)) {
            this.hashValue ^= fromComponent.hashCode();
        }
        if (!StringOperations.isEmpty(upstreamBtid)) {
            this.hashValue ^= upstreamBtid.hashCode();
        }
        if (!StringOperations.isEmpty(toComponent)) {
            this.hashValue ^= toComponent.hashCode();
        }
        if (!StringOperations.isEmpty(downstreamBTId)) {
            this.hashValue ^= downstreamBTId.hashCode();
        }
        // Null enum parts are skipped rather than hashed.
        if (metricType != null) {
            this.hashValue ^= EnumHelper.getHashCode(metricType);
        }
        if (crossAppCorrelationType != null) {
            this.hashValue ^= EnumHelper.getHashCode(crossAppCorrelationType);
        }
        if (toAppId != null) {
            this.hashValue ^= toAppId.hashCode();
        }
        if ( callType != null ) {
            this.hashValue ^= EnumHelper.getHashCode(callType);
        }
    }

    public BTPerformanceCounterType getType() {
        return type;
    }

    /**
     * Java throws NullPointerException when switching on a null enum, so metricType must be set
     * before this runs. Every layout starts at the monitor root.
     */
    protected CategoryNav generateMetricRoot() {
        CategoryNav metricPrefix = new CategoryNav(BusinessTransactionMetrics.MONITOR_NAME);
        switch (this.metricType) {
            // Uses the wrapped fullBackendId as the From segment, whereas APP_SUMMARY_CROSS_APP
            // names the calling app.
            case APP_SUMMARY_CROSS_APP_ASYNC:
            	// uses the full backend id
                metricPrefix.addMetricLink("Application Summary");
                metricPrefix.addMetricLink("Cross App");
                metricPrefix.addMetricLink("Exit Call", getExitType());
                metricPrefix.addMetricLink("From", fullBackendId);
                break;
            case APP_SUMMARY_CROSS_APP:
                // app summary / cross app / exit call / [from app id]
                metricPrefix.addMetricLink("Application Summary");
                metricPrefix.addMetricLink("Cross App");
                metricPrefix.addMetricLink("Exit Call", getExitType());
                // A FEDERATED correlation is labelled From:ExApp; any other correlation type,
                // including null, is labelled From:App.
                if (this.crossAppCorrelationType == CrossAppBreadCrumb.CrossAppCorrelationType.FEDERATED) {
                    metricPrefix.addMetricLink("From:ExApp", fromAppId);
                } else {
                    metricPrefix.addMetricLink("From:App", fromAppId);
                }
                break;
            case APP_SUMMARY_FOR_COMPONENT:
                // app summary / component X / exit call / [from app] / [from component or backend]
                metricPrefix.addMetricLink("Application Summary");
                metricPrefix.addMetricLink("Component", toComponent);
                metricPrefix.addMetricLink("Exit Call", getExitType());

                if (this.crossAppCorrelationType == CrossAppBreadCrumb.CrossAppCorrelationType.FEDERATED) {
                    metricPrefix.addMetricLink("From:ExApp", fromAppId);
                    metricPrefix.addMetricLink("From:ExComp", fromComponent);
                } else {
                    metricPrefix.addMetricLink("From:App", fromAppId);
                    // For SYNC calls the last segment is the calling component; for every other
                    // call type it is the full backend id, keeping its wrapper if it had one.
                    metricPrefix.addMetricLink("From", 
                    		callType==CrossAppBreadCrumb.CallType.SYNC ? fromComponent : 
                    		fullBackendId);
                }
                break;
            case BT_METRIC_FOR_UPSTREAM_BT_ASYNC:
                // bt - <BT metric>
                metricPrefix.addMetricLink("BTs");
                metricPrefix.addMetricLink("BT", upstreamBtid);
                metricPrefix.addMetricLink("Component", fromComponent);
                metricPrefix.addMetricLink("Exit Call", getExitType());
                // An unresolved backend has no known target component, so the wrapped backend id
                // names the target instead.
                metricPrefix.addMetricLink("To", fullBackendIdIsUnresolved ? fullBackendId : toComponent);
                break;
            case BT_METRIC_FOR_DOWNSTREAM_BT_SYNC:
                // < BT metric > / downstream BT / component X / [from component]
                metricPrefix.addMetricLink("BTs");
                metricPrefix.addMetricLink("BT", downstreamBTId);
                metricPrefix.addMetricLink("Component", toComponent);
                metricPrefix.addMetricLink("Exit Call", getExitType());
                if (this.crossAppCorrelationType == CrossAppBreadCrumb.CrossAppCorrelationType.FEDERATED) {
                    metricPrefix.addMetricLink("From:ExApp", fromAppId);
                    metricPrefix.addMetricLink("From:ExComp", fromComponent);
                } else {
                    metricPrefix.addMetricLink("From:App", fromAppId);
                    //cross app SYNC clog metrics
                    metricPrefix.addMetricLink("From", fromComponent);
                }

                break;
            case BT_METRIC_FOR_DOWNSTREAM_BT_ASYNC:
                //leaf level metrics
                metricPrefix.addMetricLink("BTs");
                metricPrefix.addMetricLink("BT", downstreamBTId);
                metricPrefix.addMetricLink("Component", toComponent);
                metricPrefix.addMetricLink("Exit Call", getExitType());

                metricPrefix.addMetricLink("From:App", fromAppId);
                //cross app ASYNC clog & leaf metrics
                metricPrefix.addMetricLink("From", fullBackendIdIsUnresolved ? fullBackendId : toComponent);
                break;
            case BT_TO_BT_SERVICE_MONITORING:
                metricPrefix.addMetricLink("BTs");
                metricPrefix.addMetricLink("BT", downstreamBTId);
                metricPrefix.addMetricLink("Component", toComponent);
                metricPrefix.addMetricLink("Exit Call", getExitType());
                if (this.crossAppCorrelationType == CrossAppBreadCrumb.CrossAppCorrelationType.FEDERATED) {
                    metricPrefix.addMetricLink("From:ExApp", fromAppId);
                    metricPrefix.addMetricLink("From:ExComp", fromComponent);
                } else {
                    metricPrefix.addMetricLink("From:App", fromAppId);
                    metricPrefix.addMetricLink("From", fromComponent);
                }
                // This is the only layout that adds the upstream BT, which splits the downstream
                // BT's metrics by calling BT.
                metricPrefix.addMetricLink("From:BT", upstreamBtid);
                break;
        }

        return metricPrefix;
    }


    /**
     * Combines the layout from generateMetricRoot with the counter type's id in a
     * PerformanceCounter, then passes its string form and the type to MetricCounterUtil.
     */
    public AgentRawMetricIdentifier generateMetricIdentifier() {
        CategoryNav metricPrefix = generateMetricRoot();
        PerformanceCounter counterString = new PerformanceCounter(metricPrefix, BTPerformanceCounterTypeHelper.getID(type));
        if (logger.isTraceEnabled()) logger.trace("CrossAppDownstreamPerformanceCounterKey Metric Generated [" + counterString.getStringRepresentation() + "]");

        return MetricCounterUtil.generateMetricIdentifier(counterString.getStringRepresentation(), type);
    }


    public int hashCode() {
        return hashValue;
    }

    /**
     * Resolves the Exit Call segment's name from the exit type and subtype through
     * ExitTypeConfiguration.
     */
    private String getExitType() {
        return ExitTypeConfiguration.getExitTypeName(exitType, exitSubType);
    }

    /**
     * Checks the cached hash first as a cheap reject. It then compares the enum fields by identity
     * and the strings with eqOrNull, with backendId compared in its stripped form.
     */
    public boolean equals(final Object o) {
        boolean bReturn = (this == o);
        if (!bReturn) {
            if (o instanceof CrossAppDownstreamPerformanceCounterKey) {
                CrossAppDownstreamPerformanceCounterKey other = (CrossAppDownstreamPerformanceCounterKey) o;
                bReturn = this.hashValue == other.hashValue &&
                        this.exitType == other.exitType &&
                        this.type == other.type &&
                        StringOperations.eqOrNull(this.exitSubType, other.exitSubType) &&
                        StringOperations.eqOrNull(this.fromAppId, other.fromAppId) &&
						StringOperations.eqOrNull(this.backendId, other.backendId) &&
                        StringOperations.eqOrNull(this.fromComponent, other.fromComponent) &&
                        StringOperations.eqOrNull(this.upstreamBtid, other.upstreamBtid) &&
                        StringOperations.eqOrNull(this.toComponent, other.toComponent) &&
                        StringOperations.eqOrNull(this.downstreamBTId, other.downstreamBTId) &&
                        ObjectComparisonUtils.compareEquals(this.metricType, other.metricType) &&
                        StringOperations.eqOrNull(this.toAppId, other.toAppId) &&
                        ObjectComparisonUtils.compareEquals(this.callType, other.callType);
            }
        }

        return bReturn;
    }

    public void release() {

    }

    /**
     * Sets the recycle flag that canRecycle reports; release does nothing for this key.
     */
    public void setCanRecycle(boolean canRecycle) {
        this.canRecycleField = canRecycle;
    }

    public boolean canRecycle() {
        return canRecycleField;
    }


}
