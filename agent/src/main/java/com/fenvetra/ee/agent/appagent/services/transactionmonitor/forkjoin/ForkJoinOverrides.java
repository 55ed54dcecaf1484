/*
 * Builds, once per instance, a fixed set of SystemExcludeOverride entries, each wrapping a
 * CONTAINS string match on a java.util.concurrent class-name prefix. The constructor flag decides
 * whether the two Java 8 task-class entries are added. The ForkJoin and CompletableFuture entries
 * are always present. The merged set is wrapped as unmodifiable, and getOverrides hands out that
 * same view unchanged.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.forkjoin;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.SystemExcludeOverride;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ForkJoinOverrides {
  private static final String JAVA_UTIL_CONCURRENT_FORK_JOIN_PREFIX = "java.util.concurrent.ForkJoin";
  private static final String[] JAVA18_INTERNAL_FJTASK_CLASSES_PREFIX = {"java.util.concurrent.RecursiveTask", "java.util.concurrent.CountedCompleter"};
  private static final String COMPLETABLE_FUTURE_ASYNC_SUPPLY_CLASS_PREFIX = "java.util.concurrent.CompletableFuture";

  /**
   * Unmodifiable view built in the constructor; callers share it and cannot add or remove entries
   * through it.
   */
  private final Set<SystemExcludeOverride> overrides;

  public ForkJoinOverrides(boolean java8) {
    this.overrides = createOverrides(java8);
  }

  public Set<SystemExcludeOverride> getOverrides() {
    return overrides;
  }

  /**
   * Both helpers return fresh HashSets that are merged here. With java8 false the result holds the
   * ForkJoin and CompletableFuture entries. With true it also holds the RecursiveTask and
   * CountedCompleter entries, up to four in all.
   */
  private static Set<SystemExcludeOverride> createOverrides(boolean isJava8) {
    Set<SystemExcludeOverride> overrides = new HashSet<SystemExcludeOverride>();
    overrides.addAll(createPreJava8Overrides());
    if (isJava8) {
      overrides.addAll(createJava8Overrides());
    }

    return Collections.unmodifiableSet(overrides);
  }

  private static Set<SystemExcludeOverride> createJava8Overrides() {
    Set<SystemExcludeOverride> java8Overrides = new HashSet<SystemExcludeOverride>();
    // One override is made per prefix in the array, so adding a prefix to the array adds an entry
    // only when the java8 flag is true.
    for (String fjTaskClass : JAVA18_INTERNAL_FJTASK_CLASSES_PREFIX) {
      StringMatchBoot match = new StringMatchBoot(StringMatchBootType.CONTAINS, fjTaskClass);
      SystemExcludeOverride override = new SystemExcludeOverride(match);
      java8Overrides.add(override);
    }
    return java8Overrides;
  }

  private static Set<SystemExcludeOverride> createPreJava8Overrides() {
    Set<SystemExcludeOverride> preJava8Overrides = new HashSet<SystemExcludeOverride>();
    StringMatchBoot match = new StringMatchBoot(StringMatchBootType.CONTAINS, JAVA_UTIL_CONCURRENT_FORK_JOIN_PREFIX);
    SystemExcludeOverride override = new SystemExcludeOverride(match);
    preJava8Overrides.add(override);
    StringMatchBoot completableFutureMatch = new StringMatchBoot(StringMatchBootType.CONTAINS, COMPLETABLE_FUTURE_ASYNC_SUPPLY_CLASS_PREFIX);
    SystemExcludeOverride completableFutureOverride = new SystemExcludeOverride(completableFutureMatch);
    preJava8Overrides.add(completableFutureOverride);
    return preJava8Overrides;
  }
}
