package com.appdynamics.instrumentation.sdk;

import java.util.Arrays;

/**
 * Tells which classes and methods a plugin instruments: a class match (type, string match type
 * and string), a method name match, optionally the parameter types of the method, and for
 * mid-method data collectors the place inside the method (a local variable, field or method
 * invocation, or a line number) where data is collected. Built with Rule.Builder.
 */
public class Rule {

    private final SDKClassMatchType classMatchType;
    private final SDKStringMatchType classStringMatchType;
    private final String classMatchString;
    private final SDKStringMatchType methodStringMatchType;
    private final String methodMatchString;
    /**
     * Arrays are kept as given, not copied, so changes made to them after build show in the rule.
     */
    private final String[] paramClasses;

    private final String localVarNameToMatch;
    private final String fieldNameToMatch;
    private final String invokeMethodToMatch;
    /**
     * 0 means no line; only values above 0 count as a place in the method.
     */
    private final int lineNumber;
    private final boolean absoluteLineNumber;
    private final boolean read;
    private final int occurrences;
    private final boolean before;
    private final String[] localVarNameToCollect;

    private Rule(Builder b) {
        this.classMatchType = b.classMatchType;
        this.classStringMatchType = b.classStringMatchType;
        this.classMatchString = b.classMatchString;
        this.methodStringMatchType = b.methodStringMatchType;
        this.methodMatchString = b.methodMatchString;
        this.paramClasses = b.paramClasses;
        this.localVarNameToMatch = b.localVarNameToMatch;
        this.fieldNameToMatch = b.fieldNameToMatch;
        this.invokeMethodToMatch = b.invokeMethodToMatch;
        this.lineNumber = b.lineNumber;
        this.absoluteLineNumber = b.absoluteLineNumber;
        this.read = b.read;
        this.occurrences = b.occurrences;
        this.before = b.before;
        this.localVarNameToCollect = b.localVarNameToCollect;
    }

    public SDKClassMatchType getClassMatchType() {
        return classMatchType;
    }

    public SDKStringMatchType getClassStringMatchType() {
        return classStringMatchType;
    }

    public String getClassMatchString() {
        return classMatchString;
    }

    public SDKStringMatchType getMethodStringMatchType() {
        return methodStringMatchType;
    }

    public String getMethodMatchString() {
        return methodMatchString;
    }

    /**
     * The parameter class names of the method, or null to match every overload.
     */
    public String[] getParamClasses() {
        return paramClasses;
    }

    /**
     * Whether the rule names a place inside the method (local variable, field, invocation or line).
     */
    public boolean hasMidMethodInfo() {
        // A line number of zero or below counts as no place, so a rule with only such a line is
        // treated as a whole-method rule.
        return localVarNameToMatch != null || fieldNameToMatch != null || invokeMethodToMatch != null
                || lineNumber > 0;
    }

    public String getLocalVarNameToMatch() {
        return localVarNameToMatch;
    }

    public String getFieldNameToMatch() {
        return fieldNameToMatch;
    }

