package com.cisco.mtagent.utils;

import com.cisco.mtagent.boot.Controller;
import com.cisco.mtagent.boot.logging.Logger;
import com.cisco.mtagent.boot.utils.EncryptUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;

/**
 * File, stack trace and context-id helpers shared by the agent and its tenants.
 */
public class GeneralUtils {

	/**
	 * Called by watchFile when a watched file appears, changes or goes away.
	 */
	public interface FileWatchCallback {
		/**
		 * isInitial is true only for the single call made before polling starts; on later calls
		 * the file may already be gone.
		 */
		public void fileChanged(File file, boolean isInitial);
	}

	private static final String AGENT_PACKAGE_PREFIX = "com.cisco.mtagent.";
	private static final String BOOT_ENTRY_CLASS = "com.cisco.mtagent.boot.instrumentation.MethodEntryAndExit";

	private final EncryptUtils encryptUtils;
	private final Logger logger;
	private final Controller controller;
	private volatile boolean isOSGIProxy;

	public GeneralUtils(EncryptUtils encryptUtils, Logger logger, Controller controller) {
		this.encryptUtils = encryptUtils;
		this.logger = logger;
		this.controller = controller;
	}

	public boolean isOSGIProxy() {
		return isOSGIProxy;
	}

	public void setIsOSGIProxy(boolean isOSGIProxy) {
		this.isOSGIProxy = isOSGIProxy;
	}

	public Path pathsGetMethodWithWindowsCheck(String fileName) {
		return encryptUtils.pathsGetMethodWithWindowsCheck(fileName);
	}

	public String readFromFile(String fileName) throws Exception {
		return new String(Files.readAllBytes(pathsGetMethodWithWindowsCheck(fileName)), StandardCharsets.UTF_8);
	}

	public List<String> readLinesFromFile(String fileName) throws Exception {
		return Files.readAllLines(pathsGetMethodWithWindowsCheck(fileName), StandardCharsets.UTF_8);
	}

	/**
	 * Drops every character outside printable ASCII (tabs and line breaks are kept); null stays
	 * null.
	 */
	public String removeNonAscii(String str) {
		if (str == null) return null;
		return str.replaceAll("[^\\x20-\\x7E\\t\\r\\n]", "");
	}

	public String getStackTrace(Throwable t) {
		return logger.getStackTrace(t);
	}

	public void eraseStackTrace(Throwable throwable) {
		// An empty array is used because setStackTrace rejects null.
		if (throwable != null) throwable.setStackTrace(new StackTraceElement[0]);
	}

