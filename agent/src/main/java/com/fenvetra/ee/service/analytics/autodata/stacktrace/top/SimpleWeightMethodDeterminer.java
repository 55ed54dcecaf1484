package com.fenvetra.ee.service.analytics.autodata.stacktrace.top;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.service.analytics.autodata.model.MethodInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Weighted random selection without replacement, where each method's chance is proportional to its
 * score.
 */
public class SimpleWeightMethodDeterminer implements ITopMethodDeterminer {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.analytics.SimpleWeightMethodDeterminer");

    private static final Random RNG = new Random();

    /**
     * Generate a random number between 0 and 1, based on weight of the int score passed in
     * The higher the score, the more likely this method will be selected
     * @param methodToScore the MethodInfo and its score mapping which is used to determine which methods to pick
     * @param numberOfMethodsToInstrument maximum number of methods to be created
     * @return array of MethodInfo
     */
    @Override
    public MethodInfo[] getTopMethodInfos(Map<MethodInfo, Integer> methodToScore, int numberOfMethodsToInstrument) {
        // Returns null rather than an empty array for a null map or a count of zero or less.
        if (methodToScore == null || numberOfMethodsToInstrument <=0) {
            return null;
        }

        int size = methodToScore.size();
        // When more methods are requested than exist, every method is returned, including those
        // with score 0.
        if (numberOfMethodsToInstrument > size) {
            if (logger.isTraceEnabled()) {
                logger.trace("Size of method map for this window is " + size + ", and lower than number of methods to instrument " + numberOfMethodsToInstrument + ", will return all methods as candidates");
            }
            return methodToScore.keySet().toArray(new MethodInfo[methodToScore.keySet().size()]);
        }
        if (logger.isTraceEnabled()) {
            logger.trace(Arrays.toString(methodToScore.entrySet().toArray()));
        }
        Map<MethodInfo, Integer> weightMap = new LinkedHashMap<MethodInfo, Integer>();
        int sum = 0;

        for (MethodInfo method : methodToScore.keySet()) {
            int score = methodToScore.get(method);
            // Methods with score 0 can never be picked, so the result may be shorter than
            // requested.
            if (score == 0) {
                continue;
            }
            sum += score;
            weightMap.put(method, score);
        }
        int numberOfMethodsSelected = 0;
        List<MethodInfo> methodInfos = new ArrayList<MethodInfo>();

        // Each selected method is removed and its score is subtracted from the sum, so later picks
        // renormalise over the methods that remain.
        while (numberOfMethodsSelected < numberOfMethodsToInstrument && weightMap.size() > 0 && sum > 0) {
            float threshold = getThreshold();
            // current is the value we want to compare with the threshold
            float current = 0;

            Iterator iterator = weightMap.keySet().iterator();
            while (iterator.hasNext()) {
                MethodInfo methodInfo = (MethodInfo) iterator.next();
                int score = weightMap.get(methodInfo);
                // The loop walks the cumulative share. For example, with scores 3 and 1 (sum 4), a
                // threshold of 0.5 picks the first method, since 0.75 is at least 0.5.
                float offset = ((1.0f * score) / sum);
                current += offset;
                // Float rounding can leave the final cumulative value just under a threshold near
                // 1. In that case nothing is picked in this pass, and the outer loop simply draws
                // again.
                if (current >= threshold) {
                    iterator.remove();
                    sum -= score;
                    numberOfMethodsSelected++;
                    methodInfos.add(methodInfo);
                    if (logger.isDebugEnabled()) {
                        logger.debug("Added " + methodInfo + " with score " + score + " to list of methods");
                    }
                    break;
                }
            }

        }



        return methodInfos.toArray(new MethodInfo[methodInfos.size()]);
    }

    /**
     * @return a random threshold between 0 and 1
     */
    protected float getThreshold() {
        return RNG.nextFloat();
    }

}
