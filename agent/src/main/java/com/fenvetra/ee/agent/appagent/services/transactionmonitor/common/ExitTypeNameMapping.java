package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.util.bounded.collections.BoundedConcurrentHashMap;
import com.fenvetra.ee.agent.util.javalang.ADInteger;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.enums.EnumHelper;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicIntegerImpl;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;

/**
 * This singleton maps different exitTypeNames to integer IDs
 */
public class ExitTypeNameMapping {
  private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ExitTypeNameMapping");

  /**
   * Ids are allocated per instance, so callers must go through getInstance() to get consistent ids
   * across the agent.
   */
  private static final ExitTypeNameMapping instance = new ExitTypeNameMapping();

  private final AgentAtomicIntegerImpl exitTypeNameCounter = new AgentAtomicIntegerImpl();

  private final ADConcurrentHashMap<String, ADInteger> nameToId;

  private final ADConcurrentHashMap<ADInteger, String> idToName;

  public ExitTypeNameMapping() {
    // Each map is capped at the number of TransactionExitPointType values; names beyond that cap
    // are handled as the bounded map's policy decides.
    nameToId = new BoundedConcurrentHashMap<String, ADInteger>(EnumHelper.getValuesCount(TransactionExitPointType.class),
        	"TransactionMonitoringService",
			"ExitTypeNameMapping-nameToId-limit");
    
    idToName = new BoundedConcurrentHashMap<ADInteger, String>(EnumHelper.getValuesCount(TransactionExitPointType.class),
    		"TransactionMonitoringService",
			"ExitTypeNameMapping-idToName-limit");
  }

  public static ExitTypeNameMapping getInstance() {
    return instance;
  }

  /**
   * Returns the exit type id associated with the exitTypeName. 
   * If no such exitTypeName exists, creates one and returns its value. 
   * 
   * Relies on ConcurrentHashMap.putIfAbsent(): retrieving an existing value is quick and does not lock the map.
   * 
   * When putIfAbsent() returns an existing entry, the ADInteger we generated is discarded and that entry's value
   * is returned. The counter is decremented again; allocation is serialized, so the id range has no gaps.
   * 
   * @param exitTypeName the exit type name
   * @return the id mapped to the exit type name
   */
  public int getIdForName(String exitTypeName) {
    @SuppressWarnings("null")
    ADInteger newId =nameToId.get(exitTypeName);	
    if(newId != null) {
    	return newId.get();
    }
    // The counter is taken before the race is settled, so ids start at 0; allocation is serialized
    // so a returned id is never handed out again.
    synchronized (this) {
    newId = new ADInteger(exitTypeNameCounter.getAndIncrement());
    
    ADInteger existingId = nameToId.putIfAbsent(exitTypeName, newId);
    if (existingId == null) {
    	logger.info("Adding to Exit Type Mapping " + newId + ", " + exitTypeName);
    	// The reverse entry is written after nameToId, so for a moment getNameForId can return
    	// null for an id that was just handed out.
    	idToName.put(newId, exitTypeName);
    	return newId.get();
    } else {
    	//already exists, return it
    	exitTypeNameCounter.decrementAndGet();
    	return existingId.get();
    }
    }
  }

  public String getNameForId(int exitTypeId) {
    return idToName.get(new ADInteger(exitTypeId));
  }
}
