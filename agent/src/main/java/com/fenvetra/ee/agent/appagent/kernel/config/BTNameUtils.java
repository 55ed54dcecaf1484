/*
 * Caps business transaction names at BT_NAME_MAX_LEN characters and logs each name at debug level.
 */
package com.fenvetra.ee.agent.appagent.kernel.config;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.string.StringOperations;

public class BTNameUtils {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.BTNameUtils");
    public static final int BT_NAME_MAX_LEN = 200;

    public static String trimBusinessTransactionName(String name) {

        // Null and names under 200 characters pass through unchanged. A 250-character name, and
        // also one of exactly 200, goes to cropString with the limit of 200.
        boolean doTrim =  (name != null && name.length() >= BT_NAME_MAX_LEN);

        if (logger.isDebugEnabled()) {
            if (doTrim) {
                logger.debug("Adding BT Name (Trimmed due to length limit) - " + name);
            } else {
                logger.debug("Adding BT Name - " + name);
            }
        }

        return  doTrim ? StringOperations.cropString(name, BT_NAME_MAX_LEN) : name;
    }

}
