/*
 * Abstract base for recording each pool's usage around a collection. Subclasses implement record,
 * feed updateGCPoolDetail and set the young and old pool keys. Publishers then read copied
 * snapshots of those two pools.
 */
package com.fenvetra.ee.agent.appagent.services.gcvisibility;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public abstract class GCStateRecorder<T> 
{
    private Lock lock=new ReentrantLock();
    protected volatile String ygPoolkey;
    protected volatile String ogPoolkey;
    
    
    private ConcurrentHashMap<String, GCDetail> pooldetails=new ConcurrentHashMap<String, GCDetail>();
    
    
    
    
    public GCDetail getPoolDetail(String poolName)
    {
        return pooldetails.get(poolName);
    }
    
    protected void updateGCPoolDetail(String name,long before,long after)
    {	
    	try {
			// The lock makes lookup, insert and update one step, so two first updates for the same
			// pool cannot each create a detail.
			this.lock.lock();
	        GCDetail detail=pooldetails.get(name);
	        if(detail==null)
	        {
	            detail=new GCDetail();
	            this.pooldetails.put(name, detail);
	        }
	        detail.update(before, after);
    	}finally{
    		lock.unlock();
    	}
    }
    
    public GCDetail getYoungGenDetails()
    {
        // The key must already map to a detail, because the copy constructor reads its fields; the
        // copy then stays fixed while later updates continue.
        return new GCDetail(this.getPoolDetail(ygPoolkey));
    }
    
    public GCDetail getTenuredGenDetails()
    {
        return new GCDetail(this.getPoolDetail(ogPoolkey));
    }
    
    
    public abstract boolean record(long startTime, long endTime, T data);
}
