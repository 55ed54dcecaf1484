/*
 * Builds a JSP instrumentation rule from either a controller parser rule or an XML element,
 * recording which writer method to call by reflection and with which argument shape. Both parse
 * methods fill the config through setParseOptions and setInjectionOptions. createRule then
 * registers the config in a static array and hands its index to JspRule, so later code can fetch
 * the config again with get(index). At runtime, injectHeader and injectFooter ask the current
 * transaction's end-user context for markup. They push it through the executor chosen by
 * writeParamType, which calls the named write method reflectively.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.config;

import com.appdynamics.org.w3c.dom.Element;
import com.fenvetra.ee.agent.appagent.java9.IJava9Util;
import com.fenvetra.ee.agent.appagent.services.bciengine.TransformationRuleHelper;
import com.fenvetra.ee.agent.appagent.services.bciengine.custom.instrumentation.InstructionsHandler;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.IEndUserDataContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.JspRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.interceptors.EUMJspServiceMarkerInterceptor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.controller.api.dto.EUMParserRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;
import com.fenvetra.ee.util.dtoconvert.POJOMatchConverter;
import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.xml.XMLParseUtility;

import java.util.Arrays;

public class EUMJspParseConfig {

  private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.eum.ConfigParser");


  private static final String PARSER = "parser";
  private static final String INJECTION = "injection";
  private static final String INVOKE_CLASS = "invoke-class";
  private static final String INVOKE_METHOD = "invoke-method";
  private static final String STRING_PARAM_INDEX = "string-param-index";
  private static final String WRITE_METHOD = "write-method";
  private static final String WRITE_PARAMS = "write-params";


  /**
   * Index into writerParamTypes: 0 is String, 1 is bytes, 2 is String then bytes, 3 is bytes then
   * String. An unrecognised pattern leaves the previous value, which is 0 on a fresh config.
   */
  private int writeParamType;
  private String writeMethodName;
  /**
   * Stays null unless setParseOptions receives an index other than -1.
   */
  private int[] paramIndexes;
  private String invokeMethodName;
  private String invokeClassName;
  private ClassMethodFilter classMethodFilter;
  private Class<? extends InstructionsHandler> instructionsHandlerClass;
  private String prefix;


  /**
   * Leaves out the class method filter and the prefix. The no-argument toString appends the filter
   * after the closing brace.
   */
  public void toString(StringBuilder stringBuilder) {
    stringBuilder
        .append("EUMJspParseConfig{")
        .append("writeParamType=").append(writeParamType)
        .append(", writeMethodName='").append(writeMethodName).append('\'')
        .append(", paramIndexes=").append(StringOperations.convertToCommaSeparateString(paramIndexes))
        .append(", invokeMethodName='").append(invokeMethodName).append('\'')
        .append(", invokeClassName='").append(invokeClassName).append('\'')
        .append("}");
  }


  public String toString() {
    StringBuilder stringBuilder = new StringBuilder();
    toString(stringBuilder);
    stringBuilder.append(classMethodFilter);
    return stringBuilder.toString();
  }

  public int[] getParamIndexes() {
    return paramIndexes;
  }

  public String getInvokeMethodName() {
    return invokeMethodName;
  }

  public String getInvokeClassName() {
    return invokeClassName;
  }

  /**
   * Dots in the invoke class name become slashes, so "a.b.C" is stored as "a/b/C". The XML
   * overload keeps the text exactly as written.
   */
  public static EUMJspParseConfig parse(EUMParserRule parserRule, IJava9Util java9Util ) {
    EUMJspParseConfig config = new EUMJspParseConfig();

    POJOMethodDefinition pojoMethodDefinition = parserRule.getMethodDefinition();

    ClassMethodFilter classMethodFilter = TransformationRuleHelper.createClassMethodFilter(
            POJOMatchConverter.getPOJOMatchTypeBoot(pojoMethodDefinition.getMatchType()),
            pojoMethodDefinition.getClassName(),
            pojoMethodDefinition.getMethodName(),
            Arrays.asList(pojoMethodDefinition.getMethodParameterTypes()),
            false,
            null,
            pojoMethodDefinition.getModuleName(),
            logger, java9Util);
    config.setClassMethodFilter(classMethodFilter);
    config.setPrefix(parserRule.getHeaderPrefix());
    config.setParseOptions(parserRule.getInvokeClassName().replace('.', '/'), parserRule.getInvokeMethodName(), parserRule.getParamIndexes());

    config.setInjectionOptions(parserRule.getWriteMethodName(), parserRule.getWriteMethodParams());

    return config;
  }


  /**
   * Expects a parser child holding invoke-class, invoke-method and string-param-index, and an
   * injection child holding write-method and write-params.
   */
  public static EUMJspParseConfig parse(Element eumJSPParseConfig, ClassMethodFilter cmf) {
    EUMJspParseConfig config = new EUMJspParseConfig();
    config.setClassMethodFilter(cmf);

    Element BCIParseConfig = XMLParseUtility.getFirstDirectChildUnderWithName(eumJSPParseConfig, PARSER);
    String invokeClass = XMLParseUtility.getFirstDirectChildUnderWithName(BCIParseConfig, INVOKE_CLASS).getTextContent();
    String invokeMethod = XMLParseUtility.getFirstDirectChildUnderWithName(BCIParseConfig, INVOKE_METHOD).getTextContent();
    String stringParamIndex = XMLParseUtility.getFirstDirectChildUnderWithName(BCIParseConfig, STRING_PARAM_INDEX).getTextContent();

    // Non-numeric text parses to -1, which setParseOptions treats as "no index" and so leaves
    // paramIndexes unset.
    int paramIndex = StringOperations.safeParseInteger(stringParamIndex,-1);
    config.setParseOptions(invokeClass, invokeMethod, paramIndex);

    Element injectionConfig = XMLParseUtility.getFirstDirectChildUnderWithName(eumJSPParseConfig, INJECTION);

    String writeMethod = XMLParseUtility.getFirstDirectChildUnderWithName(injectionConfig, WRITE_METHOD).getTextContent();
    String writeParams = XMLParseUtility.getFirstDirectChildUnderWithName(injectionConfig, WRITE_PARAMS).getTextContent();
    config.setInjectionOptions(writeMethod, writeParams);

    if (logger.isDebugEnabled()) {
      logger.debug("Config created: " + config);
    }

    return config;
  }


  public void setClassMethodFilter(ClassMethodFilter classMethodFilter) {
    this.classMethodFilter = classMethodFilter;
  }

  /**
   * Entries are looked up by writeParamType, so their order must match the numbers assigned in
   * setInjectionOptions.
   */
  static final WriterParamTypeExecutor[] writerParamTypes = new WriterParamTypeExecutor[]{
      new WriterParamTypeExecutorString(),
      new WriterParamTypeExecutorBytes(),
      new WriterParamTypeExecutorStringBytes(),
      new WriterParamTypeExecutorBytesString()
  };


  /**
   * If either argument is null, both fall back to write(String). Spaces are removed before
   * matching, so " bytes , string " becomes "bytes,string" and selects 3. Matching is
   * case-sensitive, so "Bytes" selects nothing.
   */
  public void setInjectionOptions(String writeMethod, String byte_or_string) {
    if (writeMethod == null || byte_or_string == null) {
      // fall back to write(String)
      writeMethod = "write";
      byte_or_string = "string";
    }

    byte_or_string = byte_or_string.trim().replace(" ", "");

    if (byte_or_string.equals("bytes,string")) {
      this.writeParamType = 3;
    } else if (byte_or_string.equals("string,bytes")) {
      this.writeParamType = 2;
    } else if (byte_or_string.equals("bytes")) {
      this.writeParamType = 1;
    } else if (byte_or_string.equals("string")) {
      this.writeParamType = 0;
    }

    // The method name also loses all spaces, so "write " is looked up as "write".
    this.writeMethodName = writeMethod.trim().replace(" ", "");
  }

  public void setParseOptions(String invokeClassName, String invokeMethodName, int paramIndex) {
    this.invokeClassName = invokeClassName;
    this.invokeMethodName = invokeMethodName;
    // A single index becomes a one-element array. A -1 leaves any earlier array in place.
    if (paramIndex != -1) paramIndexes = new int[] {paramIndex};
  }




  /**
   * Each call registers this config and passes the resulting slot index into the rule. The class
   * defines no equals, so matching is by identity: calling createRule twice on one config reuses
   * its slot, while an identical but separate config gets a new one.
   */
  public JspRule createRule() {
    return new JspRule(this.classMethodFilter, EUMJspServiceMarkerInterceptor.class, register(this), instructionsHandlerClass);
  }



  /**
   * Grown by building a new, longer array and then assigning it, so readers in get see either the
   * old or the new complete array without locking.
   */
  static volatile EUMJspParseConfig[] configs = new EUMJspParseConfig[0];

  private synchronized int register(EUMJspParseConfig newConfig) {
    int index = -1;
    // The loop does not stop at a match, so the last matching slot wins.
    for (int i = 0 ; i < configs.length ; i++) {
      EUMJspParseConfig current = configs[i];
      if (current.equals(newConfig)) {
        index = i;
      }
    }

    // A config that is not found is appended. For example, with an empty array it lands at index 0
    // and the array length becomes 1.
    if (index == -1) {
      EUMJspParseConfig[] temp = new EUMJspParseConfig[configs.length+1];
      System.arraycopy(configs, 0, temp, 0, configs.length);
      temp[temp.length-1] = newConfig;
      index = temp.length-1;
      configs = temp;
    }
    return index;
  }

  /**
   * IDs at or beyond the length return null. A negative ID throws ArrayIndexOutOfBoundsException.
   */
  public static EUMJspParseConfig get(int configID) {
    if (configID < configs.length) return configs[configID];
    return null;
  }


  /**
   * A non-empty prefix is written as its own write call before the header. The prefix comes from
   * the argument, not from the prefix field.
   */
  public void injectHeader(Object jspWriter, String prefix) {

    if (StringOperations.isNotEmpty(prefix)) {
      writerParamTypes[writeParamType].execute(jspWriter, writeMethodName, prefix);
    }

    String result = TransactionMonitoringService.getTransactionMonitor().getEUMContext().generateHeader();
    writerParamTypes[writeParamType].execute(jspWriter, writeMethodName, result);
  }

  /**
   * Unlike injectHeader, this combines the prefix and the footer markup into one string and makes
   * a single write call.
   */
  public void injectFooter(Object jspWriter, String prefix) {


    IEndUserDataContext eumContext = TransactionMonitoringService.getTransactionMonitor().getEUMContext();

    StringBuilder builder = new StringBuilder();
    if (StringOperations.isNotEmpty(prefix)) {
      builder.append(prefix);
    }
    eumContext.generateFooter(builder);
    writerParamTypes[writeParamType].execute(jspWriter, writeMethodName, builder.toString());
  }






  /**
   * Invokes methodName(String) on the target and returns that method's result. Unlike the
   * executors, this lets ReflectionException reach the caller.
   */
  public static Object writeJasperStyleString( Object _this, String methodName, String string)
      throws ReflectionException {

    Object result =
        ReflectionUtility.findAndInvokeMethod(_this, methodName, STRING_CLASS_ARRAY, new String[]{string});
    //like write('string_var')

    return result;
  }





  /**
   * Only takes effect in rules built by createRule after this is set.
   */
  public void setInstructionsHandler(Class<? extends InstructionsHandler> instructionsHandlerClass){
    this.instructionsHandlerClass =instructionsHandlerClass;
  }


  public String getPrefix() {
    return prefix;
  }

  public void setPrefix(String prefix) {
    this.prefix = prefix;
  }


  /**
   * The same type as byte[].class. The arrays below are the parameter signatures used to find the
   * matching write overload.
   */
  private static final Class<? extends byte[]> BYTE_ARRAY_CLASS = new byte[0].getClass();
  private static final Class[] STRING_CLASS_ARRAY = new Class[] {String.class};
  private static final Class[] BYTES_STRING_CLASS_ARRAY = new Class[] {BYTE_ARRAY_CLASS, String.class};
  private static final Class[] STRING_BYTES_CLASS_ARRAY = new Class[] {String.class,BYTE_ARRAY_CLASS};
  private static final Class[] BYTES_CLASS_ARRAY = new Class[] {BYTE_ARRAY_CLASS};








  /**
   * One implementation exists per argument shape. Each turns the markup string into the arguments
   * that shape needs and calls the named method.
   */
  static interface WriterParamTypeExecutor {
    public void execute(Object writerObject, String writeMethod, String string);
  }


  static class WriterParamTypeExecutorString implements WriterParamTypeExecutor {

    public void execute(Object writerObject, String writeMethod, String string) {
      try {
        ReflectionUtility.findAndInvokeMethod(writerObject, writeMethod, STRING_CLASS_ARRAY, new String[] {string});
      } catch (ReflectionException e) {
        // Failures are not rethrown. They are logged only when the exception reports isCached() as
        // false, and the write is then skipped.
        if (!e.isCached()) logger.error("Error executing " + writeMethod + " on " + writerObject.getClass().getName(), e);
      }
    }

  }


  static class WriterParamTypeExecutorBytesString implements WriterParamTypeExecutor {

    public void execute(Object writerObject, String writeMethod, String string)  {
      try {
        // getBytes() uses the platform default charset. The bytes and the original string are
        // passed together, bytes first.
        ReflectionUtility.findAndInvokeMethod(writerObject, writeMethod, BYTES_STRING_CLASS_ARRAY, new Object[]{string.getBytes(), string});
      } catch (ReflectionException e) {
        if (!e.isCached()) logger.error("Error executing " + writeMethod + " on " + writerObject.getClass().getName(), e);
      }
    }
  }


  static class WriterParamTypeExecutorStringBytes implements WriterParamTypeExecutor {

    public void execute(Object writerObject, String writeMethod, String string)  {
      try {
        // Same as the bytes-then-string executor, but with the String argument first.
        ReflectionUtility.findAndInvokeMethod(writerObject, writeMethod, STRING_BYTES_CLASS_ARRAY, new Object[]{string, string.getBytes()});
      } catch (ReflectionException e) {
        if (!e.isCached()) logger.error("Error executing " + writeMethod + " on " + writerObject.getClass().getName(), e);
      }
    }
  }


  static class WriterParamTypeExecutorBytes implements WriterParamTypeExecutor {

    public void execute(Object writerObject, String writeMethod, String string) {

      try {
        // Passes only the encoded bytes, again using the platform default charset.
        ReflectionUtility.findAndInvokeMethod(writerObject, writeMethod, BYTES_CLASS_ARRAY, new Object[]{string.getBytes()});
      } catch (ReflectionException e) {
        if (!e.isCached()) logger.error("Error executing " + writeMethod + " on " + writerObject.getClass().getName(), e);
      }


    }


  }


}
