package com.fenvetra.ee.controller.api.dto;

/**
 * Details of an object content summary event: the object's total size, how many objects of each kind it contains, or why it could not be summarized.
 */
public class ObjectContentSummaryEventDetails extends EventDetails implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private long totalSize;
    /**
     * Each pair names a kind of contained object, and its value is that kind's count.
     */
    private NameValuePair[] containedObjectCount;
    private String errorMessage;

    public ObjectContentSummaryEventDetails() {
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public NameValuePair[] getContainedObjectCount() {
        return containedObjectCount;
    }

    public void setContainedObjectCount(NameValuePair[] containedObjectCount) {
        this.containedObjectCount = containedObjectCount;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        // Prints only this class's fields. The event details inherited from EventDetails are left
        // out.
        return "ObjectContentSummaryEventDetails{" + "totalSize=" + totalSize + ", containedObjectCount=" + java.util.Arrays.toString(containedObjectCount) + ", errorMessage=" + errorMessage + "}";
    }
}
