/*
 * Declares the per-request data a request context keeps while a business transaction is being
 * identified. That data includes the entry-point type, BT type, match rules and initial names,
 * initial stack, start timestamp, owning interceptor and identification flags. It also holds
 * servlet request and response handles and a deferred servlet match rule. It extends
 * IRequestDataStore and also returns one through getRequestDataStore.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATransactionEntryPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;

import java.util.List;
import java.util.Map;

public interface ICurrentRequestContext extends IRequestDataStore {
    String getEntryPointType();

    BusinessTransactionType getBusinessTransactionType();

    /**
     * Each call adds one rule together with a name. The rules come back through getMatchPointRules
     * and the names through getInitialNames.
     */
    void addToMatchRules(IMatchPointRule rule, String ename);

    public StackTraceElement[] getInitialStack() ;
    public void setInitialStack(StackTraceElement[] initialStack) ;

    public List<IMatchPointRule> getMatchPointRules() ;

    public List<String> getInitialNames();

    public long getStartTimeStamp();
    public void setStartTimeStamp(long startTimeStamp);

    ATransactionEntryPointInterceptor getTransactionOwner();
    void setTransactionOwner(ATransactionEntryPointInterceptor interceptor);

    boolean isTransactionIdentificationDisabled();
    void setDisableTransactionIdentification(boolean disableTransactionIdentification);

    public boolean isSetupForIdentification();

    /**
     * The request and response here are typed as Object, so any container object can be stored;
     * ServletRequest below is the agent's own typed view.
     */
    Object getHttpServletRequest();

    void setHttpServletRequest(Object stackProxy);


    ServletRequest getServletRequest();

    void setServletRequest(ServletRequest crCrcProxy);

    Map<String, String[]> getParamsForStrutsRequest();

    void setParamsForStrutsRequest(Map<String, String[]> stringMap);

    Object getHttpServletResponse();

    void setHttpServletResponse(Object response);

    IRequestDataStore getRequestDataStore() ;

    void setAffinityObject(Object affinityObj);

    public Object getAffinityObject();

    /**
     * Takes a time in minutes and the owning IBTContext, which ties purging of this request
     * context to that context.
     */
    void setAutoPurgeAfter(long minutes, IBTContext context);

    boolean isShouldReleaseOnEnclosingTransactionEnd();

    void setReleaseOnEnclosingTransactionEnd(boolean releaseOnEnclosingTransactionEnd);

    int getId();

    public boolean isServletRequestCallMustNameTransaction();
    public void setServletRequestCallMustNameTransaction(boolean servletRequestCallMustNameTransaction);

    /**
     * Holds the one ServletMatchRule whose identification is deferred, alongside the must-name
     * flag above.
     */
    public void setServletMatchRuleRequiringDeferredID(ServletMatchRule rule);
    public ServletMatchRule getServletMatchRuleRequiringDeferredID();
    public boolean isCreatedByServiceEndpoint();
    public void setCreatedByServiceEndpoint(boolean createdByServiceEndpoint);
}