    public String getInvokeMethodToMatch() {
        return invokeMethodToMatch;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public boolean isAbsoluteLineNumber() {
        return absoluteLineNumber;
    }

    /**
     * For a local variable or field: true for a read of it, false for a write.
     */
    public boolean isRead() {
        return read;
    }

    /**
     * Which occurrence of the local variable, field or invocation is meant (1 = the first; 0 =
     * every one).
     */
    public int getOccurrences() {
        return occurrences;
    }

    /**
     * Collect before (true) or after (false) the place.
     */
    public boolean isBefore() {
        return before;
    }

    public String[] getLocalVarNameToCollect() {
        return localVarNameToCollect;
    }

    @Override
    public String toString() {
        // Only the class, the method and the parameters are shown; mid-method settings are left
        // out.
        return "Rule[class " + classMatchType + " " + classStringMatchType + " '" + classMatchString
                + "', method " + methodStringMatchType + " '" + methodMatchString + "'"
                + (paramClasses != null ? ", params " + Arrays.toString(paramClasses) : "") + "]";
    }

    /**
     * Starts with a class name that must equal the string and any method name; the setters change
     * what is matched.
     */
    public static class Builder {
        private SDKClassMatchType classMatchType = SDKClassMatchType.MATCHES_CLASS;
        private SDKStringMatchType classStringMatchType = SDKStringMatchType.EQUALS;
        private final String classMatchString;
        /**
         * NOT_EMPTY with an empty string is the "any method name" default until a method name is
         * set.
         */
        private SDKStringMatchType methodStringMatchType = SDKStringMatchType.NOT_EMPTY;
        private String methodMatchString = "";
        private String[] paramClasses;
        private String localVarNameToMatch;
        private String fieldNameToMatch;
        private String invokeMethodToMatch;
        private int lineNumber;
        private boolean absoluteLineNumber;
        private boolean read = true;
        /**
         * 1 selects the first occurrence; 0 selects every one.
         */
        private int occurrences = 1;
        private boolean before = true;
        private String[] localVarNameToCollect;

        public Builder(String classMatchString) {
            // Only the class string is required; the method defaults to any name.
            if (classMatchString == null) {
                throw new IllegalArgumentException("class match string must not be null");
            }
            this.classMatchString = classMatchString;
        }

        public Builder classMatchType(SDKClassMatchType type) {
            this.classMatchType = type;
            return this;
        }

        public Builder classStringMatchType(SDKStringMatchType type) {
            this.classStringMatchType = type;
            return this;
        }

        public Builder methodMatchString(String methodMatchString) {
            this.methodMatchString = methodMatchString;
            // Setting a name while the type is still the default switches it to EQUALS, so new
            // Builder("a.B").methodMatchString("run") matches only run. A type that
            // methodStringMatchType set earlier is kept, unless it was NOT_EMPTY.
            if (this.methodStringMatchType == SDKStringMatchType.NOT_EMPTY) {
                this.methodStringMatchType = SDKStringMatchType.EQUALS;
            }
            return this;
        }

        /**
         * Order matters only for NOT_EMPTY: setting it before methodMatchString is undone by that
         * call.
         */
        public Builder methodStringMatchType(SDKStringMatchType type) {
            this.methodStringMatchType = type;
            return this;
        }

        /**
         * A call with no arguments gives an empty array, which is not the same as null; only null
         * matches every overload.
         */
        public Builder withParams(String... paramClasses) {
            this.paramClasses = paramClasses;
            return this;
        }

        /**
         * read and occurrences are shared with atField and atMethodInvocation, so whichever of
         * these is called last sets them.
         */
        public Builder atLocalVariable(String name, boolean read, int occurrences) {
            this.localVarNameToMatch = name;
            this.read = read;
            this.occurrences = occurrences;
            return this;
        }

        public Builder atField(String name, boolean read, int occurrences) {
            this.fieldNameToMatch = name;
            this.read = read;
            this.occurrences = occurrences;
            return this;
        }

        /**
         * Changes occurrences but leaves read as it was.
         */
        public Builder atMethodInvocation(String name, int occurrences) {
            this.invokeMethodToMatch = name;
            this.occurrences = occurrences;
            return this;
        }

        /**
         * A line of 0 or less leaves the rule without a mid-method place (see hasMidMethodInfo).
         */
        public Builder atLineNumber(int lineNumber, boolean absolute) {
            this.lineNumber = lineNumber;
            this.absoluteLineNumber = absolute;
            return this;
        }

        public Builder isBefore(boolean before) {
            this.before = before;
            return this;
        }

        public Builder collectLocalVariables(String... names) {
            this.localVarNameToCollect = names;
            return this;
        }

        /**
         * build does no checks, so several mid-method places may be set at once and all of them
         * are kept.
         */
        public Rule build() {
            return new Rule(this);
        }
    }
}
