/*
 * Publishes young-generation figures after a minor collection, using snapshots of both the young
 * and old pools. It reports bytes allocated since the previous collection, bytes promoted when the
 * old pool grew and bytes freed overall. All values are truncated to megabytes.
 */
package com.fenvetra.ee.agent.appagent.services.gcvisibility;

import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.IMetricReporter;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

public class MinorCollectionEventPublisher implements GCEventPublisher
{
private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.GCVisibility.MinorCollectionEventPublisher");
	
	private final IMetricReporter ygAllocationrateReporter;
	private final IMetricReporter tgPromotionrateReporter;
	private final IMetricReporter ygFreedMemoryRateReporter;
	public MinorCollectionEventPublisher(IMetricReporter ygAllocationrateReportor,IMetricReporter tgPromotionrateReportor,IMetricReporter ygfmAllocationrateReportor)
	{
			this.ygAllocationrateReporter=ygAllocationrateReportor;
			this.tgPromotionrateReporter=tgPromotionrateReportor;
			this.ygFreedMemoryRateReporter=ygfmAllocationrateReportor;
	}
    
    @Override
    public void publishGCMetrics(GCStateRecorder gcstate) 
    {
        // Both the young and old pool keys must already map to recorded details.
        GCDetail ygcdetail= gcstate.getYoungGenDetails();
        GCDetail ogcdetail= gcstate.getTenuredGenDetails();
        long ygReclaimed=ygcdetail.getReclaimed();
        long ogReclaimed = ogcdetail.getReclaimed();
        long freeMemory=0;
        long promotionRate=0;
        long freedMemRate=0;
        // Young usage before this collection minus its usage after the last one: before 300 MB
        // with a previous after of 20 MB gives 280.
        long allocationRate=ygcdetail.getInitialChange()/GCUtility.MB_DIVIDER;
        //report the allocated memory
        this.ygAllocationrateReporter.report(allocationRate);

        //If promotion is non zero, send it
        if(ogReclaimed<0)
        {
        	// because reclaimed is a negative value , -1* gives the promoted size.
        	promotionRate=-1*ogReclaimed/GCUtility.MB_DIVIDER;
        	// The expression evaluates as (-1*ogReclaimed)/MB_DIVIDER, so an old pool going from
        	// 100 MB to 108 MB gives 8.
        	this.tgPromotionrateReporter.report(promotionRate);
        }
        
        
        //If ygen is empty, don't report rate to 0
        if(ygReclaimed>0)
        {
        	// Old-pool growth is subtracted from the young pool's drop: 200 MB freed with 8 MB
        	// promoted gives 192. If the old pool shrank instead, its drop is added.
        	freeMemory=ygReclaimed+ogReclaimed;
        	freedMemRate=freeMemory/GCUtility.MB_DIVIDER;
            //send metrics
            this.ygFreedMemoryRateReporter.report(freedMemRate);
        }

        if (logger.isDebugEnabled())
        	logger.debug("allocation rate = " + allocationRate +"promotion rate = " + promotionRate+" , ygen-free-rate = " + freedMemRate);
        }
}
