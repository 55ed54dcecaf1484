package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fenvetra.ee.agent.appagent.kernel.AgentProperties;
import com.fenvetra.ee.agent.appagent.kernel.controller.metrics.MetricHandler;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ApplicationMetricReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTPerformanceDataHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ComponentMetricReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.ThrowableErrorObject;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HTTPErrorCodeReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletHttpErrorCodeInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletURIExtractor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.URIExtractor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.AppMetricAggregatorFactory;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.AgentRawMetricData;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.IMetricReporterFactory;
import com.fenvetra.ee.agent.configuration.impl.AgentSchedulerManager;
import com.fenvetra.ee.agent.configuration.impl.AgentSchedulerManagerInstance;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MatchCriteria;
import com.fenvetra.ee.util.logging.SysOutLogger;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Error counting: a failed request counts once in the Errors per Minute of its business
 * transaction, its tier and the application, and its HTTP error code once per response.
 */
class TransactionErrorCountingTest {

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Map<String, Object> answers) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
                (p, m, a) -> answers.containsKey(m.getName()) ? answers.get(m.getName()) : zero(m.getReturnType()));
    }

    private static Object zero(Class<?> type) {
        if (type == boolean.class) {
            return Boolean.FALSE;
        }
        if (type == long.class) {
            return 0L;
        }
        return type == int.class ? (Object) 0 : null;
    }

    @Test
    void aFailedRequestOfABusinessTransactionNotYetRegisteredCountsAsAnError() throws Exception {
        AppMetricAggregatorFactory factory = new AppMetricAggregatorFactory(new SysOutLogger("t"), null, 1000);
        IConfigurationChannel configChannel = proxy(IConfigurationChannel.class, Map.of("getComponentID", 1003L));
        IConfigManager configManager = proxy(IConfigManager.class, Map.of("getIConfigChannel", configChannel));
        MetricHandler metricHandler = new MetricHandler(null) {
            @Override
            public IMetricReporterFactory getAggregatorFactory() {
                return factory;
            }
        };
        ITransactionMonitor txMonitor = proxy(ITransactionMonitor.class, Map.of(
                "getDevModeConfigHandler", new DevModeConfigHandler(),
                "getSnapshotService", proxy(ITransactionSnapshotService.class, Map.of()),
                "getBTContext", proxy(IBTContext.class, Map.of()),
                "getApplicationMetricReporter", new ApplicationMetricReporter(metricHandler, configChannel),
                "getComponentMetricReporter", new ComponentMetricReporter(metricHandler, configManager)));

        // a business transaction just discovered: its registration with the controller is still to come
        AgentBusinessTransaction bt = new AgentBusinessTransaction(1003, "SERVLET", "/items", new MatchCriteria(),
                new BTPerformanceDataHolder(1003, factory, new PercentileMethodProperty(configManager)));
        bt.getPerformanceDataHolder().initAggregators(new ArrayList<>());
        CurrentTransactionContext ctc = new CurrentTransactionContext(bt, Thread.currentThread(), txMonitor,
                AgentProperties.getInstance());
        TransactionDataHandler dataHandler = new TransactionDataHandler(ctc, bt, new ArrayList<>(), txMonitor, null);
        ctc.setDataHandler(dataHandler);

        AgentSchedulerManager.setInstance(new AgentSchedulerManagerInstance());
        try {
            ctc.reportError(new ThrowableErrorObject(new NumberFormatException("For input string: \"abc\""), null));
        } finally {
            AgentSchedulerManager.setInstance(null);
        }
        ctc.setThresholdCompareResult(new ThresholdCompareResult(ThresholdCompareResult.Result.BELOW_THRESHOLD, "", null));
        dataHandler.reportMetric(ctc, 6);

        assertEquals(1, bt.getPerformanceDataHolder().getErrorsPerMinAggregator().aggregate().getSum());
        Map<String, Long> sums = new HashMap<>();
        for (AgentRawMetricData d : factory.aggregateAll(0, new SysOutLogger("t")).getUnregisteredMetrics()) {
            sums.put(d.getMetricIdentifier().getName(), d.getMetricValue().getSum());
        }
        assertEquals(1, sums.get("Business Transaction Performance|Application Summary|Errors per Minute"));
        assertEquals(1, sums.get("Business Transaction Performance|Application Summary|Component:1003|Errors per Minute"));
    }

    /** A servlet response as the interceptor reads it. */
    public static class Response {
        int status = 200;

        public int getStatus() {
            return status;
        }
    }

    @Test
    void aStatusSetAgainToTheResponsesOwnCodeIsNotReportedTwice() {
        List<Integer> reported = new ArrayList<>();
        HTTPErrorCodeReporter reporter = new HTTPErrorCodeReporter(null, null, null, null) {
            @Override
            public void reportHTTPErrorCode(int errorCode, Object requestObject, URIExtractor uriExtractor) {
                reported.add(errorCode);
            }
        };
        ServletHttpErrorCodeInterceptor interceptor = new ServletHttpErrorCodeInterceptor(new ServletURIExtractor(), reporter);
        Response response = new Response();

        // the exception's 500, then the container setting it again when it writes the error page
        interceptor.onMethodBeginTracked(response, "Response", "setStatus", new Object[] { 500 }, 0);
        response.status = 500;
        interceptor.onMethodBeginTracked(response, "Response", "setStatus", new Object[] { 500 }, 0);

        assertEquals(List.of(500), reported);
    }
}
