package com.fenvetra.ee.service.analytics.autodata.stacktrace.top;

import com.fenvetra.ee.service.analytics.autodata.model.MethodInfo;

import java.util.Map;

/**
 * Chooses which scored methods to instrument, returning at most numberToPick of them.
 */
public interface ITopMethodDeterminer {

    /**
     * Determines the top methods to be picked
     * @param methodToScore the methods and their scores
     * @param numberToPick maximum number of methods to pick
     * @return the picked methods
     */
    public MethodInfo[] getTopMethodInfos(Map<MethodInfo, Integer> methodToScore, int numberToPick);
}
