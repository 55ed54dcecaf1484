/*
 * Models one node of a captured call tree: a call with its names, timing, loop data, properties,
 * child nodes, exit calls, service endpoint ids, lock contention and resource delays. While the
 * tree is being built, children, exit calls and endpoint ids collect in transient holders: a
 * single firstChild slot that grows into a list, plus lists for exit calls and ids. flatten then
 * turns these into the arrays that get serialized, and once those arrays exist addChild and
 * addExitCall do nothing. setClosed likewise copies the lock and resource-delay lists into arrays.
 * reset empties a node so CallElementCache can hand it out again. CallGraph writes nodes one at a
 * time with their children cut off, and rebuilds the tree through setChildren, which restores the
 * parent links.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.annotations.FieldPosition;
import com.fenvetra.ee.controller.api.dto.annotations.GenProto;
import com.fenvetra.ee.controller.api.dto.annotations.IgnoreProtoGen;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.logging.ILogger;

import java.util.ArrayList;
import java.util.List;

/**
 * The {@code CallElement} represents a single call within the call stack
 * observed by the monitoring agent.
 *
 */

@GenProto(protoFile = "TransactionMonitor.proto")
@UiCodeGen
@TSCodeGen(exclude = true)
public class CallElement implements SingularitySerializable
{
  /**
   * Shared zero-length arrays returned by flatten and getChildren when there is nothing to hold,
   * so no new empty array is made for each node.
   */
  @IgnoreProtoGen
  private final static SnapshotExitCall[] EMPTY_SEC_ARRAY = new SnapshotExitCall[0]; 
  @IgnoreProtoGen
  private final static CallElement[] EMPTY_CE_ARRAY = new CallElement[0]; 
  @IgnoreProtoGen
  private final static long[] EMPTY_LONG_ARRAY = new long[0];
	
  @IgnoreProtoGen
  private static final long serialVersionUID = 1L;
  @FieldPosition(3)
  private CallType type;
  @FieldPosition(4)
  private String name;
  @FieldPosition(5)
  private String[] names;
  @FieldPosition(6)
  private String className;
  @FieldPosition(7)
  private String methodName;
  @FieldPosition(8)
  private int lineNumber;
  @FieldPosition(9)
  private boolean loop;
  @FieldPosition(10)
  private int loopCount;
  @FieldPosition(11)
  private int timeSpentInMilliSec;
  @FieldPosition(12)
  private NameValuePair[] properties;
  @FieldPosition(13)
  private CallElement[] children;
  

  @FieldPosition(16)
  private SnapshotExitCall[] exitCalls;
  @FieldPosition(17)
  private long blockTime;
  @FieldPosition(18)
  private long waitTime; 
  @FieldPosition(19)
  private long[] serviceEndPointIds;
  @FieldPosition(20)
  private long resourceWaitTime;
  @IgnoreProtoGen
  private ContentionInfo[] lockArray;
  
  @IgnoreProtoGen
  private ResourceDelay[] resourceDelays;

  /**
   * Filled through addBlockingInfo while the call is open; setClosed copies it into lockArray.
   */
  @IgnoreProtoGen
  private transient ArrayList<ContentionInfo> lockList = null;
  
  @IgnoreProtoGen
  private transient List<ResourceDelay> listOfResourceDelays;
  
  /**
   * Holds the only child while a node has just one, so a single-child node needs no list; addChild
   * moves it into childrenList when a second child arrives. firstChild and childrenList are never
   * both set.
   */
  @IgnoreProtoGen
  private  transient CallElement firstChild ;
  @IgnoreProtoGen
  private transient List<CallElement> childrenList = null ;

  @IgnoreProtoGen
  private transient List<SnapshotExitCall> exitCallList = null;
  
  @IgnoreProtoGen
  private transient long startTimeInMilliSecs;
  @IgnoreProtoGen
  private transient boolean closed;
  @IgnoreProtoGen
  private transient CallElement parent = null;

  /**
   * CPU time of the method call, used by the Hotspot Call Graph. This field
   * is not part of standard deep dive call graphs.
   */
  @IgnoreProtoGen
  private long cpuTime;
  
  /**
   * Goes through getLockList, which creates the list on first use, so this never meets a null
   * list.
   */
  public void addBlockingInfo(ContentionInfo c){
	  getLockList().add(c);
  }

  // a link to the associated resolved call. will not be serialized
  @IgnoreProtoGen
  private transient ResolvedCall resolvedCall = null;

