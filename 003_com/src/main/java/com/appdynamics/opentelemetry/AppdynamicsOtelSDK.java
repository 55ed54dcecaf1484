/*
 * Implements OtelSdk on an autoconfigured OpenTelemetry SDK: the constructor builds the SDK, keeps
 * one tracer and registers garbage-collector and memory-pool observers. Server and client spans
 * are started with that tracer, wrapped in AppdynamicsSpan, given attributes and baggage from an
 * OtelTraceContextProvider, and pushed onto the span stack kept by AppdynamicsSpanThreadLocal. A
 * server span takes its parent from the top of that stack or from trace context extracted from the
 * incoming carrier. A client span injects its trace context and W3C baggage into the outgoing
 * carrier. endServerSpan and endClientSpan pop and end the top span only when its kind matches, so
 * starts and ends must pair in stack order.
 */
package com.appdynamics.opentelemetry;

import com.appdynamics.opentelemetry.api.NoOpSpan;
import com.appdynamics.opentelemetry.api.OtelBaggage;
import com.appdynamics.opentelemetry.api.OtelBaggageEntry;
import com.appdynamics.opentelemetry.api.OtelContext;
import com.appdynamics.opentelemetry.api.OtelPropagator;
import com.appdynamics.opentelemetry.api.OtelSdk;
import com.appdynamics.opentelemetry.api.OtelSpan;
import com.appdynamics.opentelemetry.api.OtelSpanAttribute;
import com.appdynamics.opentelemetry.config.OpenTelemetryConfig;
import com.appdynamics.opentelemetry.context.propagation.AppdynamicsDelegatingPropagator;
import com.appdynamics.opentelemetry.context.propagation.AppdynamicsTraceContextProvider;
import com.appdynamics.opentelemetry.context.propagation.OtelTraceContextProvider;
import com.appdynamics.opentelemetry.metrics.GarbageCollector;
import com.appdynamics.opentelemetry.metrics.MemoryPools;
import com.appdynamics.opentelemetry.sdk.AppdynamicsBaggage;
import com.appdynamics.opentelemetry.sdk.AppdynamicsBaggageEntry;
import com.appdynamics.opentelemetry.sdk.AppdynamicsSpan;
import com.appdynamics.opentelemetry.sdk.AppdynamicsSpanAttribute;
import com.appdynamics.opentelemetry.sdk.AppdynamicsTraceContext;
import com.appdynamics.opentelemetry.util.AppdynamicsSpanThreadLocal;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import io.opentelemetry.api.OpenTelemetry;
import io.opentelemetry.api.baggage.Baggage;
import io.opentelemetry.api.baggage.BaggageBuilder;
import io.opentelemetry.api.baggage.propagation.W3CBaggagePropagator;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanBuilder;
import io.opentelemetry.api.trace.SpanKind;
import io.opentelemetry.api.trace.StatusCode;
import io.opentelemetry.api.trace.Tracer;
import io.opentelemetry.context.Context;
import io.opentelemetry.context.Scope;
import io.opentelemetry.context.propagation.TextMapPropagator;
import io.opentelemetry.sdk.autoconfigure.AutoConfiguredOpenTelemetrySdk;
import io.opentelemetry.sdk.trace.ReadWriteSpan;

