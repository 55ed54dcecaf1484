/*
 * Bridges the agent's instrumentation calls to an OpenTelemetry SDK that the constructor builds by
 * autoconfiguration and registers as the global instance. Incoming spans are created from a
 * carrier, whose headers are read through the SDK's configured propagators and the W3C baggage
 * propagator. Outgoing spans write their trace context and W3C baggage back into the carrier.
 * Every span created here is pushed onto a per-thread stack held by AppdynamicsSpanThreadLocal.
 * The end, error and peek methods all act on the top of that stack, so spans have to be ended in
 * reverse order of creation.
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

/**
 * Appdynamics implementation of OTEL instrumentation SDK.
 */
@Singleton
public final class AppdynamicsOtelSDK implements OtelSdk {
    private static final IADLogger logger = ADLoggerFactory.getLogger(
            "com.fenvetra.OpenTelemetry.AppdynamicsOtelSDK");
    private static final String LOG_PREFIX = "AppD OpenTelemetry Java Agent: ";
    public static final String TRACER_NAME = "Appdynamics";
    public static final String TRACER_VERSION = "1.0.0";
    /**
     * Shared wrapper around the empty baggage, which emptyBaggage returns to every caller.
     */
    public static final OtelBaggage EMPTY_BAGGAGE = new AppdynamicsBaggage(Baggage.empty());

    private final OpenTelemetry openTelemetrySdk;
    private final Tracer tracer;

    @Inject
    public AppdynamicsOtelSDK(OpenTelemetryConfig openTelemetryConfig) {
        // The tracer is fetched once and reused for every span this instance creates, so all spans
        // carry the same instrumentation name and version.
        AutoConfiguredOpenTelemetrySdk autoConfiguredOpenTelemetrySdk = AutoConfiguredOpenTelemetrySdk.builder().setResultAsGlobal().build();
        tracer = autoConfiguredOpenTelemetrySdk.getOpenTelemetrySdk().getTracer(TRACER_NAME, TRACER_VERSION);
        openTelemetrySdk = autoConfiguredOpenTelemetrySdk.getOpenTelemetrySdk();

        GarbageCollector.registerObservers();
        MemoryPools.registerObservers();

        logger.info("OT SDK discovered resource " + openTelemetrySdk);
    }

    /**
     * The isDebugEnabled guard skips building the message string when debug logging is off.
     */
    private void logPushSpan(AppdynamicsSpan span) {
        if (logger.isDebugEnabled())
            logger.debug(LOG_PREFIX + "pushing span=" + span);
    }

    private void logPopSpan(AppdynamicsSpan span) {
        if (logger.isDebugEnabled())
            logger.debug(LOG_PREFIX + "popped span=" + span);
    }

    /**
     * Every created span passes through here, which makes it the top of the thread's stack for
     * later peek, end and error calls.
     */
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
     * Instrument incoming traffic.
     *
     * @param traceContextProvider the context provider for the call
     * @return OtelSpan the created span, NoopSpan for invalid tracecontext
     */
    @Override
    public OtelSpan createIncomingSpan(OtelTraceContextProvider traceContextProvider) {
        // A null provider returns the shared no-op span and pushes nothing, so the thread's stack
        // is unchanged.
        if (traceContextProvider == null) {
            logger.warn("Otel trace context provider is invalid:" + traceContextProvider);
            return NoOpSpan.INSTANCE;
        }
        OtelPropagator otelPropagator = traceContextProvider.provideAppdynamicsPropagator();
        // The carrier is read twice: first for the parent trace context, then for W3C baggage
        // layered on that context.
        OtelContext otelContext = extractParentContext(otelPropagator);
        OtelBaggage otelBaggage = extractBaggage(otelContext, otelPropagator);
        SpanKind spanKind = traceContextProvider.isMQType() ? SpanKind.CONSUMER : SpanKind.SERVER;
        // When this thread already has a span in progress, that local span becomes the parent and
        // the trace context read from the carrier is not used as parent. Only the baggage taken
        // from the carrier is kept in that case.
        AppdynamicsSpan inProcessSpan = peekSpan();
        if (inProcessSpan != null) {
            Span parentSpan = inProcessSpan.getSpan();
            Span incomingSpan = tracer.spanBuilder(traceContextProvider.provideSpanName())
                    .setSpanKind(spanKind)
                    .setParent(Context.current().with(parentSpan))
                    .startSpan();
            AppdynamicsSpan span = new AppdynamicsSpan(incomingSpan);
            putAttributesInSpan(traceContextProvider.provideAppdynamicsSpanAttributes(), span, spanKind);
            putBaggageInSpan(otelBaggage, span);
            pushSpan(span);
            return span;
        } else {
            // extractParentContext always returns an AppdynamicsTraceContext, so this cast holds.
            // Making it current lets the builder, which has no explicit parent, pick up the remote
            // context as parent. The scope is closed on return, but the span stays pushed.
            AppdynamicsTraceContext appdynamicsTraceContext = (AppdynamicsTraceContext) otelContext;
            try (Scope ignored = appdynamicsTraceContext.makeCurrent()) {
                Span incomingSpan = tracer
                        .spanBuilder(traceContextProvider.provideSpanName())
                        .setSpanKind(spanKind)
                        .startSpan();
                AppdynamicsSpan span = new AppdynamicsSpan(incomingSpan);
                putAttributesInSpan(traceContextProvider.provideAppdynamicsSpanAttributes(), span, spanKind);
                putBaggageInSpan(otelBaggage, span);
                // The caller ends this span with endServerSpan, or with endConsumerSpan for MQ
                // traffic, and the kind has to match or the end call is ignored.
                pushSpan(span);
                return span;
            }
        }
    }

