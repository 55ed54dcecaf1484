/*
 * Masks a JMX MBean attribute: for each filter that applies to JMX_MBEANS and accepts the
 * attribute's lowercased name, the value becomes "*****" and the attribute is made non-writable. A
 * null attribute is only logged.
 */
package com.fenvetra.ee.agent.util.scrub;

import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.jmx.MBeanAttribute;

import java.util.List;

public class SensitiveDataScrubberHelper {

    /*
     * @see com.fenvetra.ee.agent.util.scrub.ISensitiveDataScrubber#scrubJMXMBean(MBeanAttribute mBeanAttribute)
     */
    public static void scrubJMXMBean(com.fenvetra.ee.controller.api.dto.jmx.MBeanAttribute mBeanAttribute,
                                     List<SensitiveDataConfig> dataFilters,
                                     IADLogger logger) {
        // not filtering, if MBean not present
        if (mBeanAttribute == null) {
            logger.debug("MBean attribute is null, nothing to scrub.");
            return;
        }

        // Matching does not stop at the first hit; each later matching filter sets the same masked
        // value again.
        for (SensitiveDataConfig filter : dataFilters) {
            if (!filter.getAppliesTo().contains(SensitiveDataConfig.Type.JMX_MBEANS)) {
                // filter does not apply to JMX_MBEANS, go to the next one
                continue;
            }

            String lowerCaseName = mBeanAttribute.getName().toLowerCase();
            if (filter.getStringMatch().matchString(lowerCaseName)) {
                mBeanAttribute.setValue(SensitiveDataScrubber.SENSITIVE_PROPERTY_VALUE);
                // A scrubbed attribute is made non-writable.
                logger.debugParams("The attribute [{}] had writeable [{}], but is now [false] due to scrubbed value",
                        new Object[]{lowerCaseName, mBeanAttribute.isWritable()});
                mBeanAttribute.setWritable(false);
            }
        }
    }
}
