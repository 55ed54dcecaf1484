package com.cisco.mtagent.instrumentation;

import com.cisco.mtagent.boot.Controller;
import com.cisco.mtagent.boot.instrumentation.MethodEntryAndExit;
import com.cisco.mtagent.boot.logging.Logger;
import com.cisco.mtagent.boot.reflection.ReflectionUtils;
import com.cisco.mtagent.boot.utils.BootUtils;
import com.cisco.mtagent.utils.ClassUtils;
import com.cisco.mtagent.utils.GeneralUtils;
import com.fenvetra.mtagent.boot.instrumentation.MethodEntryAndExitOSGIProxy;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.instrument.ClassDefinition;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javassist.ByteArrayClassPath;
import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtBehavior;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.LoaderClassPath;
import javassist.expr.ExprEditor;
import javassist.expr.MethodCall;

import lombok.Getter;

public class InstrumentMethod {

	public static final String STANDARD_METHOD_HANDLER_CALLER = "$STANDARD$";
	private static final String OSS_EXTENSION_LOADER_NAME = "io.opentelemetry.javaagent.tooling.ExtensionClassLoader";
	

	// @formatter:off
	private static String methodEntryControlCall = ("com.cisco.mtagent.boot.instrumentation.MethodEntryAndExit.methodEntryControl($INSTANCE$,"
			+ "$GETCLASS$,$args,\"$CLASS$\",\"$METHOD$\",\"$SIGNATURE$\",\"$ID$\",\"$INSTRUMENTATIONID$\");");

	private static String methodExitControlCall = ("Object returnObj=($w)$_ ; "
			+ "com.cisco.mtagent.boot.instrumentation.MethodEntryAndExit.methodExitControl(returnObj,null,"
			+ "$INSTANCE$,$GETCLASS$,$args,\"$CLASS$\",\"$METHOD$\",\"$SIGNATURE$\",\"$ID$\",\"$INSTRUMENTATIONID$\");");

	private static String methodExitThrowControlCall = ("com.cisco.mtagent.boot.instrumentation.MethodEntryAndExit.methodExitControl(null,$e,$INSTANCE$,"
			+ "$GETCLASS$,$args,\"$CLASS$\",\"$METHOD$\",\"$SIGNATURE$\",\"$ID$\",\"$INSTRUMENTATIONID$\");");
	// @formatter:on

	private final GeneralUtils generalUtils;
	private final MethodEntryAndExit methodEntryAndExit;
	private final BootUtils bootUtils;
	private final Instrumentation instHandle;
	private final AtomicInteger instrumentationId = new AtomicInteger();
	private CtClass exceptionCtClass = null;
	@Getter
	private long cannotCompileClass;
	@Getter
	private StringBuilder cannotCompileClassInstances = new StringBuilder();
	private final Logger logger;
	private final Controller controller;
	private final ReflectionUtils reflectionUtils;
	private final ClassUtils classUtils;
	private boolean canEnableInstrumentation;
	private boolean isUseComSingularityMethodEntry;
	private ClassLoader ossAgentClassLoader;
	
	@Getter
	private final String[] classNotFoundPhrases = { "java.lang.NoClassDefFoundError: ", "cannot find ",
			"no such class: ", "javassist.NotFoundException: " };

	public static final String RULE_ARG_SEPARATOR = ";";

	public InstrumentMethod(GeneralUtils generalUtils, MethodEntryAndExit methodEntryAndExit, BootUtils bootUtils,
			Logger logger, Controller controller, ReflectionUtils reflectionUtils, ClassUtils classUtils) {
		this.generalUtils = generalUtils;
		this.bootUtils = bootUtils;
		this.classUtils = classUtils;
		this.methodEntryAndExit = methodEntryAndExit;
		this.controller = controller;
		this.instHandle = controller.getInstrumentationHandle();
		this.logger = logger;
		this.reflectionUtils = reflectionUtils;
		try {
			this.exceptionCtClass = ClassPool.getDefault().get("java.lang.Throwable");
			classUtils.saveCtClassCache();
		} catch (Exception e) {
			logger.log(false, "Could not create the exceptionCtClass in InstrumentMethod...");
		}

		if(controller.isOtel()) {
			addOSSAgentLoaderToJavaAssistPath(controller.getOssAgentClassLoader());
		}

		canEnableInstrumentation = controller.isPropertyTrue("multi.tenant.agent.debug.allow.instrumentation");
	}

