/*
 * Holds the settings for placing end user monitoring content into a method's output, as a mutable
 * bean with a no-argument constructor and one setter per field. Equality, hashing and toString
 * cover all ten fields, so two rules built separately from the same settings compare equal and
 * collapse to one entry in hash-based collections. Nothing here validates the fields or checks how
 * they relate to each other. Any such rules are applied by the code that reads this object.
 */
package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;

/**
 * A manual end user monitoring injection rule: the method whose output stream gets the browser agent script (or header) and which business transactions it applies to.
 */
public class EUMInjectionRule implements SingularitySerializable {

    /**
     * Fixed at 1, so serialized rules stay readable across builds only while the field layout
     * stays compatible with it.
     */
    private static final long serialVersionUID = 1L;

    private String name;
    /**
     * Starts true, so a rule made with the no-argument constructor is active until
     * setEnabled(false) is called.
     */
    private boolean enabled = true;
    private POJOMethodDefinition instrumentationMethod;
    private MethodInvocationDataGathererConfig outputStreamPointer;
    private String outputStreamMethodName;
    private boolean executeOnMethodBegin;
    private boolean injectHeader;
    private String headerPrefix;
    /**
     * Starts true while targetBTIDs starts null, so a fresh rule applies to all business
     * transactions and carries no id list.
     */
    private boolean targetsAllBTs = true;
    /**
     * Stored and returned as the same array reference, with no copy, so later edits to the
     * caller's array change this rule and its hash code. Compared with Arrays.equals, so a null
     * list and an empty list are not equal.
     */
    private long[] targetBTIDs;

    public EUMInjectionRule() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public POJOMethodDefinition getInstrumentationMethod() {
        return instrumentationMethod;
    }

    public void setInstrumentationMethod(POJOMethodDefinition instrumentationMethod) {
        this.instrumentationMethod = instrumentationMethod;
    }

    public MethodInvocationDataGathererConfig getOutputStreamPointer() {
        return outputStreamPointer;
    }

    public void setOutputStreamPointer(MethodInvocationDataGathererConfig outputStreamPointer) {
        this.outputStreamPointer = outputStreamPointer;
    }

    public String getOutputStreamMethodName() {
        return outputStreamMethodName;
    }

    public void setOutputStreamMethodName(String outputStreamMethodName) {
        this.outputStreamMethodName = outputStreamMethodName;
    }

    public boolean isExecuteOnMethodBegin() {
        return executeOnMethodBegin;
    }

    public void setExecuteOnMethodBegin(boolean executeOnMethodBegin) {
        this.executeOnMethodBegin = executeOnMethodBegin;
    }

    public boolean isInjectHeader() {
        return injectHeader;
    }

    public void setInjectHeader(boolean injectHeader) {
        this.injectHeader = injectHeader;
    }

    public String getHeaderPrefix() {
        return headerPrefix;
    }

    public void setHeaderPrefix(String headerPrefix) {
        this.headerPrefix = headerPrefix;
    }

    public boolean isTargetsAllBTs() {
        return targetsAllBTs;
    }

    public void setTargetsAllBTs(boolean targetsAllBTs) {
        this.targetsAllBTs = targetsAllBTs;
    }

    public long[] getTargetBTIDs() {
        return targetBTIDs;
    }

    public void setTargetBTIDs(long[] targetBTIDs) {
        this.targetBTIDs = targetBTIDs;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Requires the exact same class rather than instanceof, so a subclass instance never
        // equals a plain rule, and equals stays symmetric.
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        EUMInjectionRule that = (EUMInjectionRule) o;
        return java.util.Objects.equals(name, that.name)
                && enabled == that.enabled
                && java.util.Objects.equals(instrumentationMethod, that.instrumentationMethod)
                && java.util.Objects.equals(outputStreamPointer, that.outputStreamPointer)
                && java.util.Objects.equals(outputStreamMethodName, that.outputStreamMethodName)
                && executeOnMethodBegin == that.executeOnMethodBegin
                && injectHeader == that.injectHeader
                && java.util.Objects.equals(headerPrefix, that.headerPrefix)
                && targetsAllBTs == that.targetsAllBTs
                && java.util.Arrays.equals(targetBTIDs, that.targetBTIDs);
    }

    @Override
    public int hashCode() {
        // Builds the hash by the 31-multiplier chain seeded with 17, one step per field in the
        // same order as equals. Each boolean adds 1231 when true and 1237 when false, so flipping
        // any single flag changes the result.
        int result = 17;
        result = 31 * result + java.util.Objects.hashCode(name);
        result = 31 * result + java.util.Objects.hashCode(enabled);
        result = 31 * result + java.util.Objects.hashCode(instrumentationMethod);
        result = 31 * result + java.util.Objects.hashCode(outputStreamPointer);
        result = 31 * result + java.util.Objects.hashCode(outputStreamMethodName);
        result = 31 * result + java.util.Objects.hashCode(executeOnMethodBegin);
        result = 31 * result + java.util.Objects.hashCode(injectHeader);
        result = 31 * result + java.util.Objects.hashCode(headerPrefix);
        result = 31 * result + java.util.Objects.hashCode(targetsAllBTs);
        // Arrays.hashCode gives 0 for a null array and 1 for an empty one, matching equals, which
        // treats the two as different.
        result = 31 * result + java.util.Arrays.hashCode(targetBTIDs);
        return result;
    }

    @Override
    public String toString() {
        // Arrays.toString prints the id list's contents, for example [3, 7], instead of the
        // array's identity; a null list prints as null.
        return "EUMInjectionRule{" + "name=" + name + ", enabled=" + enabled + ", instrumentationMethod=" + instrumentationMethod + ", outputStreamPointer=" + outputStreamPointer + ", outputStreamMethodName=" + outputStreamMethodName + ", executeOnMethodBegin=" + executeOnMethodBegin + ", injectHeader=" + injectHeader + ", headerPrefix=" + headerPrefix + ", targetsAllBTs=" + targetsAllBTs + ", targetBTIDs=" + java.util.Arrays.toString(targetBTIDs) + "}";
    }
}
