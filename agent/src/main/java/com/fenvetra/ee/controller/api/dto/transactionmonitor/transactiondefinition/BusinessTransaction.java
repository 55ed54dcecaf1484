/*
 * Holds a business transaction as the controller registers it and gives it value equality. Two
 * instances are equal when they are of exactly the same class and every field declared here
 * matches, with the two id arrays compared element by element. The match criteria take part
 * through MatchCriteria.equals, which in turn compares the matched custom definition and the
 * naming config. Nothing is computed here: callers fill the fields through the constructor or
 * setters and read them back unchanged.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.APersistentObject;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

/**
 * A business transaction as registered with the controller: its internal name within a tier (componentId), entry point type, what identified it, and the data gatherer and async configurations that apply to it.
 */
public class BusinessTransaction extends APersistentObject implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private String internalName;
    private String displayName;
    private String entryPointTypeString;
    private long componentId;
    private MatchCriteria matchCriteria;
    private boolean background;
    /**
     * Both id arrays are stored and returned as the same reference, never copied, so a caller that
     * edits an array after setting it changes what equals, hashCode and toString see.
     */
    private long[] dataGathererConfigIds;
    private long[] async2ConfigurationIds;

    public BusinessTransaction() {
    }

    /**
     * Leaves displayName, matchCriteria and both id arrays null and background false; equals
     * treats those nulls as values, so such an instance matches only another with the same nulls.
     */
    public BusinessTransaction(String internalName, String entryPointTypeString, long componentId) {
        this.internalName = internalName;
        this.entryPointTypeString = entryPointTypeString;
        this.componentId = componentId;
    }

    public String getInternalName() {
        return internalName;
    }

    public void setInternalName(String internalName) {
        this.internalName = internalName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getEntryPointTypeString() {
        return entryPointTypeString;
    }

    public void setEntryPointTypeString(String entryPointTypeString) {
        this.entryPointTypeString = entryPointTypeString;
    }

    public long getComponentId() {
        return componentId;
    }

    public void setComponentId(long componentId) {
        this.componentId = componentId;
    }

    public MatchCriteria getMatchCriteria() {
        return matchCriteria;
    }

    public void setMatchCriteria(MatchCriteria matchCriteria) {
        this.matchCriteria = matchCriteria;
    }

    public boolean isBackground() {
        return background;
    }

    public void setBackground(boolean background) {
        this.background = background;
    }

    public long[] getDataGathererConfigIds() {
        return dataGathererConfigIds;
    }

    public void setDataGathererConfigIds(long[] dataGathererConfigIds) {
        this.dataGathererConfigIds = dataGathererConfigIds;
    }

    public long[] getAsync2ConfigurationIds() {
        return async2ConfigurationIds;
    }

    public void setAsync2ConfigurationIds(long[] async2ConfigurationIds) {
        this.async2ConfigurationIds = async2ConfigurationIds;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing getClass() instead of using instanceof means a subclass instance is never
        // equal to a plain BusinessTransaction, which keeps equals symmetric.
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        BusinessTransaction that = (BusinessTransaction) o;
        // getId() is not compared here, unlike in CustomMatchPointDefinition, so records with
        // identical fields are equal whatever their ids. Arrays.equals compares content: {3, 5}
        // equals a separate {3, 5} but not {5, 3}, and a null array equals only null.
        return java.util.Objects.equals(internalName, that.internalName)
                && java.util.Objects.equals(displayName, that.displayName)
                && java.util.Objects.equals(entryPointTypeString, that.entryPointTypeString)
                && componentId == that.componentId
                && java.util.Objects.equals(matchCriteria, that.matchCriteria)
                && background == that.background
                && java.util.Arrays.equals(dataGathererConfigIds, that.dataGathererConfigIds)
                && java.util.Arrays.equals(async2ConfigurationIds, that.async2ConfigurationIds);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields equals compares, in the same order, so equal objects give equal
        // hashes; componentId and background are boxed by Objects.hashCode, and Arrays.hashCode
        // gives 0 for a null array.
        int result = 17;
        result = 31 * result + java.util.Objects.hashCode(internalName);
        result = 31 * result + java.util.Objects.hashCode(displayName);
        result = 31 * result + java.util.Objects.hashCode(entryPointTypeString);
        result = 31 * result + java.util.Objects.hashCode(componentId);
        result = 31 * result + java.util.Objects.hashCode(matchCriteria);
        result = 31 * result + java.util.Objects.hashCode(background);
        result = 31 * result + java.util.Arrays.hashCode(dataGathererConfigIds);
        result = 31 * result + java.util.Arrays.hashCode(async2ConfigurationIds);
        return result;
    }

    @Override
    public String toString() {
        // Arrays.toString prints the array contents, or the text null for a null array, instead of
        // the array's identity.
        return "BusinessTransaction{" + "internalName=" + internalName + ", displayName=" + displayName + ", entryPointTypeString=" + entryPointTypeString + ", componentId=" + componentId + ", matchCriteria=" + matchCriteria + ", background=" + background + ", dataGathererConfigIds=" + java.util.Arrays.toString(dataGathererConfigIds) + ", async2ConfigurationIds=" + java.util.Arrays.toString(async2ConfigurationIds) + "}";
    }
}