	private void addOSSAgentLoaderToJavaAssistPath(ClassLoader ossAgentClassLoader) {
		ClassPool.getDefault().appendClassPath(new LoaderClassPath(ossAgentClassLoader));
		logger.log("OTEL Environment, adding loader to the instrumentation classpath, the OSS Agent Class Loader is: " + ossAgentClassLoader);
	}

	@BootUtils.Generated
	public boolean wrappedMethodInstrumentation(String classLocation, String methodLocation, String classCalled,
			String methodCalled) {
		try {
			String replacementCode = "$_=com.cisco.mtagent.boot.instrumentation.MethodEntryAndExit.hookedDefineAnonymousClassToTransform(null,$args,$0,$$CLASS$$,$$METHOD$$);"
					.replace("$$CLASS$$", "\"" + classCalled + "\"").replace("$$METHOD$$", "\"" + methodCalled + "\"");
			ClassPool cp = ClassPool.getDefault();
			CtClass ctClass = cp.get(classLocation);
			if (ctClass == null) {
				throw new Exception("Could not wrap a method in class: " + classLocation + " , class not found in pool...");
			}
			CtMethod cm = ctClass.getDeclaredMethod(methodLocation);
			AtomicBoolean didReplace = new AtomicBoolean();
			cm.instrument(new ExprEditor() {
				@Override
				public void edit(MethodCall m) throws CannotCompileException {
					if (m.getClassName().equals(classCalled) && m.getMethodName().equals(methodCalled)) {
						m.replace(replacementCode);
						didReplace.set(true);
					}
				}
			});
			if(!didReplace.get()) {
				throw new Exception("Did not find "+classCalled+"."+methodCalled+" in "+classLocation+"."+methodLocation);
			}
			logger.log(false, "Instrumenting and wrapping method in " + classLocation + "." + methodLocation + " of "
					+ classCalled + "." + methodCalled);
			ClassDefinition definition = new ClassDefinition(Class.forName(classLocation), ctClass.toBytecode());
			instHandle.redefineClasses(definition);
			return true;
		} catch (Throwable t) {
			logger.log(false, "Could not wrap method in " + classLocation + "." + methodLocation + " of " + classCalled
					+ "." + methodCalled + " ,Error: " + t);
		}
		return false;
	}

	public boolean isUseComSingularityMethodEntry() {
		return isUseComSingularityMethodEntry;
	}
	
	public void setUseComSingularityMethodEntry() throws Exception {
		isUseComSingularityMethodEntry = true;
		String ciscoClass = MethodEntryAndExit.class.getName();
		String singularityClass = MethodEntryAndExitOSGIProxy.class.getName();

		methodEntryControlCall = methodEntryControlCall.replace(ciscoClass, singularityClass);
		logger.log("Using singularity boot class for entry: " + methodEntryControlCall);

		methodExitControlCall = methodExitControlCall.replace(ciscoClass, singularityClass);
		logger.log("Using singularity boot class for exit: "  + methodExitControlCall);
		
		methodExitThrowControlCall = methodExitThrowControlCall.replace(ciscoClass, singularityClass);
		logger.log("Using singularity boot class for exit throwable: "  + methodExitThrowControlCall);

		generalUtils.setIsOSGIProxy(true);
	}
		
	public void checkBootInstrumentationClasses() throws Exception {
		String ciscoClass = MethodEntryAndExit.class.getName();
		String singularityClass = MethodEntryAndExitOSGIProxy.class.getName();
		if(isUseComSingularityMethodEntry) {
			checkBootInstrumentationClass(singularityClass);
		} else {
			checkBootInstrumentationClass(ciscoClass);
		}
	}
	
	
	public void checkBootInstrumentationClass(String bootClass) throws Exception {
		Class cl = Class.forName(bootClass);
		
		logger.log("Checking the instrumentation boot class ("+bootClass+") to confirm we have access...");
		if(cl == null) {
			throw new Exception("No instrumentation boot class was found...");			
		}
		
		if(cl.getClassLoader()!=null) {
			throw new Exception("Instrumentation boot class is not found in the Boat Loader, it's "
					+ "found in the "+controller.getLoaderObjectString(cl.getClassLoader())+" loader...");			
		}
		
		logger.log("All is well with the instrumentation boot class "+bootClass);
	}

