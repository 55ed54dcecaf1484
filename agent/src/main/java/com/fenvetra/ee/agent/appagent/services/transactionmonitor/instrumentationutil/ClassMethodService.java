/*
 * Answers class and method browsing queries against the classes the JVM has loaded, reporting
 * which of them are instrumented. A snapshot of loaded classes is taken from the BCI engine's
 * Instrumentation at construction. Only refreshClasses replaces that snapshot, and getClassInfo
 * calls it first; the package, class, interface, annotation and method queries scan whatever
 * snapshot is current. Class queries filter names through excludeClass and optional string
 * matchers, and flag each hit with its instrumented state from InstrumentationTracker. Method
 * queries reflect over a class's declared methods and test each one against the transformation
 * rules recorded for that class. Result sizes are capped by limits read from the BCI engine, and
 * hitting a cap is reported as truncation.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.instrumentationutil;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationTracker;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AClassTransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.MethodInfo;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.AgentReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.ee.controller.api.dto.transientoperations.ClassBrowseInfo;
import com.fenvetra.ee.controller.api.dto.transientoperations.ClassBrowseOperationResult;
import com.fenvetra.ee.controller.api.dto.transientoperations.ClassMethodBrowserConfig;
import com.fenvetra.ee.controller.api.dto.transientoperations.MethodBrowseInfo;
import com.fenvetra.ee.controller.api.dto.transientoperations.MethodBrowseOperationResult;
import com.fenvetra.ee.util.dtobootimpl.POJOMatchTypeBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;
import com.fenvetra.ee.util.string.StringOperations;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class encapsulates logic to browse classes and get method information for a class
 *
 */
public class ClassMethodService {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.transientevent.bt.ClassMethodService");

    //Default package depth to be used for super packages
    private static final int DEFAULT_PACKAGE_DEPTH = 3;
    /**
     * Name prefixes that excludeClass always rejects. "[" catches array classes, whose JVM names
     * start with that character; the second prefix keeps the agent's own classes out of every
     * listing that goes through excludeClass. The static block below fills this set once, and
     * afterwards it is only read.
     */
    private static Set<StringMatchBoot> classExcludes = new HashSet<StringMatchBoot>();
    static {
        classExcludes.add(new StringMatchBoot(StringMatchBootType.STARTSWITH, "["));
        classExcludes.add(new StringMatchBoot(StringMatchBootType.STARTSWITH, "com.fenvetra"));
    }

    /**
     * Maps short keys to a class, interface or annotation name, plus how a class must relate to
     * it: implement it, inherit from it, or carry it as an annotation. Inside getClassInfo, a
     * local variable with the same name hides this map.
     */
    private static Map<String, ClassMapping> matchType = new HashMap<String, ClassMapping>();
    static {
        matchType.put("statement", new ClassMapping("java.sql.Statement", POJOMatchTypeBoot.IMPLEMENTS_INTERFACE));
        matchType.put("pstatement", new ClassMapping("java.sql.PreparedStatement", POJOMatchTypeBoot.IMPLEMENTS_INTERFACE));
        matchType.put("cstatement", new ClassMapping("java.sql.CallableStatement", POJOMatchTypeBoot.IMPLEMENTS_INTERFACE));
        matchType.put("connection", new ClassMapping("java.sql.Connection", POJOMatchTypeBoot.IMPLEMENTS_INTERFACE));
        matchType.put("datasource", new ClassMapping("javax.sql.DataSource", POJOMatchTypeBoot.IMPLEMENTS_INTERFACE));
        matchType.put("servlet", new ClassMapping("javax.servlet.http.HttpServlet", POJOMatchTypeBoot.INHERITS_FROM_CLASS));
        matchType.put("servletfilter", new ClassMapping("javax.servlet.Filter", POJOMatchTypeBoot.IMPLEMENTS_INTERFACE));

        matchType.put("ejb3slsb", new ClassMapping("javax.ejb.Stateless", POJOMatchTypeBoot.HAS_CLASS_ANNOTATION));
        matchType.put("ejb3sfsb", new ClassMapping("javax.ejb.Stateful", POJOMatchTypeBoot.HAS_CLASS_ANNOTATION));
        matchType.put("ejb3mdb", new ClassMapping("javax.ejb.MessageDriven", POJOMatchTypeBoot.HAS_CLASS_ANNOTATION));
        matchType.put("ejb3entity", new ClassMapping("javax.ejb.Entity", POJOMatchTypeBoot.HAS_CLASS_ANNOTATION));

        matchType.put("ejb2session", new ClassMapping("javax.ejb.SessionBean", POJOMatchTypeBoot.IMPLEMENTS_INTERFACE));
        matchType.put("ejb2entity", new ClassMapping("javax.ejb.EntityBean", POJOMatchTypeBoot.IMPLEMENTS_INTERFACE));
        matchType.put("ejb2mdb", new ClassMapping("javax.ejb.MessageDrivenBean", POJOMatchTypeBoot.IMPLEMENTS_INTERFACE));

    }

