package com.cisco.mtagent.boot.instrumentation;

import com.cisco.mtagent.boot.Controller;
import com.cisco.mtagent.boot.logging.Logger;
import com.cisco.mtagent.boot.registry.MethodHandlerRegistry;
import com.cisco.mtagent.boot.utils.BootUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Dispatches instrumented method entry and exit calls to the registered handlers and
 * self monitors the latency of those handlers.
 *
 */
public class MethodEntryAndExit {

    private final Map<String, List<InstrumentationInfo>> instrumentationInfoHash =
            new ConcurrentHashMap<String, List<InstrumentationInfo>>();

    private final Map<String, InstrumentedMethod> instrumentedMethodHash =
            new ConcurrentHashMap<String, InstrumentedMethod>();

    private final Map<String, List<InstrumentedMethod>> instrumentedClassHash =
            new ConcurrentHashMap<String, List<InstrumentedMethod>>();

    private final Logger logger;
    private final Controller controller;
    private final BootUtils bootUtils;
    private final long selfMonitoringLatencyThresholdNano;
    private final String ARGENTO_SECURITY_EXCEPTION_CLASSNAME = "ArgentoSecurityException";
    private String allowThisHandlerExceptionClassName = ARGENTO_SECURITY_EXCEPTION_CLASSNAME;
    
    /**
     * Constructor.
     * 
     * @param controller the agent controller
     * @param logger the logger
     * @param bootUtils utilities used for the per-thread reentrancy markers
     */
    public MethodEntryAndExit(Controller controller, Logger logger, BootUtils bootUtils) {
        // The static dispatch entry points read this field, so the most recently constructed
        // instance receives every instrumented call; constructing before this line runs leaves
        // them with null.
        methodEntryAndExit = this;
        this.logger = logger;
        this.controller = controller;
        this.bootUtils = bootUtils;
        
        this.selfMonitoringLatencyThresholdNano = controller.getSelfMonitoringLatencyThresholdNano();

        // When the property is not true, instrumentation starts disabled and enableInstrumentation
        // refuses every later change, in either direction.
        canEnableInstrumentationCalls = controller.isPropertyTrue("multi.tenant.agent.debug.allow.handler.calls");
        if (!canEnableInstrumentationCalls) enableInstrumentationCalls = false;
    }

    static class InstrumentationInfo {
        final String ruleId;
        final List<MethodHandlerRegistry.MethodHandler> handlerList;
        final AtomicLong entryCalls;
        final AtomicLong exitCalls;

        InstrumentationInfo(String ruleId, List<MethodHandlerRegistry.MethodHandler> handlerList,
                            AtomicLong entryCalls, AtomicLong exitCalls) {
            this.ruleId = ruleId;
            this.handlerList = handlerList;
            this.entryCalls = entryCalls;
            this.exitCalls = exitCalls;
        }
    }

    /**
     * Add an instrumentation info to be applied to the instrumentation information hash.
     * 
     * @param instrumentationInfoId      the instrumentation ID
     * @param ruleId          the rule ID that caused this
     * @param handlerList     the list of handlers that are executed by the rule
     * @param entryCalls      the counter of entry calls
     * @param exitCalls       the counter of exit calls
     */
    public void addInstrumentationInfo(String instrumentationInfoId, String ruleId,
            List<MethodHandlerRegistry.MethodHandler> handlerList, AtomicLong entryCalls, AtomicLong exitCalls) {

        // The get-then-put is not atomic; two threads adding the first info for the same ID at
        // once can each create a list and one list is lost. The inner ArrayList is not thread safe
        // either.
        List<InstrumentationInfo> instrumentationInfoList = instrumentationInfoHash.get(instrumentationInfoId);
        if (instrumentationInfoList == null) {
            instrumentationInfoList = new ArrayList<>();
            instrumentationInfoHash.put(instrumentationInfoId, instrumentationInfoList);
        }
        instrumentationInfoList.add(new InstrumentationInfo(ruleId, handlerList, entryCalls, exitCalls));
    }

    public void addInstrumentationInfo(String methodHashKey, String instrumentationInfoId, String ruleId,
            List<MethodHandlerRegistry.MethodHandler> handlerList, AtomicLong entryCalls, AtomicLong exitCalls) {
        addInstrumentationInfo(instrumentationInfoId, ruleId, handlerList, entryCalls, exitCalls);
    }

