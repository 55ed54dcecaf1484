package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

/**
 * A key made of the logger context and the throwable class name. equals and hashCode use only
 * these two fields, not the recycle flag.
 */
public class ErrorClassKey extends AError implements IADDName {
    /** Context used in the display name */
    private String loggerContext;

    /** Type that is added to display name */
    private String throwableClassName;

    /** Flag indicating if pojo can be recycled */
    private boolean canRecycleError;

    /**
     * Private no-argument constructor
     */
    private ErrorClassKey() {
        // Do nothing
    }

    public ErrorClassKey(String loggerContext, String throwableClassName) {
        super();
        this.loggerContext = loggerContext;
        this.throwableClassName = throwableClassName;
    }

    /**
     * @return the logger context
     */
    public String getLoggerContext() {
        return loggerContext;
    }

    /**
     * Cleans up pojo for reuse
     */
    @Override
    public final void release() {
        // Fields are cleared only when recycling was enabled through setCanRecycle. Otherwise
        // release leaves the key unchanged.
        if (canRecycleError) {
            recycle();
        }
    }

    /**
     * Cleans for reuse
     */
    private void recycle() {
        loggerContext = null;
        throwableClassName = null;
    }

    /**
     * Flags these pojos as reusable for spawning
     */
    @Override
    public final void setCanRecycle(boolean canRecycle) {
        this.canRecycleError = canRecycle;
    }

    /**
     * @return true if this pojo can be recycled
     */
    @Override
    public final boolean canRecycle() {
        return canRecycleError;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ErrorClassKey)) {
            return false;
        }

        ErrorClassKey that = (ErrorClassKey) o;

        // Null fields are allowed and compare equal only to null, which matches hashCode treating
        // null as 0.
        if (loggerContext != null ? !loggerContext.equals(that.loggerContext) : that.loggerContext != null) {
            return false;
        }
        if (throwableClassName != null ? !throwableClassName.equals(that.throwableClassName) : that.throwableClassName != null) {
            return false;
        }

        return true;
    }

    /**
     * @see IADDName#getAddName()
     */
    @Override
    public String getAddName() {
        String delimiter = " - ";
        StringBuilder sb = new StringBuilder();
        // A null field is appended as the text "null".
        sb.append(loggerContext);
        sb.append(delimiter);
        sb.append(throwableClassName);
        return sb.toString();
    }

    @Override
    public int hashCode() {
        int result = loggerContext != null ? loggerContext.hashCode() : 0;
        result = 31 * result + (throwableClassName != null ? throwableClassName.hashCode() : 0);
        return result;
    }

    /**
     * @see java.lang.Object#toString()
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ErrorClassKey");
        sb.append("{loggerContext='").append(loggerContext).append('\'');
        sb.append(", throwableClassName=").append(throwableClassName);
        sb.append(", canRecycle=").append(canRecycleError);
        sb.append('}');
        return sb.toString();
    }
}
