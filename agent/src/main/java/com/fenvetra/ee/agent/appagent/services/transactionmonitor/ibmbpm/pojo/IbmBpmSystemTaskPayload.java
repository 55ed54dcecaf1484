package com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.pojo;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BasicMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.IbmBpmPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.IbmBpmUtils;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

/**
 * Holds IBM-BPM System Task data for the current transaction.
 * <p/>
 * Each getter resolves its value on first use and caches it in its own member, so the getters stay
 * independent of each other. The task is resolved from the first argument of the intercepted method
 * (see <getTask>), and the other values are derived from the task.
 */
public class IbmBpmSystemTaskPayload extends BasicMatchPointPayload implements IbmBpmPayload {
    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.IbmBpmSystemTaskPayload");
    private IbmBpmUtils ibmBpmUtils;
    private Object taskIdValue;     // value received from the first parameter of the intercepted method
    private Object task;
    private String taskId;
    private String bpdId;
    private Object execContextOfTask;
    private Object versioningContext;
    private String processName;
    private String taskName;
    private String bpdName;
    private String projectName;

    public IbmBpmSystemTaskPayload init(IbmBpmUtils ibmBpmUtils, Object[] paramValues) {
        this.ibmBpmUtils = ibmBpmUtils;
        // With no parameters taskIdValue keeps its prior value, which reset clears to null.
        if (paramValues != null && paramValues.length > 0) {
            this.taskIdValue = paramValues[0];
        }
        return this;
    }
    
    /**
     * @return the task ID of the System Task
     */
    @Override
    public String getTaskId() {
        // A null result is not cached, so a failed lookup is retried on every call.
        if (taskId == null) {
            taskId = ibmBpmUtils.getTaskIdFromTask(logger, getTask());
        }
        return taskId;
    }

    /**
     *
     * @return the <code>SystemTask</code> object of the current task.
     */
    @Override
    public Object getTask() {
        // Every other getter depends on this lookup from taskIdValue; a null task flows into each
        // derived lookup.
        if (this.task == null) {
            this.task = ibmBpmUtils.getTaskFromExternalClientServices(logger, this.taskIdValue);
        }
        return this.task;
    }

    /**
     *
     * @return the BPD instance ID of the System Task
     */
    @Override
    public String getBpdInstanceId() {
        if (bpdId == null) {
            bpdId = ibmBpmUtils.getBpdIdFromTask(logger, getTask());
        }
        return bpdId;
    }

    /**
     *
     * @return the execution context of the current task
     */
    @Override
    public Object getExecContextOfTask() {
        if (this.execContextOfTask == null) {
            this.execContextOfTask = ibmBpmUtils.getExecContextOfTask(logger, getTask());
        }
        return this.execContextOfTask;
    }

    /**
     *
     * @return the versioning context of this task
     */
    @Override
    public Object getVersioningContext() {
        // Chains from getExecContextOfTask, so the first call may resolve task, execution context
        // and versioning context in turn.
        if (this.versioningContext == null) {
            this.versioningContext = ibmBpmUtils.getVersioningContextFromExecContext(logger, getExecContextOfTask());
        }
        return this.versioningContext;
    }

    /**
     *
     * @return process name from <code>getExecContextOfTask</code>, if any
     */
    @Override
    public String getProcessName() {
        if (this.processName == null) {
            // Empty names are replaced with an unknown tag, so after the first call the cached
            // value is non-null and no retry happens.
            this.processName = ibmBpmUtils.replaceEmptyWithUnknownTag(ibmBpmUtils.getProcessNameFromExecContextOfTask(logger, getExecContextOfTask()));
        }
        return this.processName;
    }

    
    @Override
    public String getTaskName() {
        if (this.taskName == null) {
            this.taskName = ibmBpmUtils.replaceEmptyWithUnknownTag(ibmBpmUtils.getTaskName(logger, getTask()));
        }
        return this.taskName;
    }

    /**
     * Resolved from the versioning context and the BPD REF of the task.
     *
     * @return BPD name, if any
     */
    @Override
    public String getBpdName() {
        if (this.bpdName == null) {
            // Fetched on every call until bpdName is cached; it has no own cache member.
            Object bpdRef = ibmBpmUtils.getBpdRefFromTask(logger, getTask());
            this.bpdName = ibmBpmUtils.replaceEmptyWithUnknownTag(ibmBpmUtils.getBpdName(logger, getVersioningContext(), bpdRef));
        }
        return this.bpdName;
    }

    /**
     * Resolved from the versioning context.
     *
     * @return Project name, if any
     */
    @Override
    public String getProjectName() {
        if (this.projectName == null) {
            this.projectName = ibmBpmUtils.replaceEmptyWithUnknownTag(ibmBpmUtils.getProjectName(logger, getVersioningContext()));
        }
        return this.projectName;
    }

    @Override
    public void reset() {
        // Every cached member must be cleared here, since the pooled instance is reused for the
        // next transaction; a new field left out would leak into it.
        this.taskIdValue = null;
        // reset the cached values
        this.taskId = null;
        this.bpdId  = null;
        this.task = null;
        this.execContextOfTask = null;
        this.versioningContext = null;
        this.processName = null;
        this.taskName = null;
        this.bpdName = null;
        this.projectName = null;
        super.reset();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(IbmBpmSystemTaskPayload.class.getSimpleName());
        // Calling toString forces the lookups for project, BPD, task and process names and caches
        // them.
        sb.append("[ projectName =").append(getProjectName());
        sb.append("[ bpdName =").append(getBpdName());
        sb.append("[ taskName =").append(getTaskName());
        sb.append("[ processName =").append(getProcessName());
        sb.append(']');
        return sb.toString();
    }
}
