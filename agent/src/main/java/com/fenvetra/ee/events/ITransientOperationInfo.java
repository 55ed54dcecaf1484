package com.fenvetra.ee.events;

import com.fenvetra.ee.controller.api.dto.transientoperations.ITransientOperationParameters;
import com.fenvetra.ee.controller.api.dto.transientoperations.ITransientOperationResult;

/**
 * A transient (live session) operation: which session (id and type), which operation and its
 * parameters, and, once run, its results.
 */
public interface ITransientOperationInfo {

    String getOpId();

    String getOperation();

    String getSessionId();

    String getSessionType();

    /**
     * TransientEventData returns the array exactly as it was set, which is null until set.
     */
    ITransientOperationParameters[] getNvpList();

    ITransientOperationResult[] getData();

    /**
     * True when the operation runs in the background and reports its results later.
     */
    boolean shouldExecuteAsynchronously();
}
