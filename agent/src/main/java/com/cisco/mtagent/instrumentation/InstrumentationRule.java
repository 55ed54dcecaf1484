/*
 * Holds one instrumentation rule: which classes and methods to match, which handlers to attach,
 * and what entry, exit and catch code to add. The constructor normalizes the class name, builds
 * the exclude list, registers method profiles keyed by method name plus signature, gets handlers
 * from the MethodHandlerRegistry, and updates the immediate class list. At transform time,
 * getMatchingHandlers joins the handlers found by name and signature with those found by method
 * annotation. The entry and exit counters and the instrumented-method list hold statistics that
 * toString reports and clearStats resets.
 */
package com.cisco.mtagent.instrumentation;

import com.cisco.mtagent.boot.Controller;
import com.cisco.mtagent.boot.instrumentation.SpecializedInstrumentationHelper;
import com.cisco.mtagent.boot.logging.Logger;
import com.cisco.mtagent.boot.registry.MethodHandlerRegistry;
import com.cisco.mtagent.boot.registry.MethodHandlerRegistry.MethodHandler;
import com.cisco.mtagent.boot.registry.MethodHandlerRegistry.ProxyMethodHandler;
import com.cisco.mtagent.boot.registry.TenantRegistry.AgentTenant;
import com.cisco.mtagent.core.AgentPicoContainer;
import com.cisco.mtagent.utils.AnnotationUtils;

import java.lang.annotation.Annotation;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import javassist.CtBehavior;
import javassist.CtClass;
import javassist.CtMethod;

import lombok.AccessLevel;
import lombok.Getter;

/**
 * Lombok makes getters for every field except the three marked AccessLevel.NONE.
 */
@Getter
public class InstrumentationRule {

    /**
     * Keeps the name without the "annotate:" prefix but still with a leading "@" for regex rules.
     */
    private final String className;
    private static final String ANNOTATE_HEADER = "annotate:";
    /**
     * Names of methods this rule has instrumented; incrementInstrumentedMethods keeps each name
     * only once.
     */
    private final List<String> instrumentedMethodList = new ArrayList<String>();
    /**
     * Keys are method name plus signature. A "*" signature matches any signature, and annotation
     * entries use "annotate:" plus the annotation type name as the method part.
     */
    private Map<String, MethodProfile> methodProfileHash;
    private String id;
    private boolean load;
    private boolean isInterface;
    private boolean addCatch;
    private boolean addEntry;
    private boolean addExit;
    private String orCondition;
    private String andCondition;
    private String entryCode;
    private String exitCode;
    private boolean isDelegate;
    private boolean isProxy;
    private String loadJar;
    private List<MethodHandler> methodHandlerList;
    /**
     * Weak references let the garbage collector reclaim these interface classes even though the
     * rule still lists them.
     */
    private List<WeakReference<Class>> interfaceClassList;
    private Pattern classMatchPattern;
    /**
     * Each element is either a compiled Pattern (from an entry starting with "@") or a plain
     * String.
     */
    private List<Object> excludeClassNameInfo;
    private boolean isClassAnnotated;
    /**
     * Cumulative counters that toString reports and clearStats sets back to zero.
     */
    private AtomicLong entryCalls;
    private AtomicLong exitCalls;
    private AgentTenant agentTenant;
    private boolean immediate;
    private Object customObj;
    @Getter(AccessLevel.NONE)
    private final Logger logger;
    @Getter(AccessLevel.NONE)
    private final Controller controller;
    @Getter(AccessLevel.NONE)
    private final String NEVER_MATCH = "NeverNeverMatch";

