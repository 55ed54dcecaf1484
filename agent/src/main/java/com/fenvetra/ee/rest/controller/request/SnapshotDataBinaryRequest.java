/*
 * Builds the request that sends transaction snapshots and process snapshots to the controller, or
 * wraps the controller's status answer. Each setter stores a new ArrayList copy of the list it is
 * given, so later changes by the caller don't reach the request. A null list is stored as null.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcessSnapshotData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestSegmentData;
import com.fenvetra.ee.rest.ResponseReadException;
import com.fenvetra.ee.rest.controller.request.spi.ISnapshotDataRequest;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.spi.IHttpExecutionResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Transaction snapshots ({@code requestSegmentData}) and process snapshots
 * ({@code processSnapshotData}) for the controller (request path {@value #PATH}). The answer is a
 * plain status.
 */
public class SnapshotDataBinaryRequest extends AControllerRequest implements ISnapshotDataRequest {

    public static final String PATH = "snapshots";

    public SnapshotDataBinaryRequest(ILogger logger, String controllerHost, int port, String machineId) {
        super(logger, controllerHost, port, machineId);
    }

    /**
     * Incoming side: wraps the answer, and reading it can fail with ResponseReadException.
     */
    public SnapshotDataBinaryRequest(IHttpExecutionResponse response, ILogger logger) throws ResponseReadException {
        super(response, logger);
    }

    @Override
    protected String getRequestPath() {
        return PATH;
    }

    @Override
    public void setRequestSegmentData(List<RequestSegmentData> requestSegmentData) {
        put("requestSegmentData", requestSegmentData == null ? null : new ArrayList<RequestSegmentData>(requestSegmentData));
    }

    @Override
    public void setProcessSnapshotData(List<ProcessSnapshotData> processSnapshotData) {
        put("processSnapshotData", processSnapshotData == null ? null : new ArrayList<ProcessSnapshotData>(processSnapshotData));
    }
}
