/*
 * Selects collection methods for instrumentation by method name alone. Two fixed name sets, access
 * methods such as get or containsKey and growth methods such as put or add, are switched on for
 * each instance by constructor flags. A third, replaceable custom set, held in an AtomicReference,
 * matches for every instance whatever its flags. All three sets are static, so a change to the
 * custom set applies to every filter at once.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.AMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.MethodInfo;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

public class ActivityTraceForCollectionsMethodFilter extends AMethodFilter
{
  static final Set<String> includeGrowthMethods = new HashSet();

  static final Set<String> includeAccessMethods = new HashSet();

  static AtomicReference<Set<String>> customIncludeMethodsRef;

  boolean useGrowthMethods = false;

  boolean useAccessMethods = false;

  public ActivityTraceForCollectionsMethodFilter(boolean useAccessMethods, boolean usGrowthMethods) {
    this.useAccessMethods = useAccessMethods;
    this.useGrowthMethods = usGrowthMethods;
  }

  public static void setCustomIncludeMethods(Set<String> customIncludeMethods) {
    // A null argument is ignored and the previous set is kept. The reference starts as an empty
    // set from the static block, so matchMethod never dereferences null.
    if (null != customIncludeMethods)
      customIncludeMethodsRef.set(customIncludeMethods);
  }

  public boolean matchMethod(MethodInfo methodInfo)
  {
    // For a method named put, a filter built with access on and growth off matches only if put is
    // in the custom set. Parameter types and the owning class are not considered.
    return ((this.useAccessMethods) && (includeAccessMethods.contains(methodInfo.getName()))) || ((this.useGrowthMethods) && (includeGrowthMethods.contains(methodInfo.getName()))) || (customIncludeMethodsRef.get().contains(methodInfo.getName()));
  }

  public HashSet<String> getIncludeAndGrowthMethods()
  {
    // Returns a new set joining the two fixed sets; it leaves out the custom set and ignores this
    // instance's flags.
    HashSet set = new HashSet();
    set.addAll(includeAccessMethods);
    set.addAll(includeGrowthMethods);
    return set;
  }

  public void preLoadReferencedClasses()
    throws ClassNotFoundException
  {
    Class cls = Class.forName(MethodInfo.class.getName());
  }

  public boolean equals(Object o)
  {
    // Any two instances compare equal whatever their flags. hashCode is derived only from static
    // sets, so equal filters always get equal hash codes.
    return (o != null) && ((o instanceof ActivityTraceForCollectionsMethodFilter));
  }

  public int hashCode()
  {
    return includeAccessMethods.hashCode() * 17 + includeGrowthMethods.hashCode() * 17 + customIncludeMethodsRef.get().hashCode();
  }

  static
  {
    includeAccessMethods.add("get");
    includeAccessMethods.add("getValue");
    includeAccessMethods.add("get");

    includeAccessMethods.add("firstKey");
    includeAccessMethods.add("lastKey");
    includeAccessMethods.add("nextKey");
    includeAccessMethods.add("previousKey");

    includeAccessMethods.add("elementAt");
    includeAccessMethods.add("poll");
    includeAccessMethods.add("pollFirst");
    includeAccessMethods.add("pollLast");

    includeAccessMethods.add("contains");
    includeAccessMethods.add("containsKey");
    includeAccessMethods.add("containsValue");

    includeAccessMethods.add("lowerEntry");
    includeAccessMethods.add("lowerKey");
    includeAccessMethods.add("floorEntry");
    includeAccessMethods.add("floorKey");

    includeAccessMethods.add("ceilingEntry");
    includeAccessMethods.add("ceilingKey");
    includeAccessMethods.add("higherEntry");
    includeAccessMethods.add("higherKey");

    includeAccessMethods.add("pollFirstEntry");
    includeAccessMethods.add("pollLastEntry");

    includeGrowthMethods.add("put");
    includeGrowthMethods.add("putIfAbsent");
    includeGrowthMethods.add("add");
    includeGrowthMethods.add("offer");
    includeGrowthMethods.add("take");
    includeGrowthMethods.add("addElement");

    includeGrowthMethods.add("addFirst");
    includeGrowthMethods.add("addLast");
    includeGrowthMethods.add("offerFirst");
    includeGrowthMethods.add("offerLast");

    customIncludeMethodsRef = new AtomicReference(Collections.emptySet());
  }
}
