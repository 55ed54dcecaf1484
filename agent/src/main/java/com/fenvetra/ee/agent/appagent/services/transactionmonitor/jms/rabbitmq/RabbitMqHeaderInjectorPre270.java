/*
 * Puts a header into the properties of an outgoing RabbitMQ command whose properties sit directly
 * in the command's "_contentHeader" field. injectHeader reads that field through
 * getBasicPropertiesObject. It then asks the inherited getCloneWithHeaderSet for a replacement and
 * writes the replacement back into the same field on the command.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

class RabbitMqHeaderInjectorPre270 extends ARabbitMqHeaderInjector {

    private static final IADLogger logger = ADLoggerFactory
            .getLogger("com.fenvetra.tm.jms.RabbitMqHeaderInjectorPre270");

    private static final String CONTENT_HEADER = "_contentHeader";

    public RabbitMqHeaderInjectorPre270() {

    }

    /**
     * Returns without writing when either the properties object or its replacement is null,
     * leaving the command untouched.
     */
    public void injectHeader(Object amqCommand, String headerName, String header) throws Exception {
        Object basicProps = getBasicPropertiesObject(amqCommand);
        if (basicProps == null) {
            logger.debug("Not injecting header on outgoing RabbitMQ message because we could not find a BasicProperties object");
            return;
        }

        Object basicPropsClone = getCloneWithHeaderSet(basicProps, headerName, header);
        if (basicPropsClone == null) {
            logger.debug("Not injecting header on outgoing RabbitMQ message because we could not clone the BasicProperties object");
            return;
        }

        ReflectionUtility.setField(amqCommand, CONTENT_HEADER, basicPropsClone, false);
    }

    /**
     * A single reflective read, with no intermediate assembler object between the command and its
     * properties.
     */
    @Override
    public Object getBasicPropertiesObject(Object amqCommand) throws Exception {
        return ReflectionUtility.getField(amqCommand, CONTENT_HEADER);
    }
}
