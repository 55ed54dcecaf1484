package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * This class tracks which methods have been modified by BCI transformations, the ranges of
 * instructions injected into those methods, and the interceptors which modify them.
 */
public class ModifiedMethods {

    /**
     * Used for internal caching of information within the ModifiedMethods class.
     */
    private class ModifiedMethodId {
        /**
         * Holds the key of the map together with the state for one method. Equality depends only
         * on the name and descriptor, so the ranges and interceptors can change without moving the
         * map entry.
         */
        private final String methodName;
        private final String methodDesc;
        private final int hashValue;

        // Start and end ranges of injected instructions for the method represented by this instance.
        private final List<int[]> modifiedInsnRanges;

        // Set of all interceptors which inject into this method
        private final Set<String> modifyingInterceptors;

        ModifiedMethodId(String methodName, String methodDesc) {
            this.methodName = methodName;
            this.methodDesc = methodDesc;
            // XOR of the two hashes, computed once. Swapping the name and descriptor gives the
            // same hash, but equals still tells the two apart.
            this.hashValue = methodName.hashCode() ^ methodDesc.hashCode();
            this.modifiedInsnRanges = new ArrayList<int[]>();
            this.modifyingInterceptors = new HashSet<String>();
        }

        /**
         * Implemented to create typical Set semantics.
         * @return Hash value for this ModifiedMethodId instance
         */
        @Override
        public int hashCode() {
            return this.hashValue;
        }

         /**
         *  Implemented to create typical Set semantics.<br/><br/>
         *
         * Processing for the comparison of the objects:
         *  1) If both are the same instance, they are equal and done comparing <br/>
         *  2) If the passed in object is not an instance of ModifiedMethodId, then
         *     they are not equal. <br/>
         *  3) If the hash value calculated at construction time for this object and
         *        the passed in object are not equal, then the objects are not equal
         *  4) If all of the following are equal, then the objects are equal:
         *         * methodName
         *         * methodDesc
         *
         * @param o Object to compare for equality
         * @return true if the objects are to be considered equal, false otherwise.
         */
        @Override
        public boolean equals(Object o) {
            boolean bReturn = (this == o);

            if (!bReturn && (o instanceof ModifiedMethods.ModifiedMethodId)) {
                ModifiedMethods.ModifiedMethodId other = (ModifiedMethods.ModifiedMethodId)o;
                bReturn = (this.hashValue == other.hashValue) &&
                        this.methodName.equals(other.methodName) &&
                        this.methodDesc.equals(other.methodDesc);
            }

            return bReturn;
        }

        /**
         * Add to the internal list of injected ranges.
         * @param firstInsn Index of first injected instruction
         * @param lastInsn Index of last injected instruction
         */
        void defineInjectedInstructionRange(int firstInsn, int lastInsn) {

            // Ranges are inclusive at both ends, [firstInsn, lastInsn], which matches the check in
            // isInsnInjected.
            modifiedInsnRanges.add(new int[]{firstInsn, lastInsn});
        }

        /**
         * Maintains the list of injected instruction ranges based on the input
         * newInjectVsOffsetAmount. Ranges of injected instructions lying after a
         * newly injected index are shifted by the amount mapped to that index.
         * @param newInjectVsOffsetAmount Map of the injected instruction indexes which
         *                             need to be offset and the amount to offset that
         *                             instruction range.
         */
        void refreshInjectedInstructionRange(TreeMap<Integer, Integer> newInjectVsOffsetAmount) {

            // Get array version of modifiedInsnRanges in order to make sorting and modifying easier
            int[][] modifiedRangesArray = modifiedInsnRanges.toArray(new int[modifiedInsnRanges.size()][]);

            // Sort the modifiedRangesArray from lowest starting injected instruction to highest
            // ending instruction. Rules of sort are:
            //       * If exactly one range is null or range1.length and range2.length are not equal, then 1
            //       * Sort from lowest to highest
            Arrays.sort(modifiedRangesArray, new Comparator<int[]>() {
                // Null entries and arrays of different lengths always compare as 1. This ordering
                // is not symmetric; entries here are expected to be non-null two-element arrays.
                @Override
                public int compare(int[] range1, int[] range2) {
                    int sortValue;
                    if ((range1 == null) && (range2 == null)) {
                        sortValue = 0;
                    } else if ((range1 == null) ^ (range2 == null)) {
                        sortValue = 1;
                    } else if (range1.length != range2.length){
                        sortValue = 1;
                    } else if (range1.length == 0) {
                        sortValue = 0;
                    } else {
                        // Subtracting the start indexes is fine for instruction indexes, but it
                        // would overflow if the values had opposite signs and were very large.
                        sortValue = range1[0] - range2[0];
                    }

                    return sortValue;
                }
            });

            // The TreeMap iterates keys in ascending order, and the ranges are sorted. start
            // therefore skips ranges that end at or before an inject index that has already been
            // processed.
            int start = 0;
            for (int newInjectIndex : newInjectVsOffsetAmount.keySet()) {

                for (int i = start; i < modifiedRangesArray.length; i++) {
                    // A range ending at or before the inject point is unaffected. Example: range
                    // [5,9] with inject index 12 stays the same.
                    if (newInjectIndex >= modifiedRangesArray[i][1]) {
                        start++;
                    } else if (newInjectIndex >= modifiedRangesArray[i][0]) {
                        // An inject point inside the range [start, end) would split an existing
                        // injected block, so it is rejected.
                        throw new RuntimeException("Injecting inside Injection!");
                    } else {
                        // Each range after the inject point shifts by that point's amount.
                        // Example: inject index 3 with amount 4 moves [5,9] to [9,13]. A later key
                        // can shift the same range again.
                        int amount = newInjectVsOffsetAmount.get(newInjectIndex);

                        modifiedRangesArray[i][0] += amount;
                        modifiedRangesArray[i][1] += amount;
                    }
                }
            }

            // Copy back local modifiedRangesArray to the modifiedInsnRanges
            //     instance array
            for (int i = 0; i < modifiedRangesArray.length; i++) {
                // Writes the ranges back in sorted order, so later refreshes start from an ordered
                // list.
                modifiedInsnRanges.set(i, modifiedRangesArray[i]);
            }
        }