	private void fixUpNextCompileForClassNotFound(ClassPool pool, String classNotFound, Exception e, ClassLoader loader) {
		// Read the missing class bytes from the loader and add them to the pool for the next compile attempt
		try {
			if (loader == null) {
				// Default to system loader
				loader = ClassLoader.getSystemClassLoader();
			}
			logger.log(false, "Attempting compile fix for class not found: " + classNotFound + " in loader "
					+ controller.getLoaderObjectString(loader) + ", we will try compile again");
			String convertedClassName = classNotFound.replace('.', '/') + ".class";
			InputStream is = loader.getResourceAsStream(convertedClassName);
			if (is == null) {
				is = ClassLoader.getSystemResourceAsStream(convertedClassName);
			}
			if (is == null) {
				throw new Exception("Could not get input stream bytes for " + classNotFound);
			}
			byte[] bytes = bootUtils.streamToByteArray(is);
			ByteArrayClassPath path = new ByteArrayClassPath(classNotFound, bytes);
			pool.insertClassPath(path);
		} catch (Exception ee) {
			logger.log(false, "Error in fixUpNextCompileForClassNotFound: " + ee + ", looking for class " + classNotFound
					+ " using loader " + controller.getLoaderObjectString(loader));			
		}
	}

	public String findClassNotFoundInCompileException(String[] classNotFoundPhrases, Throwable e) {
		String classNotFound = null;
		String msg = null;
		while (e != null && classNotFound == null) {
			msg = e.getClass().getName() + ": " + e.getMessage();
			classNotFound = findClassNotFound(classNotFoundPhrases, msg);
			e = e.getCause();
		}
		return classNotFound;
	}
	
	private String findClassNotFound(String[] classNotFoundPhrases, String msg) {
		String cantFind = null;
		for (String classNotFoundPhrase : classNotFoundPhrases) {
			cantFind = findClassNotFound(classNotFoundPhrase, msg);
			if (cantFind != null) {
				break;
			}
		}
		return cantFind;
	}

	private String findClassNotFound(String classNotFoundPhrase, String msg) {
		int cantFind = msg.indexOf(classNotFoundPhrase);
		if (cantFind >= 0) {
			return msg.substring(cantFind + classNotFoundPhrase.length()).replace('/', '.');
		}
		return null;
	}
	
	private void defrostIfNecessary(CtClass cl, ClassPool pool, String className) {
		// A class frozen by an earlier attempt must be defrosted before it can be modified again
		try {
			cl = pool.get(className);
			if (cl != null && cl.isFrozen()) {
				cl.defrost();
				logger.log(false, "Class " + className + " is being defrosted, so it can be modified again - call stack: \n"+bootUtils.getStackTrace());
			}
		} catch (Exception e) {
		}
	}
	
