package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.ReverseArray;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.StackElement;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.beans.BeanResolveInterceptor;
import com.fenvetra.ee.agent.util.reflect.AgentReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;

import java.lang.instrument.Instrumentation;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 *  Used to identify a collection of possible transaction entry point classes
 */


public class ClassIdentifier {

  /**
   * Contains all the class or package patterns that shall be
   * excluded. For e.g. all internal java classes.
   */
  private static Set<StringMatch> classExcludes = new HashSet<StringMatch>();

  static {
    // Add default set of exclude filters
    classExcludes.add(new StringMatch(StringMatchType.STARTSWITH, "["));
    // Prefix match: this also excludes javax.* and any other name starting with "java", so
    // HttpServlet itself is skipped but application subclasses are not.
    classExcludes.add(new StringMatch(StringMatchType.STARTSWITH, "java"));
    // Keeps the agent's own classes out of the candidates.
    classExcludes.add(new StringMatch(StringMatchType.STARTSWITH, "com.fenvetra.ee"));
  }

  public static final String COM_PREFIX = "com."; //$NON-NLS-1$

  /**
   * Using the classes that have been loaded in the environment
   * return a list of possible entry points in a java method stack traces
   * @param inst the instrumentation used to list loaded classes
   * @param stackTraceArr the stack trace to analyze
   * @return the stack elements, with a call type set where one was identified
   */
  public static Collection<StackElement> getEntryPointCandidates(Instrumentation inst, StackTraceElement[] stackTraceArr) {
    // Lookup is by name only, so same-named classes from different class loaders all match a
    // frame.
    Set<String> classesInStack = new HashSet<String>();
    List<StackElement> candidates = new LinkedList<StackElement>();
    ReverseArray<StackTraceElement> ra = new ReverseArray<StackTraceElement>(stackTraceArr);
    for(int i = 0; i< ra._size(); i++) {
      StackTraceElement item = ra._get(i);
      String className = item.getClassName();
      classesInStack.add(className);
      candidates.add(new StackElement(item));
    }
    
    // Every loaded class is scanned once, so cost grows with the number of loaded classes, not
    // stack depth.
    Class[] loadedClasses = inst.getAllLoadedClasses();
    for(Class clazz : loadedClasses) {
      //Exclude anything that is contained in exclude List
      if(excludeClass(clazz))
        continue;
      
      // When several loaded classes share a name, the last one with a call type sets the value on
      // the matching frames.
      if(classesInStack.contains(clazz.getName())) {
        CallType ct = ClassIdentifier.getCallType(clazz);
        if(ct == null)
          continue;
        
        //Now Mark each candidate that has the class in their declaring Class to have a call
        // type
        for(StackElement ce : candidates) {
          if(ce.getClassName().equals(clazz.getName())) {
            ce.setCallType(ct);
          }
        }
      }
    }
    // Every frame is returned; frames whose class got no call type keep whatever StackElement set
    // by default.
    return candidates;
  }

  /**
   * Identify which calltype a class is implementing
   * @param clazz the class to analyze
   * @return null if it cannot be identified
   */
  public static CallType getCallType(Class clazz) {
    // Check order sets precedence. A com.x.MyServlet that extends HttpServlet gets SERVLET, not
    // POJO, and a class that is both servlet and filter gets SERVLET.
    if(isServlet(clazz))
        return CallType.SERVLET;
    if(isServletFilter(clazz))
      return CallType.SERVLET_FILTER;
    if(isEJB(clazz))
        return CallType.EJB;
    if(isSpringBean(clazz))
        return CallType.SPRING_BEAN;
    if(isMessageListener(clazz))
        return CallType.JMS_MESSAGE_LISTENER;
    // Only names under "com." fall back to POJO; org.x.Foo with no other match returns null.
    if(clazz.getName().startsWith(COM_PREFIX))
        return CallType.POJO;
    return null;
  }

  public static boolean isServlet(Class clazz) {
    if(AgentReflectionUtility.extendsFromClass(clazz,"javax.servlet.http.HttpServlet"))
        return true;
    return false;
  }

  /**
   * Both javax and jakarta filter interfaces are checked here.
   */
  public static boolean isServletFilter(Class clazz) {
    if(AgentReflectionUtility.implementsInterface(clazz,"javax.servlet.Filter"))
      return true;
    if(AgentReflectionUtility.implementsInterface(clazz,"jakarta.servlet.Filter"))
      return true;
    return false;
  }

  public static boolean isEJB(Class clazz) {
    if(AgentReflectionUtility.implementsInterface(clazz,"javax.ejb.SessionBean"))
        return true;
    if(AgentReflectionUtility.implementsInterface(clazz,"javax.ejb.EntityBean"))
        return true;
    if(AgentReflectionUtility.implementsInterface(clazz,"javax.ejb.MessageDrivenBean"))
        return true;
    
    if(ReflectionUtility.hasAnnotation(clazz,"javax.ejb.Stateless"))
      return true;
    if(ReflectionUtility.hasAnnotation(clazz,"javax.ejb.Stateful"))
      return true;
    if(ReflectionUtility.hasAnnotation(clazz,"javax.ejb.Entity"))
      return true;
    if(ReflectionUtility.hasAnnotation(clazz,"javax.ejb.MessageDriven"))
      return true;

    return false;
  }

  public static boolean isSpringBean(Class clazz) {

    String beanID = BeanResolveInterceptor.getBeanID(clazz.getName());
    // A null or empty bean ID, or one equal to the class name, is not treated as a Spring bean.
    if(beanID==null || beanID.equals("") || beanID.equals(clazz.getName()))
        return false;
    return true;
  }
  public static boolean isMessageListener(Class clazz) {
    if(AgentReflectionUtility.implementsInterface(clazz,"javax.jms.MessageListener"))
        return true;
    return false;
  }

  public static boolean isJAXWSWebService(Class clazz) {
	    if(ReflectionUtility.hasAnnotation(clazz,"javax.jws.WebService"))
		      return true;
	      return false;
	  }

  /**
   * Exclude classes
   * @param clazz the class to check
   * @return true if the class is an annotation, interface, enum, primitive or matches an exclude pattern
   */
  public static boolean excludeClass(Class clazz) {

    //Filter annotations, enums etc
    if(clazz.isAnnotation() || clazz.isInterface() || clazz.isEnum() || clazz.isPrimitive())
      return true;

    String className = clazz.getName();

    //Classes that match patterns
    for (StringMatch pattern : classExcludes) {
      // Returns on the first matching pattern; an array name such as "[Ljava.lang.String;" matches
      // the "[" prefix.
      if (pattern.matchString(className)) {
        return true;
      }
    }
    return false;
  }


}
