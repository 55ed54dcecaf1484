/*
 * Maps each EventType to a mapping resource file name and an events API path, and preloads every
 * mapping file into an HTTP StringEntity when the class is initialized. The loaded entities are
 * kept in an unmodifiable map, so getStringEntity() is a lookup with no I/O after class loading;
 * an event type whose file failed to read has no entry and yields null.
 */
package com.fenvetra.ee.service.analytics.writer;

import com.fenvetra.ee.agent.util.io.Console;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.StringEntity;

public class EventTypeConstants {

    private static final IADLogger LOGGER =
        ADLoggerFactory.getLogger(EventTypeConstants.class.getName());
    private static final String BIZ_TXN_MAPPING_FILENAME = "biz_txn_v1.1_mapping.json";
    private static final String AUTO_DATA_MAPPING_FILENAME = "auto_data_v1_mapping.json";
    private static final String BIZ_TXN_API_PATH = "/v3/events/biz_txn_v1";
    private static final String AUTO_DATA_API_PATH = "/v3/events/auto_collected_method_info_v1";

    public static String getFilename(EventType eventType) {
        switch (eventType) {
            case BIZ_TXN_EVENT:
                return BIZ_TXN_MAPPING_FILENAME;
            case AUTO_DATA_EVENT:
                return AUTO_DATA_MAPPING_FILENAME;
        }
        // Reached only for an enum constant not handled above; both current constants return
        // earlier.
        return null;
    }

    public static String getApiPath(EventType eventType) {
        switch (eventType) {
            case BIZ_TXN_EVENT:
                return BIZ_TXN_API_PATH;
            case AUTO_DATA_EVENT:
                return AUTO_DATA_API_PATH;
        }
        return null;
    }

    public static StringEntity getStringEntity(EventType eventType) {
        return entityStringMap.get(eventType);
    }

    /**
     * Static initializers run in source order, so this runs after LOGGER is set; the file name
     * constants are compile-time constants and are already available.
     */
    private final static Map<EventType, StringEntity> entityStringMap = initializeImmutableEntityStringMap();

    private static Map<EventType, StringEntity> initializeImmutableEntityStringMap() {
        Map<EventType, StringEntity> entityMap = new HashMap<>();

        for (EventType eventType: EventType.values()) {
            // The relative name is resolved against the package of EventsServiceSink, not of this
            // class.
            InputStream is = EventsServiceSink.class.getResourceAsStream(getFilename(eventType));
            InputStreamReader inputStreamReader;
            inputStreamReader = new InputStreamReader(is);
            BufferedReader bufferedReader = null;
            StringBuilder sb = new StringBuilder();
            try {
                bufferedReader = new BufferedReader(inputStreamReader);
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    // Lines are appended without separators, so the entity holds the file's
                    // content with its line breaks removed.
                    sb.append(line);
                }
                entityMap.put(eventType, new StringEntity(sb.toString()));
            } catch (IOException e) {
                // A read error is logged and the type is left out of the map; the loop continues
                // with the next type.
                LOGGER.info(e);
            } finally {
                if (bufferedReader != null){
                    try {
                        bufferedReader.close();
                    } catch (IOException e) {
                        e.printStackTrace(Console.out());
                    }
                }
            }
        }
        return Collections.unmodifiableMap(entityMap);
    }
}