    /**
     * Supplies the Instrumentation used for the class snapshot, as well as the class and method
     * reporting limits.
     */
    private final IBCIEngineService bciEngine;

    /**
     * Used only for the node ID stamped on every ClassBrowseInfo.
     */
    private final IConfigurationChannel configurationChannel;

    /**
     * Snapshot of loaded classes shared by every query method. It can hold several classes with
     * the same name from different class loaders, and it goes stale as new classes load until
     * refreshClasses replaces it.
     */
    private Class[] allClasses;

    public ClassMethodService(IBCIEngineService bciEngine, IConfigurationChannel configurationChannel) {
        this.configurationChannel = configurationChannel;
        this.bciEngine = bciEngine;
        // Taking the snapshot here makes the service usable at once, but later only getClassInfo
        // refreshes it on its own.
        this.allClasses = bciEngine.getInstrumentation().getAllLoadedClasses();
    }

    public void refreshClasses(){
        this.allClasses = bciEngine.getInstrumentation().getAllLoadedClasses();
    }

    /**
     * Returns a set of unique packages up to a certain depth.
     * For example, if package is com.foo.b.c, and depth is 3, it returns com.foo.b
     */
    public Set<String> listAllPackages(int depth, boolean useFilter, StringMatchBoot packageFilter){
        // Zero selects the default depth of 3; any other value, including a negative one, is
        // passed on unchanged.
        if(depth == 0){
            depth = DEFAULT_PACKAGE_DEPTH;
        }
        // The set keeps each prefix once however many classes share it, so the result size counts
        // distinct prefixes, not classes.
        Set<String> packageList = new HashSet<String>();
        for(Class clazz : allClasses){
            // Classes whose name does not match a non-null packageFilter are skipped, and with
            // useFilter set, names starting with "org" are skipped too; array classes and agent
            // classes are always skipped.
            if(excludeClass(clazz , useFilter) || (null != packageFilter && !packageFilter.matchString(clazz.getName()))){
                continue;
            }
            String packagePrefix = StringOperations.getFirstNSegmentName(clazz.getName(), depth, '.');
            packageList.add(packagePrefix);
        }
        return packageList;
    }

    /**
     * Returns a list of classes and if they are instrumented or not
     */
    public Map<String, Boolean> listClasses(String packagePrefix, StringMatchBoot matcher){
        Map<String, Boolean> classList = new HashMap<String, Boolean>();
        // An empty prefix returns an empty map rather than every class. The prefix is a plain
        // string prefix, so "com.foo" also matches classes in com.foobar.
        if(StringOperations.isEmpty(packagePrefix)){
            return classList;
        }

        for(Class clazz : allClasses){
            if(excludeClass(clazz , false) ||  !clazz.getName().startsWith(packagePrefix) || (matcher != null && !matcher.matchString(clazz.getName()))){
                continue;
            }
            // The key is the full class name and the value is the tracker's instrumented flag. Two
            // loaded classes with the same name collapse into one entry, and the later one's flag
            // wins.
            classList.put(clazz.getName(), InstrumentationTracker.isClassInstrumented(clazz.getName()));
        }
        return classList;
    }

    /**
     * Returns list of interfaces
     */
    public Set<String> listInterfaces(String packagePrefix, StringMatchBoot matcher){
        Set<String> intfList = new HashSet<String>();
        if(StringOperations.isEmpty(packagePrefix)){
            return intfList;
        }
        for(Class clazz : allClasses){
            // Unlike listClasses, this does not call excludeClass, so agent interfaces are listed;
            // array classes drop out anyway because they are not interfaces. Annotation types also
            // report isInterface, so they appear here as well as in listAnnotations.
            if(!clazz.isInterface() || !clazz.getName().startsWith(packagePrefix) || (matcher != null && !matcher.matchString(clazz.getName()))){
                continue;
            }
            intfList.add(clazz.getName());
        }
        return intfList;
    }

