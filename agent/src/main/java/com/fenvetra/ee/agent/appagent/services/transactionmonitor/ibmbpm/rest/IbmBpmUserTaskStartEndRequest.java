/*
 * Holds the naming data for a user-task start or end event and formats it as a URI path ending in
 * the event type. The task is resolved lazily in two steps: the task id is taken from the id
 * object, then the task is fetched through the invoked object's web workflow manager. init stores
 * the inputs and returns this for chaining; reset clears them along with the inherited state so
 * the instance can be reused.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.IbmBpmConstants;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.IbmBpmUtils;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.text.MessageFormat;

public class IbmBpmUserTaskStartEndRequest extends AIbmBpmUserTaskRequest implements IbmBpmConstants {
    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra." + IbmBpmUserTaskStartEndRequest.class.getSimpleName());

    private static final String EVENT = "Event";

    private Object idObject;
    private UserTaskEventType eventType;

    public IbmBpmUserTaskStartEndRequest init(Object httpRequest,
                                              Object invokedObject,
                                              String envClassName,
                                              IbmBpmUserTaskBTNamingConfiguration configuration,
                                              Object idObject,
                                              UserTaskEventType eventType,
                                              IbmBpmUtils ibmBpmUtils) {
        super.init(httpRequest, invokedObject, envClassName, configuration, ibmBpmUtils);
        this.idObject = idObject;
        this.eventType = eventType;

        return this;
    }

    @Override
    public IADLogger getLogger() {
        return logger;
    }

    public UserTaskEventType getEventType() {
        return eventType;
    }

    @Override
    public Object getTask() {
        // A null result is not cached, so both lookups run again on the next call.
        if (task == null) {
            Object taskIdObject = ibmBpmUtils.getTaskIdFromIdObject(logger, idObject);
            task = ibmBpmUtils.getTaskFromWebWorkflowManager(logger, getInvokedObject(), taskIdObject);
        }

        return task;
    }

    @Override
    public String generateUri() {
        // Example: project P, BPD B, task T, process R gives "/ P / B / T / R / " + eventType + "
        // : Event". MessageFormat writes "null" if no event type was set.
        return MessageFormat.format("/ {0} / {1} / {2} / {3} / {4} : {5}", getProjectName(), getBpdName(), getTaskName(), getProcessName(), eventType, EVENT);
    }

    @Override
    public void reset() {
        // The base state is cleared first, then the id object and event type, so nothing from a
        // previous event survives into the next init.
        super.reset();
        this.idObject = null;
        this.eventType = null;
    }
}