    /**
     * Adds each baggage entry to the span.
     *
     * @param otelBaggage incoming OtelBaggage
     * @param span        the span in which we need to store Baggage
     */
    private void putBaggageInSpan(OtelBaggage otelBaggage, AppdynamicsSpan span) {
        // A null baggage, which extractBaggage returns for a foreign context, or any other baggage
        // type adds nothing. Otherwise each entry's key and value are copied and its metadata is
        // dropped.
        if (!(otelBaggage instanceof AppdynamicsBaggage)) {
            return;
        }
        AppdynamicsBaggage appdynamicsBaggage = (AppdynamicsBaggage) otelBaggage;
        appdynamicsBaggage.forEach((k, v) -> span.addBaggage(new AppdynamicsBaggageEntry(k, v.getValue())));
    }

    /**
     * Keys and values are stored as their toString forms. Only CLIENT spans get a default: for
     * example, a CLIENT span given only http.url also gets http.method=GET, while SERVER, CONSUMER
     * and PRODUCER spans never get one. A null list sets nothing, not even the default. A repeated
     * key leaves the later value on the span.
     */
    public void putAttributesInSpan(List<OtelSpanAttribute> spanAttributes, AppdynamicsSpan span, SpanKind spanKind) {
        boolean defaultHttpMethodAdded = spanKind != SpanKind.CLIENT;
        if (spanAttributes != null) {
            for (OtelSpanAttribute spanAttribute : spanAttributes) {
                String attributeName = spanAttribute.getKey().toString();
                String attributeValue = spanAttribute.getValue().toString();
                defaultHttpMethodAdded = defaultHttpMethodAdded || ("http.method".equals(attributeName));
                span.setAttribute(attributeName, attributeValue);
            }
            if (!defaultHttpMethodAdded)
                span.setAttribute("http.method", "GET");

        }
    }

    /**
     * @return empty baggage
     */
    @Override
    public OtelBaggage emptyBaggage() {
        return EMPTY_BAGGAGE;
    }

    /**
     * Extracts the W3C baggage carried by the propagator into the given context.
     *
     * @param otelContext    the context to extract the baggage into
     * @param otelPropagator the appd propagator
     * @return OtelBaggage the baggage extracted from context and propagator header, null for an invalid context
     */
    @Override
    public OtelBaggage extractBaggage(OtelContext otelContext, OtelPropagator otelPropagator) {
        // A null or foreign context yields null rather than empty baggage, and putBaggageInSpan
        // then skips the baggage.
        if (!(otelContext instanceof AppdynamicsTraceContext)) {
            logger.debugParams("Baggage cannot be extracted.  OtelContext is invalid.");
            return null;
        }
        W3CBaggagePropagator w3CBaggagePropagator = W3CBaggagePropagator.getInstance();
        Object carrier = otelPropagator.getCarrier();
        AppdynamicsDelegatingPropagator getter = new AppdynamicsDelegatingPropagator(otelPropagator);
        // The delegating getter lets the W3C propagator read the baggage header from the agent's
        // carrier. Baggage.fromContext gives empty baggage when the header is absent.
        Context baggageContext = w3CBaggagePropagator.extract(
                (AppdynamicsTraceContext) otelContext, carrier, getter);
        Baggage baggage = Baggage.fromContext(baggageContext);
        return new AppdynamicsBaggage(baggage);
    }

    /**
     * Extracts the parent trace context from the carrier using the configured propagators.
     *
     * @param otelPropagator the appd propagator
     * @return OtelContext the parent trace context
     */
    @Override
    public OtelContext extractParentContext(OtelPropagator otelPropagator) {
        // The extraction uses whichever text map propagators the autoconfigured SDK holds and
        // layers the result on the current context. A carrier without usable headers therefore
        // yields the current context, which is still wrapped and returned.
        TextMapPropagator textMapPropagator = this.openTelemetrySdk.getPropagators().getTextMapPropagator();
        Object carrier = otelPropagator.getCarrier();
        Context parentContext = textMapPropagator.extract(
                Context.current(), carrier, new AppdynamicsDelegatingPropagator(otelPropagator));
        return new AppdynamicsTraceContext(parentContext);
    }