    /**
     * Returns list of annotations
     */
    public Set<String> listAnnotations(String packagePrefix, StringMatchBoot matcher){
        Set<String> annotationsList = new HashSet<String>();
        if(StringOperations.isEmpty(packagePrefix)){
            return annotationsList;
        }
        for(Class clazz : allClasses){
            // This also skips excludeClass, so annotation types under the agent's own package are
            // included whenever the prefix reaches them.
            if(!clazz.isAnnotation() || !clazz.getName().startsWith(packagePrefix) || (matcher != null && !matcher.matchString(clazz.getName()))){
                continue;
            }
            annotationsList.add(clazz.getName());
        }
        return annotationsList;
    }

    public ClassBrowseOperationResult getClassInfo(ClassMethodBrowserConfig config){
        // Refreshing first lets this query see classes loaded since the last snapshot; the other
        // queries depend on this call or on an explicit refreshClasses.
        refreshClasses();

        ClassBrowseOperationResult operationResult = new ClassBrowseOperationResult();
        try {
            List<ClassBrowseInfo> result = new ArrayList<ClassBrowseInfo>();
            POJOMatchType matchType = config.getMatchType();
            String targetClassName = config.getTargetClassName();
            // Looked up by exact name in the fresh snapshot. It is null if no class of that name
            // is loaded, and then the three relationship-based match types below find nothing, so
            // only MATCHES_CLASS can return hits.
            Class targetClz = getClass(targetClassName);
            StringMatch packageFilter = config.getPackageFilter();
            boolean allInstrumented = config.isAllInstrumentedClasses();
            for(Class clazz : allClasses){
                if(excludeClass(clazz, false) || (null != packageFilter && !packageFilter.matchString(clazz.getName()))){
                    continue;
                }
                boolean isClassInstrumented = InstrumentationTracker.isClassInstrumented(clazz.getName());
                // With the all-instrumented option, uninstrumented classes are dropped before any
                // match-type test runs.
                if(allInstrumented && !isClassInstrumented){
                    continue;
                }
                if(POJOMatchType.IMPLEMENTS_INTERFACE == matchType){
                    if(null != targetClz && AgentReflectionUtility.isAssignableFrom(targetClz, clazz)){
                        ClassBrowseInfo classBrowseInfo = new ClassBrowseInfo(clazz.getName(), isClassInstrumented, configurationChannel.getNodeID());
                        result.add(classBrowseInfo);
                    }
                }
                else if(POJOMatchType.MATCHES_CLASS == matchType){
                    // MATCHES_CLASS is a substring test, so a target of "Dao" matches both
                    // com.x.UserDao and com.x.DaoFactory. A null target name throws here, and the
                    // catch below turns that into a result with no classes.
                    if(clazz.getName().contains(targetClassName)){
                        ClassBrowseInfo classBrowseInfo = new ClassBrowseInfo(clazz.getName(), isClassInstrumented, configurationChannel.getNodeID());
                        result.add(classBrowseInfo);
                    }
                }
                else if(POJOMatchType.INHERITS_FROM_CLASS == matchType){
                    if(null != targetClz && ReflectionUtility.extendsFromClass(clazz, targetClz)){
                        ClassBrowseInfo classBrowseInfo = new ClassBrowseInfo(clazz.getName(), isClassInstrumented, configurationChannel.getNodeID());
                        result.add(classBrowseInfo);
                    }
                }
                else if(POJOMatchType.HAS_CLASS_ANNOTATION == matchType){
                    // The annotation is checked by name, yet this branch still requires the
                    // annotation class itself to be loaded.
                    if(null != targetClz && ReflectionUtility.hasDirectAnnotation(clazz, targetClassName)){
                        ClassBrowseInfo classBrowseInfo = new ClassBrowseInfo(clazz.getName(), isClassInstrumented, configurationChannel.getNodeID());
                        result.add(classBrowseInfo);
                    }
                }
                // Checked after every scanned class, so the flag is set as soon as the match count
                // reaches the limit, even if no later class would have matched. With a limit of
                // 100, the 100th match stops the scan and marks the result truncated.
                if(result.size() >= bciEngine.getMaxLimitOnNoOfClassesReported()){
                    operationResult.setTruncated(true);
                    break;
                }
            }
            // With no matches, the classes array stays unset rather than being set to an empty
            // array.
            if(!result.isEmpty()){
                operationResult.setClassesInfo(result.toArray(new ClassBrowseInfo[result.size()]));
            }
        } catch (Exception e) {
            // Any failure leaves classesInfo unset, because it is assigned only after the loop,
            // and only the exception's string form is logged.
            logger.error("Error occurred while executing operation for config - " + config +", error - "+e);
        }
        return operationResult;
    }

