/*
 * Holds the node property turbo-bypass-hotspot-clock as a boolean that starts as false. The
 * constructor registers this object with the config manager. The setter annotated with the
 * property key stores new values, and the getter returns the latest one.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.exitpoint;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
@NodePropertyListener(id = "TurboExitPropertyListener")
public class TurboExitPropertyListener {

    private static final String TURBO_BYPASS_HOTSPOT_CLOCK_PROPERTY =
            "turbo-bypass-hotspot-clock";

    private static final boolean TURBO_BYPASS_HOTSPOT_CLOCK_PROPERTY_DEFAULT =
            false;

    /**
     * Starts at false and changes only through the annotated setter.
     */
    private boolean turboBypassHotspotClock = false;

    private static IADLogger logger =
            ADLoggerFactory.getLogger("com.fenvetra.tm.TurboExitPropertyListener");

    @Inject
    public TurboExitPropertyListener(IConfigManager configManager) {
        configManager.registerConfigPropertyChangeListener(this);
    }

    @NodeProperty(
            key = TURBO_BYPASS_HOTSPOT_CLOCK_PROPERTY,
            description = "max transformation per interceptor",
            defaultValue = "" + TURBO_BYPASS_HOTSPOT_CLOCK_PROPERTY_DEFAULT
    )
    @SuppressWarnings("UnusedDeclaration")
    public void setMaxTransformationPerInterceptor(boolean turboBypassHotspotClock) {
        // The value is logged and stored only when it differs, so repeated delivery of the same
        // value produces no log line.
        if(turboBypassHotspotClock != this.turboBypassHotspotClock){
            logger.info(TURBO_BYPASS_HOTSPOT_CLOCK_PROPERTY + " set to: " + turboBypassHotspotClock);
            this.turboBypassHotspotClock = turboBypassHotspotClock;
        }
    }

    public boolean getTurboBypassHotspotClock(){
        return turboBypassHotspotClock;
    }
}
