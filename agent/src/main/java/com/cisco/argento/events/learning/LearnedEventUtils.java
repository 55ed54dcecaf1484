package com.cisco.argento.events.learning;

import com.cisco.argento.management.AgentPolicy;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Keeps the learned events keyed by context id. Once the policy maximum is reached, every new key
 * is folded into one shared Other event.
 */
public class LearnedEventUtils
{

	private final MTAgentTenantAPI mtAgentTenantAPI;

	private LearnedEvent otherLearnedEvent;

	public LearnedEventUtils(MTAgentTenantAPI mtAgentTenantAPI)
	{
		this.mtAgentTenantAPI = mtAgentTenantAPI; 
	}
	
	/*
	 * Returns the existing parent LearnedEvent or adds a new one if one doesn't exist
	 */
	private LearnedEvent matchOrAddLearnedEvent(String key, int type, String[] args, long latency,
			StackTraceElement[] stackTraceElements, String skipTo) {

		LearnedEvent learnedEvent = learnedEventMap.get(key);
		
		if (learnedEvent == null) {
			// Because the Other event also takes a map entry, the map can grow to one more than
			// the maximum.
			if (learnedEventMap.size() >= AgentPolicy.getPolicy().getMaxEventTrackLearnedEvents()) {
				//we've exceeded
				learnedEvent = createOtherEventForExceededSize();
			} else {
				//we have room create a new event, but put it in the map
				//so it can be evented
				learnedEvent = new LearnedEvent(key, type, args, stackTraceElements);
				addLearnedEvent(key, learnedEvent);
			}	
		}
		//accumulating for all includes accumulating for the Other event...
		learnedEvent.update(latency);
		return(learnedEvent);
	}

	/*
	 * This method will return a single "Other Event", and logs the first time we've
	 * hit a max size. This assumes that no other mechanism can be used to add
	 * learned events.
	 */
	private LearnedEvent createOtherEventForExceededSize() {
		// Only the first overflow since the last clear logs a warning and creates the Other event;
		// later calls get the same instance back.
		if (otherLearnedEvent != null) return(otherLearnedEvent);
		mtAgentTenantAPI.logWarning("Just hit the maximum number of Learned Event Instances of " + AgentPolicy.getPolicy().getMaxEventTrackLearnedEvents() + " with " + learnedEventMap.size() + " for now on - this event and all new events will be tracked as Other...");
		LearnedEvent learnedEvent = new LearnedEvent(LearnedEvent.OTHER_KEY, LearnedEvent.LEARNED_TYPE_OTHER, new String[]{"OtherArgs"}, new Throwable().getStackTrace());
		//put the other event in the map, so it too can be evented
		addLearnedEvent(LearnedEvent.OTHER_KEY, learnedEvent);
		otherLearnedEvent = learnedEvent;
        return learnedEvent;
    }

	/**
	 * The id is the map size after the put, so the first event gets "1". Replacing an existing key
	 * does not change the size, so the id can repeat an earlier one, and ids are what exclude
	 * lists select by.
	 */
	public void addLearnedEvent(String key, LearnedEvent learnedEvent)
	{
		learnedEventMap.put(key, learnedEvent);
        mtAgentTenantAPI.logNoMasking("Creating learned event " + learnedEventMap.size() + ": " +  learnedEvent);
        learnedEvent.id = Integer.toString(learnedEventMap.size());
	}

	public LearnedEvent getLearnedEvent(int type, String[] args, String skipTo, StackTraceElement[] existingStackTraceElements)
	{
		// The measured latency covers only the stack capture and the context-key lookup.
		long stamp = System.nanoTime();	
		AtomicReference<StackTraceElement[]> stackElementsRef = new AtomicReference<StackTraceElement[]>();
		String key = getLearnedEventContextKey(args, stackElementsRef, skipTo, existingStackTraceElements);
		long latency = (System.nanoTime() - stamp);
		return matchOrAddLearnedEvent(key, type, args, latency, stackElementsRef.get(), skipTo);
	}
	
	private String getLearnedEventContextKey(String[] args, AtomicReference<StackTraceElement[]> stackElementsRef, String skipTo, StackTraceElement[] existingStackTraceElements)
    {
		// A fresh trace is taken only when the caller supplies none; it includes frames from this
		// class.
		if (existingStackTraceElements == null) {
			existingStackTraceElements = new Throwable().getStackTrace();
		}

		stackElementsRef.set(existingStackTraceElements);

        return mtAgentTenantAPI.getCurrentContextId(args, skipTo, existingStackTraceElements);
    }
	
	private final Map<String, LearnedEvent> learnedEventMap = new ConcurrentHashMap<String, LearnedEvent>();
	
	public Map<String, LearnedEvent> getLearnedEventMap()
	{
		return learnedEventMap;
	}

	/**
	 * Clearing the map also drops otherLearnedEvent, so the next overflow creates a new Other
	 * event and puts it in the map.
	 */
	public  void clearLearnedEvents() {
		learnedEventMap.clear();
		otherLearnedEvent = null;
	}
	
	public String getLearnedEventsSummary() {
		if (learnedEventMap.size() == 0) return "No Events";
		// The totals are ints and can overflow if the per-event counts are very large.
		int eventsTotal = 0;
		int suppressedEventsTotal = 0;
		StringBuilder sbuf = new StringBuilder();
		for (LearnedEvent learnedEvent : learnedEventMap.values()) {
			eventsTotal += learnedEvent.getEvents();
			suppressedEventsTotal += learnedEvent.getSuppressedEvents();
		}
		
		sbuf.append("Learned Event Instances: " + learnedEventMap.size() + "<br>Total Events: " + eventsTotal + "<br>Suppressed Events: " + suppressedEventsTotal);
		return sbuf.toString();
	}

}
