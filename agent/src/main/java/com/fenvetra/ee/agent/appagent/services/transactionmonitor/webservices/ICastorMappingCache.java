/*
 * Cache contract that maps a class name to a stored Castor mapping string.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

public interface ICastorMappingCache {

	String getCastorMapping(String className);

	boolean addCastorMapping(String className, String result);

}
