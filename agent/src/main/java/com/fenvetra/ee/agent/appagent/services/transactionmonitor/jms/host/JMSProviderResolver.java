/*
 * Maps a message-producer class name to a JMS provider label by checking it against known package
 * IDs, and caches each answer. getVendorName looks in the concurrent cache first and calls
 * resolveVendor on a miss. resolveVendor returns the label of the first package ID contained in
 * the class name, or UNIDENTIFIED_JMS_PROVIDER when none matches.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.host;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.boot.JMSProviders;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;

import java.util.Iterator;

public class JMSProviderResolver
{
    final static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.JMSProviderResolver");

    public static final String UNIDENTIFIED_JMS_PROVIDER = "JMS Server";

    private static ADConcurrentHashMap<String, String> clsNameToProviderCache
            = new ADConcurrentHashMap<String, String>();

    public static String getVendorName(String msgProviderClassName)
    {
        String vendorName = clsNameToProviderCache.get(msgProviderClassName);
        // Lookup and store are separate steps, so two threads missing at the same time both
        // resolve, and the later put overwrites the earlier one.
        if (vendorName == null)
        {
            vendorName = resolveVendor(msgProviderClassName);
            clsNameToProviderCache.put(msgProviderClassName, vendorName);
        }
        if (logger.isDebugEnabled())
        {
            logger.debug("Identified provider : " + vendorName + " for msgproducerclass " + msgProviderClassName);
        }
        return vendorName;
    }

    private static String resolveVendor(String msgProviderClassName)
    {
        Iterator<String> stringIterator = JMSProviders.getJmsPackageID().iterator();
        while (stringIterator.hasNext())
        {
            String packageID = stringIterator.next();
            // This is a substring test that follows the iteration order of JMSProviders, so the
            // first matching ID wins when several match.
            if(msgProviderClassName.contains(packageID))
            {
                return JMSProviders.getJmsPackageIDVsProviderName().get(packageID);
            }
        }
        return UNIDENTIFIED_JMS_PROVIDER;
    }

    /**
     * These checks are exact, case-sensitive comparisons with fixed labels; a null vendorName
     * throws NullPointerException.
     */
    public static boolean isActiveMQ(String vendorName)
    {
        return vendorName.equals("Active MQ");
    }

    public static boolean isWeblogic(String vendorName)
    {
        return vendorName.equals("Oracle Weblogic");
    }

    public static boolean isWebsphere(String vendorName)
    {
        return vendorName.equals("IBM Websphere");
    }

}
