package com.cisco.mtagent.instrumentation;

import com.cisco.mtagent.boot.Controller;
import com.cisco.mtagent.boot.instrumentation.SpecializedInstrumentationHelper;
import com.cisco.mtagent.boot.logging.Logger;
import com.cisco.mtagent.boot.utils.BootUtils;

import java.lang.instrument.ClassDefinition;
import java.lang.instrument.Instrumentation;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javassist.ClassPool;
import javassist.CtBehavior;
import javassist.CtClass;
import javassist.LoaderClassPath;

/**
 * Instrumentation outside the rule engine: hooks so classes that match an "immediate" rule are
 * retransformed as soon as they are defined, small before/after code insertions for tenants, and
 * exception callbacks from catch blocks added to methods.
 */
public class SpecializedInstrumentation {

	/**
	 * Called when an exception passes through a method instrumented with addExceptionCatch.
	 */
	public interface ExceptionCallback {
		public void callback(Throwable exception, String callStack, String threadName);
	}

	/**
	 * Key in the boot storage of the dispatcher that injected catch blocks call; it is a
	 * java.util.function.Consumer so every class loader can call it.
	 */
	public static final String EXCEPTION_DISPATCH_KEY = "multi.tenant.agent.exception.callback";
	private static final String DEFINE_CLASS_SIGNATURE = "(Ljava/lang/String;[BIILjava/security/ProtectionDomain;)Ljava/lang/Class;";

	private final SpecializedInstrumentationHelper specializedInstrumentationHelper;
	private final Controller controller;
	private final Logger logger;
	private final List<RegisteredExceptionCallback> exceptionCallbacks = new CopyOnWriteArrayList<RegisteredExceptionCallback>();
	private Instrumentation instHandle;
	private InstrumentationTransforms instrumentationTransforms;
	private InstrumentMethod instrumentMethod;
	private boolean classLoaderHookEnabled;

	public SpecializedInstrumentation(SpecializedInstrumentationHelper specializedInstrumentationHelper, Controller controller, Logger logger) {
		this.specializedInstrumentationHelper = specializedInstrumentationHelper;
		this.controller = controller;
		this.logger = logger;
	}

	/**
	 * Connects the transforms as the callback for newly defined classes; with
	 * useAnonymousClassTransform on Java 8 the anonymous class definitions of lambdas are wrapped
	 * so they are transformed too.
	 */
	public void initSpecializedInstrumentation(Instrumentation inst, boolean useAnonymousClassTransform,
			InstrumentationTransforms instrumentationTransforms, InstrumentMethod instrumentMethod) {
		this.instHandle = inst;
		this.instrumentationTransforms = instrumentationTransforms;
		this.instrumentMethod = instrumentMethod;
		specializedInstrumentationHelper.setClassDefinitionFakeRetransform(instrumentationTransforms);
		BootUtils.putGeneralBootStorage(EXCEPTION_DISPATCH_KEY, (Consumer<Throwable>) this::dispatchException);

		if (useAnonymousClassTransform) {
			if (controller.isJava9Plus()) {
				logger.log(false, "Anonymous class transform is only used before Java 9, not enabling it...");
			} else {
				instrumentMethod.wrappedMethodInstrumentation("java.lang.invoke.InnerClassLambdaMetafactory", "spinInnerClass",
						"sun.misc.Unsafe", "defineAnonymousClass");
			}
		}
	}

	/**
	 * Adds a call after ClassLoader.defineClass so that a class matching an immediate rule is
	 * retransformed as soon as it is defined. Done once; called by the helper when the first
	 * immediate rule is added.
	 */
	public synchronized boolean enableClassDefinitionFakeRetransformCallbackHookInClassLoader() {
		if (classLoaderHookEnabled) return true;
		try {
			ClassPool pool = ClassPool.getDefault();
			CtClass ctClass = pool.get("java.lang.ClassLoader");
			if (ctClass.isFrozen()) ctClass.defrost();
			CtBehavior defineClass = ctClass.getMethod("defineClass", DEFINE_CLASS_SIGNATURE);
			defineClass.insertAfter("com.cisco.mtagent.boot.instrumentation.MethodEntryAndExit.classDefinitionFakeRetransformCallFromClassLoader($_, $1, $2);");
			instHandle.redefineClasses(new ClassDefinition(ClassLoader.class, ctClass.toBytecode()));
			ctClass.detach();
			classLoaderHookEnabled = true;
			logger.log(false, "Enabled the class definition callback in java.lang.ClassLoader for immediate rules...");
		} catch (Throwable t) {
			logger.logWarning(false, "Could not enable the class definition callback in java.lang.ClassLoader: " + t);
		}
		return classLoaderHookEnabled;
	}

	public boolean isClassLoaderHookEnabled() {
		return classLoaderHookEnabled;
	}

	/**
	 * Inserts code before (or after) a method of a loaded class and redefines the class.
	 *
	 * @param method "name signature", e.g. "service (Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;)V";
	 *               without a signature the first method of that name is used
	 */
	public void easyInstrument(boolean before, String code, String className, ClassLoader classLoader, String method) throws Exception {
		Class<?> clazz = Class.forName(className, false, classLoader);
		CtClass ctClass = getCtClass(className, classLoader);
		CtBehavior behavior = findBehavior(ctClass, method);
		if (before) {
			behavior.insertBefore(code);
		} else {
			behavior.insertAfter(code);
		}
		redefine(clazz, ctClass);
		logger.log("Instrumented " + (before ? "before " : "after ") + className + "." + method + " with: " + code);
	}

