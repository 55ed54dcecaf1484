/*
 * Kinds of tracked object; CollectionSummary treats every non-IMPLEMENTS_COLLECTION value as a
 * map.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

public enum CollectionType
{
	MAP, IMPLEMENTS_COLLECTION;
}
