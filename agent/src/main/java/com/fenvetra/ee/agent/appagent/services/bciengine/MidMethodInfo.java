package com.fenvetra.ee.agent.appagent.services.bciengine;

import java.util.Arrays;

/**
 * Instances of this class define specification for a transformation to
 * be made of a specific section of a method. Instances are defined via
 * the MidMethodInfoBuilder object.
 */
public class MidMethodInfo {

    // One (and only one) of the following instance variables will be non-null.
    // These indicate the type of mid-method instrumentation represented by this
    // MidMethodInfo instance.
    private final String localVarNameToMatch;
    /**
     * Set only by the builder's atMethodInvocation, and then only when no local variable, field or
     * line number is targeted.
     */
    private final String methodInvokeToMatch;
    private final String fieldNameToMatch;

    // The following instance variables define specific characteristics of the
    // type of mid-method instrumentation represented by this object
    private final boolean read;
    /**
     * Defaults to false in the builder, so the instrumentation goes after the instruction unless
     * setIsBefore(true) is called.
     */
    private final boolean before;
    /**
     * Holds the one-based ordinal of the matching access to instrument; the builder starts it at
     * 1, so the first match is the default.
     */
    private final int occurrences;
    private final int lineNum;

    // If lineNum is > -1, then this variable will denote whether the lineNum
    // is an absolute position (lineNum matches the position within the class file)
    // or whether the lineNum is a relative number starting with 1 being the first line
    // within the actual method.
    private final boolean absoluteLineNum;

    // List of names of local variables to attempt to collect
    private final String[] localVarsToCollect;

    // Computed hash value
    private int hash;
    // Has hashcode already been calculated
    private boolean hashValid;

    // Identifiers of the transformation and of the interceptor this MidMethodInfo belongs to.
    private int transformationId;
    /**
     * These two IDs are set after construction and take part in equals and hashCode. Set them
     * before the object is used as a hash key, or the cached hash goes stale.
     */
    private int fastInterceptorId;

    // Unique ID of method within scope of the transformation being processed
    private int midMethodId = -1;

    /**
     * Builder class which must be used to create instances of this class.
     * The following methods must be called on the builder before creating
     * the instance:
     * * Either of the following methods:
     *     * atLocalVariable (which one is called determines whether
     *     during a read or write to the local variable the instrumentation
     *     is attempted.)
     *     * atField (which one is called determines whether
     *     during a read or write to the field the instrumentation
     *     is attempted.)
     *     * atMethodInvocation
     *     * atLineNumber
     * * setIsBefore (otherwise the instrumentation will occur after the instruction).
     */
    public static class MidMethodInfoBuilder {
        /**
         * The three match names start null, and lineNum starts at -1. isValid relies on these
         * sentinels to count how many targets were chosen.
         */
        private String localVarNameToMatch = null;
        private String methodInvokeToMatch = null;
        private String fieldNameToMatch = null;
        private boolean read;
        private boolean before;
        /**
         * Each at...() call overwrites this value, so the last call made wins.
         */
        private int occurrences = 1;
        private int lineNum = -1;
        private boolean absoluteLineNum;
        private String[] localVarsToCollect = new String[]{};

        public MidMethodInfoBuilder() {
        }

        /**
         * Add information to the builder object to instrument a read or write
         * to the local variable of the specified name.
         *
         * @param name Name of local variable to target
         * @param read Read or write to the local variable, true for read false for write
         * @param occurrences If there are multiple instances of the accessing the local variable
         *                    then this can be used to specify which occurence is to be instrumented.
         * @return This MidMethodInfoBuilder instance to allow for chaining of method calls
         */
        public MidMethodInfoBuilder atLocalVariable(String name, boolean read, int occurrences) {
            // This call does not clear the other targets. A second at...() call leaves two targets
            // set, and build() then returns null.
            this.localVarNameToMatch = name;
            this.read = read;
            this.occurrences = occurrences;

            return this;
        }

        /**
         * Add information to the builder object to instrument a read or write
         * to a field of the specified name.
         *
         * @param name Name of field to target
         * @param read Read or write to the field
         * @param occurrences If there are multiple instances of the accessing the field
         *                    then this can be used to specify which occurrence is to be instrumented.
         * @return This MidMethodInfoBuilder instance to allow for chaining of method calls
         */
        public MidMethodInfoBuilder atField(String name, boolean read, int occurrences) {
            this.fieldNameToMatch = name;
            this.read = read;
            this.occurrences = occurrences;

            return this;
        }