    /**
     * Create outgoing span and inject its context into the carrier.
     * add Baggage via Baggage propagator
     *
     * @param traceContextProvider the context propagator wrapper
     * @param parentSpan           the parent span, or null to use the current span
     * @return OtelSpan the created span, NoopSpan for invalid tracecontext
     */
    @Override
    public OtelSpan createOutgoingSpan(OtelTraceContextProvider traceContextProvider, OtelSpan parentSpan) {
        if (traceContextProvider == null) {
            logger.warn("Otel trace context provider is invalid:null");
            return NoOpSpan.INSTANCE;
        }
        Context parentContext = getParentContext(parentSpan);
        // MQ providers produce PRODUCER spans and all others produce CLIENT spans; this kind later
        // decides which end method can close the span.
        SpanKind spanKind = traceContextProvider.isMQType() ? SpanKind.PRODUCER : SpanKind.CLIENT;
        return createOutgoingSpanInternal(traceContextProvider, parentContext, spanKind);
    }

    private OtelSpan createOutgoingSpanInternal(OtelTraceContextProvider traceContextProvider, Context parentContext, SpanKind spanKind) {
        String spanName = traceContextProvider.provideSpanName();
        SpanBuilder spanBuilder = tracer
                .spanBuilder(spanName)
                .setSpanKind(spanKind);
        // With no parent context, the builder falls back to the current context, as the
        // OpenTelemetry API does by default.
        if (parentContext != null) {
            spanBuilder.setParent(parentContext);

        }
        Span currentSpan = spanBuilder.startSpan();
        AppdynamicsSpan span = new AppdynamicsSpan(currentSpan);
        putAttributesInSpan(traceContextProvider.provideAppdynamicsSpanAttributes(), span, spanKind);
        // Headers are injected before the push, and the span is pushed even when propagation is
        // skipped or fails.
        propagateSpanAndBaggage(span, traceContextProvider.provideAppdynamicsPropagator(), traceContextProvider.provideAppdynamicsBaggages());
        pushSpan(span);
        return span;
    }

    /**
     * parent span determines the parent context for this current span.
     * Without a parent span, the span on top of the thread's stack is used.
     *
     * @param parentSpan the span to used to be the parent span
     * @return the extracted parent context
     */
    private Context getParentContext(OtelSpan parentSpan) {
        // A null or no-op parent is replaced by the top of the thread's stack. If that stack is
        // empty too, null is returned and the span builder's default parent applies.
        if (!(parentSpan instanceof AppdynamicsSpan)) {
            parentSpan = peekSpan();
        }
        return (parentSpan instanceof AppdynamicsSpan) ? Context.current().with(((AppdynamicsSpan) parentSpan).getSpan()) : null;
    }

    @Override
    public void propagateSpanAndBaggage(OtelSpan span, OtelPropagator propagator, List<OtelBaggageEntry> baggageEntries) {
        // Without a carrier nothing is injected, and the span's propagated flag is left unset.
        if (!(span instanceof AppdynamicsSpan) || propagator == null || propagator.getCarrier() == null)
            return;

        Span currentSpan = ((AppdynamicsSpan) span).getSpan();
        // Making the span current puts it in Context.current(), so the injected trace headers name
        // this span as the downstream parent. The scope restores the previous context afterwards.
        try (Scope scope = currentSpan.makeCurrent()) {
            propagateSpan(Context.current(), propagator);
            propagateBaggage(propagator, baggageEntries);
            // Reached only when both the trace and the baggage injections complete without
            // throwing.
            span.setSpanPropagated(true);
        } catch (Exception t) {
            // Injection failures are logged and swallowed, so span creation still returns
            // normally.
            logger.error("Error during client span creation: ", t);
        }
    }

    private void propagateSpan(Context context, OtelPropagator propagator) {
        TextMapPropagator textMapPropagator = openTelemetrySdk.getPropagators().getTextMapPropagator();
        Object carrier = propagator.getCarrier();
        textMapPropagator.inject(context, carrier, new AppdynamicsDelegatingPropagator(propagator));
    }

    private void propagateBaggage(OtelPropagator propagator, List<OtelBaggageEntry> baggageEntries) {
        // The baggage is injected with the W3C propagator even when the SDK's configured
        // propagators do not include it.
        Context context = createBaggageContext(baggageEntries);
        TextMapPropagator textMapPropagator = W3CBaggagePropagator.getInstance();
        Object carrier = propagator.getCarrier();
        textMapPropagator.inject(context, carrier, new AppdynamicsDelegatingPropagator(propagator));
    }

