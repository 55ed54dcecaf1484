package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.fenvetra.ee.controller.api.constants.CallType;

import java.util.Arrays;

/**
 * A resolved call of a call graph: its call type and one to four name parts (for example class
 * and method, or a framework name and an operation). Instances are pooled by the number of name
 * parts (ResolvedCallCache), so the name array keeps its length; reset clears it for reuse.
 */
public class ResolvedCall implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private final String[] callNames;

    private CallType callType;

    /**
     * @param numberOfNames 1 to 4
     */
    public ResolvedCall(int numberOfNames) {
        // Only 1 to 4 names have a matching setter, and the pool is keyed by this count.
        if (numberOfNames < 1 || numberOfNames > 4) {
            throw new IllegalArgumentException("A resolved call has 1 to 4 names, not " + numberOfNames);
        }
        this.callNames = new String[numberOfNames];
    }

    /**
     * Returns the array itself: writing into it changes this call's equals and hashCode.
     */
    public String[] getCallNames() {
        return callNames;
    }

    public CallType getCallType() {
        return callType;
    }

    public void oneStringSet(String one, CallType type) {
        set(type, one);
    }

    public void twoStringSet(String one, String two, CallType type) {
        set(type, one, two);
    }

    public void threeStringSet(String one, String two, String three, CallType type) {
        set(type, one, two, three);
    }

    public void fourStringSet(String one, String two, String three, String four, CallType type) {
        set(type, one, two, three, four);
    }

    private void set(CallType type, String... names) {
        // The count must match exactly, for example twoStringSet on a three-name call throws.
        // Copying fewer names would leave names of the previous use in the pooled array.
        if (names.length != callNames.length) {
            throw new IllegalStateException("This resolved call holds " + callNames.length + " names, not " + names.length);
        }
        System.arraycopy(names, 0, callNames, 0, names.length);
        this.callType = type;
    }

    /** Clears names and type so the instance can be pooled. */
    public void reset() {
        // Dropping the references means a pooled instance keeps no strings of its last use
        // reachable.
        Arrays.fill(callNames, null);
        callType = null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Uses instanceof, so a subclass instance can equal a ResolvedCall with the same names and
        // type.
        if (!(o instanceof ResolvedCall)) {
            return false;
        }
        ResolvedCall that = (ResolvedCall) o;
        return callType == that.callType && Arrays.equals(callNames, that.callNames);
    }

    @Override
    public int hashCode() {
        // A null type adds 0, matching equals, where two null types are equal.
        return 31 * Arrays.hashCode(callNames) + (callType == null ? 0 : callType.hashCode());
    }

    @Override
    public String toString() {
        return "ResolvedCall{type=" + callType + ", names=" + Arrays.toString(callNames) + "}";
    }
}