  // for HCG serialization. this will be used to hold the number of children while being serialized/deserialized
  @IgnoreProtoGen
  private transient int numOfChildren = -1;
  
  
  @IgnoreProtoGen
  private transient List<Long> serviceEndPointIdsList;

  public CallType getType()
  {
    return type;
  }

  public void setType(CallType type)
  {
    this.type = type;
  }

  public void setNames(String[] names)
  {
	  this.names = names;
  }
  
  /**
   * rc must not be null, since its names and type are read before the link is stored.
   * CallElementCache.release later uses this link to return rc to ResolvedCallCache.
   */
  public void setResolvedCall(ResolvedCall rc)
  {
      setNames(rc.getCallNames());
      setType(rc.getCallType());
      resolvedCall = rc;
  }
  
  public ResolvedCall getResolvedCall()
  {
	  return this.resolvedCall;
  }
  
  public String[] getNames()
  {
	  return this.names;
  }
  
  /**
   * An explicit name wins. Otherwise the parts of names are joined with no separator, e.g. {"Foo",
   * ".bar"} gives "Foo.bar"; names must then be non-null.
   */
  public String getName()
  {
    if (name != null)
      return name;
    StringBuilder nameSb = new StringBuilder();
    for (int i = 0; i < names.length; i++)
    {
      nameSb.append(names[i]);
    }
    return nameSb.toString();
  }

  /**
   * Writes only names, replacing it with a one-item array; the name field is left untouched, so
   * getName returns this value only while name is null.
   */
  public void setName(String name)
  {
	  names = new String[1];
	  names[0] = name;
  }

  public String getClassName()
  {
    return className;
  }

  public void setClassName(String className)
  {
    this.className = className;
  }

  public String getMethodName()
  {
    return methodName;
  }

  public void setMethodName(String methodName)
  {
    this.methodName = methodName;
  }

  public int getTimeSpentInMilliSec()
  {
    return timeSpentInMilliSec;
  }

  public void setTimeSpentInMilliSec(int timeSpentInMilliSec)
  {
    this.timeSpentInMilliSec = timeSpentInMilliSec;
  }

  public long getStartTimeInMilliSecs()
  {
    return startTimeInMilliSecs;
  }
  
  public void setStartTimeInMilliSecs(long timeInMilis)
  {
    this.startTimeInMilliSecs = timeInMilis;
  }
  
  /**
   * This method converts the collected lock and resource delay lists to arrays
   * and sets the closed flag to true.
   */
  public void setClosed()
  {
	  // A list that was created but never filled still gives an empty lockArray, while
	  // resourceDelays is only replaced when the delay list holds at least one entry.
	  if(lockList != null)
		  lockArray =lockList.toArray(new ContentionInfo[lockList.size()]);
	  if(listOfResourceDelays != null && listOfResourceDelays.size() > 0){
		  resourceDelays =CollectionHelper.collectionToArray(listOfResourceDelays, new ResourceDelay[listOfResourceDelays.size()]);
	  }
    this.closed = true;
  }

  /**
   * This method returns true if this CallElement is closed.
   */
  public boolean isClosed()
  {
    return closed;
  }
  
  public boolean hasContentionInfo(){
	  return lockList != null && lockList.size() > 0;
  }

  public void setExitCalls(SnapshotExitCall[] exitCalls)
  {
    this.exitCalls = exitCalls;
  }

  public SnapshotExitCall[] getExitCalls()
  {
    return exitCalls;
  }

  public String toString()
  {
    return className + ":" + methodName;
  }

  public void setLineNumber(int lineNumber)
  {
    this.lineNumber = lineNumber;
  }

  public int getLineNumber()
  {
    return lineNumber;
  }

  public void setLoop(boolean loop)
  {
    this.loop = loop;
  }

  public boolean isLoop()
  {
    return loop;
  }

  public void setLoopCount(int loopCount)
  {
    this.loopCount = loopCount;
  }

  public int getLoopCount()
  {
    return loopCount;
  }

  public NameValuePair[] getProperties()
  {
    return properties;
  }

  public void setProperties(NameValuePair[] properties)
  {
    this.properties = properties;
  }
  
  public CallElement getParent()
  {
	  return parent;
  }

  public CallElement[] getChildren()
  {
	  // children is null before flatten and after setChildren(null); it is reported as empty so
	  // callers such as CallGraph.writeObject can read length without a null check.
	  if(children ==null) {
		return EMPTY_CE_ARRAY;
	  }
    return children;
  }

  /**
   * Sets the parent of each non-null child to this node; CallGraph.readObject relies on this to
   * restore parent links after reading the nodes one by one.
   */
  public void setChildren(CallElement[] children)
  {
    this.children = children;
    if(children != null) {
    	for(int i=0;i< children.length ; i++) {
    		if(children[i] != null)
    			children[i].parent = this;
    	}
    }
  }

