/*
 * Mutable holder for a JMS destination's type, business-transaction name and destination name.
 * Instances can be refilled through init and emptied through reset.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.MessageDestinationType;

public class JMSDestination {

    /**
     * Used as both the business-transaction name and the destination name of UNKNOWN_DESTINATION.
     */
    public static final String UNRESOLVED_DESTINATION_NAME = "Unresolved Destination";

    private MessageDestinationType type;

    private String btName;

    private String destinationName;

    /**
     * A shared static instance, so calling init or reset on it would change it for every user.
     */
    public static final JMSDestination UNKNOWN_DESTINATION =
            new JMSDestination(MessageDestinationType.UNKNOWN, UNRESOLVED_DESTINATION_NAME, UNRESOLVED_DESTINATION_NAME);

    public JMSDestination(){

    }

    public JMSDestination(MessageDestinationType type, String btName, String destName){
        init(type, btName, destName);
    }

    /**
     * Overwrites all three fields and returns this, so a reused instance can be refilled and
     * passed on in one expression.
     */
    public JMSDestination init(MessageDestinationType type, String btName, String destName){
        this.type = type;
        this.btName = btName;
        this.destinationName = destName;
        return this;
    }

    /**
     * After this, every getter returns null until init is called again.
     */
    public void reset(){
        this.type = null;
        this.btName = null;
        this.destinationName = null;
    }

    public MessageDestinationType getType() {
        return type;
    }

    public String getBTName() {
        return btName;
    }

    public String getDestinationName() {
        return destinationName;
    }

    @Override
    public String toString() {
        return "JMS Destination Type-"+this.type+":Name-"+this.destinationName;
    }
}
