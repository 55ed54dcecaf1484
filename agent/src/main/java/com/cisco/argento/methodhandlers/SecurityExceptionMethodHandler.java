/*
 * Turns newly constructed exceptions that the agent policy counts as security exceptions into
 * exception events. handlerExit receives the exception as inst, checks it and its chain of causes
 * against the policy's include and exclude lists, then applies the stack exclusion, the current
 * security event and learned-event suppression before calling ExceptionEvent.addExceptionEvent.
 * Events are disabled on the thread during the whole check, so exceptions built by the check
 * itself are not reported.
 */
package com.cisco.argento.methodhandlers;

import com.cisco.argento.core.ArgentoSecurityException;
import com.cisco.argento.core.SecurityEvent;
import com.cisco.argento.events.ExceptionEvent;
import com.cisco.argento.events.learning.LearnedEventExcludeUtils;
import com.cisco.argento.management.AgentPolicy;
import com.cisco.argento.utils.EventUtils;
import com.cisco.argento.utils.HandlerUtils;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;

public class SecurityExceptionMethodHandler extends MTAgentTenantAPI.TenantMethodHandler {
    private final EventUtils eventUtils;
    private final MTAgentTenantAPI mtAgentTenantAPI;
    private final HandlerUtils handlerUtils;
    private final LearnedEventExcludeUtils learnedEventExcludeUtils;

    public SecurityExceptionMethodHandler(EventUtils eventUtils, MTAgentTenantAPI mtAgentTenantAPI, HandlerUtils handlerUtils, LearnedEventExcludeUtils learnedEventExcludeUtils) {
        this.eventUtils = eventUtils;
        this.mtAgentTenantAPI = mtAgentTenantAPI;
        this.handlerUtils = handlerUtils;
        this.learnedEventExcludeUtils = learnedEventExcludeUtils;
    }

    /// return true if type matches one of the accepted types
    private boolean isAcceptedMatchObject(String type, MTAgentTenantAPI.TenantPolicyMatchObjectWrapper[] acceptedTypes) {
        // A null class name or message never matches, which is how an exception with no message
        // skips the message rules.
        if (type == null) {
            return false;
        }
        // An empty wrapper array matches nothing.
        for (MTAgentTenantAPI.TenantPolicyMatchObjectWrapper matchObject: acceptedTypes) {
            if (matchObject.doesMatch(type)) {
                return true;
            }
        }
        return false;
    }

    private boolean isAcceptedSecurityException(Object exceptionObject) {
        // Walks from inst down its cause chain and accepts as soon as any link is a security
        // exception; the walk ends with false at a null cause or at a cause that is not an
        // Exception, such as an Error.
        Exception exception = (Exception) exceptionObject;
        while (!isSecurityException(exception)) {
            if (exception.getCause() == null) {
                return false;
            }
            if (!(exception.getCause() instanceof  Exception)) {
                return false;
            }
            exception = (Exception)exception.getCause();
        }
        return true;
    }

    private String getMessageSafe(Exception exception) {
        try {
            // A null message makes toUpperCase throw, which lands in the catch and yields null, as
            // does a getMessage that throws.
            return (mtAgentTenantAPI.isDoUpperCaseMatch()) ? exception.getMessage().toUpperCase() : exception.getMessage();
        } catch (Exception e) {
            return null;
        }
    }

    private boolean isSecurityException(Exception exception) {
        String safeMsg = getMessageSafe(exception);
        // Include rules are tried in order: class name, then message text, then class type. The
        // first rule that matches decides alone, so an exception matched by name but then excluded
        // returns false without trying the message or type rules.
        if (isAcceptedMatchObject(exception.getClass().getName(), AgentPolicy.getPolicy().getEventIncludeExceptionClassName())) {
            return !excludeSecurityException(exception, safeMsg);
        } else if (isAcceptedMatchObject(safeMsg, AgentPolicy.getPolicy().getEventIncludeExceptionMsgContains())) {
            return !excludeSecurityException(exception, safeMsg);
        }

        for (Class cl: AgentPolicy.getPolicy().getEventIncludeExceptionClassType()) {
            // Type rules match subclasses too: an entry for IOException accepts a
            // FileNotFoundException.
            if (cl.isAssignableFrom(exception.getClass())) {
                return !excludeSecurityException(exception, safeMsg);
            }
        }
        return false;
    }

