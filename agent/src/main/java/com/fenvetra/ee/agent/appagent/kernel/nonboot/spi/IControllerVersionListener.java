package com.fenvetra.ee.agent.appagent.kernel.nonboot.spi;

import com.fenvetra.ee.util.version.ControllerVersion;

public interface IControllerVersionListener {

    /**
     * Called with the new controller version whenever it changes.
     */
    void onControllerVersionChanged(ControllerVersion newVersion);
}
