/*
 * Lists two Axon connector kinds; their ordinals follow declaration order.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.axon;

public enum AxonConnectorEnum {

    JGroupsConnector,
    SpringCloudConnector;
}