    @Override
    public void endServerSpan() {
        endSpan(SpanKind.SERVER);
    }

    @Override
    public void endProducerSpan() {
        endSpan(SpanKind.PRODUCER);
    }

    @Override
    public void endClientSpan() {
        endSpan(SpanKind.CLIENT);
    }

    @Override
    public void endConsumerSpan() {
        endSpan(SpanKind.CONSUMER);
    }

    /**
     * Given a stack of SERVER below CLIENT, endServerSpan sees CLIENT on top and returns, while
     * endClientSpan pops and ends CLIENT so that a later endServerSpan succeeds. When the stack is
     * empty, currentSpan is null and popSpan is still called; a NoSuchElementException from it is
     * logged at debug level only.
     */
    private void endSpan(SpanKind spanKind) {
        try {
            AppdynamicsSpan currentSpan = peekSpan();
            if (currentSpan != null) {
                // A span that is not a ReadWriteSpan has no readable kind and is treated as matching.
                // A mismatched kind leaves the stack untouched, so an end call for the wrong kind
                // cannot pop another kind's span.
                Span sdkSpan = currentSpan.getSpan();
                SpanKind currentSpanKind = sdkSpan instanceof ReadWriteSpan ? ((ReadWriteSpan) sdkSpan).getKind() : spanKind;
                if (currentSpanKind != spanKind) {
                    logger.debugParams("Not ending {} span when endSpan for {} is called", currentSpanKind, spanKind);
                    return;
                }
            }
            popSpan();
            // The instanceof check also excludes null. The SDK span is ended only after it has
            // been popped.
            if (currentSpan instanceof AppdynamicsSpan) {
                currentSpan.getSpan().end();
            }
        } catch (NoSuchElementException e) {
            logger.debug(LOG_PREFIX + "Unexpected ending of an non-existing span.");
        }
    }

    private Context createBaggageContext(List<OtelBaggageEntry> baggageEntries) {
        // With no entries, the current context is returned, so whatever baggage is already current
        // gets injected.
        if ((baggageEntries == null) || baggageEntries.isEmpty()) {
            return Context.current();
        }

        // The builder starts empty, so these entries replace the current baggage instead of
        // merging with it. A repeated key keeps the later value.
        BaggageBuilder builder = Baggage.builder();
        for (OtelBaggageEntry entry : baggageEntries) {
            builder.put(entry.getKey(), entry.getValue());
        }
        return Context.current().with(builder.build());
    }


    /**
     * All three overloads only construct a provider; the arguments are not checked here.
     */
    @Override
    public OtelTraceContextProvider createOtelTraceContextProvider(String spanName, OtelPropagator propagator, List<OtelSpanAttribute> attributes) {
        return new AppdynamicsTraceContextProvider(spanName, propagator, attributes);
    }

    @Override
    public OtelTraceContextProvider createOtelTraceContextProvider(String spanName, OtelPropagator propagator, List<OtelSpanAttribute> attributes,
                                                                   List<OtelBaggageEntry> baggageEntries) {
        return new AppdynamicsTraceContextProvider(spanName, propagator, attributes, baggageEntries);

    }

    @Override
    public OtelTraceContextProvider createOtelTraceContextProvider(String spanName, OtelPropagator propagator, List<OtelSpanAttribute> attributes,
                                                                   List<OtelBaggageEntry> baggageEntries, boolean isMQ) {
        return new AppdynamicsTraceContextProvider(spanName, propagator, attributes, baggageEntries, isMQ);
    }

    @Override
    public OtelSpanAttribute createOtelSpanAttribute(String key, String value) {
        // A null value becomes an empty string, while the key is passed through unchecked.
        String notNullValue = value != null ? value : "";
        return new AppdynamicsSpanAttribute(key, notNullValue);
    }

    @Override
    public OtelBaggageEntry createOtelBaggageEntry(String key, String value) {
        return new AppdynamicsBaggageEntry(key, value);
    }

    @Override
    public void recordSpanError(Throwable throwable) {
        // Both error methods mark only the top span of this thread and do nothing when the stack
        // is empty.
        AppdynamicsSpan span = peekSpan();

        if (span != null) {
            span.recordSpanError(throwable);
            logger.debugParams("{} setting span error status, desc: {}", LOG_PREFIX, throwable);
        }
    }

    @Override
    public void setSpanErrorStatus(String errorDesc) {
        AppdynamicsSpan span = peekSpan();

        if (span != null) {
            span.setSpanErrorStatus(errorDesc);
            logger.debugParams("{} setting span error status, desc: {}", LOG_PREFIX, errorDesc);
        }
    }
}