    /**
     * Linear scan that returns the first class with this name. When several class loaders have
     * loaded the same name, which one is returned depends on snapshot order.
     */
    private Class getClass(String className){
        for(Class clz : allClasses){
            if(clz.getName().equals(className)){
                return clz;
            }
        }
        return null;
    }

    /**
     * Uses the current snapshot without refreshing, and because of the break, only the first
     * loaded class with this name.
     */
    public MethodBrowseOperationResult getMethodsInfo(String className){
        MethodBrowseOperationResult operationResult = new MethodBrowseOperationResult();
        for(Class clazz : allClasses){
            if(!clazz.getName().equals(className)){
                continue;
            }
            List<MethodBrowseInfo> methodInfo = new ArrayList<MethodBrowseInfo>();
            // populateAllMethods returns false once it reaches the method limit, so a class with
            // exactly as many declared methods as the limit is still reported as truncated.
            boolean isTruncated = !populateAllMethods(clazz, methodInfo);
            // A class with no declared methods, or an unknown class name, yields a result with
            // neither methods nor truncation set.
            if(null != methodInfo && !methodInfo.isEmpty()){
                operationResult.setMethodsInfo(methodInfo.toArray(new MethodBrowseInfo[methodInfo.size()]));
                operationResult.setTruncated(isTruncated);
            }
            break;
        }
        return operationResult;
    }

    public Map<String, List<MethodBrowseInfo>> browseClass(String className){
        Map<String, List<MethodBrowseInfo>> classBrowseInfo = new HashMap<String, List<MethodBrowseInfo>>();
        // There is no break here, so every loaded class with this name gets its own entry, keyed
        // by a string that includes its hierarchy. The truncation result of populateAllMethods is
        // ignored; the lists are simply cut at the limit.
        for(Class clazz : allClasses){
            if(!clazz.getName().equals(className)){
                continue;
            }
            List<MethodBrowseInfo> methodInfo = new ArrayList<MethodBrowseInfo>();
            populateAllMethods(clazz, methodInfo);
            classBrowseInfo.put(getClassRepresentation(clazz), methodInfo);
        }
        return classBrowseInfo;
    }

    private boolean populateAllMethods(Class clazz, List<MethodBrowseInfo> methodInfoList){
        Set<AClassTransformationRule> rulesForClass = InstrumentationTracker.getAllRulesForClass(clazz.getName());
        // getDeclaredMethods returns only methods declared by this class, with no constructors and
        // nothing inherited, in no guaranteed order, so which methods survive the limit can vary.
        Method[] declaredMethods = clazz.getDeclaredMethods();
        for(Method declaredMethod : declaredMethods){
            MethodBrowseInfo methodBrowseInfo = getMethodBrowseInfo(declaredMethod, rulesForClass);
            methodInfoList.add(methodBrowseInfo);
            // The limit is tested after adding, so the list never exceeds the limit. A false
            // result means the limit was reached, not necessarily that any methods were left over.
            if(methodInfoList.size() >= bciEngine.getMaxLimitOnNoOfMethodsReported()){
                return false;
            }
        }
        return true;
    }

