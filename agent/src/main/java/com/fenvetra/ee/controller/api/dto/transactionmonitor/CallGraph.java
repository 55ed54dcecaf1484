package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.annotations.FieldPosition;
import com.fenvetra.ee.controller.api.dto.annotations.GenProto;
import com.fenvetra.ee.controller.api.dto.annotations.IgnoreProtoGen;
import com.fenvetra.ee.util.collections.ILinkedList;
import com.fenvetra.ee.util.collections.LinkedListImpl;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * The {@code CallGraph} represents the call stack
 * observed by the monitoring agent.
 * 
 */

@GenProto(protoFile = "TransactionMonitor.proto")
@UiCodeGen
@TSCodeGen(exclude = true)
public class CallGraph implements SingularitySerializable
{
  @IgnoreProtoGen
  private static final long serialVersionUID = 1L;
  @FieldPosition(2)
  private CallElement root;
  @FieldPosition(3)
  private boolean customSerialized;
  @FieldPosition(4)
  private boolean dataTruncated;
  @FieldPosition(5)
  private String dataTruncationMessage;
  @FieldPosition(6)
  private String excludedPackages;
  @FieldPosition(7)
  private int totalElementCount;
  @FieldPosition(8)
  private NameValuePair[] nameValuePair;
  @IgnoreProtoGen
  private HotspotCallGraph hotspotCallGraph;
  @FieldPosition(9)
  private boolean cpuTimeEnabled;
  @IgnoreProtoGen
  private boolean extendedCpuTimeEnabled;

  // a queue to hold a list of CallElement during the serialization process
  @IgnoreProtoGen
  private transient ILinkedList<CallElement> callElementQueue;

  @IgnoreProtoGen
  public static final String BT_OR_SEP_ACTIVE ="BT-OR-SEP-ACTIVE";

  @IgnoreProtoGen
  public static final  String TIMESTAMP ="SAMPLE_TIMESTAMP";

  @IgnoreProtoGen
  public static final  String GUID ="GUID";

 
  public void setRoot(CallElement root)
  {
    this.root = root;
  }

  public CallElement getRoot()
  {
    return root;
  }
  public void setDataTruncated(boolean dataTruncated)
  {
    this.dataTruncated = dataTruncated;
  }

  public boolean isDataTruncated()
  {
    return dataTruncated;
  }

  public void setDataTruncationMessage(String dataTruncationMessage)
  {
    this.dataTruncationMessage = dataTruncationMessage;
  }

  public String getDataTruncationMessage()
  {
    return dataTruncationMessage;
  }

  public String getExcludedPackages()
  {
    return excludedPackages;
  }

  public void setExcludedPackages(String excludedPackages)
  {
    this.excludedPackages = excludedPackages;
  }
  public void setTotalElementCount(int totalElementCount)
  {
    this.totalElementCount = totalElementCount;
  }

  public int getTotalElementCount()
  {
    return totalElementCount;
  }

  public NameValuePair[] getNameValuePair()
  {
    return nameValuePair;
  }

  public void setNameValuePair(NameValuePair[] nameValuePair)
  {
    this.nameValuePair = nameValuePair;
  }
  
  public boolean isCustomSerialized()
  {
    return customSerialized;
  }

  public void setCustomSerialized(boolean customSerialized)
  {
    this.customSerialized = customSerialized;
  }
  
  public ILinkedList<CallElement> getCallElementQueue()
  {
	return callElementQueue;
  }

  public void setCallElementQueue(ILinkedList<CallElement> callElementQueue)
  {
    this.callElementQueue = callElementQueue;
  }
  public String toString()
  {
    return super.toString() + " : root call element :" + root;
  }

  /**
   * We are overriding writeObject here to make sure that CallElements are
   * serialized in an iterative way instead of a recursive way preventing a
   * StackOverflowError
   */
  private void writeObject(ObjectOutputStream out) throws IOException
  {
	// The flag tells readObject whether the element tree follows the default fields in the stream.
	customSerialized = (root != null);
    CallElement tmpRoot = root;
    // root is nulled so that defaultWriteObject does not serialize the tree recursively. It is not
    // restored afterwards, and the elements go back to the cache as they are written, so the tree
    // is consumed by serialization.
    root = null;
    out.defaultWriteObject();
    if(callElementQueue == null)
    {
    	if (tmpRoot != null)
    	  {
    	      out.writeBoolean(true);
    	      // addFirst paired with removeLast makes this a FIFO queue, so elements are written
    	      // breadth-first and each node's children come out in array order.
    	      ILinkedList<CallElement> callElementList = new LinkedListImpl();
    	      callElementList.addFirst(tmpRoot);
    	      while(!callElementList.isEmpty()) 
    	      {
    	        CallElement currentCallEle = callElementList.removeLast();
    	        CallElement[] children = currentCallEle.getChildren();
    	        // Children are detached before the write so that each element is written alone,
    	        // with no nested subtree.
    	        currentCallEle.setChildren(null);
    	        
    	        // A leaf is written as -1, and the loop below then runs zero times. With
    	        // root→[A,B] and A→[C], the stream is root,2 A,1 B,-1 C,-1.
    	        int numChildren = (children.length == 0) ? -1 : children.length;
    	        // Add this callEles' children to the RHS of the queue
    	        for(int i = 0; i < numChildren; i++) 
    	        {
    	          callElementList.addFirst(children[i]);
    	        }
    	        
    	        out.writeObject(currentCallEle);
    	        // Store the number of children for this CallElement so that we can set them back when deserilized. Using -1 instead of 0 as the placeholder for number of children because an empty array != null.
    	        out.writeInt(numChildren);
    	        // The element returns to the pool right after it is written. Callers must not keep
    	        // references to it.
    	        CallElementCache.release(currentCallEle);
    	      }
    	    }
    	    else
    	    {
    	      out.writeBoolean(false);
    	    }
    }
    else
    {
      // Uses a caller-prepared queue instead of walking root. That queue must already be in
      // breadth-first order.
      if (tmpRoot != null)
        {
            out.writeBoolean(true);
            flattenCallElementsFromQueue(out,callElementQueue);
        }
        else
        {
          out.writeBoolean(false);
        }
    }
  }
  
