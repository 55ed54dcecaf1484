/*
 * Base for errors identified by a string key rather than a stack trace. When the cause is an
 * IErrorObject, the constructor seeds key from its event-detail key; subclasses may overwrite key,
 * name and summary afterwards. The error key is built lazily from key. The event summary and event
 * detail both delegate to the subclass's getSummary. The detail key and unique key are both key
 * itself.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.AErrorObject;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorKey;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;

public abstract class StringError extends AErrorObject {

    private StringErrorKey errorKey;
    protected String key;
    protected String summary;
    protected String name;

    protected StringError(Object cause) {
        super(cause);
        // Fields are still at their defaults here, so an IErrorObject cause always seeds key.
        // SimpleStringError then overwrites it after this constructor returns.
        if (null == key && cause instanceof IErrorObject) {
            key = ((IErrorObject) cause).getKeyForEventDetail();
        }
    }

    @Override
    public ErrorKey getErrorKey() {
        // Built on first call and cached, so changes to key after that point are not reflected in
        // the error key.
        if (errorKey == null) {
            errorKey = new StringErrorKey(key);
        }
        return errorKey;
    }

    @Override
    public String getUniqueKeyString() {
        return key;
    }

    @Override
    public String getEventSummary() {
        return getSummary();
    }

    @Override
    public String getEventDetail() {
        return getSummary();
    }

    @Override
    public String getKeyForEventDetail() {
        return getUniqueKeyString();
    }

    @Override
    public String getDisplayName() {
        return name;
    }

    /**
     * Exact, case-sensitive comparison against this error's name.
     */
    @Override
    public boolean matchName(String name) {
        return this.name.equals(name);
    }

    public abstract String getSummary();

}