  /**
   * After this runs, exitCalls and children are both non-null, which makes later addExitCall and
   * addChild calls return at once. For example, a node whose childrenList holds [a, b] ends with
   * children = [a, b] and childrenList null.
   */
  public void flatten()
  {
	  
    if(exitCallList != null)
    {
      exitCalls= CollectionHelper.collectionToArray(exitCallList, new SnapshotExitCall[exitCallList.size()]);
      exitCallList=null;
    }
    else {
    	exitCalls = EMPTY_SEC_ARRAY;
    }
    // Only one of the three branches can apply, because addChild never leaves firstChild and
    // childrenList set together.
    if(firstChild != null) {
    	children= new CallElement[] {firstChild };
    	firstChild = null;
    } else if(childrenList != null) {
    	children= CollectionHelper.collectionToArray(childrenList,new CallElement[childrenList.size()]);
        childrenList=null;
    }
    else {
    	children = EMPTY_CE_ARRAY;
    }
    
    // Unlike the exit-call and child lists, the id list is not cleared here, so
    // getServiceEndPointIdsList still returns it after flattening.
    if(null != serviceEndPointIdsList && serviceEndPointIdsList.size() >0)
    {
    	 serviceEndPointIds = CollectionHelper.collectionToLongArray(serviceEndPointIdsList);
    }
    else {
    	 serviceEndPointIds= EMPTY_LONG_ARRAY;
    }
    
  }
  
  public void addExitCall(SnapshotExitCall exitCall)
  {
   // A set exitCalls array, from flatten or setExitCalls, means the node is finished, so further
   // exit calls are dropped.
   if(exitCalls !=null) {
	   return;
   }
    if (exitCallList == null)
    {
      exitCallList = new ArrayList<SnapshotExitCall>(2);
    }
    // The exit call gets its back-link to this node before it is stored.
    exitCall.setCallElement(this);
    exitCallList.add(exitCall);
  }
  
  /**
   * Builds an array one slot shorter and copies every entry that is not the same object (==) as
   * ec, keeping the order, e.g. [a, ec, b] becomes [a, b]. When exitCalls is still null, nothing
   * changes.
   */
  public void removeExitCall(SnapshotExitCall ec, ILogger logger){
	  if(null != exitCalls){
		  SnapshotExitCall[] newExitCallArray = new SnapshotExitCall[exitCalls.length - 1];
		  int removeAt = 0;
		  for(int i =0; i < exitCalls.length;){
			  if(exitCalls[i] == ec){
            if(logger.isDebugEnabled()) {
              logger.debug("Removing async call at [" +ec.getCallingMethod() +"] from Snapshot" );
            }
				  i++;
				  continue;
			  }
			    newExitCallArray[removeAt++] = exitCalls[i++];
		  }
		  exitCalls = newExitCallArray;
	  }
  }
    
  /**
   * This method appends the argument child to the list of children currently
   * present.
   */
  public void addChild(CallElement child)
  {
    // A children array means the node was already flattened or deserialized, so the child is
    // ignored.
    if(children !=null) {
 	   return;
    }
    if(child !=null) {
    	child.parent = this;
    }
    // Trace: adding a sets firstChild = a; adding b moves a into a new list and appends b, giving
    // [a, b]; adding c gives [a, b, c]. A null child is stored as well, but it gets no parent
    // link.
    if (firstChild ==null && childrenList == null) {
      firstChild = child;
      return;
    }
    if(firstChild !=null && childrenList ==null) {
    	childrenList = new ArrayList<CallElement>(4);
    	childrenList.add(firstChild);
    	firstChild=null;
    }
    childrenList.add(child);
  }

  /**
   * This method returns the last child CallElement of this
   */
  public CallElement getLastChild()
  {
	  // Checks the same three stores in the same order of precedence as flatten.
	  if(children != null) {
		  return children.length == 0 ? null : children[children.length - 1];
	  }
	  if(firstChild != null) {
		  return firstChild;
	  }
	  if(childrenList != null) {
		  return childrenList.isEmpty() ? null : childrenList.get(childrenList.size() - 1);
	  }
	  return null;
  }