	public byte[] modifyClassIfMethodMatches(String className, byte[] b, List<InstrumentationRule> rulesList, ClassLoader loader) {
		// Turn off pruning so that classes in the pool can still be modified
		ClassPool.doPruning = false;
		ClassPool pool = ClassPool.getDefault();
		CtClass cl = null;
		String lastClassNotFound = null;
		if(!canEnableInstrumentation) {
			logger.log(false, "Not checking class "+className+" for instrumentation due to System Property setting...");
			return null;
		}
		StringBuilder rulesBuf = new StringBuilder();
		for(InstrumentationRule rule : rulesList) {
			if(rulesBuf.length()>0) {
				rulesBuf.append("\n");
			}
			rulesBuf.append(rule.getClassName() + ":" + rule.getMethodProfileHash());			
		}
		logger.log(false, ">>>>>> Class " + className + " from loader " + controller.getLoaderObjectString(loader) +
				" has been matched by the following "+rulesList.size()+" rules - now checking it's methods for instrumentation:\n"+rulesBuf);
		while (true) {
			boolean wasModified = false;
			try {
				defrostIfNecessary(cl, pool, className);
				// Convert bytes to a class
				cl = pool.makeClass(new ByteArrayInputStream(b));
				CtBehavior[] methods = cl.getDeclaredBehaviors(); // Getting all methods or constructors
				for (int i = 0; i < methods.length; i++) {
					// Let's skip abstract or native methods - the bit values represent those modifiers
					if ((methods[i].getModifiers() & (Modifier.ABSTRACT | Modifier.NATIVE)) != 0) {
						continue;
					}

					if(controller.isDebug()) {
						logger.logDebug(false, "Checking Method - Evaluating Class " + className + " and method "
								+ methods[i].getName() + " with signature " + methods[i].getSignature());
					}

					if (modifyMethodIfMatched(rulesList, methods[i], cl, className, loader)) {
						wasModified = true;
						for(InstrumentationRule rule : rulesList) {
							rule.incrementInstrumentedMethods(cl.getName() + ":" + controller.getObjectString(cl) + ":" + methods[i].getName());							
						}
						methodEntryAndExit.registerInstrumentedMethod(className, methods[i].getName(),
								methods[i].getSignature(), loader);
					}
				}

				if (wasModified) {
					// We modified it - now we must return bytes
					logger.log(false, "Converting modified class " + className + " in loader " + controller.getLoaderObjectString(loader) + " to new bytes");
					byte[] newBytes = cl.toBytecode();
					logger.log(false, "Successfully modified class " + className + " in loader " + controller.getLoaderObjectString(loader) + " to new bytes");
					return newBytes;
				} else {
					break;
				}
			} catch (CannotCompileException cce) {
				String thisClassNotFound = findClassNotFoundInCompileException(classNotFoundPhrases, cce);
				if (thisClassNotFound == null) {
					logger.logError(false, "Cannot fix compile, it's not a recognized error message that is fixable and we cannot compile: " + cce.getMessage());					
					break;
				} else {
					if(lastClassNotFound!=null && lastClassNotFound.equals(thisClassNotFound)) {
						String errorMsg = "Cannot CompileNotException - Cannot compile class " + className
								+ " for classloader " + controller.getLoaderObjectString(loader) + " , Error: "
								+ generalUtils.getStackTrace(cce);
						logger.logError(false,errorMsg);
						cannotCompileClassInstances.append(errorMsg + "<br>");
						cannotCompileClass++;
						break;
					} else {
						logger.log(false, "Entering fixUpNextCompileForClassNotFound for class "+className+" in loader "+controller.getLoaderObjectString(loader)+", to fix the compilation...");
						lastClassNotFound = thisClassNotFound;
						fixUpNextCompileForClassNotFound(pool, thisClassNotFound, cce, loader);
					}
				}
			} catch (Exception e) {
				String errorMsg = "General Exception - Cannot compile class " + className + " for classloader "
						+ controller.getLoaderObjectString(loader) + " , Error: " + generalUtils.getStackTrace(e);
				logger.logError(false, errorMsg);		
				cannotCompileClassInstances.append(errorMsg + "<br>");
				cannotCompileClass++;
				break;
			}
		}
		if (cl != null) {
			cl.detach();
		}
		return null;
	}

	private Object[] getMethodInstrumentationInfo(List<InstrumentationRule> rulesList, CtClass cl, CtBehavior method, ClassLoader classLoader) throws Exception {
		String instrumentationIdKey = null;
		List<String> handlerNamesList;
		List<InstrumentationRule> instrumentationRulesList = null;
		InstrumentationRule lastRule=null;
		for(InstrumentationRule rule : rulesList) {
			handlerNamesList = rule.getMatchingHandlers(cl, method);
			if (handlerNamesList != null) {
				if(instrumentationRulesList == null) {
					instrumentationRulesList = new ArrayList<>();
				}
				instrumentationRulesList.add(rule);						
				// Rules that share a method must instrument it in a compatible way
				if(lastRule != null) {
					if(!lastRule.isCompatibleInstrumentation(rule)) {
						throw new Exception("Have incompatible rules sharing same method instrumentation, rule ids are "+
					rule.getId()+" (Tenant: "+rule.getAgentTenant().getName()+") and "+lastRule.getId()+" (Tenant: "+lastRule.getAgentTenant().getName()+")");
					}
				}
				lastRule = rule;
				if(instrumentationIdKey == null) {
					instrumentationIdKey = Integer.toString(instrumentationId.incrementAndGet());
				}
				String methodKey = methodEntryAndExit.getMethodHashKey(cl.getName(), method.getName(), method.getSignature(), classLoader);
				methodEntryAndExit.addInstrumentationInfo(methodKey, instrumentationIdKey, rule.getId(), rule.getMethodHandlerList(), rule.getEntryCalls(), rule.getExitCalls());
			}
		}
		
		return (instrumentationIdKey != null ? new Object[] {instrumentationRulesList, instrumentationIdKey} : null);
	}
	
