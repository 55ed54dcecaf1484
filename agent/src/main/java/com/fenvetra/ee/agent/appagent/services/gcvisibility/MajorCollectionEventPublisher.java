/*
 * Publishes old-generation figures after a full collection, read from a snapshot of the recorder's
 * tenured pool. It always reports live data as the pool's usage after the collection, and it
 * reports the amount freed only when positive. Both values are whole megabytes.
 */
package com.fenvetra.ee.agent.appagent.services.gcvisibility;

import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.IMetricReporter;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

public class MajorCollectionEventPublisher implements GCEventPublisher
{
    
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.GCVisibility.MajorCollectionEventPublisher");
private final IMetricReporter tenuredGenLiveDataRateReporter;

private final IMetricReporter oldGenFreedMemoryrateReporter;
    public MajorCollectionEventPublisher(IMetricReporter tgLivedatarateReportor,IMetricReporter ogfmAllocationrateReportor)
    {
    		this.tenuredGenLiveDataRateReporter=tgLivedatarateReportor;
    		this.oldGenFreedMemoryrateReporter=ogfmAllocationrateReportor;
    }
    
    @Override
    public void publishGCMetrics(GCStateRecorder gcstate) 
    {
        // Requires the recorder to already hold a detail under its old pool key.
        GCDetail ogcdetail= gcstate.getTenuredGenDetails();
        long ogReclaimed=ogcdetail.getReclaimed();
        // Truncating division: 5,242,880 bytes left after the collection gives 5, and less than
        // 1,048,576 gives 0.
        long livedata=ogcdetail.afterGC/GCUtility.MB_DIVIDER;
        
        long ogfreeMemRate= 0;
        //report the live data size
        this.tenuredGenLiveDataRateReporter.report(livedata);
        //If ogen is empty, don't report rate to 0
        if(ogReclaimed >0)
	    {
        	// For example, a pool that drops from 300 MB to 120 MB reports 180.
        	ogfreeMemRate=ogReclaimed/GCUtility.MB_DIVIDER;
            //send metrics
            this.oldGenFreedMemoryrateReporter.report(ogfreeMemRate);
	    }
        if (logger.isDebugEnabled())
        	logger.debug("live data = " + livedata +" , ogen-free-rate = " + ogfreeMemRate);
      
    }

}
