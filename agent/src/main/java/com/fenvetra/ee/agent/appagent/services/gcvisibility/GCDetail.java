/*
 * Holds one memory pool's usage before and after the latest collection, plus the after-value of
 * the collection before it, and derives the bytes reclaimed, the growth since the last collection
 * and the net change from them.
 */
package com.fenvetra.ee.agent.appagent.services.gcvisibility;

public class GCDetail 
{
    public long beforeGC;
    public long afterGC;
    public long lastusedMemory;
    
    public GCDetail()
    {
    
    }
    
    public GCDetail(GCDetail other)
    {
        this.beforeGC=other.beforeGC;
        this.afterGC=other.afterGC;
        this.lastusedMemory=other.lastusedMemory;
    }
    
    public synchronized void update(long before, long after)
    {
        // Must run before the overwrites below: after update(100,40) then update(150,60), the
        // previous value is 40, reclaimed is 90 and growth is 110.
        this.lastusedMemory=this.afterGC;
        this.beforeGC=before;
        this.afterGC=after;
    }
    
    public long getReclaimed()
    {
        return this.beforeGC-this.afterGC;
    }
    
    public long getInitialChange()
    {
        return this.beforeGC-this.lastusedMemory;
    }
    
    
    public long getChange()
    {
        return this.afterGC-this.lastusedMemory;
    }
}
