/*
 * Registry of metric aggregators kept in four concurrent maps. A forward map sends each
 * identifier, primary or alias, to its aggregator. A reverse map sends each aggregator to its
 * identifiers, with the primary first. A separate map holds derived aggregators, and another
 * tracks unregistered ones. Aggregators enter through registerNewAggregator or
 * moveMetricToRegistered and leave through the unregister and purge methods. collateAllAggregators
 * walks the reverse map and the derived map to fill the registered and unregistered metric lists.
 * A reconnect event restarts warmup on every registered AMetricAggregator.
 */
package com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation;

import com.fenvetra.ee.agent.commonservices.config.ConnectivityEvent;
import com.fenvetra.ee.agent.commonservices.config.IConnectivityEventListener;
import com.fenvetra.ee.agent.commonservices.eventgeneration.IEventGenerationService;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.boot.IMetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.AgentRawMetricData;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.AgentRawMetricIdentifier;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;
import com.fenvetra.ee.util.javaspecific.collections.ADIterator;
import com.fenvetra.ee.util.logging.ILogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AppMetricAggregatorFactory extends AMetricAggregatorFactory implements IConnectivityEventListener
{
    /**
     * One aggregator can appear under several keys, its primary identifier plus any aliases it
     * won.
     */
    private final ADConcurrentHashMap<AgentRawMetricIdentifier, IMetricAggregator> aggregators;
    private final ADConcurrentHashMap<AgentRawMetricIdentifier, IMetricAggregator> derivedAggregators;
    /**
     * Decides which aggregators get collated and which keys
     * unregisterAggregator(IMetricAggregator) removes.
     */
    private final ADConcurrentHashMap<IMetricAggregator, AgentRawMetricIdentifier[]> aggregatorsReverseMap;
    /**
     * Used as a concurrent set; every value is the empty string.
     */
    private final ADConcurrentHashMap<IMetricAggregator, String> unregAggregators;


    public AppMetricAggregatorFactory(ILogger lgr,IEventGenerationService eventGenService,int max)
    {
        super(lgr, eventGenService, max);
        aggregators = new ADConcurrentHashMap<AgentRawMetricIdentifier, IMetricAggregator>();
        derivedAggregators = new ADConcurrentHashMap<AgentRawMetricIdentifier, IMetricAggregator>();
        aggregatorsReverseMap = new ADConcurrentHashMap<IMetricAggregator, AgentRawMetricIdentifier[]>();
        unregAggregators = new ADConcurrentHashMap<IMetricAggregator, String>();
    }

    /**
     * Flattens the reverse map, so aliases are included and derived aggregators are not.
     */
    public AgentRawMetricIdentifier[] getRegisteredMetrics() {
        List<AgentRawMetricIdentifier> ids = new ArrayList<AgentRawMetricIdentifier>();
        ADIterator<AgentRawMetricIdentifier[]> it = aggregatorsReverseMap.valuesIterator();
        AgentRawMetricIdentifier[] identifiers;
        while (it.hasNext()) {
            identifiers = it.next();
            for (AgentRawMetricIdentifier identifier : identifiers) {
                ids.add(identifier);
            }
        }
        return (AgentRawMetricIdentifier[]) CollectionHelper.collectionToArray(ids, new AgentRawMetricIdentifier[ids.size()]);
    }

    public void unregisterAggregator(AgentRawMetricIdentifier metricIdentifier)
    {
        if(metricIdentifier!=null)
        {
            // Removes only this key, but drops the whole reverse entry, so the aggregator's other
            // alias keys stay in aggregators.
            IMetricAggregator agg = aggregators.remove(metricIdentifier);
            if(agg!=null)
                aggregatorsReverseMap.remove(agg);
        }
    }

    public IMetricAggregator registerDerivedAggregator(AgentRawMetricIdentifier metricIdentifier, IMetricAggregator metricAggregator) {
        // The second get returns whichever aggregator won a concurrent putIfAbsent, so callers
        // must use the returned value rather than their argument.
        if (derivedAggregators.get(metricIdentifier) == null)
            derivedAggregators.putIfAbsent(metricIdentifier, metricAggregator);

        return derivedAggregators.get(metricIdentifier);
    }

    public IMetricAggregator unregisterDerivedAggregator(AgentRawMetricIdentifier metricIdentifier) {
        return derivedAggregators.remove(metricIdentifier);
    }

    public void unregisterAggregator(IMetricAggregator aggregator)
    {
        if(aggregator!=null)
        {
            // The array is fetched before the loop, so the loop still visits every key after the
            // first iteration removes the reverse entry.
            AgentRawMetricIdentifier[] ids = aggregatorsReverseMap.get(aggregator);
            if(ids!=null)
            {
                for(AgentRawMetricIdentifier id : ids)
                    unregisterAggregator(id);
            }
        }
    }

    public void clearAllAggregators()
    {
    	logger.info("Clearing all the aggregators ");
        // Derived and unregistered aggregators are left untouched.
        aggregators.clear();
        aggregatorsReverseMap.clear();
    }

    public void purge(AgentRawMetricIdentifier unregisteredMetricIdentifier)
    {
        // Looks only in the registered map, so an identifier known only among unregistered
        // aggregators yields null and purge does nothing.
        IMetricAggregator aggregator = getMetricAggregator(unregisteredMetricIdentifier);
        purge(aggregator);
    }

    public void purge(IMetricAggregator aggregator)
    {
        if(aggregator!=null){
            unregisterAggregator(aggregator);
        	// Also drops the aggregator from the unregistered set, whether or not it was
        	// registered.
        	unregAggregators.remove(aggregator);
        }
    }

    protected IMetricAggregator getMetricAggregator(AgentRawMetricIdentifier metricId)
    {
        return aggregators.get(metricId);
    }

    /**
     * The reverse entry and aliases are written only if the primary identifier was free. Element 0
     * is always the primary; for example, a primary with two free other names stores an array of
     * length 3. An alias already bound to another aggregator keeps its old binding and is left out
     * of the reverse entry. otherNames must not
     * be null.
     */
    protected void registerNewAggregator(IMetricAggregator aggregator, AgentRawMetricIdentifier metricIdentifier,
                                         AgentRawMetricIdentifier[] otherNames)
    {
        if (aggregators.putIfAbsent(metricIdentifier, aggregator) == null)
        {
            // now store the reverse mapping
            if(otherNames.length==0)
                aggregatorsReverseMap.put(aggregator,new AgentRawMetricIdentifier[]{metricIdentifier});
            else
            {
                AgentRawMetricIdentifier[] list = new AgentRawMetricIdentifier[otherNames.length+1];
                list[0]=metricIdentifier;
                int count=1;
                for(AgentRawMetricIdentifier otherName : otherNames)
                 if(aggregators.putIfAbsent(otherName,aggregator)==null)
                     list[count++]=otherName;
                // Trims unused slots: with two other names of which one is already taken, list has
                // length 3, count ends at 2, and a length-2 array is stored.
                if(count<list.length)
                {
                    AgentRawMetricIdentifier[] bound = new AgentRawMetricIdentifier[count];
                    System.arraycopy(list, 0, bound, 0, count);
                    list=bound;
                }
                aggregatorsReverseMap.put(aggregator,list);
            }
        }
        else
            // someone else has registered us, ignore this
            logger.info("Multiple aggregator attempt to track the same Identifier: ["+metricIdentifier+"]. The old one will be used");
    }

    @Override
    protected void addUnregisteredAggregator(IMetricAggregator unregAggregator)
    {
        unregAggregators.put(unregAggregator,"");
    }

    protected IMetricAggregator moveMetricToRegistered(AgentRawMetricIdentifier metricIdentifier, IMetricAggregator metricAggregator)
    {
        // move to registered metric
        if (getMetricAggregator(metricIdentifier) == null ){
            aggregators.putIfAbsent(metricIdentifier, metricAggregator);
            aggregatorsReverseMap.putIfAbsent(metricAggregator, new AgentRawMetricIdentifier[]{metricIdentifier});
        }
        // Runs even when another aggregator won the slot; a failed removal is only logged at debug
        // level.
        if(unregAggregators.remove(metricAggregator)==null)
        {
    	    if(logger.isDebugEnabled())
    	    {
    	    	logger.debug("FAILED to remove from unreg"+metricIdentifier+metricAggregator);
    	    }
        }
        return getMetricAggregator(metricIdentifier);
    }

    protected void collateAllAggregators(List<AgentRawMetricData> registeredMetrics,
                                         List<AgentRawMetricData> unregisteredMetrics, ILogger logger)
    {
        // now collate this information
	    ADIterator<IMetricAggregator> aggregatorKeys = aggregatorsReverseMap.keySetIterator();
        IMetricAggregator aggregator;
        while(aggregatorKeys.hasNext())
        {
            aggregator=aggregatorKeys.next();
            collateMetricWithIds(aggregator,CollectionHelper.asList(aggregatorsReverseMap.get(aggregator)),  registeredMetrics, unregisteredMetrics, logger);
        }

        // collate derived aggregator metric
        if (derivedAggregators.size() > 0) {
            Collection<AgentRawMetricIdentifier> derivedAggregatorKeys = derivedAggregators.getAllKeys();
            for (AgentRawMetricIdentifier derivedAggregatorKey : derivedAggregatorKeys) {
                // Each derived aggregator is collated under its single map key.
                collateMetricWithIds(derivedAggregators.get(derivedAggregatorKey),CollectionHelper.asList(new AgentRawMetricIdentifier[]{derivedAggregatorKey}),
                        registeredMetrics, unregisteredMetrics, logger);
            }
        }
    }

    protected Collection<IMetricAggregator> getAllUnregisteredAggregators()
    {
        return unregAggregators.getAllKeys();
    }

    protected int currentWeight()
    {
        // Alias keys count separately, so an aggregator with two aliases weighs 3; the sizes are
        // approximate under concurrent updates.
        return aggregators.fastApproximateSize() + unregAggregators.fastApproximateSize();
    }

    private void forceMetricReporting() {
        for (IMetricAggregator aggregator: aggregators.getAllValues()) {
            // Only AMetricAggregator subclasses have a warmup counter to reset; other
            // implementations are skipped.
            if (aggregator instanceof AMetricAggregator) {
                ((AMetricAggregator) aggregator).resetReportedIntervals();
            }
        }
    }

    public void notifyChannelListener(ConnectivityEvent connectivityEvent) {
        // Events other than RECONNECTED are ignored.
        if(connectivityEvent == ConnectivityEvent.RECONNECTED)
            forceMetricReporting();
    }
}
