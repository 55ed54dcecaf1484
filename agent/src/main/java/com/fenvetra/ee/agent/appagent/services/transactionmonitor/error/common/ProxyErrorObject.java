/*
 * Wraps an IErrorObject and keeps the values read through it, so repeated calls don't reach the
 * source again. The error key and unique key string are read from the wrapped object. The event
 * summary and detail come from the superclass. Each is cached after its first non-null result.
 * Equality and hash code are taken from the wrapped object.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorKey;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.IThrowableErrorObject;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.util.scrub.SensitiveMessageConfig;
import com.fenvetra.ee.util.reflect.ReflectionUtilityCommon;

import java.util.Set;

/**
 * Redacting wrapper around an error object that caches the values read from it.
 */
public final class ProxyErrorObject extends RedactedThrowableErrorObjectWrapper implements IThrowableErrorObject {

    /**
     * The wrapped object; it is also passed to the superclass, which produces the summary and
     * detail.
     */
    private final IErrorObject realErrorObject;

    // simple member caches
    private ErrorKey key;
    /**
     * Each cache stays null until it is first read; a null result is not remembered and is read
     * again on the next call.
     */
    private String uniqueKeyString;
    private String eventSummaryString;
    private String detailString;

    public ProxyErrorObject(final IErrorObject realErrorObject, final Set<SensitiveMessageConfig> configs) {
        super(realErrorObject, configs);
        this.realErrorObject = realErrorObject;
    }

    public IErrorObject getRealErrorObject(){
        return realErrorObject;
    } 
    /**
     * @return {@inheritDoc}
     */
    @Override
    public ErrorKey getErrorKey() {
        if(key == null){
            key = realErrorObject.getErrorKey();
        }
        return key;
    }

    /**
     * @return {@inheritDoc}
     */
    @Override
    public String getUniqueKeyString() {
        if(uniqueKeyString == null){
            uniqueKeyString = realErrorObject.getUniqueKeyString();
        }
        return uniqueKeyString;
    }

    /**
     * @return {@inheritDoc}
     */
    @Override
    public String getEventSummary() {
        if(eventSummaryString == null){
            eventSummaryString = super.getEventSummary();   
        }
        return eventSummaryString;
    }

    /**
     * @return {@inheritDoc}
     */
    @Override
    public String getEventDetail() {
        if(detailString == null){
            detailString = super.getEventDetail();
        }
        return detailString;
    }

    /**
     * @return {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // A proxy has the same hash code as the object it wraps.
        return realErrorObject.hashCode();
    }

    /**
     * @return {@inheritDoc}
     */
    @Override
    public boolean equals(final Object obj) {
        // Hands the whole comparison to the wrapped object, passing obj unchanged.
        return realErrorObject.equals(obj);
    }

    /**
     * @return {@inheritDoc}
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("ProxyErrorObject");
        // Reads the unique key string from the wrapped object directly, not through the cache; id
        // and the application-error flag come from methods this class does not override.
        sb.append("[realErrorObject=").append(ReflectionUtilityCommon.getClassSimpleName(realErrorObject.getClass()));
        sb.append(", id=").append(getId());
        sb.append(", uniqueKeyString=").append(realErrorObject.getUniqueKeyString());
        sb.append(", isApplicationError=").append(isApplicationErrorEvent());
        sb.append('}');
        return sb.toString();
    }
}
