/*
 * Per-call state for one JMS exit call: the destination type, destination name, vendor name and a
 * temporary-destination flag. The values are set from the send arguments and later read for
 * snapshots.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.MessageDestinationType;

public class JMSCurrentExitCall extends CurrentExitCall {

    private MessageDestinationType type;
    private String destinationName;
    private String vendorName;
    /**
     * Defaults to false; no constructor here sets it, so only setIsTemporaryDestination changes
     * it.
     */
    private boolean isTemporaryDestination;

    /**
     * Two one-argument constructors, so the class can be built from either base interceptor type.
     */
    public JMSCurrentExitCall(ATransactionExitPointInterceptor exitInterceptor) {
        super(exitInterceptor);
    }
    
    public JMSCurrentExitCall(AFastTransactionExitPointInterceptor exitInterceptor) {
        super(exitInterceptor);
    }
    
    /**
     * Fills type, name and vendor in one step; the temporary flag stays false.
     */
    public JMSCurrentExitCall(AFastTransactionExitPointInterceptor exitInterceptor,
			MessageDestinationType messageDestinationType,
			String destinationName, String vendorName) {
    	super(exitInterceptor);
    	type = messageDestinationType;
    	this.destinationName = destinationName;
    	this.vendorName = vendorName;
	}

	public MessageDestinationType getType() {
        return type;
    }

    public void setType(MessageDestinationType type) {
        this.type = type;
    }

    public String getDestinationName() {
        return destinationName;
    }

    public void setDestinationName(String destinationName) {
        this.destinationName = destinationName;
    }

    /**
     * @return the vendorName
     */
    public String getVendorName() {
        return vendorName;
    }

    /**
     * @param vendorName the vendorName to set
     */
    public void setVendorName(String vendorName) {
        this.vendorName = vendorName;
    }

    /**
     * A temporary queue or topic (for example a reply destination) is named by its type only.
     */
    public boolean getIsTemporaryDestination() {
        return isTemporaryDestination;
    }

    public void setIsTemporaryDestination(boolean isTemporaryDestination) {
        this.isTemporaryDestination = isTemporaryDestination;
    }
}
