/*
 * Keeps a shared stack of reusable CallElement objects, guarded by synchronizing on the list.
 * acquire pops the most recently released element or makes a new one when the stack is empty.
 * release resets an element and pushes it back while fewer than MAX_ELEMS are held, and clear
 * drops all of them.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.fenvetra.ee.util.collections.CollectionHelper;

import java.util.ArrayList;

@TSCodeGen(exclude= true)
public class CallElementCache
{
  private static final ArrayList<CallElement> cache = new ArrayList<CallElement>();
  private static final int MAX_ELEMS = 10000; 

  public static CallElement acquire()
  {
	  synchronized(cache) {
		  int size = cache.size();
		  if(size == 0) {
			  return new CallElement();
		  }
		  return CollectionHelper.removeAt(cache, size-1);
	  }
  }

  public static void release(CallElement ce)
  {
	  synchronized(cache) {
		  // When the pool is full, the element is neither reset nor kept, and its resolved call is
		  // not released.
		  if(cache.size() < MAX_ELEMS) {
			  ce.reset();
			  if(ce.getResolvedCall() != null) {
				  ResolvedCallCache.release(ce.getResolvedCall());
			  }
			  cache.add(ce);
		  }
	  }
  }
  
  public static void clear()
  {
	  synchronized(cache) {
		  cache.clear();
	  }
  }
}
