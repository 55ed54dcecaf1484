/*
 * Passes an event through only when its id is strictly greater than every id accepted so far,
 * checking under a lock.
 */
package com.fenvetra.ee.agent.appagent.services.java17.jmx.gc;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class LatestEntrySequencer<T> implements EventSequencer<T>{
    private volatile long lastreceivedId=-1;
    private Lock lock = new ReentrantLock();

    public List<SequencedEvent<T>> updateAndPull(long id, T ele){

        List<SequencedEvent<T>> result = new ArrayList<SequencedEvent<T>>(1);
        try{
            lock.lock();
            // Starting from -1, the first id of 0 or more passes; then 5, 7, 6 releases 5 and 7
            // and drops 6, and a repeated 7 is dropped too.
            if(id>lastreceivedId){
                lastreceivedId = id;
                result.add( new SequencedEvent<T>(id, ele));
            }
        }
        finally{
            lock.unlock();
        }

        return result;
    }

    public void clearState(){
        lastreceivedId=-1; // ensure reset for new state
    }
}