    /**
     * Drops every instrumentation info added by this rule, so its handlers are no longer called.
     */
    public void removeInstrumentionInfoByRule(String ruleId) {
        for (List<InstrumentationInfo> instrumentationInfoList : instrumentationInfoHash.values()) {
            instrumentationInfoList.removeIf(info -> info.ruleId != null && info.ruleId.equals(ruleId));
        }
    }

    public boolean isMethodInstrumented(String className, ClassLoader loader, String methodName, String signature) {
        return instrumentedMethodHash.containsKey(getMethodHashKey(className, methodName, signature, loader));
    }

    /*
     * Objects and methods that tenants leave here so that code injected into application classes
     * (which only sees boot classes) can reach them by name.
     */
    private static final Map<String, Object> returnBackOverrideObjectHash = new ConcurrentHashMap<String, Object>();
    private static final Map<String, Method> methodCallbackObjectHash = new ConcurrentHashMap<String, Method>();

    public static void setReturnBackOverrideObject(String name, Object value) {
        if (value == null) returnBackOverrideObjectHash.remove(name); else returnBackOverrideObjectHash.put(name, value);
    }

    public static Object getReturnBackOverrideObject(String name) {
        return returnBackOverrideObjectHash.get(name);
    }

    public static void setMethodCallbackObject(String name, Method method) {
        if (method == null) { methodCallbackObjectHash.remove(name); return; }
        method.setAccessible(true);
        methodCallbackObjectHash.put(name, method);
    }

    /**
     * Calls the static callback method registered under this name with the arguments as one
     * Object[]; returns null when none is registered.
     */
    public static Object callMethodCallbackObject(String name, Object[] args) throws Exception {
        Method method = methodCallbackObjectHash.get(name);
        return method == null ? null : method.invoke(null, new Object[] {args});
    }

    /**
     * The key joins the class key, the method name and the signature with no separator between the
     * last two, for example "Foo:Boot.run()V".
     */
    public String getMethodHashKey(String className, String methodName, String signature, ClassLoader loader) {
        return getInstrumentedClassKey(className, loader) + "." + methodName + signature;
    }

    /**
     * Registers a method as instrumented to allow for calls to be timed.
     *
     * @param className the class name
     * @param methodName the method name
     * @param signature the method signature
     * @param loader the ClassLoader being used, could be null.
     */
    public void registerInstrumentedMethod(String className, String methodName, String signature, ClassLoader loader) {

        String methodHashKey = getMethodHashKey(className, methodName, signature, loader);
        // Repeated registration of the same method reuses one InstrumentedMethod, but it is
        // appended to the class list again each time, so the class list can hold duplicates.
        InstrumentedMethod tm = instrumentedMethodHash.get(methodHashKey);
        if (tm == null) {
            tm = new InstrumentedMethod(methodHashKey, controller.doTiming());
            instrumentedMethodHash.put(methodHashKey, tm);
        }

        String classKey = getInstrumentedClassKey(className, loader);
        List<InstrumentedMethod> instrumentedClassMethodsList = instrumentedClassHash.get(classKey);
        if (instrumentedClassMethodsList == null) {
            instrumentedClassMethodsList = new ArrayList<InstrumentedMethod>();
            instrumentedClassHash.put(classKey, instrumentedClassMethodsList);
        }
        logger.logNoMasking("Now registering Instrumented Method " + methodHashKey);
        instrumentedClassMethodsList.add(tm);
    }

    /**
     * Clears entries from the instrumentedMethodHash and instrumentedClassHash.
     *
     * @param className class name
     * @param loader the ClassLoader being used, could be null.
     */
    public void unRegisterInstrumentedMethods(String className, ClassLoader loader) {

        // Only the methods registered for this class are removed from the method hash.
        String classKey = getInstrumentedClassKey(className, loader);
        List<InstrumentedMethod> instrumentedClassMethodsList = instrumentedClassHash.get(classKey);
        if (instrumentedClassMethodsList != null) {
            for (InstrumentedMethod im : instrumentedClassMethodsList) {
                logger.log("Unregistering Instrumented Method " + im.getName());
                // Removes by im.name, which registerInstrumentedMethod set to the full method hash
                // key, so it matches the key used in the method hash.
                instrumentedMethodHash.remove(im.name);
            }
        }

        instrumentedClassHash.remove(classKey);
    }

