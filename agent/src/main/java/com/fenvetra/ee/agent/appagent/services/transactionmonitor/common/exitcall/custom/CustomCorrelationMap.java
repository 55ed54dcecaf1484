/*
 * Keeps a correlation header string per object in one process-wide bounded map that compares keys
 * by identity, so two equal but distinct objects get separate entries. The map's bound is tied to
 * a property name under the transaction monitoring service.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.custom;

import com.fenvetra.ee.agent.util.bounded.collections.BoundedConcurrentReferenceHashMapBuilder;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.collections.AdaptableConcurrentHashMap;

import java.util.EnumSet;

public class CustomCorrelationMap{

    private static AdaptableConcurrentHashMap<Object, String> correlationObjectVsHeader = new
            BoundedConcurrentReferenceHashMapBuilder()
            .withOptions(EnumSet.of(AdaptableConcurrentHashMap.Option.IDENTITY_COMPARISONS))
            .withServiceName("TransactionMonitoringService")
            .withPropertyName("CustomCorrelationMap-correlationObjectVsHeader-limit")
            .build();

    static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.custom.CustomCorrelationMap");

    /**
     * Returns null when the object has no header. With debug enabled, the message is written at
     * trace level, and a null object throws NullPointerException from getClass().
     */
    public static String getCorrelationHeaderForObject(Object correlationObject) {

        if(logger.isDebugEnabled()){
          logger.trace("get [header for object :" +correlationObject.getClass()+"."+System.identityHashCode(correlationObject)+ "] from map :" + correlationObjectVsHeader);
        }

        return  correlationObjectVsHeader.get(correlationObject);
    }

    public static void setCorrelationHeaderForObject(Object correlationObject, String header) {

        if(logger.isDebugEnabled()){
            logger.trace("set  [object :" +correlationObject.getClass()+"."+System.identityHashCode(correlationObject)+ ", header :" +header+ "] from map :" + correlationObjectVsHeader);
        }

        // A later put for the same object replaces its header.
        correlationObjectVsHeader.put(correlationObject,header);
    }

}
