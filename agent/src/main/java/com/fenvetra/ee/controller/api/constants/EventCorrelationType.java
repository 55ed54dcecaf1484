package com.fenvetra.ee.controller.api.constants;

/**
 * Key under which an event carries the id of something it relates to.
 */
public enum EventCorrelationType {
    ADD_ID,
    NODE_ID,
    OPERATION_ID,
    POLICY_ID,
    PARENT_EVENT_ID,
    PARENT_RSD_ID,
    ACTION_EXECUTION_GUID,
    /**
     * Unlike the other keys, this one is named for a URL rather than an id.
     */
    FILE_DOWNLOAD_URL
}
