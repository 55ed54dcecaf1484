/*
 * Holds a tree of CallElement roots along with summary entries, a truncation flag and message, an
 * excluded-packages string, a total element count and two CPU-time flags. Java serialization
 * writes the plain fields by default, then numRoots, then hands the tree in callElementQueue to
 * CallGraph.flattenCallElementsFromQueue. readObject reads each element followed by its child
 * count and relinks them level by level under a dummy parent. callElementQueue and numRoots are
 * transient and must be set before writing, since writeObject relies on both.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.annotations.FieldPosition;
import com.fenvetra.ee.controller.api.dto.annotations.GenProto;
import com.fenvetra.ee.controller.api.dto.annotations.IgnoreProtoGen;
import com.fenvetra.ee.util.collections.ILinkedList;
import com.fenvetra.ee.util.collections.LinkedListImpl;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

@GenProto(
        protoFile = "TransactionMonitor.proto"
)
@UiCodeGen
@TSCodeGen(exclude = true)
public class ProcessCallGraph implements SingularitySerializable {
    @IgnoreProtoGen
    private static final long serialVersionUID = 1L;
    @FieldPosition(2)
    private ProcCallElementBTDataSummary[] procCallElementBTDataSummaries;
    @FieldPosition(3)
    private CallElement[] roots;
    @FieldPosition(4)
    private boolean dataTruncated;
    @FieldPosition(5)
    private String dataTruncationMessage;
    @FieldPosition(6)
    private String excludedPackages;
    @FieldPosition(7)
    private int totalElementCount;
    @FieldPosition(8)
    private boolean cpuTimeEnabled;
    @FieldPosition(9)
    private boolean extendedCpuTimeEnabled;
    /**
     * Transient; writeObject passes it to CallGraph.flattenCallElementsFromQueue, and readObject
     * builds its own local queue instead of filling this one.
     */
    @IgnoreProtoGen
    private transient ILinkedList<CallElement> callElementQueue;
    /**
     * Transient, so written by hand after the default fields; zero or less makes readObject set an
     * empty roots array.
     */
    @FieldPosition(11)
    private transient int numRoots;
    /**
     * Transient and not restored by readObject, so it is null after deserialization.
     */
    @FieldPosition(12)
    private transient ProcCallElement[] procCallGraphRoots;

    public ILinkedList<CallElement> getCallElementQueue() {
        return this.callElementQueue;
    }

    public void setCallElementQueue(ILinkedList<CallElement> callElementQueue) {
        this.callElementQueue = callElementQueue;
    }

    public int getNumRoots() {
        return this.numRoots;
    }

    public void setNumRoots(int numRoots) {
        this.numRoots = numRoots;
    }

    public void setRoots(CallElement[] roots) {
        this.roots = roots;
    }

    public CallElement[] getRoots() {
        return this.roots;
    }

    public void setDataTruncated(boolean dataTruncated) {
        this.dataTruncated = dataTruncated;
    }

    public boolean isDataTruncated() {
        return this.dataTruncated;
    }

    public void setDataTruncationMessage(String dataTruncationMessage) {
        this.dataTruncationMessage = dataTruncationMessage;
    }

    public String getDataTruncationMessage() {
        return this.dataTruncationMessage;
    }

    public String getExcludedPackages() {
        return this.excludedPackages;
    }

    public void setExcludedPackages(String excludedPackages) {
        this.excludedPackages = excludedPackages;
    }

    public void setTotalElementCount(int totalElementCount) {
        this.totalElementCount = totalElementCount;
    }

    public int getTotalElementCount() {
        return this.totalElementCount;
    }

    public String toString() {
        StringBuilder  builder = new StringBuilder(super.toString());
        builder.append(" : root call element :");
        if (roots == null) {
            return builder.toString();
        }
        for (CallElement root : roots) {
            builder.append(root + "\n");
        }

        return builder.toString();
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        // Writes every non-transient field, including the current roots, before roots is cleared
        // below.
        out.defaultWriteObject();
        out.writeInt(numRoots);
        // Affects only this sending instance, because the default write above has already
        // finished.
        roots = null;
        if (numRoots > 0)
            CallGraph.flattenCallElementsFromQueue(out, callElementQueue);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Must be read before the tree, in the same position where writeObject wrote it.
        numRoots = in.readInt();
        if (numRoots > 0) {
            this.roots = new CallElement[numRoots];
            int counter = 0;
            // Rebuild the tree from the flattened stream: each element is followed by its child count,
            // and a dummy parent collects the root elements.
            ILinkedList<CallGraph.CallElementTreeDeserializationHelper> callElementQueue = new LinkedListImpl();
            CallElement dummyCallEle = new CallElement();
            callElementQueue.addFirst(new CallGraph.CallElementTreeDeserializationHelper(dummyCallEle, numRoots));
            // addFirst with removeLast makes the queue first-in first-out, so each parent takes
            // its children in the order the parents were read. With numRoots 1 and stream
            // X,2,Y,0,Z,-1, X is the only root with children Y and Z, Y gets an empty array and Z
            // gets null.
            while (!callElementQueue.isEmpty()) {
                CallGraph.CallElementTreeDeserializationHelper helper = callElementQueue.removeLast();
                CallElement currentCallEle = helper.callElement;
                int numChildren = helper.numChildren;
                if (numChildren >= 0) {
                    ArrayList<CallElement> children = new ArrayList<CallElement>();
                    for (int i = 0; i < numChildren; i++) {
                        CallElement childCallEle = (CallElement) in.readObject();
                        children.add(childCallEle);
                        // The dummy's children are read first, so counter reaches numRoots exactly
                        // when the root level is done.
                        if (counter < numRoots)
                            this.roots[(counter++)] = childCallEle;
                        // Reads the child's count right after the child, matching the
                        // element-then-count pairs in the stream.
                        callElementQueue.addFirst(new CallGraph.CallElementTreeDeserializationHelper(childCallEle, in.readInt()));
                    }
                    // The dummy gets children too but is dropped afterwards; only the roots array
                    // stays reachable.
                    currentCallEle.setChildren(children.toArray(new CallElement[children.size()]));
                } else {
                    // A negative count means null children, which differs from zero giving an
                    // empty array.
                    currentCallEle.setChildren(null);
                }
            }
        }
        else {
            this.roots = new CallElement[0];
        }
    }

    public void setCpuTimeEnabled(boolean cpuTimeEnabled) {
        this.cpuTimeEnabled = cpuTimeEnabled;
    }

    public boolean isCpuTimeEnabled() {
        return this.cpuTimeEnabled;
    }


    public void setExtendedCpuTimeEnabled(boolean extendedCpuTimeEnabled) {
        this.extendedCpuTimeEnabled = extendedCpuTimeEnabled;
    }

    public boolean isExtendedCpuTimeEnabled() {
        return this.extendedCpuTimeEnabled;
    }

    public ProcCallElementBTDataSummary[] getProcCallElementBTDataSummaries() {
        return this.procCallElementBTDataSummaries;
    }

    public void setProcCallElementBTDataSummaries(ProcCallElementBTDataSummary[] procCallElementBTDataSummaries) {
        this.procCallElementBTDataSummaries = procCallElementBTDataSummaries;
    }

    public void setProcCallGraphRoots(ProcCallElement[] procCallGraphRoots) {
        this.procCallGraphRoots = procCallGraphRoots;
    }

    public ProcCallElement[] getProcCallGraphRoots() {
        return procCallGraphRoots;
    }
}
