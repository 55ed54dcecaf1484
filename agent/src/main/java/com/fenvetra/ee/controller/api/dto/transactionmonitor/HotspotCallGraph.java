package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

/**
 * A compact form of a call graph that only keeps its hotspots: parallel arrays with one entry per
 * node, where parentIndices[i] is the index of node i's parent (-1 for the root, which is node 0).
 * A parent always comes before its children.
 */
public class HotspotCallGraph implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private String[] classNames = new String[0];
    private String[] methodNames = new String[0];
    private int[] lineNumbers = new int[0];
    private int[] timesInMilliSecs = new int[0];
    private CallType[] types = new CallType[0];
    private int[] parentIndices = new int[0];

    public HotspotCallGraph() {
    }

    /**
     * Appends a node and returns its index.
     *
     * @throws IllegalArgumentException when parentIndex does not name an earlier node (or -1 for
     *                                  the first node)
     */
    public int addNode(int parentIndex, String className, String methodName, int lineNumber, int timeInMilliSecs, CallType type) {
        int index = classNames.length;
        // Example: with 3 nodes, parentIndex must be 0, 1 or 2, and the first node needs -1. The
        // check runs before any append, so a rejected call leaves all arrays unchanged.
        if ((index == 0 && parentIndex != -1) || (index > 0 && (parentIndex < 0 || parentIndex >= index))) {
            throw new IllegalArgumentException("Invalid parent index " + parentIndex + " for node " + index);
        }
        // Each append copies the whole array, so adding n nodes copies O(n²) entries. All six
        // arrays grow together and stay the same length.
        classNames = append(classNames, className);
        methodNames = append(methodNames, methodName);
        lineNumbers = append(lineNumbers, lineNumber);
        timesInMilliSecs = append(timesInMilliSecs, timeInMilliSecs);
        // Built inline because there is no append overload for CallType.
        CallType[] newTypes = new CallType[index + 1];
        System.arraycopy(types, 0, newTypes, 0, index);
        newTypes[index] = type;
        types = newTypes;
        parentIndices = append(parentIndices, parentIndex);
        return index;
    }

    public int size() {
        return classNames.length;
    }

    /**
     * Builds the call element tree below (and including) node index; null when there is no such
     * node.
     */
    public CallElement createCallElementTree(int index) {
        if (index < 0 || index >= classNames.length) {
            return null;
        }
        CallElement[] elements = new CallElement[classNames.length];
        for (int i = index; i < classNames.length; i++) {
            // One forward pass is enough because parents come before children. A node joins when
            // its parent was already built. Parents {-1,0,1,0} with index 1 give nodes 1 and 2.
            boolean inSubtree = i == index || (parentIndices[i] >= index && elements[parentIndices[i]] != null);
            if (!inSubtree) {
                continue;
            }
            CallElement element = new CallElement();
            element.setClassName(classNames[i]);
            element.setMethodName(methodNames[i]);
            element.setLineNumber(lineNumbers[i]);
            element.setTimeSpentInMilliSec(timesInMilliSecs[i]);
            element.setType(types[i]);
            elements[i] = element;
            if (i != index) {
                // addChild() keeps order, so children follow node index order. The tree is left
                // unflattened, with children still in list form.
                elements[parentIndices[i]].addChild(element);
            }
        }
        return elements[index];
    }

    /**
     * The getters return the internal arrays, so writes change the graph and can break its parent
     * rules.
     */
    public String[] getClassNames() {
        return classNames;
    }

    public String[] getMethodNames() {
        return methodNames;
    }

    public int[] getLineNumbers() {
        return lineNumbers;
    }

    public int[] getTimesInMilliSecs() {
        return timesInMilliSecs;
    }

    public CallType[] getTypes() {
        return types;
    }

    public int[] getParentIndices() {
        return parentIndices;
    }

    private static String[] append(String[] array, String value) {
        String[] result = new String[array.length + 1];
        System.arraycopy(array, 0, result, 0, array.length);
        result[array.length] = value;
        return result;
    }

    private static int[] append(int[] array, int value) {
        int[] result = new int[array.length + 1];
        System.arraycopy(array, 0, result, 0, array.length);
        result[array.length] = value;
        return result;
    }
}
