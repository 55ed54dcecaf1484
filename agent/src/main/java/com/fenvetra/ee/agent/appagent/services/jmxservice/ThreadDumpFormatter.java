/*
 * Renders one ThreadInfo as a text block laid out like a JVM thread dump entry: a quoted header
 * line, an indented thread state line, then the stack frames with their lock lines and the
 * thread's ownable synchronizers. The constructor fills three separate builders, and the order
 * matters because the stack pass appends suffixes such as " (parking)" to the state text after
 * prepareState has written its base. getResult joins header, state and body with newlines and may
 * be called more than once.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice;

import java.lang.management.LockInfo;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;

public class ThreadDumpFormatter {

	private final StringBuilder header = new StringBuilder();
	private final StringBuilder state = new StringBuilder();
	private final StringBuilder body = new StringBuilder();

	private static final String INDENT = "\t";
	private static final String SMALL_INDENT = "   ";
	private static final String EOL = "\n";

	public ThreadDumpFormatter(ThreadInfo ti) {
		prepareHeader(ti);
		prepareState(ti);
		prepareStackTrace(ti);
		prepareLockInfo(ti.getLockedMonitors(), ti.getLockedSynchronizers());
	}

	public String getResult() {
		StringBuilder result = new StringBuilder();
		result.append(header);
		result.append(EOL);

		result.append(state);
		result.append(EOL);

		result.append(body);
		return result.toString();

	}

	// "Timer-0" #1035 prio=5 os_prio=0 tid=0x2b30da0e2000 nid=0x2df waiting on condition [0x00002b3218c56000]
	private void prepareHeader(ThreadInfo ti) {
		// Priority and OS priority are fixed text, and tid and nid are both built from the thread
		// id, e.g. id 1035 gives tid=0x000000000000040b and nid=0x040b.
		header.append("\"" + ti.getThreadName() + "\"" + " #" + ti.getThreadId() + " prio=5 os_prio=0");
		header.append(String.format(" tid=0x%016x", ti.getThreadId()));
		header.append(String.format(" nid=0x%04x", ti.getThreadId()));

		// A non-null lock name means the thread is blocked or waiting; the bracket then shows the
		// lock owner id, which prints as ffffffffffffffff when no thread owns the lock.
		if (ti.getLockName() != null) {
			header.append(String.format(" waiting on condition [0x%016x]", ti.getLockOwnerId()));
		} else {
			header.append(String.format(" runnable [0x%016x]", 0));
		}

		if (ti.isSuspended()) {
			header.append(" (suspended)");
		}

		if (ti.isInNative()) {
			header.append(" (running in native)");
		}
	}

	// java.lang.Thread.State: TIMED_WAITING (parking)
	private void prepareState(ThreadInfo ti) {
		state.append(SMALL_INDENT);
		state.append("java.lang.Thread.State: ");
		state.append(ti.getThreadState());
	}

	private void prepareStackTrace(ThreadInfo ti) {

		StackTraceElement[] stacktrace = ti.getStackTrace();
		MonitorInfo[] monitors = ti.getLockedMonitors();
		// Each frame line is followed by its lock lines: for the top frame, the lock it waits on,
		// then every monitor locked at that depth.
		for (int i = 0; i < stacktrace.length; i++) {
			StackTraceElement ste = stacktrace[i];
			body.append(INDENT);
			body.append("at ");
			body.append(ste);
			body.append(EOL);
			if (i == 0) {
				analyzeTopMethod(ti.getLockInfo(), ste, ti);
			}

			collectMonitors(body, monitors, i);
		}
		body.append(EOL);
	}

	private void analyzeTopMethod(LockInfo lockInfo, StackTraceElement top, ThreadInfo thread) {
		String topMethodName = top.getMethodName();
		// Example: a native top frame named park gives the state suffix " (parking)" and the body
		// line "- parking to wait for <0x...> (a ClassName)"; a non-native top frame whose lock
		// has an owner gives "- waiting to lock" plus the owner's name; a native frame with any
		// other name adds nothing.
		if (lockInfo != null) {
			String lockOwner = thread.getLockOwnerName();
			String status = null;
			if (top.isNativeMethod()) {
				if ("park".equals(topMethodName)) {
					state.append(" (parking)");
					status = "parking to wait for";
				} else if ("wait".equals(topMethodName)) {
					state.append(" (on object monitor)");
					status = "waiting on";
				}
			} else if (lockOwner != null) {
				status = "waiting to lock";
			}
			if (status != null) {
				appendLockInfo(body, status, lockInfo);
				if (lockOwner != null) {
					body.append(" owned by \"");
					body.append(lockOwner);
					body.append("\"");
				}
				body.append(EOL);
			}
		} else if ("sleep".equals(topMethodName)) {
			state.append(" (sleeping)");
		}
	}

	private void collectMonitors(StringBuilder sb, MonitorInfo[] monitors, int depth) {
		for (MonitorInfo mi : monitors) {
			// Frame depth 0 is the top frame; monitors reported with depth -1 match no frame here
			// and are picked up only by prepareLockInfo.
			if (mi.getLockedStackDepth() == depth) {
				appendLockInfo(sb, "locked", mi);
				sb.append(EOL);
			}
		}
	}

	private static void appendLockInfo(StringBuilder sb, String status, LockInfo lock) {
		sb.append(INDENT);
		sb.append("- ");
		sb.append(status);
		if (lock != null) {
			int hashCode = lock.getIdentityHashCode();
			String className = lock.getClassName();
			sb.append(" <");
			// The int identity hash is zero-padded to 16 hex digits, e.g. 0x1b6d3586 becomes
			// 0x000000001b6d3586.
			sb.append(String.format("0x%016x", hashCode));
			sb.append("> (a ");
			sb.append(className);
			sb.append(")");
		} else {
			sb.append(" <no lock information available>");
		}
	}

	private void prepareLockInfo(MonitorInfo[] monitors, LockInfo[] locks) {
		StringBuilder mon = new StringBuilder();
		// Monitors with stack depth -1 belong to no frame and get their own heading only when at
		// least one exists.
		collectMonitors(mon, monitors, -1);
		if (mon.length() > 0) {
			body.append(SMALL_INDENT);
			body.append("JNI locked monitors:");
			body.append(EOL);
			body.append(mon);
			body.append(EOL);
		}
		body.append(SMALL_INDENT);
		body.append("Locked ownable synchronizers:");
		body.append(EOL);
		if (locks.length == 0) {
			body.append(INDENT);
			body.append("- None");
			body.append(EOL);
		} else {
			for (LockInfo li : locks) {
				// The empty status makes each line read "-  <0x...> (a ClassName)".
				appendLockInfo(body, "", li);
				body.append(EOL);
			}
		}
	}

}