    private boolean excludeSecurityException(Exception exception, String safeMsg) {
        // An exception is dropped if its message matches an exclude pattern or its class is, or
        // extends, an excluded class type.
        if (isAcceptedMatchObject(safeMsg, AgentPolicy.getPolicy().getEventExcludeExceptionMsgContains())) {
            return true;
        }
        for (Class cl: AgentPolicy.getPolicy().getEventExcludeExceptionClassType()) {
            if (cl.isAssignableFrom(exception.getClass())) {
                return true;
            }
        }

        return false;
    }

    public void handlerExit(Object returnVal, Object inst, Object[] args, String className, String method, String signature, String id) {
        if (!eventUtils.enabledBasedOnTransactionSettings()) {
            return;
        }
        if (eventUtils.isThreadExcluded()) {
            return;
        }
        if (eventUtils.isEventsDisabledForThread()) {
            return;
        }
        if (args.length == 0) {
            return;
        }
        String msg = null;
        Throwable cause = null;

        // From here every return re-enables events on this thread; a new early return must do the
        // same or the thread stays silenced.
        eventUtils.disableEventsForThread();

        // If several arguments fit, the last String becomes msg and the last Throwable the cause;
        // for new RuntimeException("denied", ioException) that is "denied" and ioException.
        for (Object arg: args) {
            if (arg instanceof  String) {
                msg = (String)arg;
            }
            if (arg instanceof  Throwable) {
                cause = (Throwable)arg;
            }
        }

        if (!isAcceptedSecurityException(inst)) {
            eventUtils.enableEventsForThread();
            return;
        }

        String stackTrace = mtAgentTenantAPI.stackTraceToString("Exception", "<init>");
        // Unit tests skip the stack-based exclusion.
        if (!mtAgentTenantAPI.isUnitTesting()) {
            if (eventUtils.isAppDOnStackForExcludeDecision(stackTrace)) {
                eventUtils.enableEventsForThread();
                return;
            }
        }

        SecurityEvent se = eventUtils.getCurrentOrCreateNonTransactionSecurityEvent();
        if (se == null) {
            eventUtils.enableEventsForThread();
            return;
        }

        // Marks exceptions of the agent's own ArgentoSecurityException type for the learned-event
        // check.
        boolean isOurs = (inst instanceof ArgentoSecurityException);

        long suppressedEvents = 0;
        if (AgentPolicy.getPolicy().isEventTrackLearnedEvents()) {
            // Learned events are keyed by exception class and message, with "NoMessage" used when
            // msg is null.
            String[] exArgs = {inst.getClass().getName(), ((msg != null) ? msg : "NoMessage")};
            // If we are not to report, exit method
            suppressedEvents = learnedEventExcludeUtils.isLearnedEventExcludedOrSuppressed(isOurs, 1,
                    exArgs, getClass().getName(), ((Throwable) inst).getStackTrace(), msg, AgentPolicy.getPolicy().getSecurityEventFrequencyMs());
            // -1 means the event is excluded or suppressed; any other value is passed on as the
            // suppressed count, and it stays 0 when learned-event tracking is off.
            if (suppressedEvents == -1) {
                eventUtils.enableEventsForThread();
                return;
            }
        }

        ExceptionEvent.addExceptionEvent(inst, msg, stackTrace, cause, se, suppressedEvents);

        eventUtils.enableEventsForThread();
    }

    private static String[] ignoreTheseForDemo = {
            "Received fatal alert: certificate_unknown"
    };

    public void handlerEntry(Object inst, Object[] args, String className, String method, String signature, String id) {
        return;
    }
}