    /**
     * Returns key into instrumentedClass Hash.
     *
     * @param className the class name
     * @param loader the ClassLoader being used for the class to be tagged, could be null.
     * @return String that is used to key into the ClassLoader based map
     */
    public String getInstrumentedClassKey(String className, ClassLoader loader) {
        // The loader is identified by its class name plus its hash code in hex, so two loaders
        // with equal hash codes share a key; the bootstrap loader (null) maps to "Boot".
        return className + ":"
                + (loader == null ? "Boot" : loader.getClass().getName() + "@" + Long.toHexString(loader.hashCode()));
    }

    /**
     * Returns true if the passed class/classloader combination has been instrumented.
     *
     * @param className the class name
     * @param loader the ClassLoader being used, could be null
     * @return true if we are instrumented
     */
    public boolean isClassInstrumented(String className, ClassLoader loader) {
        // True once any method of the class was registered, even if its method list is now empty,
        // until unRegisterInstrumentedMethods removes the key.
        return instrumentedClassHash.get(getInstrumentedClassKey(className, loader)) != null;
    }

    /**
     * Return the instrumented method hash.
     *
     * @return the instrumented method hash
     */
    public Map<String, InstrumentedMethod> getInstrumentedMethodHash() {
        return instrumentedMethodHash;
    }

    /**
     * Return the instrumented class hash.
     *
     * @return the instrumented class hash
     */
    public Map<String, List<InstrumentedMethod>> getInstrumentedClassHash() {
        return instrumentedClassHash;
    }

    /**
     * Per-method counters shared by entry and exit dispatch; latency and maxLatency are held in
     * nanoseconds and only converted to milliseconds for display.
     */
    public static class InstrumentedMethod {

        String name;
        AtomicLong calls;
        AtomicLong latency;
        AtomicLong maxLatency;
        AtomicLong exceededThreshold;
        boolean doTiming;

        InstrumentedMethod() {}

        InstrumentedMethod(String name, boolean doTiming) {
            this.name = name;
            this.doTiming = doTiming;
            calls = new AtomicLong();
            latency = new AtomicLong();
            maxLatency = new AtomicLong();
            exceededThreshold = new AtomicLong();
        }

        public void clear() {
            latency.set(0);
            maxLatency.set(0);
            calls.set(0);
            exceededThreshold.set(0);
        }

        public long getCalls() {
            return calls.get();
        }

        public long getLatency() {
            return latency.get();
        }

        public long getMaxLatency() {
            return maxLatency.get();
        }

        public String getName() {
            return name;
        }

        public long avgLatency() {
            // Integer division to milliseconds: 5 calls totalling 12,000,000 ns gives 12,000,000 /
            // 5,000,000 = 2 ms; averages under 1 ms show as 0.
            return calls.get() > 0 ? latency.get() / (calls.get() * NANO_CONVERT) : 0;
        }

        public long getExceededThreshold() {
            return exceededThreshold.get();
        }

        @Override
        public String toString() {
            if (doTiming) {
                return name + "     Calls==> " + calls + " ExceededThreshold=> " + exceededThreshold.get()
                        + ", AvgLatency==> " + avgLatency() + " ms TotalLatency==> " + (latency.get() / NANO_CONVERT)
                        + " ms MaxLatency==> " + (maxLatency.get() / NANO_CONVERT) + " ms";
            } else {
                return name + "     Calls==> " + calls;
            }
        }
    }

    /**
     * Wraps the thrown exception so an exit handler receives it in place of the return value when
     * doReturnException is set.
     */
    static class ReturnException {
        final Throwable exception;

        ReturnException(Throwable exception) {
            this.exception = exception;
        }
        
        public Throwable getException() {
            return exception;
        }

    }

    private boolean doReturnException = false;

    /**
     * Set if this handler will return exception as rule return value.
     *
     * @param inDoReturnException true if handler will return exception
     */
    public void setDoReturnException(boolean inDoReturnException) {
        doReturnException = inDoReturnException;
    }

    /**
     * Plain volatile fields incremented with ++, so concurrent calls can lose counts; these totals
     * are approximate.
     */
    private volatile long entryCalls;
    private volatile long exitCalls;
    private volatile long handlerEntryCalls;
    private volatile long handlerExitCalls;

    public long getEntryCalls() {
        return entryCalls;
    }

    public long getExitCalls() {
        return exitCalls;
    }

    public long getHandlerEntryCalls() {
        return handlerEntryCalls;
    }
    
    public long getHandlerExitCalls() {
        return handlerExitCalls;
    }

    public boolean isOrSetReentrant(String key) {
        // Marks the key on the current thread and reports whether it was already marked; callers
        // must pair a false result with clearReentrant, or later calls on this thread will all
        // look reentrant.
        if (bootUtils.getThreadObject(key, false) != null) {
            return true;
        }
        bootUtils.setThreadObject(key, key);
        return false;
    }