        /**
         * Indicates whether the specified instruction index is within one of the
         * set of ranges of instructions injected for the particular method.
         * @param insnNum Number of the instruction
         * @return true if the insnNum is within a range of injected
         * instructions, false otherwise.
         */
        boolean isInsnInjected(int insnNum) {
            boolean bReturn = false;

            for (int [] nextRange : modifiedInsnRanges) {
                if ((insnNum >= nextRange[0]) && (insnNum <= nextRange[1])) {
                    bReturn = true;
                    break;
                }
            }

            return bReturn;
        }

        /**
         * Indicates that this interceptor modifies the target method represented by this object.
         *
         * @param interceptorId ID of interceptor modifying this method
         */
        void setModifyingInterceptor(String interceptorId) {
            this.modifyingInterceptors.add(interceptorId);
        }

        /**
         * Retrieve all interceptors storing their modifications to the method represented by
         * this object.
         *
         * @return String array of the interceptor IDs storing their modifications to the method.
         */
        String [] getModifyingInterceptors() {
            return modifyingInterceptors.toArray(new String[modifyingInterceptors.size()]);
        }
    }

    /**
     * Maps a key to itself, which lets a lookup with a fresh key return the stored instance along
     * with its ranges and interceptors.
     */
    private final Map<ModifiedMethodId, ModifiedMethodId> mapOfModifiedMethods;

    /**
     * Public constructor for this class
     */
    public ModifiedMethods() {
        this.mapOfModifiedMethods = new HashMap<ModifiedMethodId, ModifiedMethodId>();
    }

    /**
     * If the method specified is not already contained as a modified method
     * within this object, it is inserted. If the method is already contained
     * here, then this method has no effect.
     * @param methodName The name of the method to add to the set of modified methods
     * @param methodDesc The method descriptor of the method specified by methodName
     */
    public void indicateMethodModified(String methodName, String methodDesc) {
        this._indicateMethodModified(methodName, methodDesc);
    }

    /**
     * If the method specified is not already contained as a modified method
     * within this object, it is inserted. If the method is already contained
     * here, then this method has no effect. The value of the method contained
     * within this object as a modified method will be returned (or created
     * and returned if not yet present).
     * @param methodName The name of the method to add to the set of modified methods
     * @param methodDesc The method descriptor of the method specified by methodName
     * @return the ModifiedMethodId stored within this object. Will not return null.
     */
    private ModifiedMethodId _indicateMethodModified(String methodName, String methodDesc) {
        // A temporary key is built only for the lookup. It is kept only when no equal entry
        // exists, so repeated calls keep the original ranges.
        ModifiedMethodId search = new ModifiedMethodId(methodName, methodDesc);
        ModifiedMethodId found = mapOfModifiedMethods.get(search);
        if (found == null) {
            mapOfModifiedMethods.put(search, search);
            found = search;
        }

        return found;
    }

    /**
     * Indicates whether the method represented by the input parameters
     * has been marked as modified.
     * @param methodName The name of the method of interest
     * @param methodDesc The method descriptor of the method represented by
     *                   methodName
     * @return true if the method represented by the input parameters is modified
     */
    public boolean isMethodModified(String methodName, String methodDesc) {
        boolean bFound = (getModifiedMethod(methodName, methodDesc) != null);
        return bFound;
    }

    /**
     * Returns method instance if the method was modified, null otherwise
     *
     * @param methodName The name of the method of interest
     * @param methodDesc The method descriptor of the method represented by methodName
     * @return instance of the ModifiedMethodId if found, null otherwise.
     */
    private ModifiedMethods.ModifiedMethodId getModifiedMethod(String methodName, String methodDesc) {
        ModifiedMethods.ModifiedMethodId search = new ModifiedMethods.ModifiedMethodId(methodName, methodDesc);
        ModifiedMethods.ModifiedMethodId found = mapOfModifiedMethods.get(search);

        return found;
    }

