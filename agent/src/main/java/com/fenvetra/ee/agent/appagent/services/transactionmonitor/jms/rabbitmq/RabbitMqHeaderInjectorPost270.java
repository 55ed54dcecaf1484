/*
 * Puts a header into the properties of an outgoing RabbitMQ command by reaching through the
 * command's "assembler" field to the "contentHeader" field held there. injectHeader reads both
 * fields by reflection. It then asks the inherited getCloneWithHeaderSet for a replacement
 * properties object and writes that replacement back into the assembler, so the command object
 * itself is not replaced. If any link is missing, the call ends with a debug log and changes
 * nothing.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

class RabbitMqHeaderInjectorPost270 extends ARabbitMqHeaderInjector {
    private static final IADLogger logger = ADLoggerFactory
            .getLogger("com.fenvetra.tm.jms.RabbitMqHeaderInjectorPost270");

    private static final String ASSEMBLER = "assembler";
    private static final String CONTENT_HEADER = "contentHeader";

    public RabbitMqHeaderInjectorPost270() {

    }

    /**
     * Each of the three null checks returns before setField, so the field is overwritten only when
     * a replacement object exists.
     */
    public void injectHeader(Object amqCommand, String headerName, String header) throws Exception {
        Object assembler = ReflectionUtility.getField(amqCommand, ASSEMBLER);
        if (assembler == null) {
            logger.debug("Not injecting header on outgoing RabbitMQ message because we could not find a CommandAssembler object");
            return;
        }

        Object basicProps = ReflectionUtility.getField(assembler, CONTENT_HEADER);
        if (basicProps == null) {
            logger.debug("Not injecting header on outgoing RabbitMQ message because we could not find a BasicProperties object");
            return;
        }

        Object basicPropsClone = getCloneWithHeaderSet(basicProps, headerName, header);
        if (basicPropsClone == null) {
            logger.debug("Not injecting header on outgoing RabbitMQ message because we could not clone the BasicProperties object");
            return;
        }

        ReflectionUtility.setField(assembler, CONTENT_HEADER, basicPropsClone, false);
    }

    /**
     * Follows the same two-field path as injectHeader but only reads, returning null when the
     * command has no assembler.
     */
    @Override
    public Object getBasicPropertiesObject(Object amqCommand) throws ReflectionException {
        Object assembler = ReflectionUtility.getField(amqCommand, ASSEMBLER);
        if (assembler != null) {
            return ReflectionUtility.getField(assembler, CONTENT_HEADER);
        }

        return null;
    }
}
