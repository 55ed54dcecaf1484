/*
 * Caches the local machine's host name in a static field, falling back to the caller's name when
 * the lookup throws.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import java.net.InetAddress;

class HTTPHostHelper
{
    private static String localHostName = null;

    static String getLocalHostName(String nameIfFailure)
    {
        // The fallback is cached as well, so later calls neither retry the lookup nor use their
        // own argument.
        if (localHostName == null) {
            try {
                localHostName = InetAddress.getLocalHost().getHostName();
            } catch (Throwable e) {
                localHostName = nameIfFailure;
            }
        }
        return localHostName;
    }
}