  /**
   * This method returns the number of children present in this CallElement.
   */
  public int getChildCount()
  {
	  if(children != null) {
		  return children.length;
	  }
	  if(firstChild != null) {
		  return 1;
	  }
	  if(childrenList != null) {
		  return childrenList.size();
	  }
	  return 0;
  }

public long getBlockTime()
{
	return blockTime;
}

public void setBlockTime(long blockTime)
{
	this.blockTime = blockTime;
}

public long getWaitTime()
{
	return waitTime;
}

public void setWaitTime(long waitTime)
{
	this.waitTime = waitTime;
}

public long getCpuTime()
{
	return cpuTime;
}

public void setCpuTime(long cpuTime)
{
	this.cpuTime = cpuTime;
}


  
  
public long getResourceWaitTime() {
	return resourceWaitTime;
}

public void setResourceWaitTime(long resourceWaitTime) {
	this.resourceWaitTime = resourceWaitTime;
}

/**
 * -1 marks that no count was set; CallGraph.flattenCallElementsFromQueue writes this value as the
 * child count, and readObject treats any negative count as having no children.
 */
public int getNumOfChildren()
{
	return numOfChildren;
}

public void setNumOfChildren(int numOfChildren)
{
	this.numOfChildren = numOfChildren;
}

 /**
  * While the node is still being built, this returns the live childrenList itself, so changes to
  * the result change the node.
  */
 public List<CallElement> getChildrenListForDebug()
{
	 if(children != null) {
		 return CollectionHelper.asList(children);
	 }
	 if(firstChild != null) {
		 List<CallElement> list = new ArrayList<CallElement>(1);
		 list.add(firstChild);
		 return list;
	 }
	 if(childrenList != null) {
		 return childrenList;
	 }
	 return  CollectionHelper.emptySerializableList();
}

	
	/**
	 * Ids pile up here, duplicates included, until flatten copies them into serviceEndPointIds.
	 */
	public void addServiceEndPointId(long endPointId)
	{
		if(null == serviceEndPointIdsList)
		{
			serviceEndPointIdsList = new ArrayList<Long>(4);	
		}
		serviceEndPointIdsList.add(endPointId);
	}
	
	public List<Long> getServiceEndPointIdsList() {
		return serviceEndPointIdsList;
	}

	public ContentionInfo[] getLockArray() {
		return lockArray;
	}

	/**
	 * Always throws; lockArray is filled only by setClosed.
	 */
	public void setLockArray(ContentionInfo[] lockArray) {
		throw new UnsupportedOperationException("Setting lock array not supported");
	}


	/**
	 * Always throws; resourceDelays is filled only by setClosed.
	 */
	public void setResourceDelays(ResourceDelay[] dArray) {
		throw new UnsupportedOperationException("Setting resource delays not supported");
	}
	public void setServiceEndPointIdsList(List<Long> serviceEndPointIdsList) {
		this.serviceEndPointIdsList = serviceEndPointIdsList;
	}

	public long[] getServiceEndPointIds() {
		return serviceEndPointIds;
	}

	public void setServiceEndPointIds(long[] serviceEndPointIds) {
		this.serviceEndPointIds = serviceEndPointIds;
	}

	/**
	 * Creates the list on first call, so hasContentionInfo, which reads the field directly, stays
	 * false until something calls this.
	 */
	public ArrayList<ContentionInfo> getLockList() {
		if(lockList ==null) {
			lockList= new ArrayList<ContentionInfo>();
		}
		return lockList;
	}
	
	public ResourceDelay[] getResourceDelays(){
		return resourceDelays;
	}
	
	public List<ResourceDelay> getListOfResourceDelays(){
		return listOfResourceDelays;
	}

	public void setListOfResourceDelays(List<ResourceDelay> listOfResources) {
		this.listOfResourceDelays = listOfResources;
	}

	/**
	 * Returns every field except resolvedCall to its initial value, with numOfChildren back to -1,
	 * so a pooled node starts out empty.
	 */
	public void reset() {
		type = null;
		name = null;
		names = null;
		className = null;
		methodName = null;
		lineNumber = 0;
		loop = false;
		loopCount = 0;
		timeSpentInMilliSec = 0;
		properties = null;
		children = null;
		firstChild = null;
		childrenList = null;
		exitCalls = null;
		exitCallList = null;
		startTimeInMilliSecs = 0;
		resourceWaitTime = 0;
		blockTime = 0;
		waitTime = 0;
		cpuTime = 0;
		numOfChildren = -1;
		closed = false;
		parent = null;
		serviceEndPointIds = null;
		serviceEndPointIdsList = null;
		// The lock list is cleared rather than dropped, so its storage is reused by the next user
		// of this node.
		if(lockList != null) lockList.clear();
		lockArray = null;
		resourceDelays = null;
		listOfResourceDelays = null;
	}
}
