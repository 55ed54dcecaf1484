/*
 * Detects once whether Micronaut's Netty routing handler class can be found, and caches the answer
 * for every interceptor that shares this singleton. When the class is found, it also marks the
 * NettyV4Version as identified and selects the version-4.0 getter methods, before reporting true.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.micronaut;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4Version;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MicronautFrameworkIdentifier {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.micronaut.MicronautFrameworkIdentifier");
    private boolean isFrameworkIdentified;
    private boolean isMicronautFrameworkBeingUsed;
    private final NettyV4Version nettyV4Version;

    @Inject
    public MicronautFrameworkIdentifier(NettyV4Version nettyV4Version) {
        this.isFrameworkIdentified = false;
        this.isMicronautFrameworkBeingUsed = false;
        this.nettyV4Version = nettyV4Version;
    }

    /**
     * Synchronized so that concurrent first calls cannot run the probe twice or see a half-set
     * pair of flags. The context class loader of whichever thread calls first decides the result
     * for good.
     */
    public synchronized boolean isMicronautFrameworkBeingUsed() {
        if (!isFrameworkIdentified) {
            try {
                // Passing false for initialize checks only that the class can be loaded, without
                // running its static initializers.
                Class.forName("io.micronaut.http.server.netty.RoutingInBoundHandler", false, Thread.currentThread().getContextClassLoader());
                setGetterMethodsForMicronaut();
                logger.debug("Micronaut framework being used");
                isMicronautFrameworkBeingUsed = true;
            } catch (ClassNotFoundException e) {
                logger.debug("Micronaut framework not being used");
            }
            // This is set even when the class is missing, so a negative result is also cached and
            // the lookup is never repeated.
            isFrameworkIdentified = true;
        }
        return isMicronautFrameworkBeingUsed;
    }

    private void setGetterMethodsForMicronaut() {
        // Marking the version as identified before choosing the 4.0 getters fixes the Netty
        // version for Micronaut, rather than leaving it to detection elsewhere.
        nettyV4Version.setNettyVersionIdentified(true);
        nettyV4Version.setGetterMethodsForVersion40();
    }
}
