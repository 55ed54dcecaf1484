package com.fenvetra.ee.rest.controller.request.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcessSnapshotData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestSegmentData;

import java.util.List;

/**
 * Transaction snapshots (request segment data) and process snapshots for the controller.
 */
public interface ISnapshotDataRequest extends IAppAgentRequest {

    /**
     * Either list may be null; SnapshotDataBinaryRequest copies non-null lists.
     */
    void setRequestSegmentData(List<RequestSegmentData> requestSegmentData);

    void setProcessSnapshotData(List<ProcessSnapshotData> processSnapshotData);
}
