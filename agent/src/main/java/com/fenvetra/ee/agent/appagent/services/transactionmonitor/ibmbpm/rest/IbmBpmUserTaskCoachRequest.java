/*
 * Payload describing one Coach user-task request, built on the shared user-task request base and
 * filled from a Coach execution context. init stores the HTTP request and helpers through the base
 * class and keeps the context. After that, each getter resolves its value once through the
 * injected utilities and caches it in a field. generateUri joins the project, BPD, task, process
 * and Coach names into a name string. reset clears the cached values so one instance can be reused
 * for another request.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.IbmBpmConstants;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.IbmBpmUtils;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.text.MessageFormat;

/**
 * This class is a wrapper of all inbound requests for Coach IBM BPM
 * User Task processes.
 */
public class IbmBpmUserTaskCoachRequest extends AIbmBpmUserTaskRequest implements IbmBpmConstants {

    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.IbmBpmUserTaskCoachRequest");
    private static final String COACH = "Coach";
    /**
     * Source object for the process name, Coach name, versioning and execution contexts; set by
     * init and cleared by reset.
     */
    private Object coachExecContext;
    private String coachName;

    /**
     * Returns this so the call can be chained; the getters below depend on it having been called
     * first.
     */
    public IbmBpmUserTaskCoachRequest init(Object httpRequest,
                                           Object invokedObject,
                                           String envClassName,
                                           IbmBpmUserTaskBTNamingConfiguration configuration,
                                           Object coachExecContext,
                                           IbmBpmUtils ibmBpmUtils) {
        super.init(httpRequest, invokedObject, envClassName, configuration, ibmBpmUtils);
        this.coachExecContext = coachExecContext;
        return this;
    }
    
    @Override
    public IADLogger getLogger() {
        return logger;
    }
    
    @Override
    public Object getTask() {
        // Lookup order is the task from the execution context first, then the task whose id is
        // parsed from the Referer header URL. If both give null, the field stays null and the
        // lookup runs again on the next call.
        if(task==null) {
            task = ibmBpmUtils.getTaskFromExecContext(logger, getExecContextOfTask());
            if(task==null) {
                final String refererUrl = getHeader("Referer");
                // The Referer URL is parsed for a task id, which is converted to an id value and
                // then used to fetch the task.
                final Object taskIdObject = ibmBpmUtils.getTaskIdFromIdObject(logger, ibmBpmUtils.getTaskIdFromHttpUrl(logger, refererUrl));
                task = ibmBpmUtils.getTaskFromExternalClientServices(logger, taskIdObject);
            }
        }
        return task;
    }
    
    @Override
    public Object getExecContextOfTask() {
        if(execContextOfTask==null) {
            execContextOfTask = ibmBpmUtils.getExecContextFromCoachContext(logger, coachExecContext);
        }
        return execContextOfTask;
    }
    
    @Override
    public Object getVersioningContext() {
        if(versioningContext==null) {
            // Resolved from the Coach context directly, not from getExecContextOfTask.
            versioningContext = ibmBpmUtils.getVersioningContextFromExecContext(logger, coachExecContext);
        }
        return versioningContext;
    }
    
    public String getCoachName() {
        if(coachName==null) {
            // Empty names are replaced with the unknown tag before caching.
            coachName = ibmBpmUtils.replaceEmptyWithUnknownTag(ibmBpmUtils.getCoachNameFromExecContextOfCoach(logger, coachExecContext));
        }
        return coachName;
    }

    @Override
    public String getProcessName() {
        if(processName==null) {
            processName = ibmBpmUtils.replaceEmptyWithUnknownTag(ibmBpmUtils.getProcessNameFromExecContextOfCoach(logger, coachExecContext));
        }
        return processName;
    }

    @Override
    public String generateUri() {
        // URI format is - Project Name / BPD Name / Task Name / Process Name / Coach Name : Coach
        return MessageFormat.format("/ {0} / {1} / {2} / {3} / {4} : {5}", getProjectName(), getBpdName(), getTaskName(), getProcessName(), getCoachName(), COACH);
    }
    
    /**
     * Resets the variables of this payload, including the
     * coach specific ones, so that it can be reused.
     */
    @Override
    public void reset() {
        // The base reset runs first, then the Coach fields, so a reused instance keeps no cached
        // name or context from the previous request.
        super.reset();
        coachExecContext = null;
        coachName = null;
    }

}
