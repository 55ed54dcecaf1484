/*
 * Handles JRuby filter calls as ordinary filters. It inherits the FilterRequest payload, the
 * Filter - prefix and the snapshot naming from FilterInterceptor, but has its own id, name and
 * description.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class JRubyFilterInterceptor extends FilterInterceptor  {

	private static final int ID = FastInterceptorClassRegistry.Id.JRubyFilterInterceptor.ordinal();
	private static final String NAME = "com.fenvetra.JRubyFilterInterceptor";
	private static final String DESCRIPTION = "entry.servlet.JRubyFilter";

    @Inject
    JRubyFilterInterceptor(ATEPConstructorArgs args, IConfigManager configManager) {
        super(args, configManager);
    }

    public int getInterceptorId() {
		return ID;
	}

    /**
     * Builds the payload through the parent, so it is still the cached FilterRequest, and then
     * marks it as a JRuby request before returning it.
     */
    @Override
    protected ServletRequest initRequestPayload(IBTContext btContext, Object httpRequest, Object invokedObject,
                                                String className) {
        ServletRequest payload = super.initRequestPayload(btContext, httpRequest, invokedObject, className);
        // Set on every call, since the instance comes from the BT context's cache rather than
        // being newly created.
        payload.setjRubyRequest(true);
        return payload;
    }

    public String getName() {
		return NAME;
	}

	public String getDescription() {
		return DESCRIPTION;
	}

}
