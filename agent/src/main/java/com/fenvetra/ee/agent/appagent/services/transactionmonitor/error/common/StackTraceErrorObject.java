/*
 * Represents an error identified by its stack trace rather than by a message. At construction it
 * hashes the lightweight throwable chain through StackTraceHelper and derives both the error key
 * and the unique key from that hash. A rename map, created empty, is passed into that hash call.
 * createDTO later reads the map through translateClassName when it converts the cause chain into
 * transfer objects. The event summary, event detail and detail key are all null, and name matching
 * never succeeds.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.LightweightThrowable;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.AErrorObject;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorKey;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.IThrowableErrorObject;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ADStackTraceElement;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ADThrowable;
import com.fenvetra.ee.util.collections.CollectionHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class StackTraceErrorObject extends AErrorObject {

    private final IThrowableErrorObject throwableErrorObject;
    private final StackTraceErrorKey errorKey;
    private final String uniqueKey;
    private final Map<String, String> renamedClasses;
    /**
     * Computed once in the constructor and also baked into errorKey and uniqueKey.
     */
    private int hashCode;

    public StackTraceErrorObject(IThrowableErrorObject throwableErrorObject, StackTraceHelper stackTraceHelper) {
        super(throwableErrorObject.getThrowable());
        this.throwableErrorObject = throwableErrorObject;
        // Must exist before the hash call on the next line, which receives it and is the only
        // shown writer.
        renamedClasses = new HashMap<String, String>();
        hashCode = stackTraceHelper.calculateHashCode(throwableErrorObject.getThrowable(), renamedClasses);
        errorKey = new StackTraceErrorKey(hashCode);
        // Example: a key string "K" and a hash of -42 give "K-42".
        uniqueKey = throwableErrorObject.getUniqueKeyString() + String.valueOf(hashCode);
    }

    /**
     * Emits one ADThrowable per level of the cause chain, outermost first. Null frames are
     * dropped, so an element array can be shorter than the trace it came from.
     */
    public final ADThrowable[] createDTO() {
        ArrayList<ADThrowable> adThrowableArrayList = new ArrayList<ADThrowable>();
        LightweightThrowable t = throwableErrorObject.getThrowable();
        while (t != null) {
            ArrayList<ADStackTraceElement> adstElements = new ArrayList<ADStackTraceElement>();
            ADThrowable adt = new ADThrowable();
            StackTraceElement[] stElements = t.getTrace();
            adt.setClassName(t.getFullyQualifiedName());
            for (int i = 0; i < stElements.length; i++) {
                ADStackTraceElement adste = new ADStackTraceElement();

                StackTraceElement traceElement = stElements[i];
                if (traceElement != null) {
                    // Populate the actual and translated class names
                    // Populate an omitted file name
                    String translatedClassName = translateClassName(traceElement.getClassName());
                    // A renamed class reports its translated name and a placeholder file name;
                    // otherwise the original class and file are kept.
                    if (translatedClassName != null) {
                        adste.setClassName(translatedClassName);
                        adste.setFileName("[file omitted]");
                    } else {
                        adste.setClassName(traceElement.getClassName());
                        adste.setFileName(traceElement.getFileName());
                    }
                    adste.setMethodName(traceElement.getMethodName());
                    adste.setLineNumber(traceElement.getLineNumber());
                    adstElements.add(adste);
                }
            }
            ADStackTraceElement[] elements = new ADStackTraceElement[adstElements.size()];
            CollectionHelper.collectionToArray(adstElements, elements);
            adt.setAdStackTraceElements(elements);
            adThrowableArrayList.add(adt);
            t = t.getCause();
        }
        ADThrowable[] throwables = new ADThrowable[adThrowableArrayList.size()];
        CollectionHelper.collectionToArray(adThrowableArrayList, throwables);
        return throwables;
    }

    public IThrowableErrorObject getThrowableErrorObject() {
        return throwableErrorObject;
    }

    @Override
    public ErrorType getType() {
        return ErrorType.STACK_TRACE;
    }

    /**
     * Stack-trace errors never match by name.
     */
    @Override
    public boolean matchName(String name) {
        return false;
    }

    @Override
    public String getDisplayName() {
        return throwableErrorObject.getUniqueKeyString();
    }

    @Override
    public String getSummary() {
        return getDisplayName();
    }

    @Override
    public ErrorKey getErrorKey() {
        return errorKey;
    }

    @Override
    public String getUniqueKeyString() {
        return uniqueKey;
    }

    /**
     * Null: stack-trace errors carry no event summary, detail or detail key.
     */
    @Override
    public String getEventSummary() {
        return null;
    }

    @Override
    public String getKeyForEventDetail() {
        return null;
    }

    @Override
    public String getEventDetail() {
        return null;
    }

    /**
     * Returns null for classes without a rename, which createDTO treats as "keep the original
     * name".
     */
    public String translateClassName(String className) {
        return renamedClasses.get(className);
    }

    public Map<String, String> getRenamedClasses() {
        return renamedClasses;
    }
}