    public InstrumentationRule(Controller controller, Logger logger, AgentTenant agentTenant,
            String className, String excludeClassNames, String methodName,
            String signature, String id, String[] handlerNames, String orCondition,
            String andCondition, boolean load, String loadJar, boolean isInterface,
            boolean isProxy, boolean isDelegate, boolean addCatch, boolean addEntry,
            boolean addExit, boolean immediate, String entryCode, String exitCode,
            Object customObj) throws Exception {
        this.logger = logger;
        this.controller = controller;
        // Proxy rules get sentinel names, so their own class and method names are never used for
        // matching.
        if (isProxy) {
            className = NEVER_MATCH;
            methodName = NEVER_MATCH;
        }
        if (className.startsWith(ANNOTATE_HEADER)) {
            isClassAnnotated = true;
            className = className.substring(ANNOTATE_HEADER.length());
        }
        this.className = className;
        if (className.startsWith("@")) {
            className = className.substring(1);
            classMatchPattern = Pattern.compile(className);
            // A regex class name cannot be combined with the interface flag; the constructor fails
            // with a RuntimeException.
            if (isInterface) {
                throw new RuntimeException("We have a rule marked interface, and it has regex expression for a class...");
            }
        }
        if (excludeClassNames != null) {
            excludeClassNameInfo = new ArrayList<Object>();
            // Entries are split on commas without trimming. For example, "@.*Test,Foo" gives a
            // Pattern ".*Test" and the String "Foo", while "A, B" keeps a leading space in " B".
            String[] excludeClassNamesMatch = (excludeClassNames.indexOf(",") >= 0) ? excludeClassNames.split(",") : new String[]{excludeClassNames};
            for (String excludeClassName : excludeClassNamesMatch) {
                if (excludeClassName != null && excludeClassName.startsWith("@")) {
                    excludeClassNameInfo.add(Pattern.compile(excludeClassName.substring(1)));
                } else {
                    excludeClassNameInfo.add(excludeClassName);
                }
            }
        }
        this.agentTenant = agentTenant;
        this.id = id;
        this.load = load;
        this.isDelegate = isDelegate;
        this.isProxy = isProxy;
        this.isInterface = isInterface;
        this.addCatch = addCatch;
        this.addEntry = addEntry;
        this.addExit = addExit;
        this.immediate = immediate;
        this.orCondition = orCondition;
        this.andCondition = andCondition;
        this.entryCode = entryCode;
        this.exitCode = exitCode;
        this.loadJar = loadJar;
        this.customObj = customObj;
        // remove extra spaces from handlers
        for (int i = 0; i < handlerNames.length; i++) {
            handlerNames[i] = handlerNames[i].trim();
        }
        entryCalls = new AtomicLong();
        exitCalls = new AtomicLong();
        addMethodToClass(methodName, signature, handlerNames);
        // A delegate rule keeps only the shared proxy handler in its list. The real handler names
        // are linked to the proxy for this tenant, jar, rule and id.
        if (isDelegate) {
            MethodHandler proxyMethodHandler = AgentPicoContainer.getInstance(MethodHandlerRegistry.class).getProxyMethodHandler();
            methodHandlerList = new ArrayList<MethodHandler>();
            methodHandlerList.add(proxyMethodHandler);
            ((ProxyMethodHandler) proxyMethodHandler).associateDelegateMethodHandlerWithProxy(
                    agentTenant, handlerNames, loadJar, this, id);
        } else {
            methodHandlerList = AgentPicoContainer.getInstance(MethodHandlerRegistry.class).createMethodHandlersOnRuleCreation(handlerNames,
                    agentTenant, isProxy, isDelegate);
        }
        SpecializedInstrumentationHelper specializedInstrumentationHelper = AgentPicoContainer.getInstance(SpecializedInstrumentationHelper.class);
        // Looked up reflectively and handed to the helper; if the method does not exist,
        // NoSuchMethodException propagates out of the constructor.
        Method m = SpecializedInstrumentation.class.getDeclaredMethod("enableClassDefinitionFakeRetransformCallbackHookInClassLoader");
        // Uses the local className, which for a regex rule no longer has its leading "@".
        specializedInstrumentationHelper.addOrRemoveImmediateClassList(className, immediate, m, AgentPicoContainer.getInstance(SpecializedInstrumentation.class));
    }

