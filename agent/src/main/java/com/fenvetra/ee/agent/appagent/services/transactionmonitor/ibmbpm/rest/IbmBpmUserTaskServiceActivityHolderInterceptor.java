/*
 * On return of a tracked method, scans the returned list for the call activity whose id equals the
 * one stored in IbmBpmUserTaskThreadLocalHolder, and writes that activity's name back into the
 * same holder. Method entry does nothing. The work happens only when the holder has been marked
 * for activity detection, so the mark and the activity id must already be set on the holder before
 * the intercepted method returns. Reading the id and the name of each list element is delegated to
 * IbmBpmUtils.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.IbmBpmUtils;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.ArrayList;
import java.util.Iterator;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class IbmBpmUserTaskServiceActivityHolderInterceptor extends AFastTrackedMethodInterceptor {

	private static final String INTERCEPTOR = "IbmBpmUserTaskServiceActivityHolderInterceptor";
    private static final String NAME = "com.fenvetra." + INTERCEPTOR;
    private static final String DESC = "ibmbpm.rest." + INTERCEPTOR;
    /**
     * Ordinal of the matching FastInterceptorClassRegistry.Id constant, so reordering that enum
     * changes this id.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.IbmBpmUserTaskServiceActivityHolderInterceptor.ordinal();

	private final IbmBpmUserTaskThreadLocalHolder ibmBpmUserTaskThreadLocalHolder;
    private final IbmBpmUtils ibmBpmUtils;
	
	private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ibmbpm." + INTERCEPTOR);
	
	@Inject
	public IbmBpmUserTaskServiceActivityHolderInterceptor (IbmBpmUserTaskThreadLocalHolder threadUtil, IbmBpmUtils ibmBpmUtils) {
		super();
		this.ibmBpmUserTaskThreadLocalHolder = threadUtil;
		this.ibmBpmUtils = ibmBpmUtils;
	}


	@Override
	public int getInterceptorId() {
		return ID;
	}
	
	@Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESC;
    }
	
	@Override
	public Object onMethodBeginTracked(Object invokedObject, String className,
			String methodName, Object[] paramValues, int transformationId) {
		// No begin state is kept, so the state later passed to onMethodEndTracked is null.
		return null;
	}
	
	@Override
	public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
			Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
		
		// Without the mark, this method returns without touching returnValue.
		if (ibmBpmUserTaskThreadLocalHolder.isMarkedForActivityDetection()) {
			logger.debug("Marker found. Trying to extract activity name.");
			
			String callActivityId = ibmBpmUserTaskThreadLocalHolder.getActivityId();
			// Relies on shouldPassReturnValueToOnMethodEnd returning true so that the intercepted
			// method's result reaches this method. That result is treated as an ArrayList of call
			// activities.
			ArrayList<?> tCallActivityArrayList = (ArrayList<?>) returnValue;
			
			for (Object tCallActivity : tCallActivityArrayList) {
				// callActivityId is the receiver of equals, so an element whose id comes back null
				// simply fails to match. Only the first match is stored, because break ends the
				// scan. If nothing matches, the holder's activity name is left as it was.
				if (callActivityId.equals(ibmBpmUtils.getIdFromTCallActivity(logger, tCallActivity))) {
					logger.debug("Storing activity name.");
					String activityName = ibmBpmUtils.getNameFromTCallActivity(logger, tCallActivity);
					ibmBpmUserTaskThreadLocalHolder.setActivityName(activityName);
					break;
				}
			}
			
		}
	}

	@Override
	public boolean shouldCallOnMethodEnd() {
		return true;
	}

	public boolean shouldPassReturnValueToOnMethodEnd() {
		return true;
	}
	
}
