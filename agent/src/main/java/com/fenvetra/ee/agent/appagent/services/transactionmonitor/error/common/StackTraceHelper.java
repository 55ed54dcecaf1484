/*
 * Builds identity hashes for exceptions in two ways. For a Throwable, getIdentifyingFrames
 * collects the top frame of each wrapping exception plus up to maxFramesInRootCause frames of the
 * innermost cause, and getHashCode combines those frames with the exception class name. For a
 * LightweightThrowable chain, calculateHashCode hashes the outermost trace through
 * GeneratedClassChecker, filling the caller's rename map. It then folds in, for each cause, only
 * the frames that lie ahead of the tail it shares with its enclosing trace. As a singleton, its
 * setter-controlled frame limit applies to every caller.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.GeneratedClassChecker;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.LightweightThrowable;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.thread.ThreadUtil;
import com.fenvetra.ee.util.StackTraceHelperShared;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.reflect.ReflectionUtilityCommon;

import java.util.ArrayList;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class StackTraceHelper extends StackTraceHelperShared {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.StackTraceHelper");
    /**
     * Serves as an unlimited depth in ALL_FRAMES_MODE.
     */
    public static final int ALL_FRAMES = Integer.MAX_VALUE;
    public static final int OPTIMUM_FRAMES = 5;
    /**
     * Mutable on a shared singleton. The setter keeps it at OPTIMUM_FRAMES or above.
     */
    private int maxFramesInRootCause = OPTIMUM_FRAMES;

    private final GeneratedClassChecker generatedClassChecker;

    @Inject
    public StackTraceHelper(GeneratedClassChecker generatedClassChecker) {
        this.generatedClassChecker = generatedClassChecker;
    }

    public enum Mode { OPTIMIZED_FRAMES_MODE, ALL_FRAMES_MODE }

    /**
     * Always uses optimized mode. Example: with A caused by B caused by C and a limit of 5, the
     * result is A's top frame, B's top frame and C's first five frames, seven in all.
     */
    public StackTraceElement[] getIdentifyingFrames(Throwable t) {
        ArrayList<StackTraceElement> identifyingFrameList = new ArrayList<StackTraceElement>();
        getIdentifyingFramesOptimized(t, identifyingFrameList, Mode.OPTIMIZED_FRAMES_MODE);

        StackTraceElement[] identifyingFrames = new StackTraceElement[identifyingFrameList.size()];
        CollectionHelper.collectionToArray(identifyingFrameList, identifyingFrames);

        return identifyingFrames;
    }

    /**
     * Precondition: t must be non-null. Folding in the class name keeps two exception types with
     * identical frames from sharing a hash.
     */
    public int getHashCode(StackTraceElement[] identifyingFrames, Throwable t) {
        int hashCode = StackTraceHelperLanguageSpecific.getSteArrayHashCode(identifyingFrames);
        String exceptionClassName = ReflectionUtilityCommon.getName(t.getClass());
        hashCode = 31 * hashCode + exceptionClassName.hashCode();
        return hashCode;
    }

    /**
     * <p><b>Collects the Identifying Frames for a Throwable. These
     * frames are used to uniquely identifying a SPECIFIC throwable.</b></p>
     *
     * @param t
     * @param identifyingFrameList
     * @param mode
     */
    private void getIdentifyingFramesOptimized(Throwable t, ArrayList<StackTraceElement> identifyingFrameList, Mode mode) {
        if (t == null || identifyingFrameList == null) return;

        // Get the LIMITED stack trace for ONLY the nested (aka causing) exception
        // and the top frame of each throwable wrapping it
        StackTraceElement[] allFrames;
        int stackDepth = (mode == Mode.OPTIMIZED_FRAMES_MODE) ? maxFramesInRootCause : ALL_FRAMES;
        ILogger singularityLogger = logger;
        while (t != null) {
            // Read before advancing so the root cause, which has no cause of its own, can be
            // recognised.
            final Throwable nextCause = t.getCause();

            if (nextCause == null) {
                allFrames = ThreadUtil.getStackTraceOptimized(t, stackDepth, singularityLogger);
                // len is min(stackDepth, frame count), or 0 when no frames came back. Example: a
                // depth of 5 with 12 frames gives 5, and 3 frames gives 3.
                int len = (allFrames != null && stackDepth < allFrames.length) ? stackDepth
                        : (allFrames != null ? allFrames.length : 0);
                if (allFrames != null && allFrames.length > 0) {
                    for (int i = 0; i < len; i++) {
                        if (allFrames[i] != null) {
                            identifyingFrameList.add(allFrames[i]);
                        }
                    }
                }
            } else {
                // A wrapping exception contributes only its top frame; a null frame adds nothing.
                allFrames = ThreadUtil.getStackTraceOptimized(t, 1, singularityLogger);
                if (allFrames != null && allFrames.length > 0 && allFrames[0] != null) {
                    identifyingFrameList.add(allFrames[0]);
                }
            }
            t = nextCause;
        }
    }

    /**
     * A null throwable hashes to 0. Each cause adds a step of 31 * result + its own hash, so both
     * the order of the chain and the position of frames affect the result. Only the outermost
     * trace goes through generatedClassChecker with the rename map.
     */
    public int calculateHashCode(LightweightThrowable throwable, Map<String, String> renamedClasses) {
        if (null == throwable) {
            return 0;
        }

        LightweightThrowable current = throwable;
        StackTraceElement[] traceElementsInCurrent = current.getTrace();
        int result = generatedClassChecker.getHashCode(traceElementsInCurrent, renamedClasses);

        while (null != current) {
            LightweightThrowable cause = current.getCause();
            StackTraceElement[] traceElementsInCause = null;
            if (null != cause) {
                traceElementsInCause = cause.getTrace();
                result = 31 * result + calculateHashCode(traceElementsInCause, traceElementsInCurrent);
            }

            current = cause;
            // The cause's trace becomes the reference that the next, deeper cause is compared
            // against.
            traceElementsInCurrent = traceElementsInCause;
        }
        return result;
    }


    // Skips the frames that 'cause' shares at its end with 'current' and hashes the frames of 'cause'
    // ahead of them (the frame right before the shared tail is not included).
    public int calculateHashCode(StackTraceElement[] cause, StackTraceElement[] current) {
        // Null or empty input on either side leaves the result at 1.
        int result = 1;
        if (null != cause && cause.length > 0 && null != current && current.length > 0) {
            int a = current.length - 1;    // last index in current's trace
            int b = cause.length - 1;        // last index in cause's trace
            // Steps back from both ends while frames are equal, with two nulls counting as equal.
            // Example: with current [x,y,z] and cause [p,q,y,z], the loop stops at b=1, so only p
            // is hashed.
            while (a >= 0 && b >= 0 &&
                    (null != current[a] ? current[a].equals(cause[b]) : null == cause[b])) {
                a--;
                b--;
            }
            // If the whole cause matches or only one unshared frame remains, b ends at -1 or 0 and
            // the result stays 1. Null frames are skipped.
            for (int j = 0; j < b; j++) {
                if (null != cause[j]) {
                    result = 31 * result + cause[j].hashCode();
                }
            }
        }
        return result;
    }

    /**
     * Values below 5 are raised to 5. For example, 2 becomes 5 and 10 stays 10.
     */
    public void setMaxFramesInRootCause(int maxFramesInRootCause) {
        if (maxFramesInRootCause < OPTIMUM_FRAMES) {
            maxFramesInRootCause = OPTIMUM_FRAMES;
        }
        this.maxFramesInRootCause = maxFramesInRootCause;
    }
}
