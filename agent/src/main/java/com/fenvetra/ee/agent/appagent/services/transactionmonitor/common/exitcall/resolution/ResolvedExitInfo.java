/*
 * Mutable holder that a resolver fills while turning one controller response into exit
 * resolutions. It gathers new exit-call-to-component mappings, mappings to unresolve, the exit
 * calls now resolved, trackers by exit id, and self-backend ids with a flag. Every getter returns
 * the live collection, so callers add to it in place.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.resolution;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AExitComponent;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitTracker;
import com.fenvetra.ee.agent.util.javalang.ADLong;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class ResolvedExitInfo
{
    private final Set<ExitCallInfo> previouslyUnresolvedExitCallInfoSet;

    private final Map<ExitCallInfo, AExitComponent> resolvedExitCallVsExitComponent;

    /**
     * In the resolvers shown, only doNotResolve entries land here, each as an ExitComponent
     * holding just the exit id.
     */
    private final Map<ExitCallInfo, AExitComponent> resolvedExitCallVsExitComponentToBeUnresolved;

    private final Map<ADLong, ExitTracker> exitIdVsExitTracker;

    private final Set<Long> selfBackendResolutions;

    /**
     * False until a caller sets it; the constructor leaves it at the default.
     */
    private boolean useSelfBackendResolutions;

    /**
     * Every collection is created empty and held in a final field, so no getter returns null.
     */
    public ResolvedExitInfo()
    {
        previouslyUnresolvedExitCallInfoSet = new HashSet<ExitCallInfo>();
        resolvedExitCallVsExitComponent = new HashMap<ExitCallInfo, AExitComponent>();
        resolvedExitCallVsExitComponentToBeUnresolved = new HashMap<ExitCallInfo, AExitComponent>();
        exitIdVsExitTracker = new HashMap<ADLong, ExitTracker>();
        selfBackendResolutions = new HashSet<Long>();
    }

    public Map<ADLong, ExitTracker> getExitIdVsExitTracker()
    {
        return exitIdVsExitTracker;
    }

    public Map<ExitCallInfo, AExitComponent> getResolvedExitCallVsExitComponent()
    {
        return resolvedExitCallVsExitComponent;
    }

    public Map<ExitCallInfo, AExitComponent> getResolvedExitCallVsExitComponentToBeUnresolved()
    {
        return resolvedExitCallVsExitComponentToBeUnresolved;
    }

    public Set<ExitCallInfo> getPreviouslyUnresolvedExitCallInfoSet()
    {
        return previouslyUnresolvedExitCallInfoSet;
    }

    public Set<Long> getSelfBackendResolutions()
    {
        return selfBackendResolutions;
    }

    public boolean isUseSelfBackendResolutions()
    {
        return useSelfBackendResolutions;
    }

    public void setUseSelfBackendResolutions(boolean useSelfBackendResolutions)
    {
        this.useSelfBackendResolutions = useSelfBackendResolutions;
    }
}
