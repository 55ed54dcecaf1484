package com.cisco.argento.events;

/**
 * Counts how often one kind of event occurred and decides, with a quiet period, which occurrences
 * are sent and which are suppressed. An occurrence is sent when none was sent before or when the
 * last one sent is at least the quiet period old; the others only count as suppressed.
 */
public class TrackEvents {

	protected String name;
	/**
	 * events counts only occurrences that were sent; suppressedEvents is the running total of the
	 * others and is never reset here.
	 */
	protected long events;
	protected long suppressedEvents;
	protected long suppressedEventsDelta;
	protected long lastEventTime;
	protected String lastEventMsg;
	private long suppressedSinceLastEvent;

	public TrackEvents(String name) {
		this.name = name;
	}

	/**
	 * True when an event should be sent now: the first one, or the first one after the quiet
	 * period (ms) since the last one sent.
	 */
	public synchronized boolean shouldEvent(long quietPeriod) {
		// A quietPeriod of zero or less sends every occurrence. With quietPeriod 5000 and the last
		// send at 10000 ms, an occurrence at 14999 is suppressed and one at 15000 is sent.
		return events == 0 || (System.currentTimeMillis() - lastEventTime) >= quietPeriod;
	}

	/**
	 * Records an occurrence. When it is sent, suppressedEventsDelta becomes the number suppressed
	 * since the previous one sent and that count starts again.
	 */
	public synchronized void update(boolean doEvent, String msg, long quietPeriod) {
		if (doEvent) {
			events++;
			lastEventTime = System.currentTimeMillis();
			lastEventMsg = msg;
			suppressedEventsDelta = suppressedSinceLastEvent;
			suppressedSinceLastEvent = 0;
		} else {
			suppressedEvents++;
			suppressedSinceLastEvent++;
		}
	}

	/**
	 * shouldEvent and update in one step; returns whether this occurrence is to be sent.
	 */
	public synchronized boolean checkAndUpdate(String msg, long quietPeriod) {
		boolean doEvent = shouldEvent(quietPeriod);
		update(doEvent, msg, quietPeriod);
		return doEvent;
	}

	public String getName() {
		return name;
	}

	public long getEvents() {
		return events;
	}

	public long getSuppressedEvents() {
		return suppressedEvents;
	}

	public long getSuppressedEventsDelta() {
		return suppressedEventsDelta;
	}

	public long getLastEventTime() {
		return lastEventTime;
	}

	public String getLastEventMsg() {
		return lastEventMsg;
	}
}