  /**
   * Each element's count comes from getNumOfChildren(), so the caller must set it, using -1 for
   * leaves, to match what readObject expects. Elements are released to the cache after they are
   * written.
   */
  public static void flattenCallElementsFromQueue(ObjectOutputStream out,ILinkedList<CallElement> callElementQueue) throws IOException
  {
	   while(!callElementQueue.isEmpty())
      {
        CallElement currentCallEle = callElementQueue.remove();
        int numChildren = currentCallEle.getNumOfChildren();
        currentCallEle.setChildren(null);
          
        out.writeObject(currentCallEle);
        out.writeInt(numChildren);
     
        CallElementCache.release(currentCallEle);
      }
  }

  /**
   * We are overriding readObject here to make sure that CallElements are
   * read and restored the correct hierarchical structure in an iterative way
   * instead of a recursive way preventing a StackOverflowError
   */
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
  {
    in.defaultReadObject();
    // A hotspot graph, when present, takes precedence, and the tree is then built from it rather
    // than read from the stream.
    if(customSerialized && hotspotCallGraph == null)
    {
    	  boolean isRootSpecified = in.readBoolean();
          if (isRootSpecified)
          {
            ILinkedList<CallElementTreeDeserializationHelper> callElementQueue = new LinkedListImpl();
            // Add the root of this callgraph to the RHS of the queue
            CallElement nextCallEle = (CallElement)in.readObject();
            // The queue mirrors the writer's breadth-first order. Each node's children are read as
            // a consecutive run of (element, count) pairs, which matches the order in which
            // writeObject emitted them.
            callElementQueue.addFirst(new CallElementTreeDeserializationHelper(nextCallEle, in.readInt()));
            root = nextCallEle;
            // start processing the queue until it is emptied
            while(!callElementQueue.isEmpty())
            {
              CallElementTreeDeserializationHelper helper = callElementQueue.removeLast();
              CallElement currentCallEle = helper.callElement;
              int numChildren = helper.numChildren;
              
              // Check if there are any children for this CallElement. Using -1 instead of 0 as the placeholder for number of children because an empty array != null.
              if(numChildren >= 0)
              {
                CallElement[] children = new CallElement[numChildren];
                for(int i = 0; i < numChildren; i++)
                {
                  CallElement childCallEle = (CallElement)in.readObject();
                  children[i] = childCallEle;
                  // Add all the children for this CallElement to the RHS of the queue
                  callElementQueue.addFirst(new CallElementTreeDeserializationHelper(childCallEle, in.readInt()));
                }
                // setChildren also restores each child's parent link, which is not serialized.
                currentCallEle.setChildren(children);
              }
              else
              {
                currentCallEle.setChildren(null);
              }
            }
          }
          else
          {
            root = null;
          }
    }
    else if(hotspotCallGraph != null)
    {
      // the hotspot call graph was serialized. create the call element tree from hotspot call graph
      root = hotspotCallGraph.createCallElementTree(0);
      // Cleared so that only the rebuilt element tree remains on the deserialized graph.
      hotspotCallGraph = null;
    }
  }
	
	public HotspotCallGraph getHotspotCallGraph()
	{
		return hotspotCallGraph;
	}

	public void setHotspotCallGraph(HotspotCallGraph hotspotCallGraph)
	{
		this.hotspotCallGraph = hotspotCallGraph;
	}
	
	public void setCpuTimeEnabled(boolean cpuTimeEnabled)
	{
		this.cpuTimeEnabled = cpuTimeEnabled;
	}

	public boolean isCpuTimeEnabled()
	{
		return cpuTimeEnabled;
	}
	
	public void setExtendedCpuTimeEnabled(boolean flag) {
		this.extendedCpuTimeEnabled = flag;
	}
	
	public boolean isExtendedCpuTimeEnabled() {
		return this.extendedCpuTimeEnabled;
	}
	
  /**
   * A non api/dto class to help during the deserialization of a {@code CallGraph} 
   * object. Represents a node in the BFS tree traversal.
   */
  public static class CallElementTreeDeserializationHelper
  {
    public final CallElement callElement;
    public final int numChildren;
    
    public CallElementTreeDeserializationHelper(CallElement callElement, int numChildren)
    {
      this.callElement = callElement;
      this.numChildren = numChildren;
    }
  }
}
