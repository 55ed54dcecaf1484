package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.util.javalang.ADLong;

/**
 * Exit component identity. equals and hashCode cover the scope, component id, backend id and its
 * string form.
 */
public abstract class AExitComponent {
    /**
     * Leaves backendId, its string and the scope null; equals and hashCode on such an instance
     * throw NullPointerException.
     */
    protected AExitComponent() {
    }

    /**
     * Constructor
     */
    protected AExitComponent(ADLong backendId, ExitComponentScope exitComponentScope) {
        this.backendId = backendId;
        // Cached string form. A null backendId gives "null", not a null field.
        backendIdString = String.valueOf(backendId);
        this.exitComponentScope = exitComponentScope;
    }

    /**
     * A unique string identifying a component for the AppDynamics Controller
     * used in the "backend" construct.
     */
    protected String componentIdString;

    /**
     * The backend id of the component.
     */
    protected ADLong backendId;

    /**
     * The string form of the backend
     */
    protected String backendIdString;

    /**
     * The scope of the exit component.
     */
    private ExitComponentScope exitComponentScope;

    public String getComponentId() {
        return componentIdString;
    }

    public String getComponentIdString() {
        return componentIdString;
    }

    /**
     * value type : java.lang.String
     *
     * @param componentId this can be either the real component id or the .prd
     *                    file node id.
     */
    public void setComponentId(String componentId) {
        // String.valueOf turns a null id into the string "null", so this field is never null after
        // a set.
        this.componentIdString = String.valueOf(componentId);
    }

    public ADLong getBackendId() {
        return backendId;
    }

    public String getBackendIdString() {
        return backendIdString;
    }

    public ExitComponentScope getExitComponentScope() {
        return exitComponentScope;
    }

    /**
     * @return Returns true if the source of this component is an Application
     *         Id, or else false.
     */
    public abstract boolean isComponentIsAForeignAppId();

    @Override
    public String toString() {
        return "AExitComponent{" +
                "exitComponentScope=" + exitComponentScope +
                ", componentIdString='" + componentIdString + '\'' +
                ", backendId=" + backendId +
                ", backendIdString='" + backendIdString + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AExitComponent)) return false;

        AExitComponent that = (AExitComponent) o;

        if (exitComponentScope != that.exitComponentScope) return false;
        if (componentIdString != null ? !componentIdString.equals(that.componentIdString) : that.componentIdString != null)
            return false;
        // backendId must be non-null on both instances, unlike componentIdString, which is
        // null-checked.
        if (!backendId.equals(that.backendId)) return false;
        return backendIdString.equals(that.backendIdString);
    }

    @Override
    public int hashCode() {
        // Same fields as equals, so equal components hash equally; a null scope or backendId
        // throws.
        int result = exitComponentScope.hashCode();
        result = 31 * result + (componentIdString != null ? componentIdString.hashCode() : 0);
        result = 31 * result + backendId.hashCode();
        result = 31 * result + backendIdString.hashCode();
        return result;
    }
}
