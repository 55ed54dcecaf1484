/*
 * Tracks one activity-trace session for a target: its start time and duration, plus concurrent
 * occurrence counters keyed by code path and by BT id. Callers feed addToCodePath and addToBTs,
 * and the counters are exported as NameValuePair arrays. The code-path map is capped by
 * ActivityTraceSettings.getMaxCodePathsToProcess, and reaching that cap marks the session done,
 * while BTs have no cap. The done flag can also be set directly through setDone.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activitytracing;

import com.fenvetra.ee.controller.api.dto.ActivityTraceTarget;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.util.logging.ILogger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

public class ActiveTraceSession {
	private ActivityTraceTarget target;
	private int durationInMillis;
	private long startTime;
	private boolean done = false;
	/**
	 * Entries start at 0 and are incremented on insertion, so a path seen once maps to 1.
	 */
	private ConcurrentMap<String, AtomicInteger> codePaths = new ConcurrentHashMap<String, AtomicInteger>();
	private ConcurrentMap<String, AtomicInteger> bts = new ConcurrentHashMap<String, AtomicInteger>();
	
	public ActiveTraceSession(ActivityTraceTarget target, int durationInMillis, long startTime) {
		this.target = target;
		this.durationInMillis = durationInMillis;
		this.startTime = startTime;
	}
	
	public ActivityTraceTarget getTargetType() {
		return target;
	}

	public int getDurationInMillis() {
		return durationInMillis;
	}

	public long getStartTime() {
		return startTime;
	}

	/**
	 * Returns the live map, not a copy, so changes made by callers change the session's counts.
	 */
	public Map<String, AtomicInteger> getCodePaths() {
		return this.codePaths;
	}

	public Map<String, AtomicInteger> getBts() {
		return this.bts;
	}

	/**
	 * The array is sized from size() before iterating, and each pair holds the key with its
	 * AtomicInteger counter as the value.
	 */
	public NameValuePair[] getCodePathsAsNameValuePairs() {
		NameValuePair[] nvPairs = new NameValuePair[this.codePaths.size()];
		
		int i = 0;
		for (String codepath : this.codePaths.keySet()) {
			nvPairs[i++] = new NameValuePair(codepath, this.codePaths.get(codepath));
		}
		
		return nvPairs;
	}
	
	public NameValuePair[] getBTsAsNameValuePairs() {
		NameValuePair[] nvPairs = new NameValuePair[this.bts.size()];
		
		int i = 0;
		for (String codepath : this.bts.keySet()) {
			nvPairs[i++] = new NameValuePair(codepath, this.bts.get(codepath));
		}
		
		return nvPairs;
	}
	
	/**
	 * New paths are added only while fewer than the maximum are stored, but paths already present
	 * are always counted. With a maximum of 3, the third distinct path fills the map and sets
	 * done; a fourth distinct path is dropped and done stays true.
	 */
	public void addToCodePath(String codePath, ILogger logger) {
		AtomicInteger occurrences = codePaths.get(codePath);
		if (null == occurrences) {
			if (this.codePaths.size() < ActivityTraceSettings.getMaxCodePathsToProcess()) {
				if( logger.isTraceEnabled() ) { logger.trace("Adding codepath [" + codePath + "] for target [" + this.target + "]"); }
	        	
	        	// putIfAbsent settles two threads adding the same path: whichever counter ended up
	        	// in the map is the one incremented, so no occurrence is counted on a discarded
	        	// counter.
	        	AtomicInteger ai = codePaths.putIfAbsent(codePath, new AtomicInteger(0));
	        	if (ai != null) {
	        		occurrences = ai;
	        	}
	        	else {
	        		occurrences = this.codePaths.get(codePath);
	        	}
	        	occurrences.getAndIncrement();
			}
        } else {
        	occurrences.getAndIncrement();
        }
        
        // This check runs on every call, including calls for paths already present, so done is set
        // as soon as the map is full.
        if (codePaths.size() >= ActivityTraceSettings.getMaxCodePathsToProcess()) {
        	if (logger.isDebugEnabled()) {
        		logger.debug("Setting activity trace for target [" + this.target + "] as done");
            }
        	this.done = true;
        }
	}

	/**
	 * Uses the same insert-then-increment pattern as code paths, but with no size limit, and it
	 * never changes done.
	 */
	public void addToBTs(String btID) {
		AtomicInteger occurrences = bts.get(btID);
		if (occurrences == null) {
        	AtomicInteger ai = bts.putIfAbsent(btID, new AtomicInteger(0));
        	if (ai != null) {
        		occurrences = ai;
        	}
        	else {
        		occurrences = this.bts.get(btID);
        	}
        }
        occurrences.incrementAndGet();
	}
	
	
	public boolean isDone() {
		return done;
	}

	public void setDone(boolean done) {
		this.done = done;
	}
}
