package com.fenvetra.ee.agent.util.thread;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.util.io.Console;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.thread.DeadlockSummary;
import com.fenvetra.ee.util.thread.IRequestThread;

import java.lang.management.LockInfo;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Thread and stack helpers. Stacks are arrays with the most recent frame first. Stacks taken of
 * the calling thread start at the caller: the frames of Thread.getStackTrace and of this class are
 * dropped. "Agent frames" are those of classes under AGENT_PACKAGE_PREFIX.
 */
public final class ThreadUtil
{
    public static final String AGENT_PACKAGE_PREFIX = "com.fenvetra.";

    /**
     * dropOwnFrames matches frames by this name, so helpers that call each other add no frames to
     * the caller's stack.
     */
    private static final String THIS_CLASS = ThreadUtil.class.getName();

    private ThreadUtil()
    {
    }

    public static Thread getCurrentThread()
    {
        return Thread.currentThread();
    }

    public static String getName(Thread t)
    {
        // A null thread gives a null name rather than failing.
        return t == null ? null : t.getName();
    }

    public static long getThreadId(Thread t)
    {
        // -1 marks "no thread"; real thread ids are positive.
        return t == null ? -1L : t.getId();
    }

    public static void interruptCurrentThread()
    {
        Thread.currentThread().interrupt();
    }

    public static void printStackTrace(Throwable t)
    {
        if (t != null)
        {
            t.printStackTrace(Console.err());
        }
    }

    // ------------------------------------------------------------------ stacks

    public static StackTraceElement[] getStackTrace(Thread t)
    {
        // Never null, so callers can loop over the result without a check.
        if (t == null)
        {
            return new StackTraceElement[0];
        }
        StackTraceElement[] stack = t.getStackTrace();
        // Only the calling thread's own stack holds Thread.getStackTrace and this class's frames;
        // another thread's stack is returned unchanged.
        return t == Thread.currentThread() ? dropOwnFrames(stack) : stack;
    }

    public static StackTraceElement[] getStackTrace(IRequestThread requestThread)
    {
        return getStackTrace(requestThread == null ? null : requestThread.getOwnerThread());
    }

    public static StackTraceElement[] getStackTrace(IRequestDataStore requestData)
    {
        // A null store, or one whose owner thread is null, gives an empty stack.
        return getStackTrace(requestData == null ? null : requestData.getOwnerThread());
    }

    /**
     * The stack of the context's owner thread. For an async root node, the stack is cut at the
     * most recent frame of anchorClass (and anchorMethod when given), which then is the last
     * (outermost) frame kept; when rootEntryClass is given a frame for it is added as the
     * outermost, so the call graph roots at the async entry point.
     */
    public static StackTraceElement[] getStackTrace(IRequestDataStore requestData, boolean requiresAsyncRootNode,
                                                    String anchorClass, String anchorMethod, String rootEntryClass,
                                                    String rootEntryMethod)
    {
        StackTraceElement[] stack = getStackTrace(requestData);
        if (!requiresAsyncRootNode)
        {
            return stack;
        }
        return cutAtAnchor(stack, anchorClass, anchorMethod, rootEntryClass, rootEntryMethod);
    }

    /**
     * Index 0 is the most recent frame, so the first match is the anchor's most recent call.
     * Example: [a, b, Anchor.run, c] with anchor Anchor gives [a, b, Anchor.run] plus the root
     * entry frame, 4 frames in all. With no match, or a null anchorClass, the whole stack is kept.
     */
    static StackTraceElement[] cutAtAnchor(StackTraceElement[] stack, String anchorClass, String anchorMethod,
                                           String rootEntryClass, String rootEntryMethod)
    {
        int end = stack.length;
        if (anchorClass != null)
        {
            for (int i = 0; i < stack.length; i++)
            {
                if (anchorClass.equals(stack[i].getClassName())
                        && (anchorMethod == null || anchorMethod.equals(stack[i].getMethodName())))
                {
                    end = i + 1;
                    break;
                }
            }
        }
        // One slot beyond end is left for the optional root entry frame.
        List<StackTraceElement> out = new ArrayList<StackTraceElement>(end + 1);
        for (int i = 0; i < end; i++)
        {
            out.add(stack[i]);
        }
        if (rootEntryClass != null)
        {
            // StackTraceElement rejects a null method name, so null becomes the empty string. The
            // frame made here has no file and line -1.
            out.add(new StackTraceElement(rootEntryClass, rootEntryMethod == null ? "" : rootEntryMethod, null, -1));
        }
        return out.toArray(new StackTraceElement[out.size()]);
    }

    /**
     * The throwable's frames, at most maxDepth of them (all when maxDepth &lt;= 0); null (logged
     * at debug) when they cannot be read.
     */
    public static StackTraceElement[] getStackTraceOptimized(Throwable t, int maxDepth, ILogger logger)
    {
        // Any failure, including a null t, ends in the catch and returns null.
        try
        {
            StackTraceElement[] all = t.getStackTrace();
            // Example: with maxDepth 10 and 25 frames, the 10 most recent are kept.
            if (maxDepth <= 0 || all.length <= maxDepth)
            {
                return all;
            }
            StackTraceElement[] cut = new StackTraceElement[maxDepth];
            System.arraycopy(all, 0, cut, 0, maxDepth);
            return cut;
        }
        catch (Throwable e)
        {
            if (logger != null && logger.isDebugEnabled())
            {
                logger.debug("Could not read stack trace of " + t, e);
            }
            return null;
        }
    }

