/*
 * Holds a method name, a return type and an ordered list of parameter type names, which
 * MethodFilterGenerator turns into a signature. The constructors that take no return type use
 * "void".
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex;

import java.util.ArrayList;
import java.util.List;

public class MethodInfo {

  /**
   * This field is static and not final, so changing it would alter the return type of every
   * MethodInfo built afterwards by the constructors that omit one.
   */
  private static String defalutReturnType = "void";
  private String methodName;
  private String returnType;
  /**
   * Starts as a fresh ArrayList, and the List constructors replace it with the caller's list.
   */
  private List<String> paramsTypes = new ArrayList<String>();

  public MethodInfo(String methodName, String returnType) {
    this.methodName = methodName;
    this.returnType = returnType;
  }

  public MethodInfo(String methodName, String returnType, String[] paramsTypes) {
    this.methodName = methodName;
    this.returnType = returnType;
    // The array's entries are copied into this object's own list, so later changes to the array do
    // not show up here.
    for(String paramType : paramsTypes) {
      this.addParam(paramType);
    }
  }

  public MethodInfo(String methodName, String returnType, List<String> paramsTypes) {
    this.methodName = methodName;
    this.returnType = returnType;
    // The caller's list is kept as it is and not copied. addParam then adds to that same list, and
    // any later change the caller makes shows up here.
    this.paramsTypes = paramsTypes;
  }

  public MethodInfo(String methodName, String[] paramsTypes) {
    this.methodName = methodName;
    this.returnType = defalutReturnType;
    for(String paramType : paramsTypes) {
      this.addParam(paramType);
    }
  }

  /**
   * A void method with at least two parameters, given by type name in order, for example
   * ("error", "java.lang.String", "java.lang.Object"). Two strings alone mean name and return type
   * (see the two-argument constructor).
   */
  public MethodInfo(String methodName, String firstParamType, String secondParamType, String... moreParamTypes) {
    this.methodName = methodName;
    this.returnType = defalutReturnType;
    this.addParam(firstParamType);
    this.addParam(secondParamType);
    for (String paramType : moreParamTypes) {
      this.addParam(paramType);
    }
  }

  public MethodInfo(String methodName, List<String> paramsTypes) {
    this.methodName = methodName;
    this.returnType = defalutReturnType;
    this.paramsTypes = paramsTypes;
  }

  /**
   * Appends at the end, so the order of calls sets the parameter order.
   */
  public void addParam(String paramType) {
    paramsTypes.add(paramType);
  }

  public String getMethodName() {
    return methodName;
  }

  public String getReturnType() {
    return returnType;
  }

  /**
   * Returns the live list, so a caller that changes it also changes this MethodInfo.
   */
  public List<String> getParamsTypes() {
    return paramsTypes;
  }

}
