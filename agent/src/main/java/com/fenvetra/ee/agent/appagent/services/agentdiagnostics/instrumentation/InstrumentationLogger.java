/*
 * Listens for a service property change whose value is a search request. It turns that value into
 * class-matching rules, runs a ClassCrawler over all loaded classes and sends the report to the
 * Console and the log. The value is a comma-separated list of tokens. Each token is either
 * "type=className", with type being interface, intf, superclass, annotation or class, or a
 * shorthand name looked up in a fixed table. parseInput and convertStr build the rule map,
 * servicePropertyChanged drives the search, and the last value searched is remembered so that an
 * identical repeat does nothing.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.instrumentation;

import com.fenvetra.ee.agent.appagent.kernel.spi.IServicePropertyListener;
import com.fenvetra.ee.agent.util.io.Console;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.ee.util.string.StringOperations;

import java.lang.instrument.Instrumentation;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InstrumentationLogger implements IServicePropertyListener {

  private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.InstrumentationLogger");

  public static final String DELIMITER = ",";

  public static final String FIND_CLASS = "find-class";
  public static final String INTERFACE = "interface";
  public static final String ANNOTATION = "annotation";
  public static final String CLASS = "class";
  public static final String SUPERCLASS = "superclass";

  /**
   * Source of the loaded-class list; each search hands it to a fresh ClassCrawler.
   */
  private Instrumentation instrumentation;

  /**
   * Value of the last completed search. It is set only after a crawl runs, so a value that parsed
   * to no rules is parsed again if it arrives next.
   */
  private String lastSearch;
  /**
   * Shorthand names for common server and JDBC types. "ejb3entity" maps to javax.persistence.Entity, and
   * the lookup is by exact, case-sensitive token.
   */
  private static Map<String, ClassMapping> matchType = new HashMap<String, ClassMapping>();

  static {
    matchType.put("statement", new ClassMapping("java.sql.Statement", POJOMatchType.IMPLEMENTS_INTERFACE));
    matchType.put("pstatement", new ClassMapping("java.sql.PreparedStatement", POJOMatchType.IMPLEMENTS_INTERFACE));
    matchType.put("cstatement", new ClassMapping("java.sql.CallableStatement", POJOMatchType.IMPLEMENTS_INTERFACE));
    matchType.put("connection", new ClassMapping("java.sql.Connection", POJOMatchType.IMPLEMENTS_INTERFACE));
    matchType.put("datasource", new ClassMapping("javax.sql.DataSource", POJOMatchType.IMPLEMENTS_INTERFACE));
    matchType.put("servlet", new ClassMapping("javax.servlet.http.HttpServlet", POJOMatchType.INHERITS_FROM_CLASS));
    matchType.put("servletfilter", new ClassMapping("javax.servlet.Filter", POJOMatchType.IMPLEMENTS_INTERFACE));
    matchType.put("ejb3slsb", new ClassMapping("javax.ejb.Stateless", POJOMatchType.HAS_CLASS_ANNOTATION));
    matchType.put("ejb3sfsb", new ClassMapping("javax.ejb.Stateful", POJOMatchType.HAS_CLASS_ANNOTATION));
    matchType.put("ejb3mdb", new ClassMapping("javax.ejb.MessageDriven", POJOMatchType.HAS_CLASS_ANNOTATION));
    matchType.put("ejb3entity", new ClassMapping("javax.persistence.Entity", POJOMatchType.HAS_CLASS_ANNOTATION));
    matchType.put("ejb2session", new ClassMapping("javax.ejb.SessionBean", POJOMatchType.IMPLEMENTS_INTERFACE));
    matchType.put("ejb2entity", new ClassMapping("javax.ejb.EntityBean", POJOMatchType.IMPLEMENTS_INTERFACE));
    matchType.put("ejb2mdb", new ClassMapping("javax.ejb.MessageDrivenBean", POJOMatchType.IMPLEMENTS_INTERFACE));
  }

  public InstrumentationLogger(Instrumentation instrumentation) {
    this.instrumentation = instrumentation;

  }

  /**
   * The service and property names are not consulted, so any non-empty value starts a search. The
   * whole string is compared, so "servlet,datasource" and "datasource,servlet" count as different
   * searches.
   */
  @Override
  public void servicePropertyChanged(String serviceName, String propertyName, String newPropertyValue) {
    if (StringOperations.isEmpty(newPropertyValue)) {
      return;
    }

    // do not execute if same class is asked again.
    logger.debug("Search for class[" + newPropertyValue + "] previous value [" + lastSearch + "]");

    if (!newPropertyValue.equals(lastSearch)) {
      Map<String, POJOMatchType> inputMap = parseInput(newPropertyValue);
      if(inputMap.isEmpty()) {
        return;
      }
      // A new crawler per search keeps each report separate, since a crawler's report builder only
      // grows.
      ClassCrawler crawler = new ClassCrawler(inputMap, instrumentation);
      String result = crawler.searchAndLogClass();
      Console.out().println(result);
      logger.info("Instrumentation Search\n\n");
      logger.info(result);
      lastSearch = newPropertyValue;
    }
  }

  /**
   * For example, "interface=java.sql.Connection,servlet,foo" gives
   * {java.sql.Connection=IMPLEMENTS_INTERFACE,
   * javax.servlet.http.HttpServlet=INHERITS_FROM_CLASS}, and "foo" is only logged as unmapped.
   * Keys are class names, so a later token for the same class replaces the earlier rule.
   */
  private Map<String, POJOMatchType> parseInput(String input) {
    Map<String, POJOMatchType> inputMap = new HashMap<String, POJOMatchType>();
    List<String> classTokens = StringOperations.convertToList(input, DELIMITER);
    for (String classToken : classTokens) {
      int eqIndex = classToken.indexOf("=");
      // A token with no "=" or with "=" at index 0 goes to the shorthand table, so "=Foo" is
      // looked up whole. A token whose type before "=" is rejected by convertStr is dropped
      // without any log line.
      if (eqIndex > 0) {
        // class matching by inputs type
        String matchTypeStr = classToken.substring(0, eqIndex);
        String className = classToken.substring(eqIndex + 1, classToken.length());
        POJOMatchType matchType = convertStr(matchTypeStr);
        if (matchType != null) {
          inputMap.put(className, matchType);
        }
      } else {
        // prepacked class mapping
        ClassMapping mapping = matchType.get(classToken);
        if (mapping != null) {
          inputMap.put(mapping.getClassName(), mapping.getMatchType());
        } else {
          logger.info("no class mapping found for [" + classToken + "]");
        }
      }
    }
    return inputMap;
  }

  /**
   * Matching is exact and case-sensitive, and "intf" is accepted as a short form of "interface". A
   * null result marks an unknown type, which the caller skips.
   */
  private POJOMatchType convertStr(String typeName) {
    if (typeName.equals(INTERFACE) || typeName.equals("intf")) {
      return POJOMatchType.IMPLEMENTS_INTERFACE;
    } else if (typeName.equals(SUPERCLASS)) {
      return POJOMatchType.INHERITS_FROM_CLASS;
    } else if (typeName.equals(ANNOTATION)) {
      return POJOMatchType.HAS_CLASS_ANNOTATION;
    } else if (typeName.equals(CLASS)) {
      return POJOMatchType.MATCHES_CLASS;
    } else {
      return null;
    }
  }


  /**
   * One entry of the shorthand table: a target class name paired with how loaded classes must
   * relate to it.
   */
  private static class ClassMapping {
    private String className;
    private POJOMatchType matchType;

    public ClassMapping(String className, POJOMatchType matchType) {
      this.className = className;
      this.matchType = matchType;
    }

    public String getClassName() {
      return className;
    }

    public void setClassName(String className) {
      this.className = className;
    }

    public POJOMatchType getMatchType() {
      return matchType;
    }

    public void setMatchType(POJOMatchType matchType) {
      this.matchType = matchType;
    }

    @Override
    public String toString() {
      return className + matchType;
    }
  }

}
