package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.host;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

/**
 * Names a custom JMS backend and decides by queue (destination) name whether a message belongs to
 * it. A backend without a queue match matches no queue.
 */
public class CustomJMSBackend {

    private final String name;
    /**
     * Unset after construction. Until setQueueMatch is called, isMatch returns false for every
     * name.
     */
    private StringMatch queueMatch;

    public CustomJMSBackend(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isMatch(String queueName) {
        // A null queue name never matches, so matchString is never called with null.
        return queueMatch != null && queueName != null && queueMatch.matchString(queueName);
    }

    public StringMatch getQueueMatch() {
        return queueMatch;
    }

    public void setQueueMatch(StringMatch queueMatch) {
        this.queueMatch = queueMatch;
    }

    @Override
    public String toString() {
        return "CustomJMSBackend{name='" + name + "', queueMatch=" + queueMatch + '}';
    }
}