        /**
         * Add information to the builder object to instrument a method invocation
         * matching the specified name.
         *
         * @param name Name of method invocation to target
         * @param occurrences If there are multiple instances of the invocation
         *                    then this can be used to specify which occurrence is to be instrumented.
         * @return This MidMethodInfoBuilder instance to allow for chaining of method calls
         */
        public MidMethodInfoBuilder atMethodInvocation(String name, int occurrences) {
            this.methodInvokeToMatch = name;
            this.occurrences = occurrences;

            return this;
        }

        /**
         * Add information to the builder object to instrument the line number
         * matching the specified number
         *
         * @param lineNum Line number to attempt to target
         * @param absLineNumber Whether the lineNum value is absolute as in the line number
         *                      specified within the class file debug information or whether
         *                      it is relative as in the line within the method (starting with
         *                      the first line being 1).
         * @return This MidMethodInfoBuilder instance to allow for chaining of method calls
         */
        public MidMethodInfoBuilder atLineNumber(int lineNum, boolean absLineNumber) {
            // Any lineNum of 0 or more counts as a line target in isValid. A negative value other
            // than -1 fits none of the valid cases.
            this.lineNum = lineNum;
            this.absoluteLineNum = absLineNumber;

            return this;
        }

        /**
         * Add information to the builder object to either prepend or append
         * the instrumentation to the access of the targeted mid-method instructions.
         *
         * @param before If true, prepends the instrumentation to the targeted instruction.
         *               If false, appends the instrumentation to the targeted instruction.
         * @return This MidMethodInfoBuilder instance to allow for chaining of method calls
         */
        public MidMethodInfoBuilder setIsBefore(boolean before) {
            this.before = before;

            return this;
        }

        /**
         * Add information to the builder object to potentially collect the values
         * of the local variables with the specified names. This might only make sense
         * if the instrumentation is being performed in the method invocation case.
         *
         * @param localVarsToCollect String array of local variable names whose values
         *                           are to be collected.
         * @return This MidMethodInfoBuilder instance to allow for chaining of method calls
         */
        public MidMethodInfoBuilder collectLocalVariables(String[] localVarsToCollect) {
            // Null becomes an empty array, so the getter never returns null.
            this.localVarsToCollect = (localVarsToCollect != null) ? localVarsToCollect : new String[]{};

            return this;
        }

        /**
         * Validates the the builder. If validation passes, creates a
         * MidMethodInfo instance and returns it.
         * @return Instance of MidMethodInfo. If validation fails, returns null.
         */
        public MidMethodInfo build() {
            // Stays null when isValid fails, so callers must null-check the result of build().
            MidMethodInfo bucket = null;

            if (isValid()) {
                // The constructor takes the field name before the method-invoke name. This is not
                // the order of the instance fields, so match arguments by name.
                bucket = new MidMethodInfo(this.localVarNameToMatch, this.fieldNameToMatch,
                        this.methodInvokeToMatch, this.read, this.before, this.occurrences,
                        this.lineNum, this.absoluteLineNum, this.localVarsToCollect);
            }

            return bucket;
        }

        /**
         * Validate the builder
         * @return true if the builder validation passes, false otherwise.
         */
        private boolean isValid() {
            // Check for only one non-null of the following localVarNameToMatch,
            //     methodInvokeToMatch, and fieldNameToMatch
            if ((this.localVarNameToMatch != null) && (this.fieldNameToMatch == null) &&
                    (this.methodInvokeToMatch == null) && (this.lineNum == -1)) {
                // Only the local-variable target is set.
                return true;
            }
            if ((this.localVarNameToMatch == null) && (this.fieldNameToMatch != null) &&
                    (this.methodInvokeToMatch == null) && (this.lineNum == -1)) {
                // Only the field target is set.
                return true;
            }
            if ((this.localVarNameToMatch == null) && (this.fieldNameToMatch == null) &&
                    (this.methodInvokeToMatch != null) && (this.lineNum == -1)) {
                // Only the method-invocation target is set.
                return true;
            }

            // Only a line number is set, with no name targets. Setting none of the four targets
            // also fails.
            if ((lineNum > -1) && (this.localVarNameToMatch == null) && (this.fieldNameToMatch == null) &&
                    (this.methodInvokeToMatch == null)) {
                return true;
            }

            return false;
        }
    }