import java.util.List;
import java.util.NoSuchElementException;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public final class AppdynamicsOtelSDK implements OtelSdk {
    private final static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.OpenTelemetry.AppdynamicsOtelSDK");
    private final static String LOG_PREFIX = "AppD OpenTelemetry Java Agent: ";
    /**
     * Passed to getTracer, so every span from this class carries this instrumentation scope name
     * and version.
     */
    public static final String TRACER_NAME = "Appdynamics", TRACER_VERSION = "1.0.0";
    /**
     * One shared wrapper around empty baggage, returned by emptyBaggage instead of allocating a
     * new one per call.
     */
    public static final OtelBaggage EMPTY_BAGGAGE = new AppdynamicsBaggage(Baggage.empty());
    private final OpenTelemetry openTelemetrySdk;
    private final Tracer tracer;

    @Inject
    public AppdynamicsOtelSDK(OpenTelemetryConfig openTelemetryConfig) {
        // With no customizers, autoconfiguration takes exporters, propagators and resource from
        // the SDK's standard system properties and environment variables.
        AutoConfiguredOpenTelemetrySdk sdk = AutoConfiguredOpenTelemetrySdk.builder()
                .build();

        tracer = sdk.getOpenTelemetrySdk().getTracer(AppdynamicsOtelSDK.TRACER_NAME,
                AppdynamicsOtelSDK.TRACER_VERSION);
        openTelemetrySdk = sdk.getOpenTelemetrySdk();
        GarbageCollector.registerObservers();
        MemoryPools.registerObservers();
        logger.info("OT SDK discovered resource " + sdk.getResource());
    }

    private void logPushSpan(AppdynamicsSpan span) {
        // The level check skips building the message, including the span's toString, when debug
        // logging is off.
        if (logger.isDebugEnabled()) {
            logger.debug(LOG_PREFIX + "pushing span=" + span);
        }
    }

    private void logPopSpan(AppdynamicsSpan span) {
        if (logger.isDebugEnabled()) {
            logger.debug(LOG_PREFIX + "popped span=" + span);
        }
    }

    private void pushSpan(AppdynamicsSpan span) {
        logPushSpan(span);
        AppdynamicsSpanThreadLocal.pushSpan(span);
    }

    @Override
    public AppdynamicsSpan popSpan() {
        logger.debugParams("{} popping span...", LOG_PREFIX);
        AppdynamicsSpan span = AppdynamicsSpanThreadLocal.popSpan();
        logPopSpan(span);

        return span;
    }

    @Override
    public AppdynamicsSpan peekSpan() {
        logger.debugParams("{} peeking span...", LOG_PREFIX);
        return AppdynamicsSpanThreadLocal.peek();
    }

    /**
     * Attempts to extract the enclosing context from the incoming request carrier.
     * If a span is already in process on this thread, the server span becomes its child;
     * otherwise the extracted context is used and, if it holds no parent, the server span is a root span.
     */
    @Override
    public OtelSpan createServerSpan(OtelTraceContextProvider traceContextProvider) {
        OtelPropagator otelPropagator = traceContextProvider.provideAppdynamicsPropagator();
        OtelContext otelContext = extractParentContext(otelPropagator);
        // extractParentContext always returns an AppdynamicsTraceContext, so this baggage is
        // non-null and holds whatever baggage header the carrier had.
        OtelBaggage otelBaggage = extractBaggage(otelContext, otelPropagator);
        AppdynamicsSpan inProcessSpan = peekSpan();
        // With a span already on the stack, the extracted trace parent is ignored and only the
        // extracted baggage is kept.
        if (inProcessSpan != null) {
            Span parentSpan = inProcessSpan.getSpan();
            Span serverSpan = tracer.spanBuilder(traceContextProvider.provideSpanName())
                .setSpanKind(SpanKind.SERVER).setParent(Context.current().with(parentSpan)).startSpan();
            AppdynamicsSpan span = new AppdynamicsSpan(serverSpan);
            putBaggageInSpan(otelBaggage, span);
            putAttributesInSpan(traceContextProvider.provideAppdynamicsSpanAttributes(), span);
            pushSpan(span);
            return span;
        }
        // The cast holds because extractParentContext always returns an AppdynamicsTraceContext.
        AppdynamicsTraceContext appdynamicsTraceContext = (AppdynamicsTraceContext) otelContext;
        // Making the extracted context current lets startSpan, which has no explicit parent, pick
        // it up as the parent; closing the scope on return restores the previous context.
        try (Scope scope = appdynamicsTraceContext.makeCurrent()) {
            
            Span serverSpan = tracer.spanBuilder(traceContextProvider.provideSpanName()).setSpanKind(SpanKind.SERVER).startSpan();
            AppdynamicsSpan span = new AppdynamicsSpan(serverSpan);
            putAttributesInSpan(
                traceContextProvider.provideAppdynamicsSpanAttributes(),
                span
            );
            putBaggageInSpan(otelBaggage, span);
            pushSpan(span);
            return span;
        }
    }

    /**
     * A null or foreign baggage fails the instanceof test and adds nothing; otherwise each key and
     * its value are copied into the span as a baggage entry.
     */
    private void putBaggageInSpan(OtelBaggage otelBaggage, AppdynamicsSpan span) {
        if (!(otelBaggage instanceof AppdynamicsBaggage)) {
            return;
        }
        AppdynamicsBaggage appdynamicsBaggage = (AppdynamicsBaggage) otelBaggage;
        appdynamicsBaggage.forEach((k, v) -> span.addBaggage(new AppdynamicsBaggageEntry(k, v.getValue())));
    }

    /**
     * A null list adds nothing; each key and value is converted with toString, so a null key or
     * value would throw NullPointerException.
     */
    public void putAttributesInSpan(List<OtelSpanAttribute> spanAttributes, AppdynamicsSpan span) {
        if (spanAttributes != null) {
            for (OtelSpanAttribute spanAttribute : spanAttributes) {
                span.setAttribute(spanAttribute.getKey().toString(), spanAttribute.getValue().toString());
            }
        }
    }

    @Override
    public OtelBaggage emptyBaggage() {
        return EMPTY_BAGGAGE;
    }

    @Override
    public OtelBaggage extractBaggage(OtelContext otelContext, OtelPropagator otelPropagator) {
        // Any other context type, null included, yields null rather than empty baggage.
        if (!(otelContext instanceof AppdynamicsTraceContext)) {
            logger.debugParams("Baggage cannot be extracted.  OtelContext is invalid.");
            return null;
        }
        W3CBaggagePropagator w3CBaggagePropagator = W3CBaggagePropagator.getInstance();
        Object carrier = otelPropagator.getCarrier();
        AppdynamicsDelegatingPropagator getter = new AppdynamicsDelegatingPropagator(otelPropagator);
        // Extraction starts from the given context, so the result keeps its trace context and adds
        // whatever baggage the carrier holds; with no header, fromContext gives empty baggage.
        Context baggageContext = w3CBaggagePropagator.extract((AppdynamicsTraceContext) otelContext, carrier, getter);
        Baggage baggage = Baggage.fromContext(baggageContext);
        return new AppdynamicsBaggage(baggage);
    }

    @Override
    public OtelContext extractParentContext(OtelPropagator otelPropagator) {        
        // Uses the propagators chosen by autoconfiguration; extraction starts from
        // Context.current(), so a carrier without trace headers leaves the current context as the
        // parent.
        TextMapPropagator textMapPropagator = openTelemetrySdk.getPropagators().getTextMapPropagator();
        Object carrier = otelPropagator.getCarrier();
        Context parentContext = textMapPropagator.extract(Context.current(), carrier, new AppdynamicsDelegatingPropagator(otelPropagator));
        return new AppdynamicsTraceContext(parentContext);
    }

    @Override
    public OtelSpan createAsyncClientSpan(OtelTraceContextProvider traceContextProvider, OtelSpan parentSpan) {
        if(traceContextProvider == null) {
            logger.warn("Otel trace context provider is invalid:" + "null");
            return NoOpSpan.INSTANCE;
        } else {
            // The parent is the span passed in rather than the stack top, so this span can be
            // started from another thread; parentSpan must be an AppdynamicsSpan for this cast.
            Context parentContext = Context.current().with(((AppdynamicsSpan) parentSpan).getSpan());
            return createClientSpanInternal(traceContextProvider, parentContext);
        }
    }

    @Override
    public OtelSpan createClientSpan(OtelTraceContextProvider traceContextProvider) {
        if(traceContextProvider == null) {
            logger.warn("Otel trace context provider is invalid:" + "null");
            return NoOpSpan.INSTANCE;
        } else {
            AppdynamicsSpan parent = peekSpan();
            // A null parent context leaves the builder's default parent, which is the current
            // context.
            Context parentContext = parent == null ? null : Context.current().with(parent.getSpan());
            return createClientSpanInternal(traceContextProvider, parentContext);
        }
    }

    private OtelSpan createClientSpanInternal(OtelTraceContextProvider traceContextProvider, Context parentContext) {
        String spanName = traceContextProvider.provideSpanName();
        
        SpanBuilder spanBuilder = tracer.spanBuilder(spanName).setSpanKind(SpanKind.CLIENT);
        if(parentContext != null) {
            spanBuilder.setParent(parentContext);
        }
        Span currentSpan = spanBuilder.startSpan();
        
        // Making the new span current means Context.current() inside the block holds it, so the
        // injected trace headers name this client span as the parent for the callee.
        try (Scope scope = currentSpan.makeCurrent()) {
            propagateSpan(Context.current(), traceContextProvider);
            propagateBaggage(traceContextProvider);
        } catch (Exception t) {
            currentSpan.setStatus(StatusCode.ERROR, "Error during client span creation: " + t.getMessage());
        }

        AppdynamicsSpan span = new AppdynamicsSpan(currentSpan);
        putAttributesInSpan(
            traceContextProvider.provideAppdynamicsSpanAttributes(),
            span
        );
        pushSpan(span);
        return span;
    }

    private void propagateSpan(Context context, OtelTraceContextProvider traceContextProvider) {
        TextMapPropagator textMapPropagator = openTelemetrySdk.getPropagators().getTextMapPropagator();
        OtelPropagator propagator = traceContextProvider.provideAppdynamicsPropagator();
        Object carrier = propagator.getCarrier();
        // AppdynamicsDelegatingPropagator acts as the setter that writes each header into the
        // carrier through the OtelPropagator.
        textMapPropagator.inject(context, carrier, new AppdynamicsDelegatingPropagator(propagator));
    }

    private void propagateBaggage(OtelTraceContextProvider traceContextProvider) {
        List<OtelBaggageEntry> baggageEntries = traceContextProvider.provideAppdynamicsBaggages();
        // With no entries this is the current context, so whatever baggage is already current is
        // injected instead.
        Context context = createBaggageContext(baggageEntries);
        TextMapPropagator textMapPropagator = W3CBaggagePropagator.getInstance();
        OtelPropagator propagator = traceContextProvider.provideAppdynamicsPropagator();
        Object carrier = propagator.getCarrier();
        textMapPropagator.inject(context, carrier, new AppdynamicsDelegatingPropagator(propagator));
    }

    @Override
    public void endServerSpan() {
        try {
            AppdynamicsSpan currentSpan = peekSpan();
            // A recording span on top is ended only if it is a SERVER span; a client span left open
            // stays on the stack and this call does nothing. A non-recording span has no readable
            // kind and is popped.
            if (null != currentSpan
                    && currentSpan.getSpan() instanceof ReadWriteSpan
                    && !SpanKind.SERVER.equals(((ReadWriteSpan) currentSpan.getSpan()).getKind())) {
                logger.debug("Not ending client span when endServerSpan is called");
                return;
            }
            // The span popped here is the one just peeked, since nothing is pushed in between.
            popSpan();
            logger.debugParams("Ending Span: {}", currentSpan);
            // The instanceof test is false for null, so when peekSpan found no span nothing is
            // ended.
            if (currentSpan instanceof AppdynamicsSpan) {
                currentSpan.getSpan().end();
            }
        } catch (NoSuchElementException e) {
            logger.debug(LOG_PREFIX + "Unexpected ending of an non-existing span.");
        }
    }

    @Override
    public void endClientSpan() {
        try {
            AppdynamicsSpan currentSpan = peekSpan();
            // Mirrors endServerSpan: a recording span whose kind is not CLIENT stays on the stack,
            // and a non-recording span is popped and ended.
            if (null != currentSpan
                    && currentSpan.getSpan() instanceof ReadWriteSpan
                    && !SpanKind.CLIENT.equals(((ReadWriteSpan) currentSpan.getSpan()).getKind())) {
                logger.debug("Not ending server span when endClientSpan is called");
                return;
            }
            popSpan();
            if (currentSpan instanceof AppdynamicsSpan) {
                currentSpan.getSpan().end();
            }
        } catch (NoSuchElementException e) {
            logger.debug(LOG_PREFIX + "Unexpected ending of an non-existing span.");
        }
    }

    /**
     * Builds baggage from the entries alone on top of the current context, replacing any baggage
     * that was current; entries (a,1),(b,2),(a,3) give a=3,b=2 because a later put of the same key
     * replaces the earlier one.
     */
    private Context createBaggageContext(List<OtelBaggageEntry> baggageEntries) {
        if (baggageEntries == null || baggageEntries.isEmpty()) {
            return Context.current();
        }
        BaggageBuilder builder = Baggage.builder();
        for (OtelBaggageEntry entry : baggageEntries) {
            builder.put(entry.getKey(), entry.getValue());
        }
        return Context.current().with(builder.build());
    }

    @Override
    public OtelTraceContextProvider createOtelTraceContextProvider(String spanName, OtelPropagator propagator,
            List<OtelSpanAttribute> attributes) {
        return new AppdynamicsTraceContextProvider(spanName, propagator, attributes);
    }

    @Override
    public OtelTraceContextProvider createOtelTraceContextProvider(String spanName, OtelPropagator propagator,
            List<OtelSpanAttribute> attributes, List<OtelBaggageEntry> baggageEntries) {
        return new AppdynamicsTraceContextProvider(spanName, propagator, attributes, baggageEntries);
    }

    @Override
    public OtelSpanAttribute createOtelSpanAttribute(String key, String value) {
        // A null value becomes the empty string, so putAttributesInSpan can call toString on it
        // without failing.
        String notNullValue = value != null ? value : "";
        return new AppdynamicsSpanAttribute(key, notNullValue);
    }

    @Override
    public OtelBaggageEntry createOtelBaggageEntry(String key, String value) {
        // Unlike createOtelSpanAttribute, the value is passed on as given, null included.
        return new AppdynamicsBaggageEntry(key, value);
    }
}