    /**
     * Builds an HTML fragment with "<br>" separators. Interface classes that have already been
     * collected are skipped, and "NotInstrumented!!!" appears when no method has been recorded.
     */
    @Override
    public String toString() {
        StringBuilder sbuf = new StringBuilder();
        sbuf.append("<br>Tenant: " + agentTenant.getName());
        sbuf.append("<br>Classname: " + className);
        sbuf.append("<br>Id: " + id);
        sbuf.append("<br>ClassAnnotation: " + isClassAnnotated);
        sbuf.append("<br>Interface: " + isInterface);
        if (interfaceClassList != null) {
            for (WeakReference<Class> interfaceC : interfaceClassList) {
                Class cl = interfaceC.get();
                if (cl != null) {
                    sbuf.append("<br>" + cl.getName() + "==> " + controller.getObjectString(cl));
                }
            }
        }
        if (methodProfileHash != null) {
            for (String method : methodProfileHash.keySet()) {
                sbuf.append("<br>" + methodProfileHash.get(method));
            }
        }
        sbuf.append("<br>Load: " + load);
        sbuf.append("<br>Delegate: " + isDelegate);
        sbuf.append("<br>Proxy: " + isProxy);
        sbuf.append("<br>AddCatch: " + addCatch);
        sbuf.append("<br>AddEntry: " + addEntry);
        sbuf.append("<br>AddExit: " + addExit);
        // The or and and conditions are both printed under the same "Condition" label, in that
        // order.
        sbuf.append("<br>Condition: " + orCondition);
        sbuf.append("<br>Condition: " + andCondition);
        sbuf.append("<br>EntryCode: " + entryCode);
        sbuf.append("<br>ExitCode: " + exitCode);
        if (excludeClassNameInfo != null) {
            for (Object obj : excludeClassNameInfo) {
                sbuf.append("<br>ExcludeClass;: " + obj);
            }
        }
        sbuf.append("<br>EntryCalls: " + entryCalls.get());
        sbuf.append("<br>ExitCalls: " + exitCalls.get());
        StringBuilder methodBuf = new StringBuilder();
        for (String name : instrumentedMethodList) {
            methodBuf.append("<br>" + name);
        }
        sbuf.append("<br>InstrumentedMethods: " + ((methodBuf.length() > 0) ? methodBuf.toString() : "NotInstrumented!!!"));
        return sbuf.toString();
    }

    /**
     * Two rules are compatible when their catch, entry and exit flags and their entry and exit
     * code are equal; Objects.equals treats two nulls as equal. Class, methods, handlers and
     * conditions are not compared.
     */
    boolean isCompatibleInstrumentation(InstrumentationRule ir) {
        return ir.addCatch == this.addCatch
                && ir.addEntry == this.addEntry
                && ir.addExit == this.addExit
                && Objects.equals(ir.entryCode, this.entryCode)
                && Objects.equals(ir.exitCode, this.exitCode);
    }

    /**
     * One method and signature pattern together with the handler names attached to it; it is
     * stored in methodProfileHash.
     */
    static class MethodProfile {

        final String methodName;
        final String signatureName;
        final String[] handlerNames;

        MethodProfile(String methodName, String signatureName, String[] handlerNames) {
            this.methodName = methodName;
            this.signatureName = signatureName;
            this.handlerNames = handlerNames;
        }

        @Override
        public String toString() {
            StringBuilder sbuf = new StringBuilder();
            sbuf.append("Method: " + methodName + ",    Signature: " + signatureName + ",    Handler: " + getHandlers(handlerNames));
            return sbuf.toString();
        }

        /**
         * Joins handler names with ", ". For example, {"a","b"} becomes "a, b", and an empty array
         * becomes "".
         */
        private String getHandlers(String[] handlerNames) {
            StringBuilder sbuf = new StringBuilder();
            for (String handler : handlerNames) {
                if (sbuf.length() > 0) {
                    sbuf.append(", ");
                }
                sbuf.append(handler);
            }
            return sbuf.toString();
        }
    }

    /**
     * Plain concatenation with no separator, so "run" with "()V" gives the key "run()V" and "run"
     * with "*" gives "run*".
     */
    private String getKey(String methodName, String signature) {
        return methodName + signature;
    }

    /**
     * Registers the cross product of comma-separated names and signatures. For example, "get,set"
     * with "*" stores the keys "get*" and "set*", both sharing the same handlerNames array.
     * Putting a key again replaces the earlier profile.
     */
    public void addMethodToClass(String methodName, String signature, String[] handlerNames) {
        if (methodProfileHash == null) {
            methodProfileHash = new HashMap<String, MethodProfile>();
        }
        // Allow for comma separated listed in method and signature
        String[] methodNames = (methodName.indexOf(",") >= 0) ? methodName.split(",") : new String[]{methodName};
        String[] signatures = (signature.indexOf(",") >= 0) ? signature.split(",") : new String[]{signature};
        for (String method : methodNames) {
            for (String sig : signatures) {
                methodProfileHash.put(getKey(method, sig), new MethodProfile(method, sig, handlerNames));
            }
        }
    }

