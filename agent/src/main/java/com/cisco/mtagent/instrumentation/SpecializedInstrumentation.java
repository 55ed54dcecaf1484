package com.cisco.mtagent.instrumentation;

import com.cisco.mtagent.boot.Controller;
import com.cisco.mtagent.boot.instrumentation.SpecializedInstrumentationHelper;
import com.cisco.mtagent.boot.logging.Logger;

import java.lang.instrument.ClassDefinition;
import java.lang.instrument.Instrumentation;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javassist.ClassPool;
import javassist.CtBehavior;
import javassist.CtClass;
import javassist.LoaderClassPath;

/**
 * Instrumentation outside the rule engine: hooks so classes that match an "immediate" rule are
 * retransformed as soon as they are defined, small before/after code insertions for tenants, and
 * the tenants' exception callbacks.
 */
public class SpecializedInstrumentation {

	/**
	 * Called with an exception, its call stack and the name of its thread.
	 */
	public interface ExceptionCallback {
		public void callback(Throwable exception, String callStack, String threadName);
	}

	/**
	 * The defineClass(String, byte[], int, int, ProtectionDomain) overload that returns the Class;
	 * the hook below is placed only on this overload.
	 */
	private static final String DEFINE_CLASS_SIGNATURE = "(Ljava/lang/String;[BIILjava/security/ProtectionDomain;)Ljava/lang/Class;";

	private final SpecializedInstrumentationHelper specializedInstrumentationHelper;
	private final Controller controller;
	private final Logger logger;
	private final List<ExceptionCallback> exceptionCallbacks = new CopyOnWriteArrayList<ExceptionCallback>();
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

		if (useAnonymousClassTransform) {
			// On Java 8, InnerClassLambdaMetafactory defines lambda classes through
			// Unsafe.defineAnonymousClass, not a class loader, so the defineClass hook never sees
			// them without this wrap.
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
		// The flag and synchronized keep the callback from being inserted into defineClass twice.
		if (classLoaderHookEnabled) return true;
		try {
			ClassPool pool = ClassPool.getDefault();
			CtClass ctClass = pool.get("java.lang.ClassLoader");
			// A CtClass already turned into bytecode is frozen and rejects further edits until
			// defrosted.
			if (ctClass.isFrozen()) ctClass.defrost();
			CtBehavior defineClass = ctClass.getMethod("defineClass", DEFINE_CLASS_SIGNATURE);
			// $_ is the Class just defined, $1 its name and $2 its bytes; insertAfter code runs
			// only when defineClass returns normally.
			defineClass.insertAfter("com.cisco.mtagent.boot.instrumentation.MethodEntryAndExit.classDefinitionFakeRetransformCallFromClassLoader($_, $1, $2);");
			// Redefinition may change only method bodies, which is all insertAfter does here.
			instHandle.redefineClasses(new ClassDefinition(ClassLoader.class, ctClass.toBytecode()));
			ctClass.detach();
			classLoaderHookEnabled = true;
			logger.log(false, "Enabled the class definition callback in java.lang.ClassLoader for immediate rules...");
		} catch (Throwable t) {
			// The flag stays false, so a later call tries again.
			logger.logWarning(false, "Could not enable the class definition callback in java.lang.ClassLoader: " + t);
		}
		return classLoaderHookEnabled;
	}

	/**
	 * Inserts code before (or after) a method of a loaded class and redefines the class.
	 *
	 * @param method "name signature", e.g. "service (Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;)V";
	 *               without a signature the first method of that name is used
	 */
	public void easyInstrument(boolean before, String code, String className, ClassLoader classLoader, String method) throws Exception {
		// initialize=false gets the Class object needed by redefineClasses without running its
		// static initializer.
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

	private CtClass getCtClass(String className, ClassLoader classLoader) throws Exception {
		ClassPool pool = ClassPool.getDefault();
		// A null loader adds nothing, so only classes the default pool already finds can be used.
		if (classLoader != null) pool.appendClassPath(new LoaderClassPath(classLoader));
		CtClass ctClass = pool.get(className);
		if (ctClass.isFrozen()) ctClass.defrost();
		return ctClass;
	}

	private CtBehavior findBehavior(CtClass ctClass, String method) throws Exception {
		// Limit 2 keeps the whole signature in one part: "service
		// (Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;)V" gives "service" and
		// the descriptor.
		String[] parts = method.trim().split("\\s+", 2);
		String name = parts[0];
		String signature = parts.length > 1 ? parts[1] : null;
		// A constructor is named either "<init>" or the simple class name; without a signature the
		// first declared constructor is used.
		if (name.equals("<init>") || name.equals(ctClass.getSimpleName())) {
			return signature == null ? ctClass.getDeclaredConstructors()[0] : ctClass.getConstructor(signature);
		}
		return signature == null ? ctClass.getDeclaredMethod(name) : ctClass.getMethod(name, signature);
	}

	private void redefine(Class<?> clazz, CtClass ctClass) throws Exception {
		byte[] bytes = ctClass.toBytecode();
		// Bytes are taken before detaching, and detaching makes a later lookup start from the
		// class file, not this edited copy.
		ctClass.detach();
		instHandle.redefineClasses(new ClassDefinition(clazz, bytes));
	}

	/**
	 * Registers a callback for exceptions; exceptionIncludeFilter names exception classes and
	 * callStackFilter entries of the call stack ("*" for any).
	 */
	public void registerExceptionCallback(ExceptionCallback exceptionCallback, String name, String[] exceptionIncludeFilter, String[] callStackFilter) {
		exceptionCallbacks.add(exceptionCallback);
		logger.log("Registered exception callback " + name);
	}
}
