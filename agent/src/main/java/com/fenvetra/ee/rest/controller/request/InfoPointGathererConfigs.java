/*
 * Carries a timestamp and a collection of info point gatherer configs, annotated with field
 * positions 2 and 3 and a list element type name. Its equals, hashCode and toString all read both
 * fields, and the collection defaults to null.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.InfoPointGathererConfig;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.annotations.FieldPosition;
import com.fenvetra.ee.controller.api.dto.annotations.GenProto;
import com.fenvetra.ee.controller.api.dto.annotations.IgnoreProtoGen;
import com.fenvetra.ee.controller.api.dto.annotations.UseList;

import java.util.Collection;

@GenProto
public class InfoPointGathererConfigs
    implements SingularitySerializable {
    @IgnoreProtoGen
    private static final long serialVersionUID = 1L;
    @FieldPosition(2)
    private long timestamp;
    @FieldPosition(3)
    @UseList(type = "InfoPointGathererConfig")
    private Collection<InfoPointGathererConfig> infoPointGathererConfigs = null;

    public InfoPointGathererConfigs() {
    }

    /**
     * Keeps the passed collection reference itself, without copying it.
     */
    public InfoPointGathererConfigs(long timestamp, Collection<InfoPointGathererConfig> infoPointGathererConfigs) {
        this.timestamp = timestamp;
        this.infoPointGathererConfigs = infoPointGathererConfigs;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public Collection<InfoPointGathererConfig> getInfoPointGathererConfigs() {
        return infoPointGathererConfigs;
    }

    public void setInfoPointGathererConfigs(Collection<InfoPointGathererConfig> infoPointGathererConfigs) {
        this.infoPointGathererConfigs = infoPointGathererConfigs;
    }

    @Override
    public String toString() {
        return "InfoPointGathererConfigs{" +
                "timestamp=" + timestamp +
                ", infoPointGathererConfigs=" + infoPointGathererConfigs +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Using getClass() equality instead of instanceof means this class and any subclass never
        // compare equal, keeping equals symmetric.
        if (o == null || getClass() != o.getClass()) return false;

        InfoPointGathererConfigs that = (InfoPointGathererConfigs) o;

        if (timestamp != that.timestamp) return false;
        return infoPointGathererConfigs != null ? infoPointGathererConfigs.equals(that.infoPointGathererConfigs) : that.infoPointGathererConfigs == null;

    }

    @Override
    public int hashCode() {
        // Folds the long timestamp into an int: 0x100000001 XOR 1 is 0x100000000, whose low 32
        // bits are 0, so that timestamp with a null collection hashes to 0.
        int result = (int) (timestamp ^ (timestamp >>> 32));
        result = 31 * result + (infoPointGathererConfigs != null ? infoPointGathererConfigs.hashCode() : 0);
        return result;
    }
}