    /**
     * Resets only the statistics; profiles, handlers and patterns stay as they are.
     */
    public void clearStats() {
        instrumentedMethodList.clear();
        entryCalls.set(0);
        exitCalls.set(0);
    }

    /**
     * A linear contains check keeps the list free of duplicates.
     */
    public void incrementInstrumentedMethods(String name) {
        if (!instrumentedMethodList.contains(name)) {
            instrumentedMethodList.add(name);
        }
    }

    /**
     * Returns null when nothing matches. Otherwise the list holds the name and signature handlers
     * first, then the annotation handlers, and a name found both ways appears twice.
     */
    public List<String> getMatchingHandlers(CtClass cl, CtBehavior method) {
        List<String> handlerNamesList = null;
        String handlerNames[] = getHandlerForMethodNameAndSignature(method.getName(), method.getSignature());
        if (handlerNames != null) {
            handlerNamesList = addNamesToList(handlerNamesList, handlerNames);
        }
        handlerNames = getHandlerForMethodAnnotations(method, cl);
        if (handlerNames != null) {
            handlerNamesList = addNamesToList(handlerNamesList, handlerNames);
        }
        return handlerNamesList;
    }

    private List<String> addNamesToList(List<String> handlerNamesList, String handlerNames[]) {
        if (handlerNamesList == null) {
            handlerNamesList = new ArrayList<String>();
        }
        for (String handlerName : handlerNames) {
            handlerNamesList.add(handlerName);
        }
        return handlerNamesList;
    }

    /**
     * Tries the exact signature first and falls back to the "*" wildcard entry for the same method
     * name.
     */
    private String[] getHandlerForMethodNameAndSignature(String currentMethodName, String currentMethodSignature) {
        MethodProfile mp = methodProfileHash.get(getKey(currentMethodName, currentMethodSignature));
        if (mp == null) {
            mp = methodProfileHash.get(getKey(currentMethodName, "*"));
        }
        if (mp == null) {
            return null;
        }
        return mp.handlerNames;
    }

    /**
     * Matches the first declared method with the same name, whatever its signature. Constructors
     * and inherited methods are not among getDeclaredMethods, so they return null.
     */
    private String[] getHandlerForMethodAnnotations(CtBehavior element, CtClass cl) {
        MethodProfile mp = null;
        try {
            CtMethod[] methods = cl.getDeclaredMethods();
            CtMethod thisMethod = null;
            for (CtMethod m : methods) {
                if (m.getName().equals(element.getName())) {
                    thisMethod = m;
                    break;
                }
            }
            if (thisMethod == null) {
                return null;
            }
            // The first annotation that has an "annotate:" profile wins; the annotation is
            // recorded in AnnotationUtils before its handlers are returned.
            for (Object annotation : thisMethod.getAnnotations()) {
                Annotation javaAnnotation = (Annotation) annotation;
                String key = getKey(ANNOTATE_HEADER + javaAnnotation.annotationType().getName(), "*");
                mp = methodProfileHash.get(key);
                if (mp != null) {
                    // Remember the matched annotation for this method
                    AgentPicoContainer.getInstance(AnnotationUtils.class).setAnnotationHash(cl.getName(), element.getName(), element.getSignature(),
                            javaAnnotation);
                    return mp.handlerNames;
                }
            }
        } catch (Exception e) {
            logger.log(false, "Could not find annotation class " + cl.getName() + " and method  " + element.getName()
                    + " ,Error: " + e);
            return null;
        }
        return null;
    }

    /**
     * Only classes whose name exactly equals className are recorded, so a regex rule starting with
     * "@" finds none here.
     */
    public void findInterfaceClassesFromLoadedOrBoot(Class[] newClasses) {
        WeakReference<Class> foundClass = null;
        for (Class cl : newClasses) {
            if (cl.getName().equals(className)) {
                if (interfaceClassList == null) {
                    interfaceClassList = new ArrayList<WeakReference<Class>>();
                }
                interfaceClassList.add(new WeakReference<Class>(cl));
                try {
                    // Initializes the class through the boot class loader's parent; any failure is
                    // swallowed, and the weak reference stays added.
                    Class.forName(className, true, controller.getBootClassLoaderParent());
                    logger.log(false, "Preloaded Interface Class " + className);
                } catch (Exception e) {
                }

            }
        }
    }
}
