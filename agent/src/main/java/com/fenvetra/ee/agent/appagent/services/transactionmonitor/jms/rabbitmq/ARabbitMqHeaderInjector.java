package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

/**
 * Each thread has its own cloner, so the clones and header maps inside it are never shared between
 * threads.
 */
abstract class ARabbitMqHeaderInjector implements RabbitMqHeaderInjectorFactory.RabbitMqHeaderInjector {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.jms.ARabbitMqHeaderInjector");

    private final ThreadLocal<BasicPropertiesCloner> clonerThreadLocal = new ThreadLocal<BasicPropertiesCloner>();

    /**
     * {@inheritDoc}
     * <p/>
     * Resets the cloned BasicProperties so that it can be reused.
     *
     * @param amqCommand an 'AMQCommand' object
     * @see com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq.RabbitMqHeaderInjectorFactory.RabbitMqHeaderInjector#reset(Object)
     */
    public void reset(final Object amqCommand) throws Exception {
        // The object passed in must be one of this thread's clones; only the user clone is
        // actually cleared.
        Object basicPropsClone = getBasicPropertiesObject(amqCommand);
        if (basicPropsClone == null) {
            logger.debugParams("Failed to reset BasicPropertiesCloner, since the AMQCommand object [{}] had a NULL BasicProperties object", new Object[]{amqCommand});
            return;
        }

        // If this thread has no cloner yet, one is created here, so this early return happens only
        // if creation somehow gives null. Creation throws if the properties class lacks the
        // expected constructor.
        BasicPropertiesCloner cloner = getBasicPropertiesCloner(basicPropsClone);
        if (cloner == null) {
            logger.debug("Failed to reset BasicPropertiesCloner, since we failed to find a BasicPropertiesCloner object on this thread");
            return;
        }

        cloner.reset(basicPropsClone);
        logger.debug("Reset cloned BasicProperties object");
    }

    /**
     * Returns a clone of the provided {@code com.rabbitmq.client.AMQP.BasicProperties} argument with
     * the header corresponding to the provided key and value
     * injected into the headers {@link Map} attached to the clone. Returns null if this method
     * failed to get a hold of a BasicPropertiesCloner object
     *
     * @param basicProps   the {@code com.rabbitmq.client.AMQP.BasicProperties} object to clone
     * @param headerKey    the name of the header to inject
     * @param headerValue  the value of the header to inject
     * @return a clone of the provided {@code com.rabbitmq.client.AMQP.BasicProperties} argument with
     *  the header corresponding to the provided key and value
     *  injected into the headers {@link Map} attached to the clone, or null if no
     *  BasicPropertiesCloner is available
     */
    protected Object getCloneWithHeaderSet(final Object basicProps, final String headerKey, final String headerValue) throws Exception {
        BasicPropertiesCloner cloner = getBasicPropertiesCloner(basicProps);
        if (cloner != null) {
            // The returned object is reused by this thread's later calls. Callers must finish with
            // it and call reset before injecting the next header.
            return cloner.getCloneWithHeaderSet(basicProps, headerKey, headerValue);
        } else {
            logger.debug("Failed to create BasicProperties clone, since we failed to find a BasicPropertiesCloner object on this thread");
            return null;
        }
    }

    private BasicPropertiesCloner getBasicPropertiesCloner(Object basicProps) throws Exception {
        BasicPropertiesCloner cloner = clonerThreadLocal.get();
        if (cloner == null) {
            // The cloner is bound to the class of the first properties object seen on this thread.
            // That class's loader is also used to find MINIMAL_BASIC.
            cloner = new BasicPropertiesCloner(basicProps.getClass());
            clonerThreadLocal.set(cloner);
        }
        return cloner;
    }


}
