package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/** Host Information holder */
public class HostInfo  {

    /** Hold host */
    private String host;
    /** Hold port */
    private String port;
    /** Hold component ID */
    private String componentID;
    /** Hold backend Call ID */
    private String backendCallID;
    /** Hold ExitCallInfo */
    private ExitCallInfo exitCallInfo;

    /** Override host information if set to true. Default is false */
    private boolean overrideHostInfo;

    /**
     * Constructor
     */
    public HostInfo() {

    }

    /**
     * Constructor
     */
    public HostInfo(String host, String port) {
        // The host is lowercased so that comparisons ignore case. A null host throws
        // NullPointerException here and in setHost.
        this.host = host.toLowerCase();
        this.port = port;
    }

    /**
     * Constructor
     *
     * @param componentID Component ID
     */
    public HostInfo(String componentID) {
        this.componentID = componentID;
    }


    /**
     * Constructor
     */
    public HostInfo(ExitCallInfo exitCallInfo) {
        this.exitCallInfo = exitCallInfo;
    }

    /**
     * Returns Host
     *
     * @return Host
     */
    public String getHost() {
        return host;
    }

    /**
     * Set the host
     *
     * @param host Host
     */
    public void setHost(String host) {
        this.host = host.toLowerCase();
    }

    /**
     * Returns Port
     *
     * @return Port
     */
    public String getPort() {
        return port;
    }

    /**
     * Set the Port
     *
     * @param port Port
     */
    public void setPort(String port) {
        this.port = port;
    }

    /**
     * Returns Component ID
     *
     * @return Component ID
     */
    public String getComponentID() {
        return componentID;
    }

    /**
     * Set Component ID
     *
     * @param componentID Component ID
     */
    public void setComponentID(String componentID) {
        this.componentID = componentID;
    }

    public ExitCallInfo getExitCallInfo() {
        return exitCallInfo;
    }

    public String getBackendCallID()
    {
        return backendCallID;
    }

    public void setBackendCallID(String backendCallID)
    {
        this.backendCallID = backendCallID;
    }

    /**
     * Checks if to override host information for this event
     *
     * @return true if override for this event else false
     */
    public boolean isOverrideHostInfo() {
        return overrideHostInfo;
    }

    /**
     * Set to true to override host information for this event
     *
     * @param overrideHostInfo True to override host information else false
     */
    public void setOverrideHostInfo(boolean overrideHostInfo) {
        this.overrideHostInfo = overrideHostInfo;
    }

    public String toString()
    {
        // Priority for display is component id, then backend call id, then host and port.
        if(componentID == null)
        {
            if(backendCallID == null)
                return "Host Information IP [" + host + "] , Port [" + port + "]";
            else
                return "Backend Call ID [" + backendCallID +"]";
        }
        else
            return "Component ID[" + componentID + "]";
    }

    /**
     * @see Object#hashCode()
     */
    @Override
    public int hashCode() {

        // The hash uses the same identity fields that equals compares. It ignores exitCallInfo and
        // overrideHostInfo.
        int result = 17;
        if (host == null && componentID != null) {
            return 37 * result + componentID.hashCode();
        }
        if (host == null && backendCallID != null) {
            return 37 * result + backendCallID.hashCode();
        }
        if (host != null) {
            result = 37 * result + host.hashCode();
        }
        if (port != null) {
            result = 37 * result + port.hashCode();
        }
        return result;
    }

    /**
     * @see Object#equals(Object)
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof HostInfo) {
            HostInfo other = (HostInfo) o;

            // With no host, identity falls back to the component id, then to the backend call id.
            // If all three are null, the host and port checks below pass whenever the port agrees.
            if (host == null) {
                if (componentID != null) {
                    return getComponentID().equals(other.getComponentID());
                } else if (backendCallID != null)
                {
                    return getBackendCallID().equals(other.getBackendCallID());
                }
            }

            // A null host or port on this side matches any value on the other, so equals may not
            // be symmetric.
            if (getHost() != null && getHost().equals(other.getHost()) == false) {
                return false;
            }

            if (getPort() != null && getPort().equals(other.getPort()) == false) {
                return false;
            }

            return true;
        }

        return false;
    }

    public void setExitCallInfo(ExitCallInfo exitCallInfo) {
        this.exitCallInfo = exitCallInfo;
    }
}
