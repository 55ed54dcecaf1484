package com.fenvetra.ee.agent.appagent.services.gcvisibility;

/**
 * Collector kinds as detected from startup flags; UNKNOWN when none is found.
 */
public enum GarbageCollectorType 
{
	DEFAULT,
	SERIAL,
	PARALLEL,
	PARALLEL_OLD,
	PARALLEL_NEW_CMS,
	CMS,
	G1,
	UNKNOWN;
}
