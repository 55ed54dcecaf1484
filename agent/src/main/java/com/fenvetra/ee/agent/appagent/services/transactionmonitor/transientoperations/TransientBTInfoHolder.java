package com.fenvetra.ee.agent.appagent.services.transactionmonitor.transientoperations;

import com.fenvetra.ee.controller.api.dto.transientoperations.TransientBTInfo;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A business transaction seen during a live (transient) BT discovery session: its name, id and
 * entry point type, when it was first seen (agent clock), and how many times it was seen since.
 * Request threads increment the load while the reporting thread copies it with toDTO.
 */
public class TransientBTInfoHolder {

    private final String btName;
    private final long btId;
    private final String entryPointType;
    private final long discoverTimestamp;
    /**
     * Atomic so increments from concurrent request threads are not lost; every other field is
     * final and set once in the constructor.
     */
    private final AtomicInteger load;

    public TransientBTInfoHolder(String btName, long btId, int load, String entryPointType, long discoverTimestamp) {
        this.btName = btName;
        this.btId = btId;
        // The starting load is whatever the caller passes; it is not forced to 0 or 1.
        this.load = new AtomicInteger(load);
        this.entryPointType = entryPointType;
        this.discoverTimestamp = discoverTimestamp;
    }

    public void incrementLoad() {
        load.incrementAndGet();
    }

    public int getLoad() {
        return load.get();
    }

    public String getBtName() {
        return btName;
    }

    public long getBtId() {
        return btId;
    }

    public String getEntryPointType() {
        return entryPointType;
    }

    public long getDiscoverTimestamp() {
        return discoverTimestamp;
    }

    /**
     * A snapshot of the holder for the controller; later increments are not in it.
     */
    public TransientBTInfo toDTO() {
        TransientBTInfo info = new TransientBTInfo();
        info.setBtName(btName);
        info.setBtId(btId);
        info.setEntryPointType(entryPointType);
        // The load is read once here, so the DTO holds a single consistent count even while
        // increments continue.
        info.setLoad(load.get());
        info.setDiscoverTimestamp(discoverTimestamp);
        return info;
    }

    @Override
    public String toString() {
        // This reads the load separately from toDTO, so the two can show different counts.
        return "TransientBTInfoHolder{btName='" + btName + "', btId=" + btId + ", entryPointType='" + entryPointType
                + "', load=" + load.get() + ", discoverTimestamp=" + discoverTimestamp + '}';
    }
}
