/*
 * Pairs a business transaction id with the chain of component links that led to it, and gives both
 * value equality so instances compare and hash by content. The copy constructor deep-copies the
 * chain link by link, and toString renders the chain as links joined by a separator.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.collections.EqualsUtil;

import java.util.ArrayList;
import java.util.List;

public class RegisteredBTInfo
{
  final long btId;
  final List<ComponentLink> callerChain;
  
  public RegisteredBTInfo(long btId, List<ComponentLink> callerChain)
  {
    this.btId = btId;
    this.callerChain = callerChain;
  }
  

  public RegisteredBTInfo(RegisteredBTInfo registeredBTInfo)
  {
    // Copies each link into a new list and skips null entries, so a chain [A, null, B] becomes
    // copies of [A, B]; a null chain stays null.
    List<ComponentLink> callerChainCopy = null;
    if (registeredBTInfo.callerChain != null) {
      callerChainCopy = new ArrayList();
      for (ComponentLink componentLink : registeredBTInfo.callerChain) {
        if (componentLink != null) {
          callerChainCopy.add(new ComponentLink(componentLink));
        }
      }
    }
    
    btId = registeredBTInfo.btId;
    callerChain = callerChainCopy;
  }
  
  public long getBtId() {
    return btId;
  }
  
  public List<ComponentLink> getCallerChain() {
    return callerChain;
  }
  


  public boolean equals(Object o)
  {
    if (this == o) {
      return true;
    }
    if ((o == null) || (getClass() != o.getClass())) {
      return false;
    }
    
    RegisteredBTInfo that = (RegisteredBTInfo)o;
    
    if (btId != that.btId) {
      return false;
    }
    // Two null chains match, and a null chain never matches a non-null one; otherwise the
    // collection comparison decides.
    if (callerChain != null ? 
      !EqualsUtil.safeCompareCollections(
      callerChain, that.callerChain) : 
      that.callerChain != null) {
      return false;
    }
    return true;
  }
  

  public int hashCode()
  {
    // Folds the 64-bit id into 32 bits by XOR of its high and low halves, then mixes in the chain
    // hash with the usual multiplier of 31.
    int result = (int)(btId ^ btId >>> 32);
    result = 31 * result + (callerChain != null ? CollectionHelper.getJavaAlgorithmCollectionHashCode(callerChain) : 0);
    return result;
  }
  

  public String toString()
  {
    return "RegisteredBTInfo{btId=" + btId + ", callerChain=" + buildCallerChainString() + 
      '}';
  }
  
  private String buildCallerChainString()
  {
    // Each link is followed by "::", so [A, B] gives "A::B::", an empty list gives "" and a null
    // chain gives null.
    if (callerChain == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder();
    if (callerChain.size() > 0) {
      for (ComponentLink link : callerChain) {
        sb.append(link).append("::");
      }
    }
    return sb.toString();
  }
}
