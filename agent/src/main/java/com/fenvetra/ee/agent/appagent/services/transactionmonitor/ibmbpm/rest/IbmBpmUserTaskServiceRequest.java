/*
 * Holds the naming data for one user-task service request and formats it as a URI path. The task,
 * service name and activity name are looked up on first use and cached; project, BPD, task and
 * process names come from AIbmBpmUserTaskRequest. The activity name is not derived from the
 * request but read from the thread-local holder. Instances are meant to be reused: init sets the
 * inputs and returns this, and reset clears every cache.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.IbmBpmConstants;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.IbmBpmUtils;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.text.MessageFormat;

public class IbmBpmUserTaskServiceRequest extends AIbmBpmUserTaskRequest implements IbmBpmConstants {
    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra." + IbmBpmUserTaskServiceRequest.class.getSimpleName());

    private static final String SERVICE = "Service";

    /**
     * Read only in getActivityName, so the activity name reflects whatever was stored on this
     * thread when that getter first runs.
     */
    private IbmBpmUserTaskThreadLocalHolder ibmBpmUserTaskThreadLocalHolder;

    private String serviceName;
    private String activityName;

    public IbmBpmUserTaskServiceRequest init(Object httpRequest,
                                             Object invokedObject,
                                             String envClassName,
                                             IbmBpmUserTaskThreadLocalHolder threadUtil,
                                             IbmBpmUserTaskBTNamingConfiguration configuration,
                                             IbmBpmUtils ibmBpmUtils) {
        super.init(httpRequest, invokedObject, envClassName, configuration, ibmBpmUtils);
        ibmBpmUserTaskThreadLocalHolder = threadUtil;

        return this;
    }

    @Override
    public IADLogger getLogger() {
        return logger;
    }

    @Override
    public Object getTask() {
        // Cached, but a null result is looked up again on every call.
        if (task == null) {
            task = ibmBpmUtils.getTaskFromActionHandler(logger, getInvokedObject());
        }
        return task;
    }

    public String getServiceName() {
        if (serviceName == null) {
            // Cached after normalisation through replaceEmptyWithUnknownTag, so the action-handler
            // lookup runs once per reset unless the normalised value is null.
            serviceName = ibmBpmUtils.replaceEmptyWithUnknownTag(ibmBpmUtils.getImplementationNameFromActionHandler(logger, getInvokedObject()));
        }

        return serviceName;
    }

    public String getActivityName() {
        if (activityName == null) {
            // Taken from the thread-local holder at first call. A later change in the holder is
            // not seen until reset clears this field.
            activityName = ibmBpmUtils.replaceEmptyWithUnknownTag(ibmBpmUserTaskThreadLocalHolder.getActivityName());
        }
        return activityName;
    }

    @Override
    public String generateUri() {
        // Example: project P, BPD B, task T, process R, activity A, service S gives "/ P / B / T /
        // R / A / S : Service".
        return MessageFormat.format("/ {0} / {1} / {2} / {3} / {4} / {5} : {6}", getProjectName(), getBpdName(), getTaskName(), getProcessName(), getActivityName(), getServiceName(), SERVICE);
    }

    @Override
    public void reset() {
        // Without clearing these, a reused instance would report the previous request's service
        // and activity names.
        super.reset();
        serviceName = null;
        activityName = null;
    }
}
