/*
 * Describes which class and method an interceptor should attach to: a match type, class and method
 * names, optional parameter types, a return type, a module filter, and the interceptor given
 * either as a class name or as a Class object. The shorter constructors that take a class name set
 * the return type to "void", while those that take a Class leave it null. fromPOJOMethodDefinition
 * builds a rule from a method definition object. Equality and hashing cover only the matching
 * fields, so rules that differ only in interceptor, no-args flag or rule context count as the same
 * rule.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.custom.interceptors;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ATransformationRuleContext;
import com.fenvetra.ee.util.collections.EqualsUtil;
import com.fenvetra.ee.util.collections.HashCodeUtil;
import com.fenvetra.ee.util.dtobootimpl.POJOMatchTypeBoot;
import com.fenvetra.ee.util.dtobootimpl.POJOMethodDefinitionBoot;

import java.util.Arrays;
import java.util.List;

public class BCIMatchRule {
    private final POJOMatchTypeBoot matchClassType;
    private final String className;
    private final String methodName;
    private List<String> methodParams;
    private boolean matchNoArgsOnly;
    private String returnType;
    private String interceptorClassName;
    /**
     * Set only by the Class-based constructors; the name-based ones leave it null.
     */
    private Class interceptorClass;
    /**
     * No constructor sets this; it is attached later through setRuleContext, and equals and
     * hashCode ignore it.
     */
    private ATransformationRuleContext ruleContext;
    private String moduleName;

    public BCIMatchRule(POJOMatchTypeBoot matchClassType, String className, String methodName, List<String> methodParams, boolean matchNoArgsOnly, String returnType, String interceptorClassName) {
        this.matchClassType = matchClassType;
        this.className = className;
        this.methodName = methodName;
        this.methodParams = methodParams;
        this.matchNoArgsOnly = matchNoArgsOnly;
        this.returnType = returnType;
        this.interceptorClassName = interceptorClassName;
    }

    public BCIMatchRule(POJOMatchTypeBoot matchClassType, String className, String methodName, String[] methodParams, String interceptorClassName) {
        // Arrays.asList returns a fixed-size list backed by the caller's array, so later writes to
        // that array show through methodParams.
        this(matchClassType, className, methodName, Arrays.asList(methodParams), false, "void", interceptorClassName);
    }

    public BCIMatchRule(POJOMatchTypeBoot matchClassType, String className, String methodName, List<String> methodParams, boolean matchNoArgsOnly, String interceptorClassName) {
        this(matchClassType, className, methodName, methodParams, matchNoArgsOnly, "void", interceptorClassName);
    }

    public BCIMatchRule(POJOMatchTypeBoot matchClassType, String className, String methodName, String[] methodParams, Class<? extends AMethodInterceptor> interceptorClass) {
        this(matchClassType, className, methodName, Arrays.asList(methodParams), interceptorClass);
    }

    /**
     * Leaves returnType and interceptorClassName null and matchNoArgsOnly false, so a rule built
     * here lacks the "void" return type that the name-based constructors assign.
     */
    public BCIMatchRule(POJOMatchTypeBoot matchClassType, String className, String methodName, List<String> methodParams, Class<? extends AMethodInterceptor> interceptorClass) {
        this.matchClassType = matchClassType;
        this.className = className;
        this.methodName = methodName;
        this.methodParams = methodParams;
        this.interceptorClass = interceptorClass;
    }

    /**
     * Also leaves methodParams null, on top of the fields the constructor above leaves unset.
     */
    public BCIMatchRule(POJOMatchTypeBoot matchClassType, String classMatch, String methodMatch, Class<? extends AMethodInterceptor> interceptorClass) {
        this.matchClassType = matchClassType;
        this.className = classMatch;
        this.methodName = methodMatch;
        this.interceptorClass = interceptorClass;
    }

    public POJOMatchTypeBoot getMatchClassType() {
        return this.matchClassType;
    }

    public String getClassName() {
        return this.className;
    }

    public String getMethodName() {
        return this.methodName;
    }

    public List<String> getMethodParams() {
        return this.methodParams;
    }

    public boolean isMatchNoArgsOnly() {
        return this.matchNoArgsOnly;
    }

    public String getReturnType() {
        return this.returnType;
    }

    public String getInterceptorClassName() {
        return this.interceptorClassName;
    }

    public Class getInterceptorClass() {
        return this.interceptorClass;
    }

    public ATransformationRuleContext getRuleContext() {
        return this.ruleContext;
    }

    public void setRuleContext(ATransformationRuleContext ruleContext) {
        this.ruleContext = ruleContext;
    }

    public static BCIMatchRule fromPOJOMethodDefinition(POJOMethodDefinitionBoot methodDef, String interceptorClassName) {
        // A null parameter-type array stays null instead of becoming an empty list, and the
        // six-argument constructor used here sets returnType to "void".
        BCIMatchRule returnMatchRule = new BCIMatchRule(methodDef.getMatchType(), methodDef.getClassName(), methodDef.getMethodName(), methodDef.getMethodParameterTypes() != null ? Arrays.asList(methodDef.getMethodParameterTypes()) : null, methodDef.isMatchNoArgsOnly(), interceptorClassName);
        String moduleName = methodDef.getModuleName();
        // The module name is set only when present; otherwise the field stays null.
        if (moduleName != null) {
            returnMatchRule.setModuleName(moduleName);
        }
        return returnMatchRule;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, which keeps the two consistent.
        return HashCodeUtil.calculateHashCode(this.matchClassType, this.className, this.methodName, this.methodParams, this.returnType, this.moduleName);
    }

    public String getModuleName() {
        return this.moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BCIMatchRule)) {
            return false;
        }
        BCIMatchRule other = (BCIMatchRule)o;
        // Match type is compared by reference and class name by calling equals on the other rule's
        // value; the other fields go through the EqualsUtil helpers.
        return other.matchClassType == this.matchClassType && other.className.equals(this.className) && EqualsUtil.safeCompareStrings(other.methodName, this.methodName) && EqualsUtil.safeCompareCollections(this.methodParams, other.methodParams) && EqualsUtil.safeCompareStrings(this.returnType, other.returnType) && EqualsUtil.safeCompareStrings(this.moduleName, other.moduleName);
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("POJO Match Rule :").append(this.matchClassType);
        sb.append("\tClass Match Data :").append(this.className);
        sb.append("\tMethod Name:").append(this.methodName);
        sb.append("\tMethod Params:").append(this.methodParams);
        sb.append("\tMatch No Args Only:").append(String.valueOf(this.matchNoArgsOnly));
        sb.append("\tReturn Param:").append(this.returnType);
        if (this.moduleName != null) {
            sb.append("\tModule Name Filter:").append(this.moduleName);
        }
        // When both interceptor forms are set, only the name is printed.
        if (this.interceptorClassName != null) {
            sb.append("\tInterceptor Class Name:").append(this.interceptorClassName);
        } else if (this.interceptorClass != null) {
            sb.append("\tInterceptor Class:").append(this.interceptorClass.getName());
        }
        return sb.toString();
    }
}
