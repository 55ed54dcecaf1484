/*
 * A HashSet that checks with a BoundsEnforcer before it adds a new element. Each constructor
 * builds that enforcer with this set as its collection and the given upper limit. Constructors
 * differ only in which HashSet sizing arguments they pass and which enforcer settings they supply:
 * policy, service name and override property name. add is the insert path that is overridden. An
 * element already present goes straight to HashSet.add, which returns false. Any other element is
 * stored only if checkCapacity(1) returns true. The limit, policy and warning setters all forward
 * to the one enforcer that getBoundsEnforcer returns.
 */
package com.fenvetra.ee.agent.util.bounded.collections;

import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;
import com.fenvetra.ee.util.collections.bounded.IBoundedCollection;
import com.fenvetra.ee.util.collections.bounded.SharedBoundsEnforcer;

import java.util.HashSet;

public class BoundedHashSet<E> extends HashSet<E> implements IBoundedCollection {
    private static final long serialVersionUID = 1L;
    /**
     * One enforcer per set, used by add and exposed through getBoundsEnforcer, so configuring it
     * there affects this set's add.
     */
    private final BoundsEnforcer boundsEnforcer;
    
    public BoundedHashSet(int initialCapacity, int upperLimit) {
        super(initialCapacity);
        
        boundsEnforcer = new BoundsEnforcer.Builder()
            .withCollection(this)
            .withUpperLimit(upperLimit)
            .build();
        
    }

    public BoundedHashSet(int initialCapacity, float loadFactor, int upperLimit)
    {
      super(initialCapacity, loadFactor);
      this.boundsEnforcer = new BoundsEnforcer.Builder()
        .withCollection(this)
        .withUpperLimit(upperLimit)
        .build();
    }

    /**
     * HashSet keeps its default sizing here; only the bound and the policy are given.
     */
    public BoundedHashSet(int upperLimit, BoundsPolicy policy)
    {
      this.boundsEnforcer = new BoundsEnforcer.Builder()
        .withCollection(this)
        .withUpperLimit(upperLimit)
        .withPolicy(policy)
        .build();
    }

    public BoundedHashSet(int initialCapacity, int upperLimit, BoundsPolicy policy, String serviceName,  String propertyName)
    {
      super(initialCapacity);
      this.boundsEnforcer = new BoundsEnforcer.Builder()
        .withCollection(this)
        .withUpperLimit(upperLimit)
        .withPolicy(policy)
        .withServiceName(serviceName)
        .withOverridePropertyName(propertyName)
        .build();
    }
    
    public BoundedHashSet(int initialCapacity, float loadFactor, int upperLimit,
    		BoundsPolicy policy, String serviceName,  String propertyName) {
    	super(initialCapacity, loadFactor);
        this.boundsEnforcer = new BoundsEnforcer.Builder()
        .withCollection(this)
        .withUpperLimit(upperLimit)
        .withPolicy(policy)
        .withServiceName(serviceName)
        .withOverridePropertyName(propertyName)
        .build();
    }

    public BoundedHashSet(int upperLimit, BoundsPolicy policy, String serviceName,  String propertyName )
    {
      this.boundsEnforcer = new BoundsEnforcer.Builder()
        .withCollection(this)
        .withUpperLimit(upperLimit)
        .withPolicy(policy)
        .withServiceName(serviceName)
        .withOverridePropertyName(propertyName)
        .build();
    }
  
    public BoundedHashSet(int upperLimit, String serviceName,  String propertyName )
    {
      this.boundsEnforcer = new BoundsEnforcer.Builder()
        .withCollection(this)
        .withUpperLimit(upperLimit)
        .withServiceName(serviceName)
        .withOverridePropertyName(propertyName)
        .build();
    }      
    public BoundedHashSet(int initialCapacity, int upperLimit, BoundsPolicy policy, String serviceName,  String propertyName , IAgentSchedulerManager schedulerManager)
    {
      super(initialCapacity);
      this.boundsEnforcer = new BoundsEnforcer.Builder()
        .withCollection(this)
        .withUpperLimit(upperLimit)
        .withPolicy(policy)
        .withServiceName(serviceName)
        .withOverridePropertyName(propertyName)
        .build();
    }

    public BoundedHashSet(int initialCapacity, int upperLimit, String serviceName,  String propertyName)
    {
      super(initialCapacity);
      this.boundsEnforcer = new BoundsEnforcer.Builder()
        .withCollection(this)
        .withUpperLimit(upperLimit)
        .withServiceName(serviceName)
        .withOverridePropertyName(propertyName)
        .build();
    }    

    public BoundedHashSet(int initialCapacity, float loadFactor, int upperLimit, String serviceName,  String propertyName)
    {
      super(initialCapacity, loadFactor);
      this.boundsEnforcer = new BoundsEnforcer.Builder()
        .withCollection(this)
        .withUpperLimit(upperLimit)
        .withServiceName(serviceName)
        .withOverridePropertyName(propertyName)
        .build();
    }
    

    public void _resize(int newLimit) {
    }

    /**
     * Returns true only when a new element was actually stored. False covers both a duplicate and
     * a rejection by the enforcer, so the result alone does not show which happened. Example: with
     * checkCapacity(1) returning false, add("x") for a present "x" reaches HashSet.add and returns
     * false. add("y") for an absent "y" never reaches HashSet.add and also returns false.
     */
    @Override
    public boolean add(E e)
    {
        boolean bReturn = false;
        // Testing membership first keeps a duplicate from using a capacity check, since it cannot
        // grow the set.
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
   * Element count as reported to IBoundedCollection callers.
   */
  public int getCurrentSize()
  {
    return this.size();
  }

  /**
   * Only the enforcer's limit changes; current elements stay. The next add of an absent element
   * asks the enforcer again.
   */
  public void setNewUpperBound(int newUpperBound)
  {
    boundsEnforcer.setNewLimit(newUpperBound);
  }

  /**
   * Swaps the policy inside the enforcer. add reacts only to the boolean that checkCapacity
   * returns, so any policy behaviour takes place within the enforcer.
   */
  public void setNewPolicy(BoundsPolicy policy)
  {
    boundsEnforcer.setNewPolicy(policy);  
  }

  public SharedBoundsEnforcer getBoundsEnforcer()
  {
    return boundsEnforcer;
  }

	/**
	 * Forwarded unchanged to the enforcer.
	 */
	public void setShouldIssue80PercentWarning(boolean shouldIssue80PercentWarning) {
		this.boundsEnforcer.setShouldIssue80PercentWarning(shouldIssue80PercentWarning);
	}
}
