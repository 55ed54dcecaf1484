/*
 * Holds one observed name and value pair with a thread-safe count of how often it was seen, and
 * turns it into the transfer item sent in a profile summary.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.transientoperations;

import com.fenvetra.ee.controller.api.dto.transientoperations.TransientOperationServletPayLoadProfileDataItem;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Holder class to keep the servlet profile data.
 */
public class ServletPayloadProfileHolder {
    /**
     * Atomic so request threads can count at the same time without locking; the two-argument
     * constructor starts it at zero.
     */
    private AtomicInteger load;
    private String name;
    private String value;

    public ServletPayloadProfileHolder(String name, String value) {
        this(name, value, 0);
    }

    public ServletPayloadProfileHolder(String name, String value, int load) {
        this.name = name;
        this.value = value;
        this.load = new AtomicInteger(load);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void incrementLoad() {
        load.incrementAndGet();
    }

    /**
     * Reads the count once, at call time, so increments made after this call show up only in a
     * later summary.
     */
    public TransientOperationServletPayLoadProfileDataItem toDTO() {
        TransientOperationServletPayLoadProfileDataItem servletProfileDataItem = new TransientOperationServletPayLoadProfileDataItem();
        servletProfileDataItem.setName(name);
        servletProfileDataItem.setValue(value);
        servletProfileDataItem.setLoad(load.get());
        return servletProfileDataItem;
    }
}
