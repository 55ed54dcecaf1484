/*
 * Dagger factory whose single enum instance builds a new SensitiveDataScrubber on every get()
 * call.
 */
package com.fenvetra.ee.agent.util.scrub;

import dagger.internal.Factory;

public enum SensitiveDataScrubber_Factory implements Factory<SensitiveDataScrubber> {

    INSTANCE;

    @Override
    public SensitiveDataScrubber get() {
        return new SensitiveDataScrubber();
    }

    public static Factory<SensitiveDataScrubber> create() {
    	return INSTANCE;
    }

}
