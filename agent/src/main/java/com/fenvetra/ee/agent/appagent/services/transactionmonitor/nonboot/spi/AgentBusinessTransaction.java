/*
 * Holds the agent-side state of one business transaction (BT). Its identity is a component id, an
 * entry point type, an internal name, match criteria, and a registration id that is 0 until one is
 * assigned. Per-BT settings sit alongside: data gatherer ids, async config ids, caller chain,
 * CPU-time capture, in-flight slow detection and SQL parameter capture. convertFromDTO builds an
 * instance from a controller BusinessTransaction, and toDTO builds one back, asking
 * AgentBusinessTransactionUtil for the background flag. equals and hashCode key on name, entry
 * point type and component id, and the id can only tell two BTs apart when both are registered, so
 * the same BT matches before and after setId.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTPerformanceDataHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.SqlQueryParamIndicesPerQuery;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.cache.SqlDigestHexKey;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BusinessTransaction;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MatchCriteria;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicLongImpl;
import com.fenvetra.ee.util.javaspecific.atomic.AgentVolatileLongImpl;
import com.fenvetra.ee.util.spi.IAgentAtomicLong;
import com.fenvetra.ee.util.spi.IAgentVolatileLong;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AgentBusinessTransaction
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.AgentBusinessTransaction");

    /**
     * Shared by all instances; each new instance takes the next value through the uniqueSegmentId
     * field initializer, whichever constructor runs, so the first instance gets 1, the second 2,
     * and so on.
     */
    private static final IAgentAtomicLong uniqeSegmentIdHolder = new AgentAtomicLongImpl(0L);

    /**
     * Registration id; 0 means not yet registered, which isRegistered and equals both rely on.
     */
    private IAgentVolatileLong id = new AgentVolatileLongImpl();
    private final String entryPointType;
    private final String internalName;
    private final MatchCriteria matchCriteria;
    private final long componentId;

    /**
     * setDataGatherers keeps these two in step: the array as given, and a set of the same ids for
     * membership checks.
     */
    private long[] dataGatherers;
    private Set<Long> dataGathererSet;
    private BTPerformanceDataHolder performanceDataHolder;
    private CustomMatchPointDefinition customMatchPointRule;
    private boolean captureCPUTime;
    /**
     * Assigned once per instance from the shared counter; no method in this class changes it
     * afterwards.
     */
    private long uniqueSegmentId = uniqeSegmentIdHolder.incrementAndGet();
    private List<ComponentLink> callerChain;
    private boolean detectInflightSlow = true;
    private long[] async2ConfigIds;
    private boolean doNotPropagate = false;
    /**
     * Both start as empty collections rather than null, so the isEmpty checks in
     * getSqlQueryParamIndicesForBackend and isSqlQueryParamConfiguredForDataCollector work before
     * any setter is called.
     */
    private Map<Long, SqlQueryParamIndicesPerQuery> queryParamIndicesForBackendMap = CollectionHelper.emptySerializableMap();
    private Set<SqlDigestHexKey> sqlDigestConfiguredWithParams = CollectionHelper.emptySerializableSet();

    /**
     * Only this constructor turns CPU-time capture on; the others leave captureCPUTime at the Java
     * default of false until setCPUTimeCaptureEnabled is called.
     */
    public AgentBusinessTransaction(long componentId, String entryPointType, String internalName, MatchCriteria matchCriteria, BTPerformanceDataHolder performanceDataHolder)
    {
        // Starts unregistered (id 0)
        this.setId(0);
        this.componentId = componentId;
        this.entryPointType = entryPointType;
        this.internalName = internalName;
        this.matchCriteria = matchCriteria;
        this.performanceDataHolder = performanceDataHolder;
        this.captureCPUTime = true;
    }

    /**
     * BT known only by its id; component, entry point type, name and match criteria are left unset.
     * 
     * @param id
     */
    public AgentBusinessTransaction(long id, BTPerformanceDataHolder performanceDataHolder)
    {
        this.id.set(id);
        this.componentId = -1;
        this.entryPointType = null;
        this.internalName = null;
        this.matchCriteria = null;
        this.performanceDataHolder = performanceDataHolder;
    }
    
    /**
     * convertFromDTO uses this constructor to rebuild a BT with the id the controller already
     * assigned, so a nonzero id makes isRegistered true at once.
     */
    public AgentBusinessTransaction(long componentId, String entryPointType, long id, String internalName, MatchCriteria matchCriteria, BTPerformanceDataHolder performanceDataHolder)
    {
        this.componentId = componentId;
        this.entryPointType = entryPointType;
        this.id.set(id);
        this.internalName = internalName;
        this.matchCriteria = matchCriteria;
        this.performanceDataHolder = performanceDataHolder;
    }
    
    /**
     * Starts with a new, empty MatchCriteria; the performance data holder stays null until
     * setPerformanceDataHolder is called.
     */
    public AgentBusinessTransaction(long componentID, String entryPointType, String internalName)
    {
        this.componentId = componentID;
        this.entryPointType = entryPointType;
        this.internalName = internalName;
        this.matchCriteria = new MatchCriteria();
    }

    public long getComponentId()
    {
        return componentId;
    }

    public String getEntryPointType()
    {
        return this.entryPointType;
    }

    public MatchCriteria getMatchCriteria()
    {
        return this.matchCriteria;
    }

    public String getInternalName()
    {
        return this.internalName;
    }

    public String getDisplayName()
    {
        // Without an internal name only the id is shown
        return (this.internalName != null) ? this.internalName+ '[' + String.valueOf(this.id) + ']' : String.valueOf(this.id);
    }

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("Business Transaction [").append(getDisplayName()).append("] Entry Point Type [").append(this.entryPointType).append("] Component ID [").append(this.componentId).append("]");
        return builder.toString();
    }

    public void setId(long anId)
    {
        this.id.set(anId);
    }

    public long getId()
    {
        return this.id.get();
    }

    public BTPerformanceDataHolder getPerformanceDataHolder()
    {
        return performanceDataHolder;
    }

    public void setPerformanceDataHolder(BTPerformanceDataHolder holder)
    {
        this.performanceDataHolder = holder;
    }

    public BusinessTransaction toDTO()
    {
        BusinessTransaction dto = new BusinessTransaction();
        dto.setId(id.get());
        dto.setInternalName(internalName);
        dto.setMatchCriteria(matchCriteria);
        dto.setComponentId(componentId);
        dto.setEntryPointTypeString(entryPointType);

        // True only for a POJO or POCO entry point whose custom rule is flagged as a background
        // task.
        dto.setBackground(AgentBusinessTransactionUtil.isMarkedBackgroundByRule(this));
        // Copies the custom rule's id into the match rule of this BT's own MatchCriteria, the same
        // object just passed to setMatchCriteria; it runs only when the criteria, its rule and the
        // custom rule are all present.
        if (matchCriteria != null && matchCriteria.getMatchRule() != null && customMatchPointRule != null)
        {
            matchCriteria.getMatchRule().setId(customMatchPointRule.getId());
        }
        return dto;
    }
    
    /**
     * Converts each element in iteration order through toDTO; an empty collection yields an empty
     * list.
     */
    public static List<BusinessTransaction> convertToDTO(Collection<AgentBusinessTransaction> aList)
    {
        ArrayList<BusinessTransaction> convertedList = new ArrayList<BusinessTransaction>();

        for (AgentBusinessTransaction transaction : aList)
        {
            convertedList.add(transaction.toDTO());
        }

        return convertedList;
    }

    public long[] getDataGatherers()
    {
        return this.dataGatherers;
    }
    
    /**
     * A null array is stored as is but yields an empty set, so getDataGathererSet is non-null
     * after the first call. Duplicate ids collapse in the set, so {5, 5, 7} keeps the array as
     * given and gives the set {5, 7}.
     */
    public void setDataGatherers(long[] dataGatherers)
    {

        this.dataGatherers = dataGatherers;
        Set<Long> localSet = new HashSet<Long>();
        for (int i = 0; dataGatherers != null && i < dataGatherers.length; i++)
            localSet.add(dataGatherers[i]);
        // The set is filled in a local first and assigned in one write, so the field goes straight
        // from the old complete set to the new one.
        dataGathererSet = localSet;

    }

    /**
     * Only data gatherer and async config ids are copied beyond the constructor arguments; the
     * custom match point rule, caller chain and other settings keep their defaults.
     */
    public static AgentBusinessTransaction convertFromDTO(BusinessTransaction dto, BTPerformanceDataHolder performanceDataHolder)
    {
        AgentBusinessTransaction agentBT = new AgentBusinessTransaction(dto.getComponentId(), dto.getEntryPointTypeString(), dto.getId(), dto.getInternalName(), dto.getMatchCriteria(), performanceDataHolder);
        agentBT.setDataGatherers(dto.getDataGathererConfigIds());
        agentBT.setAsync2ConfigIds(dto.getAsync2ConfigurationIds());
        return agentBT;
    }

    /**
     * The registration id is left out so that setId does not change the hash, and a BT stays
     * findable in hash-based collections after registering. A null name or type is skipped rather
     * than mixed in, and the 64-bit component id is folded into an int by XORing its high and low
     * halves.
     */
    @Override
    public int hashCode()
    {
        int result = 17;
        
        if (this.internalName != null)
        {
            result = 37 * result + this.internalName.hashCode();
        }
        
        if (this.entryPointType != null)
        {
            result = 37 * result + this.entryPointType.hashCode();
        }
        
        result = 37 * result + (int) (this.componentId ^ (this.componentId >>> 32));

        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof AgentBusinessTransaction == false)
        {
            return false;
        }

        AgentBusinessTransaction other = (AgentBusinessTransaction)obj;
        
        // Ids are compared only when both sides are registered (nonzero id), so an unregistered BT
        // equals a registered one with the same name, type and component id, whichever side is
        // unregistered. The component id is compared, as it is hashed.
        if(id.get() != 0 && other.getId() != 0 && id.get() != other.getId())
        {
        	return false;
        }
        
        if (componentId != other.getComponentId())
        {
            return false;
        }
        
        if ((internalName == null && other.getInternalName() != null) || (internalName != null && other.getInternalName() == null))
        {
            // 1 null and 1 not null
            return false;
        }
        
        if (internalName != null && !internalName.equals(other.getInternalName()))
        {
            // internal names do not match
            return false;
        }
        
		if (this.entryPointType == null ? other.getEntryPointType() != null : !this.entryPointType.equals(other.getEntryPointType()))
		{
			//entry point does not match
			return false;
		}

        // everything matched. equal
        return true;
    }
    
    public boolean isRegistered()
    {
        return this.getId() != 0;
    }

	public CustomMatchPointDefinition getCustomMatchPointRule() {
		return customMatchPointRule;
	}

	/**
	 * internalName is final, so whether this is the overflow transaction is fixed at construction,
	 * and for it this field is never set and stays null.
	 */
	public void setCustomMatchPointRule(
			CustomMatchPointDefinition customMatchPointRule) {
		
		/*
		 * The overflow transaction keeps its rule unchanged.
		 */
		if (!isOverflowTransaction())
		{
			this.customMatchPointRule = customMatchPointRule;
		}
	}
    
    public void setCPUTimeCaptureEnabled(boolean captureCPU)
    {
    	this.captureCPUTime = captureCPU;
    }
    
    public boolean isCPUTimeCaptureEnabled()
    {
    	return captureCPUTime;
    }
    
    public long getUniqueSegmentId()
    {
    	return uniqueSegmentId;
    }

	public void setCallerChain(List<ComponentLink> callerChain) {
		this.callerChain = callerChain;
	}
	
	public List<ComponentLink> getCallerChain() {
		return this.callerChain;
	}
	
	public Set<Long> getDataGathererSet()
	{
		return dataGathererSet;
	}
	
	/**
	 * A null internal name is never the overflow transaction; otherwise this needs an exact match
	 * with the reserved name constant.
	 */
	public boolean isOverflowTransaction() {
		return internalName !=null  && internalName.equals("_APPDYNAMICS_DEFAULT_TX_");
	}

    public void setDetectInflightSlow(boolean detectInflightSlow)
    {
        if (this.detectInflightSlow != detectInflightSlow)
        {
            this.detectInflightSlow = detectInflightSlow;
        }
    }
    
    public boolean isDetectInflightSlow()
    {
        return this.detectInflightSlow;
    }

    /**
     * Percentiles are reported only for BTs without a caller chain whose request threshold has percentiles enabled.
     * 
     * @return
     */
    public boolean doReportPercentiles()
    {
        // The checks short-circuit left to right: an empty caller chain must come first,
        // getRequestThreshold is read only then, and getPercentileConfig only when the threshold
        // is non-null.
        return (this.callerChain == null || this.callerChain.size() == 0) && this.getPerformanceDataHolder()
                .getRequestThreshold() != null
                && this.getPerformanceDataHolder().getRequestThreshold().getPercentileConfig().isEnabled();

    }
    
    public void setDoNotPropagate(boolean doNotPropagate)
    {
        this.doNotPropagate = doNotPropagate;
    }

    public boolean isDoNotPropagate()
    {
        return this.doNotPropagate;
    }
    
    public void setAsync2ConfigIds(long[] async2ConfigIds)
    {
        this.async2ConfigIds = async2ConfigIds;
    }
    
    public long[] getAsync2ConfigIds()
    {
        return this.async2ConfigIds;
    }
    /**
     * Parses each string as a decimal long into a new array and assigns the field only after every
     * entry has parsed. If any entry fails, the error is logged and the earlier value stays; for
     * example, ["3", "x"] logs an error and leaves async2ConfigIds unchanged.
     */
    public void setAsync2ConfigIds(final Collection<String> async2ConfigIds)
    {
        final long[] async2ConfigIdsAsLongArray = new long[async2ConfigIds.size()];
        try
        {
            int index = 0;
            for (final String nextConfigId : async2ConfigIds)
            {
                async2ConfigIdsAsLongArray[index++] = Long.parseLong(nextConfigId);
            }
            
            this.async2ConfigIds = async2ConfigIdsAsLongArray;
        }
        catch (NumberFormatException e)
        {
            logger.error(String.format("%s caught trying to save Async2 config array %s", e, async2ConfigIds), e);
        }
    }

    public void setQueryParamIndicesForBackendMap(final Map<Long, SqlQueryParamIndicesPerQuery> queryParamIndicesForBackendMap){
        this.queryParamIndicesForBackendMap = queryParamIndicesForBackendMap;
    }
    /*
     * Returns the sqlQueryParamIndicesPerQuery for the backend if present else return null. 
     */
    public SqlQueryParamIndicesPerQuery getSqlQueryParamIndicesForBackend(long backendId){
        
        // An empty map short-circuits to null; otherwise Map.get also returns null for a backend
        // id with no entry.
        if(!this.queryParamIndicesForBackendMap.isEmpty()){
            return this.queryParamIndicesForBackendMap.get(backendId);
        }
        
        return null;
    }

    public void setSqlQueryConfiguredWithParams(Set<SqlDigestHexKey> sqlDigest){
        this.sqlDigestConfiguredWithParams = sqlDigest;
    }

    /**
     * Returns false when no digests are configured or this digest is absent; the lookup relies on
     * SqlDigestHexKey's equals and hashCode.
     */
    public boolean isSqlQueryParamConfiguredForDataCollector(SqlDigestHexKey sqlDigest){
        if(!sqlDigestConfiguredWithParams.isEmpty()){
            return sqlDigestConfiguredWithParams.contains(sqlDigest);
        }
        return false;
    }
}
