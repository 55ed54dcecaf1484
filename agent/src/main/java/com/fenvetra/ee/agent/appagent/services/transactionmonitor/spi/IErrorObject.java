/*
 * Describes one error as passed to IErrorMonitor.reportError: its type, error key, unique key
 * string, display, summary and event text, and a count. The id, application-error-event flag,
 * transaction-error flag, error code and registered BT key each have a setter, so they can change
 * after the object is built. How matchName compares names is left to each implementation.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorKey;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.IRegisteredBTKey;

public interface IErrorObject {
    long getId();

    ErrorType getType();

    void setId(long id);

    boolean isApplicationErrorEvent();

    void setApplicationErrorEvent(boolean ifApplicationErrorEvent);

    boolean matchName(String errorNameToMatch);

    String getDisplayName();

    String getSummary();

    String getSummaryForADD();

    ErrorKey getErrorKey();

    String getUniqueKeyString();

    String getEventSummary();

    String getKeyForEventDetail();

    String getEventDetail();

    void setIsTransactionError(boolean isTransactionError);

    boolean isTransactionError();

    int getErrorCode();

    void setErrorCode(int errorCode);

    int getCount();

    IRegisteredBTKey getRegisteredBTKey();

    void setRegisteredBTKey(IRegisteredBTKey registeredBTKey);
}
