/*
 * Classifies transaction exit points as asynchronous messaging. Any JMS exit point counts. A
 * custom exit point counts only when its subtype is a key in the static map and its flag is true,
 * and the static block registers just two subtypes.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.messagetypes;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.javaspecific.mutable.ADBoolean;

import java.util.HashMap;
import java.util.Map;

public class AsyncMessagingType {
	private static final Map<String, ADBoolean> customAsyncMessagingServices = new HashMap<String, ADBoolean>();

    private static final String KAFKA = "Kafka";
	private static final String AZURE_SERVICE_BUS = "Azure Service Bus";

	static {
        customAsyncMessagingServices.put(KAFKA, new ADBoolean(true));
        customAsyncMessagingServices.put(AZURE_SERVICE_BUS, new ADBoolean(true));
    }
	
	private AsyncMessagingType (){
		
	}
	
    
	/**
	 * The lookup is an exact, case-sensitive key match, and an unregistered or null subtype finds
	 * no entry and yields false. For example, "kafka" in lower case returns false.
	 */
	public static boolean isCustomAsyncMessagingService(String subType) {
		ADBoolean result = customAsyncMessagingServices.get(subType);
		
		if (result == null)
			return false;
		else
			return result.get();
	}
    
	public static boolean isAsyncMessagingService (TransactionExitPointType exitPointType, String customExitPointSubType){
	    return TransactionExitPointType.JMS.equals(exitPointType) || AsyncMessagingType.isCustomAsyncMessagingService(customExitPointSubType);
    }
}
