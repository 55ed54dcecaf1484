/*
 * Searches every class the JVM has loaded for those that match a set of rules, and returns a text
 * report that describes each hit with its structure. searchAndLogClass asks Instrumentation for
 * all loaded classes and drops those that excludeClass rejects. It then tests each remaining class
 * against every rule through matchClass, which dispatches on the rule's POJOMatchType to one
 * checker. Each checker appends a found line and the class structure to a shared StringBuilder, so
 * one class can appear once for each rule it satisfies. The rule map is keyed by the class,
 * interface or annotation name to look for.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.instrumentation;

import com.fenvetra.ee.agent.util.io.Console;
import com.fenvetra.ee.agent.util.reflect.AgentReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;

import java.lang.instrument.Instrumentation;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ClassCrawler {

  private Map<String, POJOMatchType> matchRules;

  private Instrumentation instrumentation;

  /**
   * Report shared by all checkers. It is never cleared, so a second call to searchAndLogClass
   * appends a new report after the first and returns both.
   */
  private StringBuilder sb = new StringBuilder();

  /**
   * Name prefixes of classes that are never searched: array classes, whose names begin with "[",
   * and anything under java, com.fenvetra or org. Because these are prefixes, "java" also excludes
   * javax packages, so a javax.servlet class is never itself reported.
   */
  private static Set<StringMatch> classExcludes = new HashSet<StringMatch>();

  static {
    classExcludes.add(new StringMatch(StringMatchType.STARTSWITH, "["));
    classExcludes.add(new StringMatch(StringMatchType.STARTSWITH, "java"));
    classExcludes.add(new StringMatch(StringMatchType.STARTSWITH, "com.fenvetra"));
    classExcludes.add(new StringMatch(StringMatchType.STARTSWITH, "org"));
  }

  public ClassCrawler(Map<String, POJOMatchType> matchRules, Instrumentation inst) {

    this.matchRules = matchRules;
    this.instrumentation = inst;
  }

  public String searchAndLogClass() {
    Class[] allClasses = instrumentation.getAllLoadedClasses();
    for (Class clazz : allClasses) {
      if (!excludeClass(clazz)) {
        for (String classNameToMatch : matchRules.keySet()) {
          matchClass(matchRules.get(classNameToMatch), clazz, classNameToMatch);
        }
      }
    }
      Console.out().println("Return finally...");
      return sb.toString();
    }

  /**
   * Only the four listed POJOMatchType values are handled; any other value adds nothing to the
   * report.
   */
  private void matchClass(POJOMatchType matchType, Class cls, String className) {
    switch (matchType) {
      case MATCHES_CLASS: {
        checkIfSameClass(cls, className);
        break;
      }
      case IMPLEMENTS_INTERFACE: {
        checkIfImplementsIntf(cls, className);
        break;
      }
      case INHERITS_FROM_CLASS: {
        checkIfExtendsSuperClass(cls, className);
        break;
      }
      case HAS_CLASS_ANNOTATION: {
        checkIfHasAnnotation(cls, className);
        break;
      }
    }
  }

  private void checkIfSameClass(Class cls, String className) {
    if (cls.getName().equals(className)) {
      sb.append("Class [").append(cls.getName()).append("] found \n\n");
      ReflectionUtility.printClassStructure(cls, sb);
    }
  }

  /**
   * The direct declaration is tested first, and the inherited check runs only when that fails.
   * Each class therefore yields at most one line per rule, worded "directly" when it declares the
   * interface itself.
   */
  private void checkIfImplementsIntf(Class cls, String intfName) {
    if (ReflectionUtility.declaresInterface(cls, intfName)) {
      sb.append("Class [").append(cls.getName()).append("] declares the interface [").append(intfName).append("] directly\n\n");
      ReflectionUtility.printClassStructure(cls, sb);
    } else if (AgentReflectionUtility.implementsInterface(cls, intfName)) {
      sb.append("Class [").append(cls.getName()).append("] implements the interface [").append(intfName).append("]\n\n");
      ReflectionUtility.printClassStructure(cls, sb);
    }
  }

  private void checkIfExtendsSuperClass(Class cls, String superClassName) {
    if (ReflectionUtility.declaresSuperClass(cls, superClassName)) {
      sb.append("Class [").append(cls.getName()).append("] declares the super class [").append(superClassName).append("] directly\n\n");
      ReflectionUtility.printClassStructure(cls, sb);
    } else if (AgentReflectionUtility.extendsFromClass(cls, superClassName)) {
      sb.append("Class [").append(cls.getName()).append("] extends from class [").append(superClassName).append("]\n\n");
      ReflectionUtility.printClassStructure(cls, sb);
    }

  }

  private void checkIfHasAnnotation(Class cls, String annotationName) {
    if (ReflectionUtility.hasDirectAnnotation(cls, annotationName)) {
      sb.append("Class [").append(cls.getName()).append("] declares the annotation [").append(annotationName).append("] directly\n\n");
      ReflectionUtility.printClassStructure(cls, sb);
    } else if (ReflectionUtility.hasAnnotation(cls, annotationName)) {
      sb.append("Class [").append(cls.getName()).append("] contains the annotation [").append(annotationName).append("]\n\n");
      ReflectionUtility.printClassStructure(cls, sb);
    }
  }

  /**
   * Kinds of type are checked before the name prefixes. A class such as shop.OrderServlet passes
   * only if no prefix in classExcludes matches its name.
   */
  public static boolean excludeClass(Class clazz) {
    if (clazz.isAnnotation() || clazz.isInterface() || clazz.isEnum() || clazz.isPrimitive()) {
      return true;
    }
    String className = clazz.getName();
    for (StringMatch pattern : classExcludes) {
      if (pattern.matchString(className)) {
        return true;
      }
    }
    return false;
  }


}