    private static StackTraceElement[] dropOwnFrames(StackTraceElement[] stack)
    {
        int start = 0;
        // Only leading frames are dropped. The loop stops at the first frame that is neither this
        // class nor Thread.getStackTrace, so a frame of this class deeper in the stack stays.
        while (start < stack.length && (stack[start].getClassName().equals(THIS_CLASS)
                || (stack[start].getClassName().equals("java.lang.Thread") && stack[start].getMethodName().equals("getStackTrace"))))
        {
            start++;
        }
        // When nothing is dropped, the input array itself is returned without a copy.
        if (start == 0)
        {
            return stack;
        }
        StackTraceElement[] out = new StackTraceElement[stack.length - start];
        System.arraycopy(stack, start, out, 0, out.length);
        return out;
    }

    public static boolean isAgentFrame(StackTraceElement e)
    {
        // This is a prefix match on the class name; a null frame is not an agent frame.
        return e != null && e.getClassName().startsWith(AGENT_PACKAGE_PREFIX);
    }

    /**
     * One "\tat frame" line per frame, agent frames left out.
     */
    public static String getStackSummary(StackTraceElement[] stack)
    {
        StringBuilder sb = new StringBuilder();
        if (stack != null)
        {
            for (StackTraceElement e : stack)
            {
                if (!isAgentFrame(e))
                {
                    sb.append("\tat ").append(e).append('\n');
                }
            }
        }
        return sb.toString();
    }

    public static String getStackSummary(Thread t)
    {
        return getStackSummary(getStackTrace(t));
    }

    /**
     * One "\tat frame" line per frame, agent frames included.
     */
    public static String getUnfilteredADStackSummary(StackTraceElement[] stack)
    {
        StringBuilder sb = new StringBuilder();
        if (stack != null)
        {
            for (StackTraceElement e : stack)
            {
                sb.append("\tat ").append(e).append('\n');
            }
        }
        return sb.toString();
    }

    /**
     * The frames numbered from the outermost (0) inward, one per line, for reading a request's
     * path from its entry.
     */
    public static String getStackSummaryForWalker(StackTraceElement[] stack)
    {
        StringBuilder sb = new StringBuilder();
        if (stack != null)
        {
            // i walks from the outermost frame while n counts up. Example: [c, b, a] prints "0:
            // a", "1: b", "2: c".
            for (int i = stack.length - 1, n = 0; i >= 0; i--, n++)
            {
                sb.append(n).append(": ").append(stack[i]).append('\n');
            }
        }
        return sb.toString();
    }

    /**
     * The calling thread's stack, at most maxDepth frames, agent frames left out, as text.
     */
    public static String processStackDump(int maxDepth)
    {
        StackTraceElement[] stack = getStackTrace(Thread.currentThread());
        StringBuilder sb = new StringBuilder();
        int n = 0;
        for (StackTraceElement e : stack)
        {
            // maxDepth counts only the non-agent frames written; 0 or less means no limit.
            if (maxDepth > 0 && n >= maxDepth)
            {
                break;
            }
            if (!isAgentFrame(e))
            {
                sb.append("\tat ").append(e).append('\n');
                n++;
            }
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------ threads

    /**
     * The live threads with the given ids, by id.
     */
    public static Map<Long, Thread> findAllByID(Set<Long> ids)
    {
        Map<Long, Thread> out = new HashMap<Long, Thread>();
        // getAllStackTraces takes every live thread's stack only to list the threads. Ids with no
        // live thread are absent from the result.
        for (Thread t : Thread.getAllStackTraces().keySet())
        {
            if (ids.contains(Long.valueOf(t.getId())))
            {
                out.put(Long.valueOf(t.getId()), t);
            }
        }
        return out;
    }

    /**
     * The thread's name with its state, the lock it waits for and its owner, and its stack.
     */
    public static DeadlockSummary getDeadlockSummaryForThread(long threadId, Thread thread, ThreadMXBean threadMXBean)
    {
        StringBuilder sb = new StringBuilder();
        // Integer.MAX_VALUE asks for the full stack. The bean gives null for a thread that is no
        // longer alive, and the Thread is used then.
        ThreadInfo info = threadMXBean == null ? null : threadMXBean.getThreadInfo(threadId, Integer.MAX_VALUE);
        if (info != null)
        {
            sb.append("State: ").append(info.getThreadState());
            LockInfo lock = info.getLockInfo();
            if (lock != null)
            {
                sb.append(", waiting for ").append(lock);
            }
            if (info.getLockOwnerName() != null)
            {
                sb.append(" held by ").append(info.getLockOwnerName()).append(" (id ").append(info.getLockOwnerId()).append(')');
            }
            sb.append('\n');
            sb.append(getUnfilteredADStackSummary(info.getStackTrace()));
        }
        else if (thread != null)
        {
            sb.append("State: ").append(thread.getState()).append('\n');
            sb.append(getUnfilteredADStackSummary(thread.getStackTrace()));
        }
        // The name comes from the Thread first, then from ThreadInfo, else "thread-" plus the id.
        String name = thread != null ? thread.getName() : (info != null ? info.getThreadName() : "thread-" + threadId);
        return new DeadlockSummary(name, sb.toString());
    }
}
