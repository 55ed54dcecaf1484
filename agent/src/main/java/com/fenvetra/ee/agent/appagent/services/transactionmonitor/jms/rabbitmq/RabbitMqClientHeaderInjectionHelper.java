/*
 * Writes correlation and trace-context headers onto outgoing RabbitMQ commands, driven by state
 * kept per thread. A caller first marks a kind of header as needed on the current thread. A later
 * add call on that same thread writes the header into the command, using an injector chosen by the
 * command's class, and moves that thread's state to injected. reset then undoes the injection on
 * the command and returns the thread to not-needed. Each kind of header has its own per-thread
 * state, but both share one failure counter, and once it reaches 30 no further adds are attempted
 * by this instance.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicIntegerImpl;
import com.fenvetra.ee.util.spi.IAgentAtomicInteger;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The failure counter and injector cache are instance fields, so only callers holding the same
 * instance share them, while the two status objects are static and shared by every instance.
 */
@Singleton
public class RabbitMqClientHeaderInjectionHelper {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.jms.RabbitMqClientHeaderInjectionHelper");

    /**
     * Adds run only while fewer than this many failures are recorded: with 29 recorded an add
     * still runs, and if it fails the count becomes 30 and the warning is logged.
     */
    private static final int MAX_FAILURES_BEFORE_DISABLING = 30;

    /**
     * Only ever incremented in this class, by failures in either add method or in reset.
     */
    private final IAgentAtomicInteger failureCount = new AgentAtomicIntegerImpl();

    /**
     * Each InjectionStatus holds its own ThreadLocal, so these two instances keep separate
     * per-thread state, and a mark or reset on one does not affect the other.
     */
    private static final InjectionStatus CORRELATION_STATUS = new InjectionStatus();
    private static final InjectionStatus TRACE_CONTEXT_STATUS = new InjectionStatus();

    /**
     * Caches one header injector per command class, so the field lookup behind the choice runs
     * once per class.
     */
    private final RabbitMqHeaderInjectorFactory injectorFactory = new RabbitMqHeaderInjectorFactory();

    @Inject
    public RabbitMqClientHeaderInjectionHelper() {
    }

    public void markAsCorrelationNeededOnCurrentThread() {
        CORRELATION_STATUS.markAsNeededOnCurrentThread();
    }

    public void markAsTraceContextNeededOnCurrentThread() {
        TRACE_CONTEXT_STATUS.markAsNeededOnCurrentThread();
    }

    /**
     * Writes only when this thread was marked NEEDED, so a command sent without a prior mark is
     * left untouched. On success the state becomes INJECTED so that reset knows to undo it. On any
     * exception the state stays NEEDED and a failure is counted.
     */
    public void addCorrelationHeader(Object amqCommand, String header) {
        if (CORRELATION_STATUS.isToBeInjectedOnCurrentThread() && notFailedTooOften()) {
            try {
                addHeader(amqCommand, "singularityheader", header);
                CORRELATION_STATUS.markAsInjectedOnCurrentThread();
            } catch (Exception e) {
                logger.error("Error adding correlation header to outgoing RabbitMQ message", e);
                recordFailure();
            }
        }
    }

    /**
     * Each header is skipped on its own if null, and the state still moves to INJECTED even when
     * both are null, so a later reset calls the injector's reset.
     */
    public void addTraceContextHeaders(Object amqCommand, String traceparentHeader, String tracestateHeader) {
        if (TRACE_CONTEXT_STATUS.isToBeInjectedOnCurrentThread() && notFailedTooOften()) {
            try {
                if (traceparentHeader != null) {
                    addHeader(amqCommand, "traceparent", traceparentHeader);
                }
                if (tracestateHeader != null) {
                    addHeader(amqCommand, "tracestate", tracestateHeader);
                }
                TRACE_CONTEXT_STATUS.markAsInjectedOnCurrentThread();
            } catch (Exception e) {
                logger.error("Error adding trace context header to outgoing RabbitMQ message", e);
                recordFailure();
            }
        }
    }

    /**
     * A command class with neither known field makes the injector lookup throw
     * NoSuchFieldException, which the calling add method catches and counts as a failure.
     */
    private void addHeader(Object amqCommand, String headerName, String header) throws Exception {
        injectorFactory.getHeaderInjector(amqCommand.getClass()).injectHeader(amqCommand, headerName, header);
    }

    /**
     * Reads both states before changing either, so a single injector reset covers both kinds of
     * header. Only a status that is INJECTED is cleared, and a NEEDED status is left as is. If the
     * injector's reset throws, neither status is cleared and a failure is counted.
     */
    public void reset(Object amqCommand) {
        final boolean traceContextInjected = TRACE_CONTEXT_STATUS.wasInjectedOnCurrentThread();
        final boolean correlationInjected = CORRELATION_STATUS.wasInjectedOnCurrentThread();

        if (traceContextInjected || correlationInjected) {
            try {
                injectorFactory.getHeaderInjector(amqCommand.getClass()).reset(amqCommand);
                if (traceContextInjected) {
                    TRACE_CONTEXT_STATUS.resetStatusOnCurrentThread();
                }
                if (correlationInjected) {
                    CORRELATION_STATUS.resetStatusOnCurrentThread();
                }
            } catch (Exception e) {
                logger.error("Error attempting to reset state after transmitting RabbitMQ message", e);
                recordFailure();
            }
        }
    }

    private boolean notFailedTooOften() {
        return failureCount.get() < MAX_FAILURES_BEFORE_DISABLING;
    }

    /**
     * The warning is logged only when the count equals the threshold exactly, so later failures do
     * not repeat it.
     */
    private void recordFailure() {
        int count = failureCount.incrementAndGet();
        if (count == MAX_FAILURES_BEFORE_DISABLING) {
            logger.warn("Disabling RabbitMQ header injection after encountering "
                                + MAX_FAILURES_BEFORE_DISABLING + " errors");
        }
    }

    /**
     * Three-state marker per thread: NOT_NEEDED at first, NEEDED after a mark, INJECTED after a
     * successful add, and NOT_NEEDED again after reset.
     */
    private static class InjectionStatus {

        private enum Value {NEEDED, INJECTED, NOT_NEEDED}

        /**
         * initialValue gives every thread NOT_NEEDED on first access, so a thread that was never
         * marked counts as neither needed nor injected.
         */
        private final ThreadLocal<Value> STATE = new ThreadLocal<Value>() {
            @Override
            protected Value initialValue() {
                return Value.NOT_NEEDED;
            }
        };

        public void markAsNeededOnCurrentThread() {
            STATE.set(Value.NEEDED);
        }

        public void markAsInjectedOnCurrentThread() {
            STATE.set(Value.INJECTED);
        }

        public void resetStatusOnCurrentThread() {
            STATE.set(Value.NOT_NEEDED);
        }

        public boolean isToBeInjectedOnCurrentThread() {
            return STATE.get() == Value.NEEDED;
        }

        public boolean wasInjectedOnCurrentThread() {
            return STATE.get() == Value.INJECTED;
        }
    }
}
