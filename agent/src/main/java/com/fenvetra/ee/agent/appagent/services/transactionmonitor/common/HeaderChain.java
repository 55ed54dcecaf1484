/*
 * Mutable holder for header chain values: a root, from- and to-component chains, exit call type
 * and sub-type chains, a snapshot flag, the from-component ID list and an out-of-process thread
 * call chain. The string getters other than getRoot return an empty string for an unset value, so
 * callers can concatenate without null checks. getRoot and getFromCompIds may return null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.List;

public class HeaderChain {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm."
            + HeaderChain.class.getSimpleName());

    private String root; //Header root value definition
    private String fromCompChain; //Header from queryTag chain value definition
    private String toCompChain; //Header to queryTag chain value definition
    private String exitTypeCallChain; //Header call type chain value definition
    private String exitSubTypeCallChain; //Header call sub-type chain value definition
    private boolean snapshotEnabledSet; //Header enable snapshot in downstream
    private List<String> fromCompIds;
    private String threadCallChainForOutOfProcess;


    public String getRoot() {
        return root;
    }

    public void setRoot(String root) {
        this.root = root;
        if(logger.isDebugEnabled()){
            logger.debug("root value for HeaderChain " + this.toString() + " is set to " + ((this.root != null)? this.root : "null"));
        }
    }

    /**
     * Maps null to an empty string for the chain getters; non-null values, including empty
     * strings, pass through unchanged.
     */
    private String getEmptyIfNull(String s){
        if(s != null){
            return s;
        }else{
            return "";
        }
    }

    public String getFromCompChainString() {
        return getEmptyIfNull(fromCompChain);
    }

    /**
     * The ID list and its chain string are set in one call so the pair stays consistent; the list
     * reference is stored as given.
     */
    public void setFromCompChain(List<String> componentFromIDs, String fromCompChain) {
        this.fromCompIds = componentFromIDs;
        this.fromCompChain = fromCompChain;
    }

    public String getToCompChain() {
        return getEmptyIfNull(toCompChain);
    }

    public void setToCompChain(String toCompChain) {
        this.toCompChain = toCompChain;
    }

    public String getExitSubTypeCallChain() {
        return getEmptyIfNull(exitSubTypeCallChain);
    }

    public void setExitSubTypeCallChain(String exitSubTypeCallChain) {
        this.exitSubTypeCallChain = exitSubTypeCallChain;
    }

    public String getExitTypeCallChain() {
        return getEmptyIfNull(exitTypeCallChain);
    }

    public void setExitTypeCallChain(String exitType) {
        this.exitTypeCallChain = exitType;
    }

    public boolean isSnapshotEnabledSet() {
        return snapshotEnabledSet;
    }

    /**
     * The flag can only be turned on; nothing in this class clears it once set.
     */
    public void setSnapshotEnabledSet() {
        this.snapshotEnabledSet = true;
    }


    /**
     * Returns the list passed to setFromCompChain, or null before that call.
     */
    public List<String> getFromCompIds() {
        return fromCompIds;
    }

    /**
     * toString prints the raw fields, so unset values show as null rather than the empty strings
     * the getters return.
     */
    @Override
    public String toString() {
        return "HeaderChain{" +
                "root='" + root + '\'' +
                ", fromCompChain='" + fromCompChain + '\'' +
                ", toCompChain='" + toCompChain + '\'' +
                ", exitTypeCallChain='" + exitTypeCallChain + '\'' +
                ", exitSubtypeCallChain='" + exitSubTypeCallChain + '\'' +
                ", snapshotEnabledSet=" + snapshotEnabledSet +
                ", fromCompIds=" + fromCompIds +
                ", threadCallChainForOutOfProcess='" + threadCallChainForOutOfProcess + '\'' +
                '}';
    }

    public String getThreadCallChainForOutOfProcess() {
        return getEmptyIfNull(threadCallChainForOutOfProcess);
    }

    public void setThreadCallChainForOutOfProcess(String threadCallChainForOutOfProcess) {
        this.threadCallChainForOutOfProcess = threadCallChainForOutOfProcess;
    }
}