    private MethodBrowseInfo getMethodBrowseInfo(Method method, Set<AClassTransformationRule> rulesForClass){
        int modifiers = method.getModifiers();
        MethodBrowseInfo methodBrowseInfo = new MethodBrowseInfo();
        methodBrowseInfo.setName(method.getName());
        // Parameter names come from Class.getName, so arrays appear in JVM form such as
        // [Ljava.lang.String;, while the return type uses a simple name.
        methodBrowseInfo.setParamLength(method.getParameterTypes() != null ? method.getParameterTypes().length : 0);
        methodBrowseInfo.setParams(getAllParams(method.getParameterTypes()));
        methodBrowseInfo.setAbstractMethod(Modifier.isAbstract(modifiers));
        methodBrowseInfo.setFinalMethod(Modifier.isFinal(modifiers));
        methodBrowseInfo.setNativeMethod(Modifier.isNative(modifiers));
        methodBrowseInfo.setStaticMethod(Modifier.isStatic(modifiers));
        methodBrowseInfo.setSynchronizedMethod(Modifier.isSynchronized(modifiers));
        methodBrowseInfo.setPrivateMethod(Modifier.isPrivate(modifiers));
        methodBrowseInfo.setProtectedMethod(Modifier.isProtected(modifiers));
        methodBrowseInfo.setPublicMethod(Modifier.isPublic(modifiers));
        methodBrowseInfo.setReturnType(ReflectionUtility.getClassSimpleName(method.getReturnType()));

        // check if method is instrumented
        if(rulesForClass == null || rulesForClass.isEmpty()){
            // Without recorded rules, the method is reported as uninstrumented and gets no
            // interceptor description.
            return methodBrowseInfo;
        }
        for(AClassTransformationRule rule : rulesForClass){
            MethodInfo methodInfo = new MethodInfo(method);
            // Any matching rule marks the method instrumented. Each matching TransformationRule
            // overwrites the description, so with several matches, the one kept depends on the
            // rule set's iteration order.
            if(rule.getFilter().getMethodFilter().matchMethod(methodInfo)){
                methodBrowseInfo.setInstrumented(true);
                if(rule instanceof TransformationRule){
                    methodBrowseInfo.setInterceptorDescription(InterceptorClassRegistryBoot.getInterceptorDescription(((TransformationRule)rule).getInterceptor()));
                }
            }
        }
        return methodBrowseInfo;
    }


    /**
     * Returns null, not an empty array, for a method without parameters; getMethodBrowseInfo still
     * sets paramLength to 0 in that case.
     */
    private String[] getAllParams(Class[] params){
        if(null == params || params.length == 0){
            return null;
        }
        String[] result = new String[params.length];
        for(int i=0; i<params.length; i++){
            result[i] = params[i].getName();
        }
        return result;

    }


    /**
     * Builds the name, a tab, the superclass chain, and then the Arrays.toString form of the
     * interfaces AgentReflectionUtility reports. For a class whose only superclass is
     * java.lang.Object, the chain part is empty, so the result is the name, a tab and the
     * interface list.
     */
    private String getClassRepresentation(Class clazz){
        StringBuilder sb = new StringBuilder();
        sb.append(clazz.getName()).append("\t");
        appendClassHierarchy(clazz.getSuperclass(), sb);
        sb.append(Arrays.toString(AgentReflectionUtility.getInterfacesForClass(clazz)));
        return sb.toString();
    }

    private void appendClassHierarchy(Class cls, StringBuilder sb){
        // interfaces, primitives and java.lang.Object have no superclass
        if(cls == null || cls.getName().equals("java.lang.Object")){
            return;
        }
        // Each level appends "extends", a tab and its own name, then recurses, so the chain is
        // written from the nearest superclass outward and stops before java.lang.Object.
        sb.append("extends").append("\t").append(cls.getName());
        cls.getSuperclass();
        appendClassHierarchy(cls.getSuperclass(), sb);
    }

    /**
     * Array classes (names starting with "[") and agent classes under com.fenvetra are always
     * excluded; checkForOrg adds names starting with "org".
     */
    public static boolean excludeClass(Class clazz, boolean checkForOrg){
        String className = clazz.getName();
        for(StringMatchBoot pattern : classExcludes){
            if(pattern.matchString(className)){
                return true;
            }
        }

        // The "org" test is a raw prefix, so it also excludes any package that merely starts with
        // those letters, such as orgx.
        if(checkForOrg){
            if(orgExclude.matchString(className)){
                return true;
            }
        }
        return false;
    }

   /**
    * Initialized during class initialization along with the other static fields, so it is set
    * before any outside call to excludeClass can reach it.
    */
   private static StringMatchBoot orgExclude = new StringMatchBoot(StringMatchBootType.STARTSWITH, "org");

    /**
     * Pairs a type name with a POJOMatchTypeBoot relationship; instances are created only in the
     * static block that fills the matchType map.
     */
    private static class ClassMapping{
        private String className;
        private POJOMatchTypeBoot matchType;

        public ClassMapping(String className, POJOMatchTypeBoot matchType) {
            this.className = className;
            this.matchType = matchType;
        }
        public String getClassName() {
            return className;
        }
        public void setClassName(String className) {
            this.className = className;
        }
        public POJOMatchTypeBoot getMatchType() {
            return matchType;
        }
        public void setMatchType(POJOMatchTypeBoot matchType) {
            this.matchType = matchType;
        }

        @Override
        public String toString() {
            // Joins the name and the match type with no separator between them.
            return this.className + this.matchType;
        }
    }
}
