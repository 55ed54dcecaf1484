/*
 * Works out once whether Netty 4.1 or 4.0 is visible to the current thread's context class loader.
 * It records the matching getter names for HTTP method, URI and status. The three getters return
 * null until identifyNettyVersion has run or the 4.0 names have been set directly. For example,
 * after detecting 4.1 the URI getter name is "uri"; with 4.0 it is "getUri".
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Some methods were changed in the different versions of Netty v4. This class works as a singleton to help
 * determine which Netty version is currently used.
 */
@Singleton
public class NettyV4Version {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.netty.v4.NettyV4Version");

    /**
     * The public setter can clear this flag to force detection to run again, or set it without any
     * method names being chosen.
     */
    private boolean isNettyVersionIdentified = false;

    private String httpMethodName;
    private String uriMethodName;
    private String statusMethodName;

    @Inject
    public NettyV4Version() {
    }

    public boolean isNettyVersionIdentified() {
        return isNettyVersionIdentified;
    }

    public void setNettyVersionIdentified(boolean nettyVersionIdentified) {
        isNettyVersionIdentified = nettyVersionIdentified;
    }

    public String getHttpMethodName() {
        return httpMethodName;
    }

    public String getUriMethodName() {
        return uriMethodName;
    }

    public String getStatusMethodName() {
        return statusMethodName;
    }

    public synchronized void identifyNettyVersion() {
        if (!isNettyVersionIdentified) {
            try {
                // Class added in 4.1, not present in 4.0
                Class.forName("io.netty.channel.ChannelId", false, Thread.currentThread().getContextClassLoader());
                setGetterMethodsForVersion41();
                logger.debug("Setting Netty version to v4.1");
            } catch (ClassNotFoundException notIn41) {
                setGetterMethodsForVersion40();
                logger.debug("Setting Netty version to v4.0");
            } finally {
                // Set in finally so both branches mark detection done, and later calls return
                // without probing again.
                isNettyVersionIdentified = true;
            }
        }
    }

    private void setGetterMethodsForVersion41() {
        httpMethodName = "method";
        uriMethodName = "uri";
        statusMethodName = "status";
    }
    /**
     * Public, so callers can select the 4.0 names directly; doing so does not set the identified
     * flag.
     */
    public void setGetterMethodsForVersion40() {
        httpMethodName = "getMethod";
        uriMethodName = "getUri";
        statusMethodName = "getStatus";
    }

}