	private boolean modifyMethodIfMatched(List<InstrumentationRule> rulesList, CtBehavior method, CtClass cl,
			String className, ClassLoader loader) throws Exception {

		Object[] methodInstrumentationInfo = getMethodInstrumentationInfo(rulesList, cl, method, loader);
		if(methodInstrumentationInfo == null) {
			return false;
		}
		// The first rule decides how the method is instrumented; the ids of all matching
		// rules are passed together as one separated argument
		@SuppressWarnings("unchecked")
		List<InstrumentationRule> instrumentationRuleList = (List<InstrumentationRule>)methodInstrumentationInfo[0];
		InstrumentationRule rule = instrumentationRuleList.get(0);
		String ruleArg = rule.getId();
		if (instrumentationRuleList.size() > 1) {
			StringBuilder sbuf = new StringBuilder();
			StringBuilder ruleArgBuf = new StringBuilder();
			for (InstrumentationRule thisRule : instrumentationRuleList) {
				sbuf.append("\n" + thisRule.getId() + " (Tenant: " + thisRule.getAgentTenant().getName() + ")");
				if(ruleArgBuf.length() > 0) {
					ruleArgBuf.append(RULE_ARG_SEPARATOR);
				}
				ruleArgBuf.append(thisRule.getId());
			}
			logger.log("Multiple rules were found to be modifying the same method(s), rules are: " + sbuf.toString());
			ruleArg = ruleArgBuf.toString();
		}
		String instrumentationIdKey = (String)methodInstrumentationInfo[1];

		logger.log(false, "Thread " + Thread.currentThread() + ", Context Loader " + Thread.currentThread().getContextClassLoader()
				+ ", Attempting to Modify Class " + className + " and method " + method.getName()
				+ " with signature " + method.getSignature());
		String instance = Modifier.isStatic(method.getModifiers()) ? null : "$0";

		String revisedMethodHandlerEntryCall = null;
		String revisedMethodHandlerExitCall = null;
		String revisedMethodHandlerExitThrowCall = null;
		if (!Modifier.isStatic(method.getModifiers())) {
			instance = "$0";
		}

		revisedMethodHandlerEntryCall = insertArgumentStringsForTags(methodEntryControlCall, method.getName(), method.getSignature(), cl.getName(), ruleArg,
				instance, instrumentationIdKey);
		revisedMethodHandlerExitCall = insertArgumentStringsForTags(methodExitControlCall, method.getName(), method.getSignature(), cl.getName(), ruleArg, instance, instrumentationIdKey);
		revisedMethodHandlerExitThrowCall = insertArgumentStringsForTags(methodExitThrowControlCall, method.getName(), method.getSignature(), cl.getName(), ruleArg, instance, instrumentationIdKey);
		if (rule.isAddCatch()) {
			logger.log(false, "Adding Exception catch for method " + method.getName() + " with signature " + method.getSignature());
			method.addCatch(revisedMethodHandlerExitThrowCall + "; throw $e;", exceptionCtClass);
		} else {
			logger.log(false, "NOT Adding Exception catch for method " + method.getName() + " with signature " + method.getSignature());
		}

		if (rule.isAddEntry()) {
			logger.log(false, "Adding Method entry for method " + method.getName() + " with signature " + method.getSignature());
			if (rule.getEntryCode() == null) {
				method.insertBefore(revisedMethodHandlerEntryCall);
			} else {
				method.insertBefore(rule.getEntryCode().replace(STANDARD_METHOD_HANDLER_CALLER, revisedMethodHandlerEntryCall));
			}
		} else {
			logger.log(false, "NOT Adding Method entry for method " + method.getName() + " with signature " + method.getSignature());
		}

		if (rule.isAddExit()) {
			logger.log(false, "Adding Method exit for method " + method.getName() + " with signature " + method.getSignature());
			if (rule.getExitCode() == null) {
				method.insertAfter(revisedMethodHandlerExitCall);
			} else {
				method.insertAfter(rule.getExitCode().replace(STANDARD_METHOD_HANDLER_CALLER, revisedMethodHandlerExitCall));
			}
		} else {
			logger.log(false, "NOT Adding Method exit for method " + method.getName() + " with signature " + method.getSignature());
		}

		logger.log(false, "Modified Class " + className + " and method " + method.getName() + " with signature " + method.getSignature());
		return true;
	}
	
	private String insertArgumentStringsForTags(String staticMethodHandlerCall, String currentMethodName,
			String currentMethodSignature, String currentClassName, String id, String instance, String instrumentationIdKey) {
		String str = staticMethodHandlerCall.replace("$METHOD$", currentMethodName);
		str = str.replace("$SIGNATURE$", currentMethodSignature);
		str = str.replace("$CLASS$", currentClassName);
		str = str.replace("$ID$", id);
		str = str.replace("$GETCLASS$", currentClassName + ".class");
		if (instance != null) {
			str = str.replace("$INSTANCE$", instance);
		} else {
			str = str.replace("$INSTANCE$", "null");
		}
		str = str.replace("$INSTRUMENTATIONID$", instrumentationIdKey);
		return str;
	}	
}
