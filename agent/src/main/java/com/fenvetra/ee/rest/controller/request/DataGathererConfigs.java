/*
 * Pairs a timestamp with a collection of data gatherer configs as a plain value object; equals,
 * hashCode and toString each use both fields, and the collection may be null.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ADataGathererConfig;

import java.util.Collection;

public class DataGathererConfigs implements SingularitySerializable {

    private static final long serialVersionUID = 1L;
    private long timestamp;
    private Collection<ADataGathererConfig> dataGathererConfigs = null;


    public DataGathererConfigs() {
    }

    /**
     * Stores the given collection reference as is, so later changes to that collection show
     * through this object.
     */
    public DataGathererConfigs(long timestamp, Collection<ADataGathererConfig> dataGathererConfigs) {
        this.timestamp = timestamp;
        this.dataGathererConfigs = dataGathererConfigs;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public Collection<ADataGathererConfig> getDataGathererConfigs() {
        return dataGathererConfigs;
    }

    public void setDataGathererConfigs(Collection<ADataGathererConfig> dataGathererConfigs) {
        this.dataGathererConfigs = dataGathererConfigs;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DataGathererConfigs that = (DataGathererConfigs) o;

        if (timestamp != that.timestamp) return false;
        // Two instances match only with the same timestamp and either both collections null or
        // equal by the collection's own equals.
        return dataGathererConfigs != null ? dataGathererConfigs.equals(that.dataGathererConfigs) : that.dataGathererConfigs == null;
    }

    @Override
    public int hashCode() {
        // The timestamp is folded to an int by XORing its upper 32 bits into the lower; a null
        // collection adds 0, so timestamp 5 with no configs hashes to 31 * 5 = 155.
        int result = (int) (timestamp ^ (timestamp >>> 32));
        result = 31 * result + (dataGathererConfigs != null ? dataGathererConfigs.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "DataGathererConfigs{" +
                "timestamp=" + timestamp +
                ", dataGathererConfigs=" + dataGathererConfigs +
                '}';
    }
}
