/*
 * Checks that the fast exit-point interceptor ends an OpenTelemetry client span only when its end
 * hook receives the exit call it opened. The span stays open when a nested call that merely joined
 * the open exit call ends. The SDK is a proxy that records each method name called on it. The
 * thread-local manager returns a fixed business transaction context whose request context already
 * holds the exit call. A minimal interceptor subclass turns off metrics, correlation, backend
 * resolution and snapshot details, and its private fields are set by reflection.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.appdynamics.opentelemetry.api.OtelSdk;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * OpenTelemetry spans of an exit call: only the call that opened the exit call ends its span.
 */
class FastExitPointSpanTest {

    @Test
    void onlyTheCallThatOpenedTheExitCallEndsItsSpan() throws Exception {
        List<String> spanCalls = new ArrayList<>();
        // Every SDK call is logged by name and returns null, so spanCalls shows exactly which span
        // operations ran and in what order.
        OtelSdk sdk = (OtelSdk) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {OtelSdk.class},
                (proxy, method, args) -> {
                    spanCalls.add(method.getName());
                    return null;
                });
        // The exit call set below is stored on this request context, which the business
        // transaction context carries.
        BTContext btContext = new BTContext(false);
        CurrentRequestContext requestContext = new CurrentRequestContext();
        btContext.setCRC(requestContext);
        // Overriding the lookup pins the interceptor to this one context instead of one found per
        // thread.
        ThreadLocalManager threadLocalManager = new ThreadLocalManager(null, null) {
            @Override
            public IBTContext heavyDutyExtractOrCreateBTContext() {
                return btContext;
            }
        };
        ClientInterceptor interceptor = new ClientInterceptor();
        set(interceptor, "threadLocalManager", threadLocalManager);
        set(interceptor, "otelSdk", sdk);
        // the exit call an outer intercepted method opened, together with its span
        CurrentExitCall exitCall = new CurrentExitCall(interceptor);
        requestContext.setCurrentExitCall(exitCall);

        // begin handed the nested method no state, as it joined the open exit call
        interceptor.onMethodEndTracked(null, this, "Client", "write", new Object[0], null, null, 1);
        // No span call at all: with a null state the interceptor leaves the span of the open exit
        // call alone.
        assertEquals(List.of(), spanCalls);

        // the outer method ends: begin handed it the exit call it opened
        interceptor.onMethodEndTracked(exitCall, this, "Client", "send", new Object[0], null, null, 1);
        // Exactly one call, endClientSpan, so ending the opening method closes the span once and
        // triggers no other SDK method.
        assertEquals(List.of("endClientSpan"), spanCalls);
    }

    /**
     * Looks the field up on the abstract base class, because getDeclaredField does not search
     * superclasses and these fields are declared there.
     */
    private static void set(Object interceptor, String name, Object value) throws Exception {
        Field field = AFastTransactionExitPointInterceptor.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(interceptor, value);
    }

    /**
     * Answers each hook with the simplest value: OpenTelemetry on, no metrics, no correlation, no
     * backend resolver, no host resolving at begin, and empty propagation and snapshot methods.
     */
    private static class ClientInterceptor extends AFastTransactionExitPointInterceptor {

        @Override
        public boolean isOpenTelemetryEnabled() {
            return true;
        }

        @Override
        protected CurrentExitCall createCurrentExitCall(IBTContext btContext, AFastTransactionExitPointInterceptor agentTMDelegate,
                Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
            // Each created exit call is bound to this interceptor, matching the one the test
            // places in the request context.
            return new CurrentExitCall(this);
        }

        @Override
        public int getInterceptorId() {
            return 0;
        }

        @Override
        public String getName() {
            return "client";
        }

        @Override
        public String getDescription() {
            return "client";
        }

        @Override
        protected boolean isMetricsReporter() {
            return false;
        }

        @Override
        protected boolean isHostResolverOnMethodBegin(CurrentExitCall currentExitCall) {
            return false;
        }

        @Override
        protected IFastBackendResolver getBackendResolver(Object invokedObject, String className, String methodName,
                Object[] paramValues, Throwable thrownException, Object returnValue, IRequestDataStore exitCallTracker,
                CurrentExitCall currentExitCall) {
            return null;
        }

        @Override
        protected boolean isTransactionCorrelationOnMethodBegin(int transformationId) {
            return false;
        }

        @Override
        protected boolean isTransactionCorrelationOnMethodEnd(int transformationId) {
            return false;
        }

        @Override
        protected void propagateTransactionContext(Object invokedObject, String className, String methodName,
                Object[] paramValues, Throwable thrownException, Object returnValue, ICurrentTransactionContext context,
                int transformationId) {
        }

        @Override
        protected void propagateTraceContext(Object invokedObject, Object[] paramValues, Throwable thrownException,
                Object returnValue, TraceContext traceContext) {
        }

        @Override
        protected void addBackendCallDetailsForSnapshot(CurrentExitCall currentExitCall, Object invokedObject,
                String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue,
                SnapshotExitCall snapshotExitCall) {
        }

        @Override
        protected TransactionExitPointType getExitPointType() {
            return TransactionExitPointType.CUSTOM;
        }
    }
}
