/*
 * Appends one transaction's fields to the shared StringBuilder as JSON key/value text. These cover
 * the tier and node identity, request experience, entry-point flag, optional segment id and client
 * GUID, and transaction time. Aggregated HTTP/JMS exit-call time and the error list are written
 * only when they have content. The identity part is fixed per instance, so it is built once in the
 * constructor and reused on every spy call. Values go through helpers inherited from
 * DynamicFieldSpy, and error details use the size-limited variant.
 */
package com.fenvetra.ee.service.analytics.collector;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.StackTraceErrorObject;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.StringErrorWrapper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.AgentInternalError;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.ErrorPageObject;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpErrorCodeObject;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.IThrowableErrorObject;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.LoggerMessageErrorObject;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.service.analytics.collector.limiter.CharSequenceLengthLimiter;

import java.util.Collection;

public class TransactionSpy extends DynamicFieldSpy {
    /**
     * Holds "tier":…,"tierId":…,"node":…,"nodeId":… with no leading comma or braces; spy appends
     * it first, so every later field starts with a comma.
     */
    final String tierNodeFragment;

    public TransactionSpy(String tierName, String tierId, String nodeName, String nodeId) {
        // Uses a default CharSequenceLengthLimiter when none is supplied.
        this(tierName, tierId, nodeName, nodeId, new CharSequenceLengthLimiter());
    }

    /**
     * Null names or ids are written through appendNullable, so the fragment is still built when
     * any of them is null.
     */
    public TransactionSpy(String tierName, String tierId, String nodeName, String nodeId, CharSequenceLengthLimiter sizeCtrl) {
        super(sizeCtrl);

        StringBuilder tierNode = new StringBuilder();
        tierNode.append("\"tier\":");
        appendNullable(tierNode, tierName);
        tierNode.append(",\"tierId\":");
        appendNullable(tierNode, tierId);
        tierNode.append(",\"node\":");
        appendNullable(tierNode, nodeName);
        tierNode.append(",\"nodeId\":");
        appendNullable(tierNode, nodeId);
        tierNodeFragment = tierNode.toString();
    }

    void spy(StringBuilder sb, ICurrentTransactionContext txnContext, boolean rt,
             int elapsedSeconds, ExitCallStats exitCallStats, boolean hasErrors, Collection<IErrorObject> errorList, String clientRequestGUID) {
        appendArrayElement(sb);
        sb.append(tierNodeFragment);

        sb.append(",\"requestExperience\":");
        appendNullable(sb, txnContext.getRequestExperience());

        sb.append(",\"entryPoint\":");
        // The rt flag passed in by the caller is written as the entryPoint value.
        appendNullable(sb, rt);

        AgentBusinessTransaction transaction = txnContext.getTransaction();
        // The segment id is appended unquoted and only when a transaction object exists; otherwise
        // the key is omitted.
        if (transaction != null) {
            sb.append(",\"uniqueSegmentId\":").append(transaction.getUniqueSegmentId());
        }

        // The key is omitted entirely when there is no GUID, and the value is escaped before it is
        // written.
        if (clientRequestGUID != null) {
            sb.append(",\"clientRequestGUID\":");
            escapeAndAppendNullable(sb, clientRequestGUID);
        }

        appendTxnStats(sb, elapsedSeconds, exitCallStats, hasErrors, errorList);
    }

