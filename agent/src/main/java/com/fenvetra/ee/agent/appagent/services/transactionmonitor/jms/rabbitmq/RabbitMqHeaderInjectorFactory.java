/*
 * Chooses and caches, per AMQCommand class, the header injector that fits the fields that class
 * declares. A class declaring "assembler" gets the Post270 injector, and otherwise one declaring
 * "_contentHeader" gets the Pre270 injector. A class with neither makes the lookup throw
 * NoSuchFieldException listing the fields it does declare. The nested interface is what
 * RabbitMqClientHeaderInjectionHelper calls to write and undo headers.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.collections.AdaptableConcurrentHashMap;

import java.util.Arrays;

public class RabbitMqHeaderInjectorFactory {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.jms.RabbitMqHeaderInjectorFactory");

    // pre 2.7.0 fields
    private static final String CONTENT_HEADER = "_contentHeader";

    // 2.7.0 and up field
    private static final String ASSEMBLER = "assembler";

    /**
     * Keyed by Class, so the same class name loaded by two class loaders gets separate entries.
     */
    private final AdaptableConcurrentHashMap<Class, RabbitMqHeaderInjector> injectors = new AdaptableConcurrentHashMap<Class, RabbitMqHeaderInjector>(4);

    /**
     * Two threads that miss at the same time may both run findInjector, and the later put wins,
     * though the choice is the same for a given class. A failed lookup caches nothing, so an
     * unrecognised class is examined again, and throws again, on every call.
     */
    public RabbitMqHeaderInjector getHeaderInjector(Class amqCommandClass) throws NoSuchFieldException {
        RabbitMqHeaderInjector injector = injectors.get(amqCommandClass);
        if (injector != null) return injector;
        injector = findInjector(amqCommandClass);
        injectors.put(amqCommandClass, injector);
        return injector;
    }

    /**
     * getDeclaredField sees only fields declared on this class itself, not inherited ones. Because
     * "assembler" is tried first, a class declaring both fields gets the Post270 injector.
     */
    private RabbitMqHeaderInjector findInjector(Class amqCommandClass) throws NoSuchFieldException {
        try {
            amqCommandClass.getDeclaredField(ASSEMBLER);
            if (logger.isDebugEnabled())
                logger.info("Field [" + ASSEMBLER + "] found on class [" + amqCommandClass.getName() + "] loaded in [" + amqCommandClass.getClassLoader() + "]. Using RabbitMqHeaderInjectorPost270 injector");
            else
                logger.info("[" + amqCommandClass.getName() + "] class loaded in [" + amqCommandClass.getClassLoader() + "] identified as >= 2.7.0 version");
            return new RabbitMqHeaderInjectorPost270();
        } catch (NoSuchFieldException e) {
            try {
                amqCommandClass.getDeclaredField(CONTENT_HEADER);
                if (logger.isDebugEnabled())
                    logger.info("Field [" + CONTENT_HEADER + "] found on class [" + amqCommandClass.getName() + "] loaded in [" + amqCommandClass.getClassLoader() + "]. Using RabbitMqHeaderInjectorPre270 injector");
                else
                    logger.info("[" + amqCommandClass.getName() + "] class loaded in [" + amqCommandClass.getClassLoader() + "] identified as < 2.7.0 version");
                return new RabbitMqHeaderInjectorPre270();
            } catch (NoSuchFieldException e1) {
                String allFields = Arrays.toString(amqCommandClass.getDeclaredFields());
                throw new NoSuchFieldException("Neither '" + CONTENT_HEADER + "' nor '" + ASSEMBLER + "' field found in class [" + amqCommandClass.getName() + "] loaded in [" + amqCommandClass.getClassLoader() + "]; instead found fields " + allFields);
            }
        }
    }

    public static interface RabbitMqHeaderInjector {
        public void injectHeader(Object amqCommand, String headerName, String header) throws Exception;

        public void reset(Object amqCommand) throws Exception;

        public Object getBasicPropertiesObject(Object amqCommand) throws Exception;
    }
}
