/*
 * Carries a tree of AllocationElement nodes and a total element count, with custom Java
 * serialization that sends the tree as a flat stream. On write, the caller-supplied
 * allocationElementQueue is drained and each element goes out without its children, followed by
 * its child count. On read, readObject relinks the elements level by level under a dummy parent
 * and fills roots from the first numRoots elements. numRoots and the queue must be set before
 * serializing, with roots first and each parent's children in the order readObject assigns them.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.annotations.FieldPosition;
import com.fenvetra.ee.controller.api.dto.annotations.GenProto;
import com.fenvetra.ee.controller.api.dto.annotations.IgnoreProtoGen;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.AllocationElement;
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
public class ProcessAllocationGraph implements SingularitySerializable {
    @IgnoreProtoGen
    private static final long serialVersionUID = 1L;
    @FieldPosition(2)
    private int totalElementCount;
    /**
     * Transient source for serialization: writeObject drains it, so afterwards it is empty and its
     * elements have lost their children.
     */
    @IgnoreProtoGen
    private transient ILinkedList<AllocationElement> allocationElementQueue;
    /**
     * Transient, so it is written and read by hand right after the default fields; it tells
     * readObject how many root elements follow.
     */
    @FieldPosition(4)
    private transient int numRoots;
    @FieldPosition(5)
    private AllocationElement[] roots;
    /**
     * Transient and not restored by readObject, so it is null on a deserialized copy.
     */
    @FieldPosition(6)
    private transient AllocationElement[] procAllocationGraphRoots;

    public int getTotalElementCount() {
        return this.totalElementCount;
    }

    public void setTotalElementCount(int totalElementCount) {
        this.totalElementCount = totalElementCount;
    }

    public ILinkedList<AllocationElement> getAllocationElementQueue() {
        return this.allocationElementQueue;
    }

    public void setAllocationElementQueue(ILinkedList<AllocationElement> allocationElementQueue) {
        this.allocationElementQueue = allocationElementQueue;
    }

    public int getNumRoots() {
        return this.numRoots;
    }

    public void setNumRoots(int numRoots) {
        this.numRoots = numRoots;
    }

    public AllocationElement[] getRoots() {
        return this.roots;
    }

    public void setRoots(AllocationElement[] roots) {
        this.roots = roots;
    }

    public String toString() {
        StringBuilder  builder = new StringBuilder(super.toString());
        builder.append(" : root allocation element :");
        if (roots == null)
            return builder.toString();

        for (AllocationElement root : roots) {
            builder.append(root + "\n");
        }

        return builder.toString();
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        // Writes the non-transient fields, totalElementCount and roots, as they are at this
        // moment.
        out.defaultWriteObject();
        out.writeInt(numRoots);
        // Clears roots only on this sending instance, since the default write above has already
        // happened.
        roots = null;
        // With zero roots nothing more is written, and readObject then builds an empty roots
        // array.
        if (numRoots > 0) {
            flattenAllocationElementsFromQueue(out, allocationElementQueue);
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        numRoots = in.readInt();
        if (numRoots > 0) {
            int counter = 0;
            this.roots = new AllocationElement[numRoots];
            // Rebuild the tree from the flattened stream: each element is followed by its child count,
            // and a dummy parent collects the root elements.
            ILinkedList<AllocationEleTreeDeserializationHelper> allocationElementQueue = new LinkedListImpl();
            AllocationElement dummyAllocEle = new AllocationElement();
            allocationElementQueue.addFirst(new AllocationEleTreeDeserializationHelper(dummyAllocEle, numRoots));
            // addFirst with removeLast makes the queue first-in first-out, so parents take their
            // children in the order the parents were read. With numRoots 2 and stream
            // A,1,B,0,C,-1, A and B become roots, A gets child C, B gets an empty array and C gets
            // null children.
            while (!allocationElementQueue.isEmpty()) {
                AllocationEleTreeDeserializationHelper helper = allocationElementQueue.removeLast();
                AllocationElement currentAllocEle = helper.allocationElement;
                int numChildren = helper.numChildren;
                if (numChildren >= 0) {
                    ArrayList<AllocationElement> children = new ArrayList<AllocationElement>();
                    for (int i = 0; i < numChildren; i++) {
                        AllocationElement childAllocEle = (AllocationElement)in.readObject();
                        children.add(childAllocEle);
                        // The dummy's children are read first, so only the first numRoots elements
                        // become roots.
                        if (counter < numRoots)
                            this.roots[(counter++)] = childAllocEle;
                        // Each element's child count follows it in the stream, so it is read here
                        // before the next element.
                        allocationElementQueue.addFirst(new AllocationEleTreeDeserializationHelper(childAllocEle, in.readInt()));
                    }
                    currentAllocEle.setChildren(children.toArray(new AllocationElement[children.size()]));
                } else {
                    currentAllocEle.setChildren(null);
                }
            }
        }
        else {
            this.roots = new AllocationElement[0];
        }
    }

    /**
     * Writes elements in the queue's removal order, each without children and followed by the
     * count taken before the children are stripped. Stripping keeps writeObject from serializing
     * whole subtrees and changes the caller's elements in place.
     */
    public static void flattenAllocationElementsFromQueue(ObjectOutputStream out, ILinkedList<AllocationElement> allocationElementQueue) throws IOException {
        AllocationElement currentAllocEle;
        while (!allocationElementQueue.isEmpty()) {
            currentAllocEle = allocationElementQueue.remove();
            int numChildren = currentAllocEle.getNumChildren();
            currentAllocEle.setChildren(null);
            out.writeObject(currentAllocEle);
            out.writeInt(numChildren);
        }
    }

    public AllocationElement[] getProcAllocationGraphRoots() {
        return this.procAllocationGraphRoots;
    }

    public void setProcAllocationGraphRoots(AllocationElement[] procAllocationGraphRoots) {
        this.procAllocationGraphRoots = procAllocationGraphRoots;
    }

    /**
     * Pairs an element whose children are still unread with the child count read for it from the
     * stream.
     */
    public static class AllocationEleTreeDeserializationHelper {
        public final AllocationElement allocationElement;
        public final int numChildren;

        public AllocationEleTreeDeserializationHelper(AllocationElement allocationElement, int numChildren) {
            this.allocationElement = allocationElement;
            this.numChildren = numChildren;
        }
    }
}