	public String getRuntimeOptionsString() {
		StringBuilder sbuf = new StringBuilder();
		// Arguments are joined with single spaces and not quoted, so an argument that contains a
		// space cannot be split back out.
		for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
			if (sbuf.length() > 0) sbuf.append(' ');
			sbuf.append(arg);
		}
		return sbuf.toString();
	}

	// ------------------------------------------------------------------ stack traces

	public String stackTraceToString(StackTraceElement[] stackTraceElements) {
		StringBuilder sbuf = new StringBuilder();
		for (StackTraceElement element : stackTraceElements) {
			// Uses the same "\tat frame" layout as a printed exception; an empty array gives "".
			sbuf.append("\tat ").append(element).append('\n');
		}
		return sbuf.toString();
	}

	/**
	 * The current stack, starting below the first frame of className.methodName (a null method
	 * matches any method of the class).
	 */
	public String stackTraceToString(String className, String methodName) {
		return stackTraceToString(Thread.currentThread().getStackTrace(), className, methodName);
	}

	public String stackTraceToString(StackTraceElement[] stackTraceElements, String className, String methodName) {
		int start = 0;
		for (int i = 0; i < stackTraceElements.length; i++) {
			StackTraceElement e = stackTraceElements[i];
			// The first (topmost) matching frame wins. When no frame matches, start stays 0 and
			// the whole stack is returned, including the getStackTrace frame.
			if (e.getClassName().equals(className) && (methodName == null || e.getMethodName().equals(methodName))) {
				start = i + 1;
				break;
			}
		}
		// When the last frame matches, start equals the length and the result is "".
		return stackTraceToString(Arrays.copyOfRange(stackTraceElements, Math.min(start, stackTraceElements.length), stackTraceElements.length));
	}

	/**
	 * The application's stack as a method handler sees it: the frames of the agent (and of the
	 * boot entry/exit class) are left out.
	 */
	public String stackTraceToStringMethodHandler(boolean onExit) {
		return stackTraceToStringMethodHandler(Thread.currentThread().getStackTrace(), onExit);
	}

	public String stackTraceToStringMethodHandler(StackTraceElement[] elements, boolean onExit) {
		int start = 0;
		for (int i = 0; i < elements.length; i++) {
			// There is no break, so the last (outermost) frame of the boot class decides, and
			// every frame above it is dropped.
			if (elements[i].getClassName().equals(BOOT_ENTRY_CLASS)) start = i + 1;
		}
		StringBuilder sbuf = new StringBuilder();
		for (int i = start; i < elements.length; i++) {
			// Agent frames below that point are skipped one by one; the boot class is itself under
			// this prefix.
			if (elements[i].getClassName().startsWith(AGENT_PACKAGE_PREFIX)) continue;
			sbuf.append("\tat ").append(elements[i]).append('\n');
		}
		return sbuf.toString();
	}

	// ------------------------------------------------------------------ context ids

	/**
	 * An id for a stack: "start:hash", start being the index of the frame after the first frame whose
	 * class.method starts with skipTo (0 when skipTo is null or not found) and hash that of the frames
	 * from start on. Every field is an int, as MTAgentTenantAPI.getStackIdValue reads them (the start
	 * is field 0).
	 */
	public String getStackId(String skipTo, StackTraceElement[] ses) {
		int start = 0;
		if (skipTo != null) {
			for (int i = 0; i < ses.length; i++) {
				// This is a prefix test on "class.method", so a skipTo of "a.B.run" also matches
				// "a.B.runAll".
				if ((ses[i].getClassName() + "." + ses[i].getMethodName()).startsWith(skipTo)) {
					start = i + 1;
					break;
				}
			}
		}
		// The same frames with the same line numbers always give the same hash; the int wraps on
		// overflow. With no frames left after start, the id is "start:1".
		int hash = 1;
		for (int i = start; i < ses.length; i++) {
			hash = 31 * hash + (ses[i].getClassName() + "." + ses[i].getMethodName() + ":" + ses[i].getLineNumber()).hashCode();
		}
		return start + ":" + hash;
	}

	public String getCurrentStackId() {
		// The hash includes this call's own frames, so callers on different lines get different
		// ids.
		return getStackId(null, Thread.currentThread().getStackTrace());
	}

	public String getArgsContextId(String[] args) {
		// A null array gives "0" and an empty one gives "1"; element order matters.
		return Integer.toString(Arrays.hashCode(args));
	}

	public String getCurrentContextId(String[] args, String skipTo, StackTraceElement[] ses) {
		// The result is "start:hash:argsHash", for example "2:-91233:961".
		return getStackId(skipTo, ses) + ":" + getArgsContextId(args);
	}

	public String getCurrentContextId(String[] args) {
		return getCurrentContextId(args, null, Thread.currentThread().getStackTrace());
	}

	// ------------------------------------------------------------------ digests

	public String calculateSha1(InputStream fis) throws Exception {
		MessageDigest digest = MessageDigest.getInstance("SHA-1");
		byte[] buffer = new byte[8192];
		int n;
		// The loop stops at end of stream (-1). The stream is left open; the caller owns it.
		while ((n = fis.read(buffer)) > 0) {
			digest.update(buffer, 0, n);
		}
		StringBuilder sbuf = new StringBuilder();
		for (byte b : digest.digest()) {
			// Two lowercase hex digits per byte, so a SHA-1 digest is 40 characters.
			sbuf.append(String.format("%02x", b));
		}
		return sbuf.toString();
	}

	public String calculateSha1(File file) throws Exception {
		try (InputStream fis = new FileInputStream(file)) {
			return calculateSha1(fis);
		}
	}

	public String calculateSha1(String file) throws Exception {
		return calculateSha1(new File(file));
	}

	// ------------------------------------------------------------------ file watch

	/**
	 * Polls a file every intervalMS in a daemon thread and calls back when it appears, changes or
	 * goes away. When callInitially is set and the file exists at the start, the callback is also
	 * called once at the start with isInitial true. The thread ends when the agent shuts down.
	 */
	public void watchFile(String threadSuffix, final File file, final long intervalMS, final boolean callInitially, final FileWatchCallback callback) {
		Thread t = new Thread(Controller.MT_AGENT_THREAD_PREFIX + "-File-Watch-" + threadSuffix) {
			@Override
			public void run() {
				boolean existed = file.exists();
				// A missing file counts as time 0, so both appearing and disappearing are seen as
				// changes.
				long lastModified = existed ? file.lastModified() : 0L;
				// The initial call runs on the watcher thread, not the caller's.
				if (callInitially && existed) notify(true);
				// Shutdown is only checked between sleeps, so stopping can take up to intervalMS.
				while (!controller.isShutdown()) {
					try {
						Thread.sleep(intervalMS);
					} catch (InterruptedException e) {
						return;
					}
					boolean exists = file.exists();
					long modified = exists ? file.lastModified() : 0L;
					// Several changes within one interval give a single callback. A file deleted
					// and recreated with the same timestamp within one interval is not seen.
					if (exists != existed || modified != lastModified) {
						existed = exists;
						lastModified = modified;
						notify(false);
					}
				}
			}

			private void notify(boolean isInitial) {
				try {
					callback.fileChanged(file, isInitial);
				} catch (Throwable t) {
					logger.logWarning(false, "File watch callback for " + file + " failed: " + logger.getStackTrace(t));
				}
			}
		};
		// As a daemon, the watcher never keeps the JVM alive.
		t.setDaemon(true);
		t.start();
	}
}
