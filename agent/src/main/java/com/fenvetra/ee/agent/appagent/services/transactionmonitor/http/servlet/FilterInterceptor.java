/*
 * Adapts the shared flow in ServletInterceptor to servlet filters. It supplies its own id, name
 * and description, and a FilterRequest payload taken from the BT context's cache. It also supplies
 * a snapshot display name that starts with the Filter - prefix.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.FilterRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.controller.api.constants.CallType;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FilterInterceptor extends ServletInterceptor {
	private static final int ID = FastInterceptorClassRegistry.Id.FilterInterceptor.ordinal();
	private static final String NAME = "com.fenvetra.FilterInterceptor";
	private static final String DESCRIPTION = "entry.servlet.Filter";

	/**
	 * Prefix for snapshot display names; returned by getNamePrefix and inherited by subclasses
	 * such as JRubyFilterInterceptor.
	 */
	public static final String FILTER_DESC = "Filter - ";

    @Inject
    FilterInterceptor(ATEPConstructorArgs args, IConfigManager configManager) {
        super(args, configManager);
    }

    public int getInterceptorId() {
		return ID;
	}

	public String getName() {
		return NAME;
	}

	public String getDescription() {
		return DESCRIPTION;
	}

    protected String getNamePrefix() {
        return FILTER_DESC;
    }

    /**
     * Reuses the FilterRequest instance cached in the BT context instead of creating one for each
     * call.
     */
    protected ServletRequest initRequestPayload(IBTContext btContext, Object httpRequest, Object invokedObject,
                                                String className) {
        FilterRequest payload = btContext.getCachedPayloadInstance(FilterRequest.class);
        return payload.init(httpRequest, invokedObject, className);
    }

    protected void addDisplayNameForSnapshot(IBTContext btContext, String className, IMatchPointPayload payload) {
        // Example: with className app.AuthFilter and an invoked object of exactly that class, the
        // mapping is Filter - plus the servlet name; if the object's class is a subclass, the
        // mapping is Filter - app.AuthFilter.
        ServletRequest servletRequest = (ServletRequest) payload;
        Object invokedObject = servletRequest.getInvokedObject();
        // Without an invoked object, no class mapping is added and scrubUriAndHandleLog is skipped
        // as well.
        if (invokedObject == null) {
            return;
        }
        // use the servlet name when the invoked object is the instrumented class itself, else the class name
        getTransactionMonitor().getSnapshotService().addClassMapping(className, CallType.SERVLET, getNamePrefix() + ((className.equals(invokedObject.getClass().getName())) ? servletRequest.getServletName() : className));
        scrubUriAndHandleLog(servletRequest);
    }
}
