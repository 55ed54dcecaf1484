package com.fenvetra.ee.util.dtobootimpl;

/**
 * Holds POJO info used in pojo rules
 */
public class POJOMethodDefinitionBoot {

    /**
     * Plain mutable bean; every field stays null or false until its setter runs, and no setter
     * validates or checks combinations.
     */
    private POJOMatchTypeBoot matchType;
    private String className;
    private String methodName;
    /**
     * Stored and returned as the same array reference, so a caller changing elements afterwards
     * changes this definition too.
     */
    private String[] methodParameterTypes;
    private String moduleName;
    private boolean matchNoArgsOnly;

    /**
     * Class name
     * @return class name
     */
    public String getClassName() {
        return className;
    }

    /**
     * Set class name
     * @param className class name
     */
    public void setClassName(String className) {
        this.className = className;
    }

    /**
     * Match type
     * @return match type
     */
    public POJOMatchTypeBoot getMatchType() {
        return matchType;
    }

    /**
     * Set match type
     * @param matchType match type
     */
    public void setMatchType(POJOMatchTypeBoot matchType) {
        this.matchType = matchType;
    }

    /**
     * Method name
     * @return method name
     */
    public String getMethodName() {
        return methodName;
    }

    /**
     * Set method name
     * @param methodName method name
     */
    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    /**
     * Get method parameters' types
     * @return method parameters' types
     */
    public String[] getMethodParameterTypes() {
        return methodParameterTypes;
    }

    /**
     * Keeps the caller's array without copying it; null is accepted.
     */
    public void setMethodParameterTypes(String[] methodParameterTypes) {
        this.methodParameterTypes = methodParameterTypes;
    }

    /**
     * If true, only the POJO method with this name and having no args will be used for registering interceptors
     * @return true if the POJO method is a no-args method.
     */
    public boolean isMatchNoArgsOnly() {
        return matchNoArgsOnly;
    }

    /**
     * When true, only the zero-argument overload of methodName is used for registering
     * interceptors, as the getter's comment states.
     */
    public void setMatchNoArgsOnly(boolean matchNoArgsOnly) {
        this.matchNoArgsOnly = matchNoArgsOnly;
    }

    /**
     * If not null, this POJO represents a call out / non-Java module call
     * @return module name
     */
    public String getModuleName() {
        return moduleName;
    }

    /**
     * Null means an ordinary Java method; a non-null value marks a call out to a non-Java module.
     */
    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }
}
