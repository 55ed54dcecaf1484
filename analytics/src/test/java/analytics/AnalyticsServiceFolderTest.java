package analytics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fenvetra.ee.agent.appagent.kernel.DynamicServiceClassLoader;
import com.fenvetra.ee.agent.appagent.kernel.DynamicServiceJarParser;
import com.fenvetra.ee.agent.appagent.kernel.spi.IDynamicService;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IDynamicServiceInfo;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.service.analytics.writer.EventType;
import com.fenvetra.ee.service.analytics.writer.SinkParameters;
import com.fenvetra.ee.service.analytics.writer.WriterMaster;
import com.fenvetra.ee.service.analytics.writer.WriterParameters;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.jar.JarFile;

import org.junit.jupiter.api.Test;

import stubs.analytics.AnalyticsStandIn;

/**
 * Reads the built service folder the way the app agent's DynamicServiceManager does, then sends two
 * segments of one request through the service's events service sink to the analytics stand-in.
 */
class AnalyticsServiceFolderTest {

    private final ObjectMapper mapper = new ObjectMapper();

    @Test
    void serviceFolderLoadsAndSegmentsOfOneRequestAreMerged() throws Exception {
        // The folder path comes from a system property that the test run must set.
        String dir = System.getProperty("analytics.service.dir");
        IDynamicServiceInfo info = new DynamicServiceJarParser().parseServiceInfo(dir, "analytics");
        // A null result means no jar with an implementation class name was found, and the message
        // names the folder searched.
        assertNotNull(info, "no jar with implementation-class-name in " + dir);
        String className = info.getConfiguration().getServiceImplementationClassName();
        assertEquals("com.fenvetra.ee.service.analytics.Analytics", className);
        assertTrue(info.isUsesMBeans());
        try (JarFile jar = new JarFile(info.getServiceJarFileName())) {
            assertNotNull(jar.getEntry("com/fenvetra/ee/service/analytics/writer/biz_txn_v1.1_mapping.json"));
            assertNotNull(jar.getEntry("com/fenvetra/ee/service/analytics/writer/auto_data_v1_mapping.json"));
        }
        // The class check below only passes if the loaded class sees the same IDynamicService
        // class as the test, since classes from different loaders are distinct.
        DynamicServiceClassLoader loader = new DynamicServiceClassLoader(getClass().getClassLoader(),
                ADLoggerFactory.getLogger("AnalyticsServiceFolderTest"), null);
        loader.addJarFile(info.getServiceJarFileName());
        assertTrue(IDynamicService.class.isAssignableFrom(loader.loadClass(className)));

        AnalyticsStandIn standIn = new AnalyticsStandIn(0);
        standIn.start();
        // Set before WriterMaster is built, so it runs one sink writer task.
        System.setProperty(WriterParameters.PROP_AGENTLESS_NUM_OF_SINK_WRITER_TASKS, "1");
        String eventsService = "http://localhost:" + standIn.getPort();
        WriterMaster writerMaster = new WriterMaster(WriterParameters.Builder.start().setInputPollMillis(100).end(),
                SinkParameters.Builder.start().setEventServiceUrl(eventsService).setAccountName("customer1")
                        .setAccessKey("key1").setEventType(EventType.BIZ_TXN_EVENT).end());
        try {
            writerMaster.start();
            // Each flush must be accepted; delivery itself happens later on the writer's threads.
            assertTrue(writerMaster.flush(new StringBuilder("{\"requestGUID\":\"g1\",\"segments\":[{\"tier\":\"web\"}]}")));
            assertTrue(writerMaster.flush(new StringBuilder("{\"requestGUID\":\"g1\",\"segments\":[{\"tier\":\"backend\"}]}")));

            JsonNode stored = null;
            for (long end = System.currentTimeMillis() + 15_000; System.currentTimeMillis() < end; Thread.sleep(100)) {
                stored = get(eventsService + "/v3/events/biz_txn_v1/event");
                if (stored.size() == 1 && stored.get(0).get("segments").size() == 2) {
                    break;
                }
            }
            // The stored JSON is the failure message, so a timeout shows what actually arrived.
            assertEquals(1, stored.size(), String.valueOf(stored));
            assertEquals("g1", stored.get(0).get("requestGUID").asText());
            assertEquals(2, stored.get(0).get("segments").size(), String.valueOf(stored));
            // the event type was registered with the mapping the sink read from the jar
            assertTrue(get(eventsService + "/v3/events/biz_txn_v1").get("schema").has("requestGUID"));
        } finally {
            writerMaster.destroy(true);
            standIn.stop();
            System.clearProperty(WriterParameters.PROP_AGENTLESS_NUM_OF_SINK_WRITER_TASKS);
        }
    }

    private JsonNode get(String url) throws Exception {
        HttpResponse<String> response = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create(url)).GET().build(), HttpResponse.BodyHandlers.ofString());
        return mapper.readTree(response.body());
    }
}