    // Constructor for the MidMethodInfo. Arg names match instance variable
    // names.
    MidMethodInfo(String localVarNameToMatch, String fieldNameToMatch, String methodInvokeToMatch,
                  boolean read, boolean before, int occurrences, int lineNum, boolean isAbsLineNumber,
                  String[] localVarsToCollect) {

        this.localVarNameToMatch = localVarNameToMatch;
        this.fieldNameToMatch = fieldNameToMatch;
        this.methodInvokeToMatch = methodInvokeToMatch;
        this.read = read;
        this.before = before;
        this.occurrences = occurrences;
        this.lineNum = lineNum;
        this.absoluteLineNum = isAbsLineNumber;

        // The caller's array is stored without a copy. Changing it later alters both equals and
        // the already cached hash.
        this.localVarsToCollect = localVarsToCollect;
    }

    /**
     * If the MidMethodInfo object specifies to target a local variable name
     * for mid-method instrumentation, returns the name of the local variable
     * @return Name of local variable to target, or null if none is targeted
     */
    public String getLocalVarNameToMatch() {
        return localVarNameToMatch;
    }

    /**
     * If the MidMethodInfo object specifies to target a field member
     * for mid-method instrumentation, returns the name of the field to target
     * @return Name of field to target, or null if none is targeted
     */
    public String getFieldNameToMatch() {
        return fieldNameToMatch;
    }

    /**
     * If the MidMethodInfo object specifies to target a method invocation
     * for mid-method instrumentation, returns the name of the method to target
     * @return Name of method invocation to target, or null if none is targeted
     */
    public String getMethodInvokeToMatch() {
        return methodInvokeToMatch;
    }

    /**
     * Whether the the target mid-method instrumentation is for a read or write operation
     * @return Returns true if the targeted mid-method instrumentation is a read operation.
     * If false, the instrumentation targets a write operation.
     */
    public boolean isRead() {
        return read;
    }

    /**
     * Whether the mid-method instrumentation should be inserted immediately before
     * the targeted operation or immediately after the targeted operation.
     * @return Returns true if the instrumentation should be inserted immediately
     * prior to the targeted operation. Returns false if the instrumentation should
     * be inserted immediately after the target operation.
     */
    public boolean isBefore() {
        return before;
    }

    /**
     * If the targeted operation in the mid-method instrumentation occurs multiple
     * times within the method, then this returns the ordinal position of the occurrence
     * to target.
     * @return Ordinal position of the occurrence of the targeted operation to target
     * in the mid-method instrumentation. (first occurrence is 1, second is 2, etc.)
     */
    public int getOccurrences() {
        return occurrences;
    }

    /**
     * If targeting a line number for mid-method instrumentation, returns the line number
     * to target.
     * @return Line number to target for mid-method instrumentation. If no line number
     * is to be instrumented, then a -1 is returned.
     */
    public int getLineNumber() {
        return lineNum;
    }


    /**
     * For a mid-method instrumentation targeting a method invocation, this returns
     * any local variables to collect.
     * @return String array of local variable names to collect. If no local variables
     * are to be collected, will return a String array of zero length.
     */
    public String[] getLocalVarNamesToCollect() {
        // Returns the internal array itself. Writing into it changes this object's equality.
        return localVarsToCollect;
    }

    /**
     * Returns whether a line number targeted in the mid-method instrumentation is
     * an absolute line number or a relative one.
     * @return true if the targeted line number is absolute, meaning that the
     * line number to target matches the line numbering used in the debugging
     * information in the class file. If false, the line number is relative where
     * the first line in the method is 1.
     */
    public boolean isAbsLineNum() {
        return absoluteLineNum;
    }

    /**
     * Gets the TransformationId for this MidMethodInfo.
     *
     * @return Int value of the transformation Id of this MidMethodInfo object.
     */
    public int getTransformationId() {
        return transformationId;
    }

    /**
     * Sets the TransformationId for this MidMethodInfo.
     * @see #getTransformationId()
     * @param transformationId int value of the transformationId for this MidMethodInfo.
     */
    public void setTransformationId(int transformationId) {
        this.transformationId = transformationId;
    }