    public void clearReentrant(String key) {
        // Passing true to getThreadObject is used here to remove the marker set by
        // isOrSetReentrant.
        bootUtils.getThreadObject(key, true);
    }

    private boolean enableInstrumentationCalls = true;
    private boolean canEnableInstrumentationCalls = true;

    public boolean isInstrumentationEnabled() {
        return enableInstrumentationCalls;
    }

    /**
     * Enable or Disable the Instrumentation Calls if permitted by the system properties.
     */
    public void enableInstrumentation(boolean enabled) {

        if (!canEnableInstrumentationCalls) {
            logger.log("Instrumentation Calls cannot be enabled due to System Property...");
            return;
        }

        this.enableInstrumentationCalls = enabled;
        logger.log(false, "Multi-Tenant Agent instrumentation is now " + (enabled ? "enabled" : "disabled"));
    }

    private AtomicLong selfMonitoringEvents = new AtomicLong();

    private static MethodEntryAndExit methodEntryAndExit = null;

    /**
     * Nanoseconds per millisecond.
     */
    private static final long NANO_CONVERT = 1000000l;

    public static String getStackTrace(final Throwable throwable) {
        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw);
        throwable.printStackTrace(pw);
        return sw.toString();
    }

    private String getArgInfo(Object arg) {

        String argInfo = null;

        if (arg == null) {
            argInfo = "null";
        } else {
            argInfo = arg.getClass().getName() + ":" + arg.toString();
        }

        return argInfo;
    }

    private String packageArgs(Object args[], Object returnVal, boolean isEntry) {
        StringBuilder argsBuf = new StringBuilder();

        // Exit dumps list the return value before the arguments; arguments are numbered from 1.
        if (!isEntry) argsBuf.append("ReturnValue: " + getArgInfo(returnVal) + "\n");
            
        for (int i = 0; i < args.length; i++) {
            argsBuf.append("Argument " + (i + 1) + ": " + getArgInfo(args[i]) + "\n");
        }
        return argsBuf.toString();
    }

    public void setAllowThisHandlerExceptionClassName(String className) {
        this.allowThisHandlerExceptionClassName = className;
    }
    
    /**
     * Invoked by Byte Code Transforms to Self Monitor Method Entry
     * 
     * @param inst Instance (this) - null for statics
     * @param clazz Class
     * @param args Methods Arguments
     * @param className Class Name
     * @param method Method Name
     * @param signature Signature
     * @param ruleId Rule ID
     * @param instrumentationIdKey Unique rule/class/method marker
     */
    public static void methodEntryControl(Object inst, Class clazz, Object args[], String className, String method,
            String signature, String ruleId, String instrumentationIdKey) {
        try {
            methodEntryAndExit._methodEntryControl(inst, clazz, args, className, method, signature,
                    ruleId, instrumentationIdKey);
        } catch (Throwable tt) {
            // Rethrown only when the thrown class name contains the configured text, so a handler
            // can deliberately abort the instrumented call; every other failure is logged and
            // swallowed so the host method keeps running.
            if (tt.getClass().getName().contains(methodEntryAndExit.allowThisHandlerExceptionClassName) ) {
                throw tt;
            }
            Logger.getLogger().logError(false, "Exception Logged in the Entry Handler: " + tt + "  , stack: " + getStackTrace(tt));
        }
    }

    /**
     * Entry that executes the registered handlers and self monitors their latency.
     *
     * @param inst Instance (this) - null for statics
     * @param clazz Class
     * @param args Methods Arguments
     * @param className Class Name
     * @param method Method Name
     * @param signature Signature
     * @param ruleId Rule ID
     * @param instrumentationIdKey Unique rule/class/method marker
     */
    private void _methodEntryControl(Object inst, Class clazz, Object args[], String className, String method,
            String signature, String ruleId, String instrumentationIdKey) {
        // As this will execute per call, optimize, optimize, optimize !!!
        if (!enableInstrumentationCalls || !controller.isAgentStarted()) {
            return;
        }

        List<InstrumentationInfo> instrumentationInfoList = instrumentationInfoHash.get(instrumentationIdKey);
        if (instrumentationInfoList == null) {
            return;
        }
        for (InstrumentationInfo instrumentationInfo : instrumentationInfoList) {
            for (MethodHandlerRegistry.MethodHandler methodHandler : instrumentationInfo.handlerList) {

                // A start stamp of 0 means timing is off, and later steps skip latency accounting
                // on that value.
                long startStamp = (controller.doTiming() ? System.nanoTime() : 0);

                if (controller.isDebug()) {
                    logger.logDebug(false,
                            "methodEntryControl call for " + className + ":" + method + ":" + signature + " : "
                                    + methodHandler.getClass().getName() + "\n" + packageArgs(args, null, true));
                }

                InstrumentedMethod im = null;
                // The key uses the loader of clazz, which must match the loader passed at
                // registration, or the lookup misses and only an error is logged.
                String methodHashKey = getMethodHashKey(className, method, signature, clazz.getClassLoader());
                
                im = instrumentedMethodHash.get(methodHashKey);
                if (im != null)
                    im.calls.incrementAndGet();
                else
                    logger.logError(false,
                            "Can't find instrumented method hash in entry for " + className + ":" + method + ":"
                                    + signature + ":" + clazz.getClassLoader() + ",  MethodKey: " + methodHashKey + " in methodEntryControl");

                methodHandler.updateCalls(true);

                methodHandler.handlerEntry(inst, args, className, method, signature, ruleId);

                // Latency covers only this one handler's handlerEntry call (plus the debug log and
                // lookup), not the instrumented method itself.
                if ((im != null) && (startStamp != 0)) {
                    long latency = (System.nanoTime() - startStamp);
                    im.latency.addAndGet(latency);
                    boolean exceededThreshold = (latency > selfMonitoringLatencyThresholdNano);
                    if (exceededThreshold) 
                        im.exceededThreshold.incrementAndGet();
                    // Check-then-set on maxLatency is not atomic, so a concurrent larger value can
                    // be overwritten; the warning is logged only when a new maximum also exceeds
                    // the threshold.
                    if (latency > im.maxLatency.get()) {
                        im.maxLatency.set(latency);
                        if (exceededThreshold) {
                            selfMonitoringEvents.incrementAndGet();
                            logger.logWarning(true, "Self Monitoring Handler Event ("
                                    + (latency / NANO_CONVERT) + " ms) for handler entry for handler "
                                    + methodHandler.getClass().getSimpleName() + ", intercepting " + className
                                    + "." + method + ", average latency is: " + calcLatency(im) + " ms, calls: "
                                    + im.calls.get() + ", exceeding thresholds: " + im.exceededThreshold);
                        }
                    }
                }
                instrumentationInfo.entryCalls.incrementAndGet();
                handlerEntryCalls++;
            }
        }
        entryCalls++;
    }

    /**
     * Invoked by Byte Code Transforms to Self Monitor Method Exit
     * 
     * @param returnVal  return value
     * @param t throwable
     * @param inst Instance (this) - null for statics
     * @param clazz Class
     * @param args Methods Arguments
     * @param className Class Name
     * @param method Method Name
     * @param signature Signature
     * @param ruleId Rule ID
     * @param instrumentationIdKey Unique rule/class/method marker
     */
    public static void methodExitControl(Object returnVal, Throwable t, Object inst, Class clazz, Object args[],
            String className, String method, String signature, String ruleId, String instrumentationIdKey) {
        try {
            methodEntryAndExit._methodExitControl(returnVal, t, inst, clazz, args, className, method,
                    signature, ruleId, instrumentationIdKey);
        } catch (Throwable tt) {
            // Same rule as on entry: only exceptions whose class name contains the configured text
            // escape to the instrumented method; everything else is logged.
            if (tt.getClass().getName().contains(methodEntryAndExit.allowThisHandlerExceptionClassName) ) {
                throw tt;
            }
            Logger.getLogger().logError(false, "Exception Logged in the Exit Handler: " + tt + "  , stack: " + getStackTrace(tt));
        }
    }

    /**
     * Exit that executes the registered handlers and self monitors their latency.
     * 
     * @param returnVal  return value
     * @param t throwable
     * @param inst Instance (this) - null for statics
     * @param clazz Class
     * @param args Methods Arguments
     * @param className Class Name
     * @param method Method Name
     * @param signature Signature
     * @param ruleId Rule ID
     * @param instrumentationIdKey Unique rule/class/method marker
     */
    private void _methodExitControl(Object returnVal, Throwable t, Object inst, Class clazz, Object args[],
            String className, String method, String signature, String ruleId, String instrumentationIdKey) {
        // As this will execute per call, optimize, optimize, optimize !!!
        if (!enableInstrumentationCalls || !controller.isAgentStarted()) {
            return;
        }

        List<InstrumentationInfo> instrumentationInfoList = instrumentationInfoHash.get(instrumentationIdKey);
        if (instrumentationInfoList == null) {
            return;
        }
        for (InstrumentationInfo instrumentationInfo : instrumentationInfoList) {
            for (MethodHandlerRegistry.MethodHandler methodHandler : instrumentationInfo.handlerList) {

                long startStamp = (controller.doTiming() ? System.nanoTime() : 0);

                if (controller.isDebug()) {
                    logger.logDebug(false,
                            "methodExitControl call for " + className + ":" + method + ":" + signature + " : "
                                    + methodHandler.getClass().getName() + "\n" + packageArgs(args, returnVal, false));
                }

                // Return exception as rule return value
                if (doReturnException && t != null) 
                    returnVal = new ReturnException(t);
                    
                methodHandler.updateCalls(false);

                methodHandler.handlerExit(returnVal, inst, args, className, method, signature, ruleId);

                // Unlike entry, calls is counted on exit only when timing is on, so with timing on
                // each invocation adds two to calls.
                if (startStamp != 0) {
                    String methodHashKey = getMethodHashKey(className, method, signature, clazz.getClassLoader());
                    InstrumentedMethod im = instrumentedMethodHash.get(methodHashKey);
                    
                    if (im != null) {
                        im.calls.incrementAndGet();

                        long latency = (System.nanoTime() - startStamp);
                        im.latency.addAndGet(latency);
                        boolean exceededThreshold = (latency > selfMonitoringLatencyThresholdNano);
                        if (exceededThreshold) 
                            im.exceededThreshold.incrementAndGet();
                        if (latency > im.maxLatency.get()) {
                            im.maxLatency.set(latency);
                            if (exceededThreshold) {
                                selfMonitoringEvents.incrementAndGet();
                                logger.logWarning(true, "Self Monitoring Handler Event ("
                                        + (latency / NANO_CONVERT) + " ms) for handler exit for handler "
                                        + methodHandler.getClass().getSimpleName() + ", intercepting " + className
                                        + "." + method + ", average latency is: " + calcLatency(im) + " ms, calls: "
                                        + im.calls.get() + ", exceeding thresholds: " + im.exceededThreshold);
                            }
                        }
                    } else {
                        logger.logError(false, "Can't find instrumented method hash in exit for " + className + ":"
                                + method + ":" + signature + ":" + clazz.getClassLoader()
                                + ",  MethodKey: " + methodHashKey + " in methodEntryControl");
                    }
                }

                instrumentationInfo.exitCalls.incrementAndGet();
                handlerExitCalls++;
            }
        }
        exitCalls++;
    }

    /**
     * Returns the average latency in milliseconds.
     * 
     * @param im InstrumentedMethod
     * @return long latency
     */
    private long calcLatency(InstrumentedMethod im) {
        // Returns whole milliseconds: 3 calls totalling 9,000,000 ns gives 3 ms; 0 when there have
        // been no calls.
        if (im.calls.get() == 0)
            return 0;
        return (im.latency.get() / im.calls.get() / NANO_CONVERT);
    }

    public long getSelfMonitoringEvents() {
        return selfMonitoringEvents.get();
    }
    
    /**
     * Transforms and redefines an anonymous class; before Java 9 the wrapped define method is invoked
     * first to create the class.
     * @param clazz Native class
     * @param args Arguments from defineAnonymousClass()
     * @param inst 'this'
     * @param className class name
     * @param method method name (defineAnonymousClass in this case)
     * @return the class (also when its transform fails), or null if it could not be defined
     */
     public static Class hookedDefineAnonymousClassToTransform(Class clazz, Object[] args, Object inst, String className, String method) {
         // Looks up the helper on every call rather than caching it.
         return Controller.getController().getPicoInstance(SpecializedInstrumentationHelper.class).hookedDefineAnonymousClassToTransform(clazz, args, inst, className, method);
     }

     /**
      * Forwards a class definition from a class loader hook to the registered callback.
      */
     public static void classDefinitionFakeRetransformCallFromClassLoader(Object clazz, Object name, Object bytes) {
         // Forwards to the helper; a callback that was never set makes the helper throw a
         // NullPointerException, which it does not catch.
         Controller.getController().getPicoInstance(SpecializedInstrumentationHelper.class).classDefinitionFakeRetransformCallFromClassLoader(clazz, name, bytes);
     }
}
