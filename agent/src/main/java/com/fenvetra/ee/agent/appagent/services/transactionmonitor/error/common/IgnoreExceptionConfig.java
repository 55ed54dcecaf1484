package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.util.reflect.ReflectionUtilityCommon;
import com.fenvetra.ee.util.spi.IStringTokenizer;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.ArrayList;

/**
 * One instance collects every ignore rule for a single exception class name, or for the wildcard
 * "*".
 */
public class IgnoreExceptionConfig {

	private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.error.IgnoreExceptionConfig");
	public static final String ALL_EXCEPTIONS_WILDCARD = "*";	
	public static final String COLON_DELIMITER = ":";
	

	private String exceptionClassNames;
	private ArrayList<StringMatch> matchingPatternsInMessage = new ArrayList<StringMatch>();
	private ExceptionCauseMap causeMap = new ExceptionCauseMap();
	boolean msgPatternConfigured;
	boolean causeConfigured;
	
	/**
	 * Returns true only for the "*" wildcard. Repeated calls add up the patterns;
	 * exceptionClassNames is overwritten each time.
	 */
	public boolean update(String exceptionClassName, StringMatch matchingPatternInMessage) {
		
		this.exceptionClassNames = exceptionClassName;
		
		//All exceptions wildcard
		if (StringOperations.eqIgnoresCase(exceptionClassNames, ALL_EXCEPTIONS_WILDCARD)) {			
			matchingPatternsInMessage.add(matchingPatternInMessage);
			return true;
		}
		
		//Split by colon to see if cause configured
		IStringTokenizer st = StringOperations.createStringTokenizer(exceptionClassName, COLON_DELIMITER);
		
		//If message pattern configured
		msgPatternConfigured = hasValidPattern(matchingPatternInMessage);
		
		//If the tokenizer has more than 1 value cause is configured
		causeConfigured = (st.countTokens() > 1) | causeConfigured;
		
		//only the exception class, no cause
		if (st.countTokens() == 1) {
			// May add a null pattern; patternMatchFoundInMessage would then fail on it.
			matchingPatternsInMessage.add(matchingPatternInMessage);
			return false;
		}

		ExceptionCauseMap currentCauseMap = causeMap;

		
		// Skips the leading exception class itself. For example, "A:B:C" builds the path B, then C
		// under B, and ends at C.
		st.nextToken();

		//Either adding another exception to the map or specifying
		//the value found on the existing exception
		while (st.hasMoreElements()) {
			String causeClassName = st.nextToken();
			if(!currentCauseMap.containsKey(causeClassName)) {				
				currentCauseMap.put(causeClassName, new ExceptionCauseMap());				
			}
			currentCauseMap = currentCauseMap.get(causeClassName);
		}
		currentCauseMap.setEnd(matchingPatternInMessage);
		
		return false;
	
		
	}
	
	
	private boolean hasValidPattern(StringMatch matchPattern) {
		
		if(matchPattern == null) {return false;}
		
		if(matchPattern.getMatchType() == StringMatchType.NOT_EMPTY) {return true;}
		  
		return !StringMatch.isEmptyPattern(matchPattern.getMatchPattern());
		
	}


	//Checks if any configured message pattern matches the throwable or its causes
	public boolean patternMatchFoundInMessage(Throwable t) {
		// Walks the cause chain and tests every pattern against each message. With "*", only the
		// top throwable is tested.
		boolean isTraceEnabled = logger.isTraceEnabled();
		
		if(t==null){
			return false;
			}
		
		Throwable currCause = t;
		
		while(currCause != null) {

			String throwableMsg = currCause.getMessage();
			
			//For each match pattern configured check if one of them matches
			for (StringMatch currPattern : matchingPatternsInMessage) {
				if (isTraceEnabled) {
					logger.traceParams("Attempting to match pattern : {}", currPattern);
				}
				if(currPattern.matchString(throwableMsg)) {
					return true;
				}
				else {
					if (isTraceEnabled) {
						logger.traceParams("Did not match pattern : {}", currPattern);
					}
				}
			}
			//nothing matched: with the wildcard return false,
			//otherwise go up the chain to see if next throwable matches
			if (StringOperations.eqIgnoresCase(exceptionClassNames, "*")) {
				return false;
			}
			currCause = currCause.getCause();
		}
		return false;
	}
	
	//Checks if cause configured to the exception throw by agent
	public boolean messageAndCauseMatchFoundInException(Throwable t) {

		boolean isTraceEnabled = logger.isTraceEnabled();

		// Everything matches
		if (StringOperations.eqIgnoresCase(exceptionClassNames, "*")) {
			return true;			
		} else {
			String errorMessage = t.getMessage();
			ExceptionCauseMap currentChm = causeMap;
			if (isTraceEnabled) {
				if (currentChm.isEnd()) {
					logger.traceParams("With cause set attempting to match pattern: {}",
							currentChm.getMatchingPatternInMessage());
				}
			}
			// The root node only ends when the patterns were stored on causeMap itself, which
			// update never does here.
			if (currentChm.isEnd() && currentChm.matchErrorMessage(errorMessage)) {
				if (isTraceEnabled) {
					logger.traceParams("Matched pattern: {}",currentChm.getMatchedPatternInMessage());
				}
				return true;
			}
			else {
				return messageAndCauseMatchFoundHelper(t, currentChm, errorMessage);
			}
		}
	}

	//helper method to recursively go through the exception chain
	private boolean messageAndCauseMatchFoundHelper(Throwable t, ExceptionCauseMap currentChm, String errorMessage) {

		boolean isTraceEnabled = logger.isTraceEnabled();
		
		Throwable c;
		while ((t != null)) {
			
			c = t.getCause();
			
			if (isTraceEnabled && c == null) {
				logger.trace("Cause configured but cause in the exception is null so not ignoring");
			}
			
			if (c == null) {
				return false;
			}
			
			String causeClassName = ReflectionUtilityCommon.getName(c.getClass());
			if(isTraceEnabled) {
				logger.traceParams("Cause Class Name is: {}",causeClassName);
			}
		
			if(currentChm.containsKey(causeClassName)) {
				ExceptionCauseMap childMap = currentChm.get(causeClassName);
				//Check for the property
				if (isTraceEnabled) {
					if (childMap.isEnd()) {
						logger.traceParams("With cause set attempting to match pattern: {} with: {}",
								childMap.getMatchingPatternInMessage(), errorMessage);
					}
				}
				
				if (childMap.isEnd() && childMap.matchErrorMessage(errorMessage)) {
					if (isTraceEnabled) {
						logger.traceParams("Matched pattern: {}",childMap.getMatchedPatternInMessage());
					}
					return true;
				}
				else {
					boolean found = messageAndCauseMatchFoundHelper(c, childMap, errorMessage);
					if (found) {
						return found;
					}
				}
			}
		t = t.getCause();	
		}
		return false;
	}
		
}
