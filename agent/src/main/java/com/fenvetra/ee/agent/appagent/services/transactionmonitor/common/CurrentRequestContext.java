/*
 * Holds the per-request state that an entry-point interceptor gathers before a business
 * transaction is named: match rules paired with initial names, the raw servlet request and
 * response objects, Struts parameters, an affinity object and the owning interceptor. Each
 * instance takes a distinct id from a static counter. setAutoPurgeAfter queues the context on one
 * shared maintenance task, filling a missing BT context or a non-positive timeout from the
 * transaction monitor. When a context is purged, orphanedCRCDeleted passes it to one shared error
 * reporter and then logs it, thinning warnings when debug is off. Request data storage goes
 * through the inherited delegate.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicIntegerImpl;
import com.fenvetra.ee.util.javaspecific.atomic.AgentVolatileLongImpl;
import com.fenvetra.ee.util.spi.IAgentVolatileLong;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CurrentRequestContext extends RequestDataStoreDelegate implements ICurrentRequestContext {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.CurrentRequestContext");

    /**
     * With debug logging off, a purge warning is written only when the shared purge count is a
     * multiple of this value.
     */
    private static final long ORPHANED_CRC_LOG_FREQUENCY = 10;
    /**
     * Passed to orphanedCRCDeleted; getLogMessage picks the message text by reason.
     */
    public static enum PurgeReason { timeout, invalidAffinity };

    /**
     * Shared by all instances and starting at 1; each constructor call takes the current value and
     * advances it.
     */
    private final static AgentAtomicIntegerImpl nextId = new AgentAtomicIntegerImpl(1);

    /**
     * Parallel to matchPointRules: addToMatchRules appends to both, so the name at index i belongs
     * to the rule at index i.
     */
    private final List<String> initialNames;
    private StackTraceElement[] initialStack;
    private ServletMatchRule servletMatchRuleRequiringDeferredID;
    private boolean shouldReleaseOnEnclosingTransactionEnd;
    private String entryPointType;
    private BusinessTransactionType businessTransactionType;
    private final List<IMatchPointRule> matchPointRules;
    private Map<String, String[]> paramsForStrutsRequest;
    private boolean disableTransactionIdentificationField;
    private long startTimeStamp;
    private ATransactionEntryPointInterceptor transactionOwner;
    private Object httpServletRequest;

    private Object httpServletResponse;
    private ServletRequest servletRequest;
    private Object affinityObject;
    private final int id;
    private boolean createdByServiceEndpoint = false;
    private boolean servletRequestCallMustNameTransaction;

    /**
     * Built lazily by createMaintenanceTask on the first setAutoPurgeAfter call, then shared by
     * every instance.
     */
    private static CRCMaintenanceTask maintenanceTask;
    /**
     * Built lazily by createErrorReporter on the first purge, then shared by every instance.
     */
    private static CRCErrorReporter errorReporter;
    /**
     * Counts purges across all instances; used only to decide which purges log a warning.
     */
    private final static IAgentVolatileLong numOrphanedCRCDeleted = new AgentVolatileLongImpl();

    /**
     * Every other constructor chains here, so every instance gets an id and non-null rule and name
     * lists.
     */
    public CurrentRequestContext() {
        this.shouldReleaseOnEnclosingTransactionEnd = false;
        this.matchPointRules = new ArrayList<>(2);
        this.initialNames = new ArrayList<>(2);
        this.id = nextId.getAndIncrement();
    }

    public CurrentRequestContext(String entryPointType, BusinessTransactionType businessTransactionType) {
        this();
        this.entryPointType = entryPointType;
        this.businessTransactionType = businessTransactionType;
        this.disableTransactionIdentificationField = false;
    }

    public String getEntryPointType() {
        return entryPointType;
    }

    public BusinessTransactionType getBusinessTransactionType() {
        return businessTransactionType;
    }

    /**
     * Both lists must grow together; adding to only one would break the index pairing that readers
     * of getMatchPointRules and getInitialNames depend on.
     */
    public void addToMatchRules(IMatchPointRule rule, String initialName) {
        matchPointRules.add(rule);
        initialNames.add(initialName);
    }

    public StackTraceElement[] getInitialStack() {
        return initialStack;
    }

    public void setInitialStack(StackTraceElement[] initialStack) {
        this.initialStack = initialStack;
    }

    /**
     * Returns the live list, so changes made by callers go straight into this context.
     */
    public List<IMatchPointRule> getMatchPointRules() {
        return matchPointRules;
    }

    public List<String> getInitialNames() {
        return initialNames;
    }

    public long getStartTimeStamp() {
        return startTimeStamp;
    }

    public void setStartTimeStamp(long startTimeStamp) {
        this.startTimeStamp = startTimeStamp;
    }

    public ATransactionEntryPointInterceptor getTransactionOwner() {
        return transactionOwner;
    }

    public void setTransactionOwner(ATransactionEntryPointInterceptor transactionOwner) {
        this.transactionOwner = transactionOwner;
    }

    public boolean isTransactionIdentificationDisabled() {
        return disableTransactionIdentificationField;
    }

    public void setDisableTransactionIdentification(boolean disableTransactionIdentification) {
        this.disableTransactionIdentificationField = disableTransactionIdentification;
    }

    /**
     * True once addToMatchRules has been called at least once.
     */
    public boolean isSetupForIdentification() {
        return ! initialNames.isEmpty();
    }

    public Object getHttpServletRequest() {
        return httpServletRequest;
    }

    public void setHttpServletRequest(Object httpServletRequest) {
        this.httpServletRequest = httpServletRequest;
    }

    public ServletRequest getServletRequest() {
        return servletRequest;
    }

    public void setServletRequest(ServletRequest servletRequest) {
        this.servletRequest = servletRequest;
    }

    public Map<String, String[]> getParamsForStrutsRequest() {
        return paramsForStrutsRequest;
    }

    public void setParamsForStrutsRequest(Map<String, String[]> httpParams) {
        this.paramsForStrutsRequest = httpParams;
    }

    public Object getHttpServletResponse() {
        return httpServletResponse;
    }

    public void setHttpServletResponse(Object httpServletResponse) {
        this.httpServletResponse = httpServletResponse;
    }


    public IRequestDataStore getRequestDataStore() {
        // requestDataStoreDelegate is the field inherited from RequestDataStoreDelegate.
        return requestDataStoreDelegate;
    }

    public void setDataGatherers(List<IRequestDataGatherer> dataGatherers) {
        requestDataStoreDelegate.setDataGatherers(dataGatherers);
    }

    public List<IRequestDataGatherer> getDataGatherers() {
        return requestDataStoreDelegate.getDataGatherers();
    }

    public void setAffinityObject(Object affinityObject) {
        this.affinityObject = affinityObject;
        // The null check keeps toString from being called on a null affinity object, and the debug
        // check skips building the string when debug is off.
        if (logger.isDebugEnabled() && affinityObject != null)
            logger.debug("Affinity object" + affinityObject.toString() + " is now associated with CRC " + this.toString());
    }

    public Object getAffinityObject() {
        return affinityObject;
    }

    /**
     * Example: setAutoPurgeAfter(0, null) queues this context with the monitor's current BT
     * context and the monitor's getDeleteOrphanedCRCsAfter delay.
     */
    public void setAutoPurgeAfter(long timeoutInMillis, IBTContext btContext) {
        // The unlocked check skips the lock on later calls; createMaintenanceTask checks again
        // under the class lock, so racing first callers build only one task.
        if (maintenanceTask == null)
            createMaintenanceTask();

        if (btContext == null)
            btContext = TransactionMonitoringService.getTransactionMonitor().getBTContext();

        // Zero or a negative value means the monitor's default delay is used.
        if (timeoutInMillis <= 0)
            timeoutInMillis = TransactionMonitoringService.getTransactionMonitor().getDeleteOrphanedCRCsAfter();

        maintenanceTask.queueForAutoPurge(this, btContext, timeoutInMillis);

        if (logger.isDebugEnabled())
            logger.debug("CRC " + this.toString() + " has been scheduled for autopurge after " + Long.toString(timeoutInMillis) + " milli-seconds");
    }

    public boolean isShouldReleaseOnEnclosingTransactionEnd() {
        return shouldReleaseOnEnclosingTransactionEnd;
    }

    public void setReleaseOnEnclosingTransactionEnd(boolean releaseOnEnclosingTransactionEnd) {
        this.shouldReleaseOnEnclosingTransactionEnd = releaseOnEnclosingTransactionEnd;
    }

    public void orphanedCRCDeleted(PurgeReason reason) {
        // The public form has no purge request to pass, so the reporter receives null for it.
        orphanedCRCDeleted(reason, null);
    }

    protected void orphanedCRCDeleted(PurgeReason reason, CRCPurgeRequest purgeRequest) {
        if (errorReporter == null)
            createErrorReporter();

        // The error reporter is told about the purge before anything is logged.
        errorReporter.synchronizedCRCDeleted(this, purgeRequest, reason);

        if (logger.isDebugEnabled()) {
            logger.debug(getLogMessage(reason, this));
        } else {
            // postIncrement yields the count before incrementing, so a count of 20 logs a warning
            // while 21 through 29 do not.
            if (numOrphanedCRCDeleted.postIncrement() % ORPHANED_CRC_LOG_FREQUENCY == 0)
                 logger.warn(getLogMessage(reason, this));
        }
    }

    private String getLogMessage(PurgeReason reason, CurrentRequestContext crc) {
        String message = null;
        switch (reason) {
            case timeout:
                message = "CRC " + crc.toString() + " has been auto-purged";
                break;
            case invalidAffinity:
                message = "Found unusable CRC: " + crc.toString() + ".  It has been purged from the BTContext";
                break;
        }
        return message;
    }

    /**
     * Synchronized and re-checking null, so calls that pass the unlocked test in setAutoPurgeAfter
     * at the same moment still create a single task.
     */
    private synchronized static void createMaintenanceTask() {
        if (maintenanceTask == null)
            maintenanceTask = new CRCMaintenanceTask();
    }

    /**
     * Same lazy, locked creation as createMaintenanceTask, for the error reporter.
     */
    private synchronized static void createErrorReporter() {
        if (errorReporter == null)
            errorReporter = new CRCErrorReporter();
    }

    public int getId() {
        return id;
    }

    public boolean isServletRequestCallMustNameTransaction() {
        return servletRequestCallMustNameTransaction;
    }

    public void setServletRequestCallMustNameTransaction(boolean servletRequestCallMustNameTransaction) {
        this.servletRequestCallMustNameTransaction = servletRequestCallMustNameTransaction;
    }

    public void setServletMatchRuleRequiringDeferredID(ServletMatchRule servletMatchRule) {
        this.servletMatchRuleRequiringDeferredID = servletMatchRule;
    }

    public ServletMatchRule getServletMatchRuleRequiringDeferredID() {
        return this.servletMatchRuleRequiringDeferredID;
    }

    /**
     * Empty or unset parts are left out. If entryPointType is null, the text after the brace
     * starts with a comma.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("CurrentRequestContext");
        sb.append("{");

        if (entryPointType != null)
            sb.append("entryPointType=").append(entryPointType);

        // add matchPoints if not null
        if (matchPointRules != null && matchPointRules.size() > 0)
            sb.append(", matchPointRules=").append(matchPointRules);

        // add initialNames if not null
        if (initialNames != null && initialNames.size() > 0)
            sb.append(", initialNames=").append(initialNames);

        // The correlation header is read from the monitor's current BT context on every call, not
        // from any state stored on this object.
        IBTContext btContext = TransactionMonitoringService.getTransactionMonitor().getBTContext();
        if (btContext.getCorrelationHeader() != null)
            sb.append(", btContext.correlationHeader='").append(btContext.getCorrelationHeader()).append('\'');

        if (disableTransactionIdentificationField)
            sb.append(", disableTransactionIdentificationField=").append(disableTransactionIdentificationField);

        sb.append('}');
        return sb.toString();
    }

    public boolean isCreatedByServiceEndpoint() {
        return createdByServiceEndpoint;
    }

    public void setCreatedByServiceEndpoint(boolean createdByServiceEndpoint) {
        this.createdByServiceEndpoint = createdByServiceEndpoint;
    }
}