    /**
     * Gets the FastInterceptorId for this MidMethodInfo.
     *
     * @return int value
     */
    public int getFastInterceptorId() {
        return fastInterceptorId;
    }

    /**
     * Sets the FastInterceptorId  for this MidMethodInfo.
     * @see #getFastInterceptorId()
     * @param fastInterceptorId int value of the fastInterceptorId for this MidMethodInfo.
     */
    public void setFastInterceptorId(int fastInterceptorId) {
        this.fastInterceptorId = fastInterceptorId;
    }

    /**
     * Get the ID assigned to this MidMethodInfo object.
     *
     * @return int id of this MidMethodInfo. A value less than 0 indicates
     * that the ID has not yet been assigned to this MidMethodInfo object.
     */
    public int getMidMethodId() {
        return midMethodId;
    }

    /**
     * Set the ID of this MidMethodInfo object. See details about IDs in the
     * method {@link #getMidMethodId()}.
     *
     * @param midMethodId ID to assign to this MethodInfo object.
     */
    public void setMidMethodId(int midMethodId) {
        this.midMethodId = midMethodId;
    }

    /**
     * Implementation of equals comparing two MidMethodInfo objects
     *
     * @param o Object to compare to
     * @return true if the objects are equal, false otherwise
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if ((o == null) || (getClass() != o.getClass())) return false;

        MidMethodInfo that = (MidMethodInfo) o;
        // Compares with the cached hash only when this side has already computed one. o.hashCode()
        // computes and caches the other side's hash if needed.
        if (this.hashValid && hash != o.hashCode()) return false;

        // Do the dumb simple range checks first before attempting more complicated
        // range checks
        if (this.midMethodId != that.midMethodId) return false;
        // The primitive fields are compared before the strings and the array, because they are
        // cheaper to check.
        if (this.read != that.read) return false;
        if (this.before != that.before) return false;
        if (this.occurrences != that.occurrences) return false;
        if (this.lineNum != that.lineNum) return false;
        if (this.absoluteLineNum != that.absoluteLineNum) return false;

        if (this.transformationId != that.transformationId) return false;
        if (this.fastInterceptorId != that.fastInterceptorId) return false;

        // Try to compare the String values of the class
        if (this.localVarNameToMatch != null ? !this.localVarNameToMatch.equals(that.localVarNameToMatch)
                : that.localVarNameToMatch != null) return false;
        if (this.methodInvokeToMatch != null ? !this.methodInvokeToMatch.equals(that.methodInvokeToMatch)
                : that.methodInvokeToMatch != null) return false;
        if (this.fieldNameToMatch != null ? !this.fieldNameToMatch.equals(that.fieldNameToMatch)
                : that.fieldNameToMatch != null) return false;

        if (!Arrays.equals(this.localVarsToCollect, that.localVarsToCollect)) return false;

        return true;
    }

    /**
     * Implementation of hashCode method for this class. Only calculates the
     * hash value once to improve performance.
     *
     * @return int hash code
     */
    @Override
    public int hashCode() {
        // Computed once and then cached. The setters for transformationId, fastInterceptorId and
        // midMethodId do not reset hashValid, so calling them after the first hashCode() leaves
        // the cached value out of date.
        if (!hashValid) {
            int result = (localVarNameToMatch != null ? localVarNameToMatch.hashCode() : 0);
            result = 31 * result + (methodInvokeToMatch != null ? methodInvokeToMatch.hashCode() : 0);
            result = 31 * result + (fieldNameToMatch != null ? fieldNameToMatch.hashCode() : 0);
            result = 31 * result + (read ? 1 : 0);
            result = 31 * result + (before ? 1 : 0);
            result = 31 * result + occurrences;
            result = 31 * result + lineNum;
            result = 31 * result + (absoluteLineNum ? 1 : 0);
            result = 31 * result + Arrays.hashCode(localVarsToCollect);
            result = 31 * result + transformationId;
            result = 31 * result + fastInterceptorId;
            // midMethodId is included in the hash, so an unassigned -1 and an assigned ID give
            // different hashes.
            result = 31 * result + midMethodId;
            this.hash = result;
            this.hashValid = true;
        }

        return this.hash;
    }
}
