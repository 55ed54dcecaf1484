/*
 * Request wrapper for BPM user-task servlet calls that derives task details lazily from the object
 * returned by getTask(). Each getter computes its value through IbmBpmUtils on first use and
 * caches it in a field, and several values build on each other. The task gives the task id, BPD
 * id, task name, BPD reference and execution context. The execution context gives the process name
 * and versioning context. The versioning context gives the project name and, together with the BPD
 * reference, the BPD name. init must run before any getter because it stores the utilities, and
 * reset clears every cache so the instance can be reused.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.IbmBpmPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.IbmBpmUtils;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

public abstract class AIbmBpmUserTaskRequest extends ServletRequest implements IbmBpmPayload {

    /**
     * Null in any cached field means "not yet computed", so a lookup that yields null is simply
     * tried again on the next call.
     */
    protected String processName;
    protected String taskName;
    protected IbmBpmUtils ibmBpmUtils;
    protected String taskId;
    protected String bpdId;
    protected String bpdName;
    protected String projectName;
    protected Object task;
    protected Object execContextOfTask;
    protected Object versioningContext;

    protected IbmBpmUserTaskBTNamingConfiguration ibmBpmUserTaskBTNamingConfiguration;

    /**
     * Returns this so construction and initialisation can be chained; the naming configuration
     * stored here decides how getUri behaves.
     */
    public AIbmBpmUserTaskRequest init(Object txnRequest, Object invokedObject, String envClassName,
                                       IbmBpmUserTaskBTNamingConfiguration ibmBpmUserTaskBTNamingConfiguration, IbmBpmUtils ibmBpmUtils)
    {
        super.init(txnRequest, invokedObject, envClassName);
        this.ibmBpmUserTaskBTNamingConfiguration = ibmBpmUserTaskBTNamingConfiguration;
        this.ibmBpmUtils = ibmBpmUtils;
        return this;
    }

    public String getTaskId()
    {
        if (taskId == null)
        {
            taskId = ibmBpmUtils.getTaskIdFromTask(getLogger(), getTask());
        }
        return taskId;
    }

    public String getBpdInstanceId()
    {
        if (bpdId == null)
        {
            bpdId = ibmBpmUtils.getBpdIdFromTask(getLogger(), getTask());
        }
        return bpdId;
    }

    public Object getExecContextOfTask()
    {
        if (execContextOfTask == null)
        {
            execContextOfTask = ibmBpmUtils.getExecContextOfTask(getLogger(), getTask());
        }
        return execContextOfTask;
    }

    public Object getVersioningContext()
    {
        if (versioningContext == null)
        {
            // This goes through getExecContextOfTask, so calling it alone also fills the
            // execution-context cache.
            versioningContext = ibmBpmUtils.getVersioningContextFromExecContext(getLogger(), getExecContextOfTask());
        }
        return versioningContext;
    }

    public String getProcessName()
    {
        if (processName == null)
        {
            // Names from the lookups pass through replaceEmptyWithUnknownTag before caching, in
            // the same way as the task, BPD and project names.
            processName = ibmBpmUtils.replaceEmptyWithUnknownTag(ibmBpmUtils.getProcessNameFromExecContextOfTask(getLogger(), getExecContextOfTask()));
        }
        return processName;
    }

    public String getTaskName()
    {
        if (taskName == null)
        {
            taskName = ibmBpmUtils.replaceEmptyWithUnknownTag(ibmBpmUtils.getTaskName(getLogger(), getTask()));
        }
        return taskName;
    }


    public String getBpdName()
    {
        if (bpdName == null)
        {
            // The BPD reference is fetched again on every cache miss and is not stored; only the
            // resolved name is kept.
            Object bpdRef = ibmBpmUtils.getBpdRefFromTask(getLogger(), getTask());
            bpdName = ibmBpmUtils.replaceEmptyWithUnknownTag(ibmBpmUtils.getBpdName(getLogger(), getVersioningContext(), bpdRef));
        }
        return bpdName;
    }

    public String getProjectName()
    {
        if (projectName == null)
        {
            projectName = ibmBpmUtils.replaceEmptyWithUnknownTag(ibmBpmUtils.getProjectName(getLogger(), getVersioningContext()));
        }
        return projectName;
    }


    public abstract IADLogger getLogger();

    public abstract String generateUri();


    @Override
    public String getUri()
    {
        // With naming disabled, the parent's URI is returned on every call and the inherited uri
        // field is not touched here.
        if(ibmBpmUserTaskBTNamingConfiguration.isDisabled()){
            return super.getUri();
        }
        // The first call caches the subclass's generateUri() result in the inherited uri field.
        // Later calls return that value as is, even if task details change, until the field is
        // cleared.
        if (this.uri == null)
        {
            this.uri = generateUri();
        }
        return this.uri;
    }

    @Override
    public void reset()
    {
        // super.reset() runs first, then every lazily filled field is nulled so the next request
        // recomputes everything from a fresh task.
        super.reset();
        task = null;
        taskId = null;
        bpdId = null;
        execContextOfTask = null;
        versioningContext = null;
        processName = null;
        taskName = null;
        bpdName = null;
        projectName = null;
    }
}
