/*
 * Pairs a numeric id with the message text of an error stack trace, as a serializable value whose
 * equality and hash both cover the two fields.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

/**
 * A registered error stack trace: its id and message.
 */
public class StackTrace implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private long id;
    private String message;

    public StackTrace() {
    }

    public StackTrace(long id, String message) {
        this.id = id;
        this.message = message;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing getClass rather than using instanceof means a subclass instance never equals a
        // plain StackTrace, which keeps equals symmetric.
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        StackTrace that = (StackTrace) o;
        return id == that.id
                && java.util.Objects.equals(message, that.message);
    }

    @Override
    public int hashCode() {
        // Folds id, then message, into the usual 17/31 hash over the same fields equals uses, so
        // equal objects hash alike; a null message adds 0.
        int result = 17;
        result = 31 * result + java.util.Objects.hashCode(id);
        result = 31 * result + java.util.Objects.hashCode(message);
        return result;
    }

    @Override
    public String toString() {
        return "StackTrace{" + "id=" + id + ", message=" + message + "}";
    }
}
