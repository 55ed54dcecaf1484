/*
 * A TreeSet with no comparator, so elements stay in natural order. A BoundsEnforcer, built in each
 * constructor with this set and an upper limit, must agree before the set grows. add asks for one
 * slot for an element not already present. addAll asks once for the whole incoming collection's
 * size. The setters forward to the single enforcer.
 */
package com.fenvetra.ee.agent.util.bounded.collections;

import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;
import com.fenvetra.ee.util.collections.bounded.IBoundedCollection;
import com.fenvetra.ee.util.collections.bounded.SharedBoundsEnforcer;

import java.util.Collection;
import java.util.TreeSet;

public class BoundedTreeSet<E> extends TreeSet<E> implements IBoundedCollection {
    private static final long serialVersionUID = 1L;
    private final BoundsEnforcer boundsEnforcer;
    
    public BoundedTreeSet(int upperLimit) {
        boundsEnforcer = new BoundsEnforcer.Builder()
            .withCollection(this)
            .withUpperLimit(upperLimit)
            .build();
    }
    
    public BoundedTreeSet(int upperLimit, BoundsPolicy policy, String serviceName,  String propertyName )
    {
      this.boundsEnforcer = new BoundsEnforcer.Builder()
        .withCollection(this)
        .withUpperLimit(upperLimit)
        .withPolicy(policy)
        .withServiceName(serviceName)
        .withOverridePropertyName(propertyName)
        .build();
    }
    

    /**
     * Presence uses TreeSet.contains, so equality follows compareTo. A duplicate goes to
     * TreeSet.add and returns false without a capacity check.
     */
    @Override
    public boolean add(E e)
    {
        boolean bReturn = false;
        if (this.contains(e))
        {
          bReturn = super.add(e);
        }
        else if (boundsEnforcer.checkCapacity(1))
        {
            // Add the object
              bReturn = super.add(e);
        }
        return bReturn;
    }

    /**
     * Asks for c.size() slots before adding anything, counting elements already present as well.
     * If refused, nothing is added and false is returned. Example: a collection of 4 with 1
     * duplicate asks for 4.
     */
    @Override
    public boolean addAll(Collection<? extends E> c) {
    	boolean bReturn = false;
    	if (boundsEnforcer.checkCapacity(c.size())) {
    		bReturn = super.addAll(c);
    	}
		return bReturn;
    }

  public int getCurrentSize()
  {
    return this.size();
  }

  public void setNewUpperBound(int newUpperBound)
  {
    boundsEnforcer.setNewLimit(newUpperBound);
  }

  public void setNewPolicy(BoundsPolicy policy)
  {
    boundsEnforcer.setNewPolicy(policy);  
  }

  public SharedBoundsEnforcer getBoundsEnforcer()
  {
    return boundsEnforcer;
  }

	public void setShouldIssue80PercentWarning(boolean shouldIssue80PercentWarning) {
		this.boundsEnforcer.setShouldIssue80PercentWarning(shouldIssue80PercentWarning);
	}

	public void _resize(int newLimit) {
		
	}
}