    private void appendTxnStats(StringBuilder sb, int elapsedSeconds, ExitCallStats exitCallStats, boolean hasErrors, Collection<IErrorObject> errorList) {
        // Written as a plain number with no unit conversion.
        sb.append(",\"transactionTime\":").append(elapsedSeconds);

        final long totalHttpElapsedTime = exitCallStats.getAggregateHttpTimeMilliseconds();
        final long totalJmsElapsedTime = exitCallStats.getAggregateJmsTimeMilliseconds();
        // For example, http 120 and jms 0 give ,"aggregatedExitCallTime":{"http":120}. Http 120
        // and jms 40 give {"http":120,"jms":40}. When both are 0 or less, the block is left out.
        if (totalHttpElapsedTime > 0 || totalJmsElapsedTime > 0) {
            //start the aggregated stats block
            sb.append(",\"aggregatedExitCallTime\":");
            sb.append("{");

            //Populate the values
            if (totalHttpElapsedTime > 0) {
                sb.append("\"http\":").append(totalHttpElapsedTime);
                // The comma is needed only when a jms entry will follow.
                if (totalJmsElapsedTime > 0) {
                    sb.append(",");
                }
            }
            if (totalJmsElapsedTime > 0) {
                sb.append("\"jms\":").append(totalJmsElapsedTime);
            }

            //end the aggregated stats block
            sb.append("}");
        }

        // Written only when errors are flagged and a list was given. A flagged but empty list
        // still produces "errorList":[], and from the second element on, each error is preceded by
        // a comma.
        if (hasErrors && errorList != null) {
            sb.append(",\"errorList\":");
            sb.append('[');
            int idx = 0;
            for (IErrorObject errorObject : errorList) {
                if (idx > 0) {
                    sb.append(',');
                }
                appendErrorObject(sb, errorObject);
                idx += 1;
            }
            sb.append(']');
        }

    }


    /**
     * The type is read from the original object, but a StringErrorWrapper is replaced by its inner
     * object before the cast, so the cast target follows the wrapper's reported type. The error
     * code comes from a different source per type: the throwable's class name, the HTTP status,
     * the page context, the log context, the unique key, or the stack trace's throwable class
     * name. Other types fall back to getErrorCode.
     */
    private void appendErrorObject(StringBuilder sb, IErrorObject errorObject) {

        IErrorObject temp = errorObject;

        ErrorType type = errorObject.getType();
        if (errorObject instanceof StringErrorWrapper) {
            temp = ((StringErrorWrapper) errorObject).getErrorObj();
        }
        switch (type) {
            case THROWABLE:
                IThrowableErrorObject throwableErrObj = (IThrowableErrorObject) temp;
                appendErrorDetails(sb, throwableErrObj, type, throwableErrObj.getThrowable().getFullyQualifiedName());
                break;
            case HTTP_ERROR_CODE:
                HttpErrorCodeObject httpErrorObj = (HttpErrorCodeObject) temp;
                appendErrorDetails(sb, httpErrorObj, type, String.valueOf(httpErrorObj.getErrorCode()));
                break;
            case ERROR_PAGE:
                ErrorPageObject errPageObj = (ErrorPageObject) temp;
                appendErrorDetails(sb, errPageObj, type, errPageObj.getContext());
                break;
            case LOGGER_MESSAGE:
                LoggerMessageErrorObject loggerMsgErrObj = (LoggerMessageErrorObject) temp;
                appendErrorDetails(sb, loggerMsgErrObj, type, loggerMsgErrObj.getLogContext());
                break;
            case AGENT_INTERNAL_ERROR:
                AgentInternalError agentInternalErr = (AgentInternalError) temp;
                appendErrorDetails(sb, agentInternalErr, type, agentInternalErr.getUniqueKeyString());
                break;
            case STACK_TRACE:
                StackTraceErrorObject stackErrObj = (StackTraceErrorObject) temp;
                appendErrorDetails(sb, stackErrObj, type, stackErrObj.getThrowableErrorObject().getThrowable().getFullyQualifiedName());
                break;
            default:
                appendErrorDetails(sb, temp, type, String.valueOf(temp.getErrorCode()));
        }
    }

    /**
     * Produces {"errorDetail":…,"errorType":…,"errorCode":…}. Only the detail goes through the
     * size-limited append, so it alone can be cut down by the limiter.
     */
    private void appendErrorDetails(StringBuilder sb, IErrorObject errObj, ErrorType errType, String errCode) {

        sb.append("{");
        sb.append("\"errorDetail\":");
        appendSizeLimitedNullable(sb, errObj.getEventDetail());
        sb.append(",");
        sb.append("\"errorType\":");
        appendNullable(sb, errType.toString());
        sb.append(",");
        sb.append("\"errorCode\":");
        appendNullable(sb, errCode);
        sb.append("}");
    }

}
