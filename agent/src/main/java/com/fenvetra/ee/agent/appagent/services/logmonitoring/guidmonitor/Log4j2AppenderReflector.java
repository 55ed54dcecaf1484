/*
 * Rewrites the pattern of a Log4j2 layout by reflection so that the new pattern takes effect on an
 * already running layout. swapLog4j2Pattern first stores the pattern string, then probes the
 * layout's class for methods and fields to classify it as one of four Version shapes.
 * swapPatternInternal uses that Version to pick the config field, the parse signature and where
 * the parsed formatters go. The formatters are rebuilt by calling the layout's own static pattern
 * parser factory, then written into a final field either as a List or as a typed array.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring.guidmonitor;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class Log4j2AppenderReflector {
	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.loganalyticsLog4j2AppenderReflector");
	
	private static enum Version {
		VER_PRE_4,
		VER_4_TO_6,
		VER_6_TO_7,
		VER_8_PLUS
	}

	/**
	 * The string field is set before the version probe, so even when the layout is not a
	 * PatternLayout or the formatter rebuild fails (swapPatternInternal only logs), the stored
	 * pattern already holds the new value.
	 */
	public static void swapLog4j2Pattern(String pattern, Object layout) throws ReflectionException {
		// set the pattern as if it were just a string
		ReflectionUtility.setField(layout, LogAppenderConstants.LOG4J2_PATTERN_LAYOUT_PATTERN_FIELD, pattern, false);

		// now do the more fancy logic
		Version version = determineVersion(layout);
		swapPatternInternal(pattern, layout, version);
	}
	
	/**
	 * Checks run newest first: a newSerializerBuilder hit wins over a createSerializer hit. Only
	 * when both are absent does the type of the formatters field decide, with an array meaning
	 * VER_4_TO_6 and anything else, including null, meaning VER_PRE_4.
	 */
	private static Version determineVersion(Object layout) throws ReflectionException {
		Object serializerBuilderMethod = ReflectionUtility.getMethodOrField(layout, LogAppenderConstants.LOG4J2_PATTERN_LAYOUT_NEW_SERIALIZER_BUILDER_METHOD);
		Object createSerializerMethod = getCreateSerializerMethod(layout);
		if (serializerBuilderMethod != null) {
			// this is an 8+ version
			return Version.VER_8_PLUS;
		} else if (createSerializerMethod != null) {
			// this is a 6-7 version
			return Version.VER_6_TO_7;
		} else {
			// this is either a 4-6 version or a pre-4 version
			Object formattersField = ReflectionUtility.getField(layout, LogAppenderConstants.LOG4J2_PATTERN_LAYOUT_FORMATTERS_FIELD);
			if (formattersField != null && formattersField.getClass().isArray()) {
				// this is a 4-6 version
				return Version.VER_4_TO_6;
			} else {
				// this is a pre-4 version
				return Version.VER_PRE_4;
			}
		}
	}
	
	private static Object getCreateSerializerMethod(Object layout) {
		// looks up the createSerializer overload with this exact signature; null when it is absent
		try {
			// Parameter types are loaded through the layout's own class loader because getMethod
			// matches parameters by Class identity; the same names loaded through another loader
			// would not match.
			Class configClass = ReflectionUtility.classForName(LogAppenderConstants.LOG4J2_CONFIGURATION_CLASS, false, layout.getClass().getClassLoader());
			Class regexClass = ReflectionUtility.classForName("org.apache.logging.log4j.core.pattern.RegexReplacement", false, layout.getClass().getClassLoader());
			Class patternClass = ReflectionUtility.classForName("org.apache.logging.log4j.core.layout.PatternSelector", false, layout.getClass().getClassLoader());
			return layout.getClass().getMethod(LogAppenderConstants.LOG4J2_PATTERN_LAYOUT_CREATE_SERIALIZER_METHOD, configClass, regexClass, String.class, String.class, patternClass, boolean.class, boolean.class);
		} catch (Exception e) {
			return null;
		}
	}
	
	public static void swapPatternInternal(String pattern, Object layout, Version version) {
		try {
			Class layoutClass = layout.getClass();
			if (layoutClass.getName().contains("PatternLayout")) {
				Class configurationClass = ReflectionUtility.classForName(LogAppenderConstants.LOG4J2_CONFIGURATION_CLASS, false, layoutClass.getClassLoader());
				Method createParserMethod = layoutClass.getMethod(LogAppenderConstants.LOG4J2_CREATE_PATTERN_PARSER_METHOD, configurationClass);
				String configFieldName;
				if (version.equals(Version.VER_PRE_4) || version.equals(Version.VER_4_TO_6)) {
					configFieldName = LogAppenderConstants.LOG4J2_PATTERN_LAYOUT_CONFIG_FIELD;
				} else {
					configFieldName = LogAppenderConstants.LOG4J2_ABSTRACT_LAYOUT_CONFIG_FIELD;
				}
				Object config = ReflectionUtility.getField(layout, configFieldName, true);
				// These defaults are used for VER_6_TO_7 and VER_8_PLUS, which read none of the
				// flags from the layout; disableAnsi is only passed on for VER_8_PLUS.
				Boolean writeExceptionsBool = true;
				Boolean noConsoleNoAnsiBool = false;
				Boolean disableAnsi = false;
				if (version.equals(Version.VER_4_TO_6)) {
					// these fields may be missing, so fall back to the defaults when they are
					Object writeExceptionsObject = ReflectionUtility.getField(layout, LogAppenderConstants.LOG4J2_PATTERN_LAYOUT_ALWAYS_WRITE_EXCEPTIONS_FIELD);
					writeExceptionsBool = writeExceptionsObject != null ? (Boolean) writeExceptionsObject : writeExceptionsBool;
					Object noConsoleNoAnsiObject = ReflectionUtility.getField(layout, LogAppenderConstants.LOG4J2_PATTERN_LAYOUT_NO_CONSOLE_NO_ANSI_FIELD);
					noConsoleNoAnsiBool = noConsoleNoAnsiObject != null ? (Boolean) noConsoleNoAnsiObject : noConsoleNoAnsiBool; 
				}
				
				
				// For example, a VER_8_PLUS layout with the defaults gets parse(pattern, true,
				// false, false), while a VER_4_TO_6 layout whose alwaysWriteExceptions field holds
				// false gets parse(pattern, false, noConsoleNoAnsi).
				Object formattersListObject = invokeParse(createParserMethod, config, pattern, writeExceptionsBool, noConsoleNoAnsiBool, disableAnsi, version);
				if (version.equals(Version.VER_PRE_4)) {
					writeFormattersAsList(formattersListObject, layout);
				} else if (version.equals(Version.VER_4_TO_6)) {
					writeFormattersAsArray(formattersListObject, layout);
				} else {
					// 6+ versions keep the formatters on the eventSerializer
					Object eventSerializer = ReflectionUtility.getField(layout, LogAppenderConstants.LOG4J2_PATTERN_LAYOUT_EVENT_SERIALIZER_FIELD);
					writeFormattersAsArray(formattersListObject, eventSerializer); 
				}
				
			} // not a pattern layout, we can't actually set the formatters, but the pattern has been set
		} catch (Exception e) {
			logger.warn("Exception when setting the log4j2 formatters", e);
		}
	}
	
	private static Object invokeParse(Method createParserMethod, Object config, String pattern, boolean writeExceptions, boolean noConsoleNoAnsi, boolean disableAnsi, Version version) throws ReflectionException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		// The parser factory is invoked with a null target, which Method.invoke allows only for a
		// static method.
		Object parser = createParserMethod.invoke(null, config);
		Class parserClass = parser.getClass();
		if (version.equals(Version.VER_8_PLUS)) {
			Method parseMethod = parserClass.getMethod("parse", String.class, boolean.class, boolean.class, boolean.class);
			return parseMethod.invoke(parser, pattern, writeExceptions, disableAnsi, noConsoleNoAnsi);
		} else {
			Method parseMethod = parserClass.getMethod("parse", String.class, boolean.class, boolean.class);
			return parseMethod.invoke(parser, pattern, writeExceptions, noConsoleNoAnsi);
		}
	}
	
	private static void writeFormattersAsList(Object formattersList, Object destination) throws ReflectionException {
		// In this version, we just replace the list of formatters.
		if (formattersList != null) {
			List<Object> parserList = (List) formattersList;
			// Reached only for a non-null list, so a null parse result leaves the layout's current
			// formatters untouched.
			ReflectionUtility.setFinalField(destination, LogAppenderConstants.LOG4J2_PATTERN_LAYOUT_FORMATTERS_FIELD, parserList, false);
		}
	}
	
	private static void writeFormattersAsArray(Object formattersList, Object destination) throws ReflectionException {
		// first we must convert our list of formatter into an array of formatter
		List<Object> parserList = (List) formattersList;
		// A null list throws here and is caught by swapPatternInternal; an empty list writes
		// nothing, so the old formatters stay.
		Object[] parserArray = parserList.toArray();
		if (parserArray.length > 0) {		
			// we have to use reflection to determine the PatternFormatter class 
			Class patternFormatterClass = parserArray[0].getClass();
			Object patternFormatterArray = Array.newInstance(patternFormatterClass, parserArray.length);

			for (int i = 0; i < parserArray.length; i++) {
				Array.set(patternFormatterArray, i, parserArray[i]);
			}
		
			// then set it on the destination
			ReflectionUtility.setFinalField(destination, LogAppenderConstants.LOG4J2_PATTERN_LAYOUT_FORMATTERS_FIELD, patternFormatterArray, false);
		}
	}
}