    /**
     * Adds to the internal list of injected ranges.
     * @param methodName Name of the method for which the injection is made.
     * @param methodDesc Method descriptor of the method for which instructions were injected.
     * @param firstInsn Index of first injected instruction
     * @param lastInsn Index of last injected instruction
     */
    public void defineInjectedInstructionRange(String methodName, String methodDesc, int firstInsn, int lastInsn) {

        ModifiedMethods.ModifiedMethodId found = _indicateMethodModified(methodName, methodDesc);

        found.defineInjectedInstructionRange(firstInsn, lastInsn);
    }

    /**
     * Maintains the list of injected instruction ranges based on the input
     * newInjectVsOffsetAmount. Ranges of injected instructions lying after a
     * newly injected index are shifted by the amount mapped to that index.
     *
     * @param methodName Name of the method for which the injection is made.
     * @param methodDesc Method descriptor of the method for which instructions are being set.
     * @param newInjectVsOffsetAmount Map of the injected instruction indexes which
     *                             need to be offset and the amount to offset that
     *                             instruction range.
     */
    public void refreshInjectedInstructionRange(String methodName, String methodDesc, TreeMap<Integer, Integer> newInjectVsOffsetAmount) {
        // A method that was never marked modified is ignored silently; nothing is created.
        ModifiedMethods.ModifiedMethodId found = getModifiedMethod(methodName, methodDesc);

        if (found != null) {
            found.refreshInjectedInstructionRange(newInjectVsOffsetAmount);
        }
    }

    /**
     * Indicates whether the specified instruction index of the specified method (a method
     * descriptor and a method name) is within one of the set of ranges of instructions
     * injected for the particular method.
     *
     * @param methodName Name of the method which is modified where an insn is being queried for injections
     * @param methodDesc Method descriptor of the method which is modified
     * @param insnNum Number of the instruction
     * @return true if the insnNum is within a range of injected
     * instructions, false otherwise.
     */
    public boolean isInsnInjected(String methodName, String methodDesc, int insnNum) {
        boolean bReturn = false;

        ModifiedMethods.ModifiedMethodId found = getModifiedMethod(methodName, methodDesc);
        if (found != null) {
            bReturn = found.isInsnInjected(insnNum);
        }

        return bReturn;
    }

    /**
     * Get the number of methods marked for modification.
     *
     * @return int number of modified methods contained within this object
     */
    public int getNumModifiedMethods() {
        return mapOfModifiedMethods.size();
    }

    /**
     * Get the list of methods marked as modified.
     *
     * @return String[][] array of all modified methods.
     * If no methods marked as modified, this an array with zero length.
     * Each entry of the array returned is an array of length 2:
     * currModifiedMethod[0] = methodName
     * currModifiedMethod[1] = methodDesc
     *
     */
    public String[][] getModifiedMethodsAsArray() {
        String[][] returnStringArray = new String[mapOfModifiedMethods.size()][];

        int index = 0;
        // HashMap iteration order is not specified, so the order of the returned pairs is
        // arbitrary.
        for (ModifiedMethodId nextMethodId : mapOfModifiedMethods.keySet()) {
            returnStringArray[index] = new String[2];
            returnStringArray[index][0] = nextMethodId.methodName;
            returnStringArray[index][1] = nextMethodId.methodDesc;
            index++;
        }

        return returnStringArray;
    }

    /**
     * Retrieve the interceptors storing their modifications for the specified method.
     *
     * @param methodName Name of the method to get all interceptors which modify
     * @param methodDesc Method descriptor of the method specified by methodName
     * @return String array of the descriptions of the modifying interceptors.
     * If the specified method is not marked as modified, then this will be null.
     */
    public String[] getModifyingInterceptorsForMethod(String methodName, String methodDesc) {
        String[] returnInterceptors = null;

        ModifiedMethods.ModifiedMethodId found = getModifiedMethod(methodName, methodDesc);
        if (found != null) {
            returnInterceptors = found.getModifyingInterceptors();
        }

        return returnInterceptors;
    }

    /**
     * Utility method to store the modified methods based on which transformations
     * matched on which methods.
     *
     * @param methodName Name of the method to mark as transformed
     * @param methodDesc Method descriptor of the method specified by methodName
     * @param transformationInfos TransformationInfos which store the matching methods for
     *                            each transformation
     */
    public void setMethodModifiedByTransformationInfos(String methodName, String methodDesc, TransformationInfo[] transformationInfos) {

        ModifiedMethods.ModifiedMethodId found = _indicateMethodModified(methodName, methodDesc);
        if (found != null) {
            // Interceptors are stored as descriptions in a set, so a rule repeated across infos is
            // recorded once. A null transformationInfos array throws.
            for (TransformationInfo ti : transformationInfos) {

                TransformationRule[] rules = ti.getMatchingTransformationRules();
                if (rules != null) {
                    for (TransformationRule rule : rules) {

                        Class<? extends AMethodInterceptor> interceptor = rule.getInterceptor();
                        String interceptorDescription = InterceptorClassRegistryBoot.getInterceptorDescription(interceptor);

                        found.setModifyingInterceptor(interceptorDescription);
                    } // end for-loop of TransformationRules
                }
            } // end of for TransformationInfos loop
        }
    }
}
