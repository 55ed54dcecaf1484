package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.spring;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.ICastorMappingCache;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;

/**
 * Process-wide, bounded cache mapping Java class names to Castor XML names, shared through one
 * eagerly created instance. Lookups read the concurrent map directly. Additions stop once the
 * map's approximate size reaches 10000, and a rejected addition returns false and is logged at
 * debug level.
 */
public class CastorMappingCache implements ICastorMappingCache {

    /** Logger for CastorMappingCache */
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ws.CastorMappingCache");

    private static final CastorMappingCache INSTANCE;

    private final ADConcurrentHashMap<String, String> castorTypeMapping = new ADConcurrentHashMap<String, String>();


    static {
        INSTANCE = new CastorMappingCache();
    }

    private CastorMappingCache() {
    }


    public static CastorMappingCache getInstance() {
        return INSTANCE;
    }

    @Override
    public String getCastorMapping(String className) {
        return castorTypeMapping.get(className);
    }

    @Override
    public boolean addCastorMapping(String className, String xmlName) {
        // The size check and the put are separate steps, so concurrent adds can carry the map a
        // little past 10000. An existing key is overwritten and still returns true.
        if (castorTypeMapping.fastApproximateSize() < 10000) {
            castorTypeMapping.put(className, xmlName);
            return true;
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("Skipped adding castor mapping [" + className + "] to xmlName [" + xmlName + "]. map is full [" +
                                 castorTypeMapping.size() + "] approx size: [" + castorTypeMapping.fastApproximateSize() + "]");
            }
        }

        return false;
    }
}
