/*
 * Reads a comma separated list of class/method pairs from the loop-reporting-methods property and
 * registers one transformation rule per pair that attaches LoopReportInterceptor to the matching
 * method. The interceptor class is bound in the boot registry on every call, even when the
 * property is absent and no rule is added.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.interceptor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.List;
import java.util.Map;

public class LoopReportDelegate {

  private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.LoopReportDelegate");

  public void addLoopReportingInterceptors(IBCIEngineService bciEngine, Map<String, String> properties) {
    //Register globally used interceptor

    InterceptorClassRegistryBoot.bindClass(LoopReportInterceptor.class.getName(), LoopReportInterceptor.class);

    String loopInterceptorStr = properties.get("loop-reporting-methods");
    // Without the property no rules are registered.
    if (loopInterceptorStr != null) {
      List<String> loopInterceptorList = StringOperations.parseCommaSeparatedString(loopInterceptorStr);
      for (String className_MethodName : loopInterceptorList) {
        // Splits at the first slash: com.acme.Worker/process gives class com.acme.Worker and
        // method process. An entry with no slash makes indexOf return -1 and substring throws
        // StringIndexOutOfBoundsException, stopping the remaining entries.
        String className = className_MethodName.substring(0, className_MethodName.indexOf("/"));
        String methodName = className_MethodName.substring(className_MethodName.indexOf("/") + 1);
        MatchClassNameFilter filter;
        // The class name goes to the filter as given, while the method name must match exactly
        // through an EQUALS string match.
        filter = new MatchClassNameFilter(className,
            new StringMatchBoot(StringMatchBootType.EQUALS, methodName));
        TransformationRule rule = new TransformationRule(filter, LoopReportInterceptor.class);
        bciEngine.geTransformationRuleEngine().registerTransformationRule(rule);
        logger.info("Added loop reporting method rule for class name [" + className + "] and method name [" + methodName + "]");
      }
    }
  }
}
