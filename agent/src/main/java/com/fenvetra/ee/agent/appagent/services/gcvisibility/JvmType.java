package com.fenvetra.ee.agent.appagent.services.gcvisibility;

/**
 * JVM vendors; getJvmType only returns HOTSPOT, OPENJDK or UNKNOWN.
 */
public enum JvmType {
	
	HOTSPOT,
	OPENJDK,
	IBM,
	AZUL,
	JROCKIT,
	UNKNOWN;

}
