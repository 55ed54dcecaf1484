package com.fenvetra.ee.controller.api.dto;

/**
 * What an activity trace (allocation trace of a leaking object) instruments.
 */
public enum ActivityTraceTargetType {
    CONSTRUCTOR_ACCESSOR,
    MAP_PUT_ACCESSOR,
    COLLECTION_ADD_ACCESSOR,
    CACHE_ACCESSOR,
    /**
     * ActivityTraceTarget's (class name, method) constructor sets this type.
     */
    TRACE_CUSTOM_CLASS_NAME_METHOD
}
