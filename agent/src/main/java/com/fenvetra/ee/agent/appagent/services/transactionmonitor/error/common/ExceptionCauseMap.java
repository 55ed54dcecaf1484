/*
 * Node in a tree of cause class names for ignoring exceptions: IgnoreExceptionConfig.update adds
 * one child per colon-separated name and marks the last node with setEnd, and the cause matching
 * later walks a throwable's cause chain down the same children, testing the message at end nodes.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Class used to specify the configured cause of the exception
 * Contains all the exceptions and each map points to another map 
 * (the end of a configured chain is marked via setEnd) 
 *
 */

public class ExceptionCauseMap {
	
	private final HashMap<String,ExceptionCauseMap> map = new HashMap<String, ExceptionCauseMap>();
	private boolean end = false;
	private final ArrayList<StringMatch> matchingPatternsInMessage = new ArrayList<StringMatch>();
	/**
	 * Set by the last successful matchErrorMessage and never cleared, so it is only meaningful
	 * right after a true result.
	 */
	private StringMatch matchedPatternInMessage;
	

		
	public boolean containsKey(String causeClassName) {
		return map.containsKey(causeClassName);
	}
	public void put(String causeClassName, ExceptionCauseMap mapToAdd) {
		map.put(causeClassName, mapToAdd);	
	}
	public ExceptionCauseMap get(String causeClassName) {
		return map.get(causeClassName);
	}
	
	public void clear() {
		map.clear();
	}
	public int causeMapSize() {
		return map.size();
	}
	
	public void setEnd() { end = true; }
	
	public void setEnd(StringMatch errorMessagePattern) {
		end = true;
		matchingPatternsInMessage.add(errorMessagePattern);
	}
	
	public boolean isEnd() {
	       return end;
	       }
	
	public List<StringMatch> getMatchingPatternInMessage(){
		return matchingPatternsInMessage;
	}
	
	/**
	 * Patterns are tried in the order they were added and the first match wins; a node with no
	 * patterns returns false even when it is an end.
	 */
	public boolean matchErrorMessage(String errorMessage) {
		for (StringMatch currPattern : matchingPatternsInMessage) {
			if (currPattern.matchString(errorMessage)) {
				matchedPatternInMessage = currPattern;
				return true;
			}
		}
		return false;
	}
	
	public StringMatch getMatchedPatternInMessage() {
		return matchedPatternInMessage;
	}
}
