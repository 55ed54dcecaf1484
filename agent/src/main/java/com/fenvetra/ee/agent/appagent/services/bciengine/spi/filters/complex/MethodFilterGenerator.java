/*
 * Turns MethodInfo descriptions into method filters. Each MethodInfo becomes a MethodSignature
 * whose return type and parameter types pass through DefaultMappings.convertToTypeDescriptor, and
 * the signatures are wrapped in a single-method or multiple-method filter.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.AMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.methodfilters.MethodSignature;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.methodfilters.MultipleSpecifiedMethodsFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.methodfilters.SingleSpecifiedMethodFilter;

import java.util.List;

public class MethodFilterGenerator {

  public static AMethodFilter convert(List<MethodInfo> methodInfoList) {
    // The array is sized to the list and filled in iteration order, so an empty list gives a
    // filter with no signatures.
    MethodSignature[] methodSignatureArr = new MethodSignature[methodInfoList.size()];
    int i = 0;
    for(MethodInfo info : methodInfoList) {
      methodSignatureArr[i++] = convertToMethodSignature(info);
    }
    return new MultipleSpecifiedMethodsFilter(methodSignatureArr);
  }

  public static MethodSignature convertToMethodSignature(MethodInfo info) {
    String[] params = new String[info.getParamsTypes().size()];
    int j = 0;
    for(String paramInfo : info.getParamsTypes()) {
      // Parameter order is kept: entry i of the list goes to slot i of the array.
      params[j++] = DefaultMappings.convertToTypeDescriptor(paramInfo);
    }
    String methodReturnType = DefaultMappings.convertToTypeDescriptor(info.getReturnType());
    return new MethodSignature(info.getMethodName(), methodReturnType, params);
  }

  public static AMethodFilter convert(MethodInfo methodInfo) {
    return new SingleSpecifiedMethodFilter(convertToMethodSignature(methodInfo));
  }
}
