/*
 * Describes one intercepted Axon command-bus send as an exit call. The constructor looks at the
 * connector object and the first intercepted parameter to work out a bus cluster name and a
 * connector type, replaces unresolved values with fixed placeholders, and then builds the detail
 * string and cache key from them. All results are stored in final fields, so the getters,
 * getDetailString and the cache-key override only return precomputed values;
 * AxonCurrentExitCallBackendResolver reads them through the getters.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.axon;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericTypeCurrentExitCall;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.util.string.StringOperations;

public class AxonCurrentExitCall extends AGenericTypeCurrentExitCall {


    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.AxonExitCall");


    private final String busClusterName;
    private final String busConnectorType;
    private final String detailString;
    private final String cacheKey;


    /**
     * Resolves the bus cluster name and connector type from the intercepted command bus connector.
     *
     * @param invokedObject    - the intercepted connector
     * @param bciParameters    - intercepted parameters
     * @param bciInterceptor   - the AxonInterceptor that extends AAxonExitInterceptor
     */
    public AxonCurrentExitCall(Object invokedObject, Object[] bciParameters, AAxonExitInterceptor bciInterceptor) {

        super(bciInterceptor);

        // Both values start as null, so a connector that is not recognised, or a reflection
        // failure, leads to the placeholder values below.
        String type = null;
        String name = null;
        try {
            if (null != invokedObject) {
                // Matches on the simple class name instead of instanceof, so no Axon type is
                // needed at compile time; a same-named class in any package would match as well.
                String connectorName = invokedObject.getClass().getSimpleName();

                if (AxonConstants.AXON_JGROUPS_CONNECTOR_NAME.equals(connectorName)) {

                    type = AxonConnectorEnum.JGroupsConnector.name();
                    // JGroups gets both a cluster field and a member name; the Spring connector
                    // below only has the member name.
                    name = extractClusterName(invokedObject, bciParameters);

                }
                else if (AxonConstants.AXON_SPRING_CLOUD_CONNECTOR_NAME.equals(connectorName)) {

                    type = AxonConnectorEnum.SpringCloudConnector.name();
                    name = extractMemberName(bciParameters);
                }
            }
        }
        catch (ReflectionException refEx) {
            // Exceptions that report isCached() are not logged.
            if (!refEx.isCached()) {
                logger.error("Unable to retrieve Axon Bus Details", refEx);
            }
        }

        // If no name was resolved, the placeholder still gives the detail string and cache key a
        // value.
        if (!StringOperations.isEmpty(name)) {
            busClusterName = name;
        }
        else {
            busClusterName = AxonConstants.UNKNOWN_BUS_CLUSTER_NAME;
        }

        if (!StringOperations.isEmpty(type)) {
            busConnectorType = type;
        }
        else {
            busConnectorType = AxonConstants.UNKNOWN_BUS_CONNECTOR_TYPE;
        }

        // Example: JGroups cluster "orders" with member "node1" gives busClusterName
        // "orders.node1", detailString "orders.node1_JGroupsConnector" and cacheKey
        // "Axon_orders.node1_JGroupsConnector"; an unrecognised connector gives
        // "Axon_UnknownBusClusterName_UnknownBusConnector".
        detailString = new StringBuilder(busClusterName).append("_").append(busConnectorType).toString();
        cacheKey = new StringBuilder(AxonConstants.VENDOR).append("_").append(detailString).toString();
    }

    private String extractClusterName(Object invokedObject, Object[] bciParameters) throws ReflectionException {

        // The clusterName field is cast to String; the member part is appended after a dot only
        // when it was found, so a cluster "orders" with no member stays "orders".
        StringBuilder nameBuilder = new StringBuilder((String) ReflectionUtility.getField(invokedObject, AxonConstants.AXON_JGROUPS_CONNECTOR_CLUSTER_FIELD));


        String memberName = extractMemberName(bciParameters);

        if (memberName != null) {
            nameBuilder = nameBuilder.append(".").append(memberName);
        }

        return nameBuilder.toString();
    }


    /**
     * Returns null when there is no parameter at PARAM_POSITION. A String parameter is taken as
     * the name itself; a SimpleMember uses the single getter path "name"; any other member uses
     * the two-step path "member.name".
     */
    private String extractMemberName(Object[] bciParameters) {

        String memberName = null;
        if (bciParameters != null && AxonConstants.PARAM_POSITION < bciParameters.length) {

            Object member = bciParameters[AxonConstants.PARAM_POSITION];
            if (member instanceof String) {
                memberName = (String) member;
            } else {

                if (AxonConstants.AXON_JGROUPS_SIMPLE_MEMBER.equals(member.getClass().getSimpleName())) {
                    memberName = (String) ReflectionUtility.invokeSimpleGetterRecursiveWithString(member, AxonConstants.AXON_JGROUPS_NAME);
                } else {
                    memberName = (String) ReflectionUtility.invokeSimpleGetterRecursiveWithString(member, AxonConstants.AXON_JGROUPS_MEMBER_NAME);
                }

            }
        }

        return memberName;
    }

    public String getBusClusterName() {
        return busClusterName;
    }

    public String getVendor() {
        return AxonConstants.VENDOR;
    }

    public String getBusConnectorType() {
        return busConnectorType;
    }

    @Override
    public String getDetailString() {
        return detailString;
    }


    /**
     * The invoked object is ignored; every call returns the key computed in the constructor, so
     * calls with the same cluster and connector share one key.
     */
    @Override
    public String getOldFashionedCacheKey(Object invokedObject) {
        return cacheKey;
    }


}