	/**
	 * Wraps a method in a catch block that hands the exception to the registered exception
	 * callbacks and then rethrows it.
	 */
	public void addExceptionCatch(String className, ClassLoader classLoader, String method) throws Exception {
		Class<?> clazz = Class.forName(className, false, classLoader);
		CtClass ctClass = getCtClass(className, classLoader);
		CtBehavior behavior = findBehavior(ctClass, method);
		behavior.addCatch("{ Object d = com.cisco.mtagent.boot.utils.BootUtils.getGeneralBootStorage(\"" + EXCEPTION_DISPATCH_KEY + "\");"
				+ " if (d != null) ((java.util.function.Consumer) d).accept($e); throw $e; }", ClassPool.getDefault().get("java.lang.Throwable"));
		redefine(clazz, ctClass);
		logger.log("Added exception callback catch to " + className + "." + method);
	}

	private CtClass getCtClass(String className, ClassLoader classLoader) throws Exception {
		ClassPool pool = ClassPool.getDefault();
		if (classLoader != null) pool.appendClassPath(new LoaderClassPath(classLoader));
		CtClass ctClass = pool.get(className);
		if (ctClass.isFrozen()) ctClass.defrost();
		return ctClass;
	}

	private CtBehavior findBehavior(CtClass ctClass, String method) throws Exception {
		String[] parts = method.trim().split("\\s+", 2);
		String name = parts[0];
		String signature = parts.length > 1 ? parts[1] : null;
		if (name.equals("<init>") || name.equals(ctClass.getSimpleName())) {
			return signature == null ? ctClass.getDeclaredConstructors()[0] : ctClass.getConstructor(signature);
		}
		return signature == null ? ctClass.getDeclaredMethod(name) : ctClass.getMethod(name, signature);
	}

	private void redefine(Class<?> clazz, CtClass ctClass) throws Exception {
		byte[] bytes = ctClass.toBytecode();
		ctClass.detach();
		instHandle.redefineClasses(new ClassDefinition(clazz, bytes));
	}

	// ------------------------------------------------------------------ exception callbacks

	static class RegisteredExceptionCallback {
		final ExceptionCallback callback;
		final String name;
		final String[] exceptionIncludeFilter;
		final String[] callStackFilter;

		RegisteredExceptionCallback(ExceptionCallback callback, String name, String[] exceptionIncludeFilter, String[] callStackFilter) {
			this.callback = callback;
			this.name = name;
			this.exceptionIncludeFilter = exceptionIncludeFilter;
			this.callStackFilter = callStackFilter;
		}
	}

	/**
	 * Registers a callback. exceptionIncludeFilter names exception classes (a prefix of the class
	 * name, or "*" for any); callStackFilter entries must each appear in the call stack ("*" for
	 * any stack).
	 */
	public void registerExceptionCallback(ExceptionCallback exceptionCallback, String name, String[] exceptionIncludeFilter, String[] callStackFilter) {
		exceptionCallbacks.add(new RegisteredExceptionCallback(exceptionCallback, name,
				exceptionIncludeFilter == null ? new String[] {"*"} : exceptionIncludeFilter,
				callStackFilter == null ? new String[] {"*"} : callStackFilter));
		logger.log("Registered exception callback " + name);
	}

	public int getExceptionCallbackCount() {
		return exceptionCallbacks.size();
	}

	/**
	 * Hands an exception to each registered callback whose filters match; returns how many were
	 * called. A failing callback is logged and the others still run.
	 */
	public int dispatchException(Throwable exception) {
		if (exception == null || exceptionCallbacks.isEmpty()) return 0;
		StringBuilder stack = new StringBuilder();
		for (StackTraceElement e : exception.getStackTrace()) {
			stack.append(e).append('\n');
		}
		String callStack = stack.toString();
		String threadName = Thread.currentThread().getName();
		int called = 0;
		for (RegisteredExceptionCallback registered : exceptionCallbacks) {
			if (!matchesException(registered.exceptionIncludeFilter, exception) || !matchesStack(registered.callStackFilter, callStack)) continue;
			try {
				registered.callback.callback(exception, callStack, threadName);
				called++;
			} catch (Throwable t) {
				logger.logWarning(false, "Exception callback " + registered.name + " failed: " + t);
			}
		}
		return called;
	}

	private boolean matchesException(String[] filter, Throwable exception) {
		for (String f : filter) {
			String name = f.trim();
			if (name.equals("*")) return true;
			for (Class<?> c = exception.getClass(); c != null; c = c.getSuperclass()) {
				if (c.getName().startsWith(name)) return true;
			}
		}
		return false;
	}

	private boolean matchesStack(String[] filter, String callStack) {
		for (String f : filter) {
			String entry = f.trim();
			if (!entry.equals("*") && !entry.isEmpty() && !callStack.contains(entry)) return false;
		}
		return true;
	}
}
