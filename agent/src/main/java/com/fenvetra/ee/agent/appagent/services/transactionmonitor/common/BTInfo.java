/*
 * Value holder describing a business transaction by internal name, entry point type and component
 * ID, with an optional chain of component links. Equality compares the three fields, and it
 * compares the links only when both sides have them. hashCode covers only the three fields, so
 * objects that are equal under the relaxed link rule still share a hash.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.util.collections.EqualsUtil;

import java.util.ArrayList;
import java.util.List;

public class BTInfo {
    private String internalName;
    private String type;
    private long componentID;
    private List<ComponentLink> componentLinks;

    public BTInfo(String internalName, String type, long componentID) {
        this.internalName = internalName;
        this.type = type;
        this.componentID = componentID;
    }

    /**
     * Builds a new list holding a new ComponentLink for each non-null entry, so adding or removing
     * entries in the caller's list does not affect this instance. Null entries are dropped, and a
     * null argument leaves the links null.
     */
    public BTInfo(String internalName, String type, long componentID, List<ComponentLink> componentLinks) {
        this.internalName = internalName;
        this.type = type;
        this.componentID = componentID;
        List<ComponentLink> callerChainCopy = null;
        if (componentLinks != null) {
            callerChainCopy = new ArrayList<>();
            for (ComponentLink componentLink : componentLinks) {
                if (componentLink != null)
                    callerChainCopy.add(new ComponentLink(componentLink));
            }
        }
        this.componentLinks = callerChainCopy;
    }

    public String getInternalName() {
        return internalName;
    }

    public void setInternalName(String internalName) {
        this.internalName = internalName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getComponentID() {
        return componentID;
    }

    public void setComponentID(long componentID) {
        this.componentID = componentID;
    }

    public List<ComponentLink> getComponentLinks() {
        return componentLinks;
    }

    /**
     * Stores the given list as is, without the copying done by the four-argument constructor.
     */
    public void setComponentLinks(List<ComponentLink> componentLinks) {
        this.componentLinks = componentLinks;
    }

    public boolean equals(Object rhs) {
        if (!(rhs instanceof BTInfo))
            return false;

        final BTInfo other = (BTInfo) rhs;
        if (!internalName.equals(other.getInternalName()))
            return false;
        if (!type.equals(other.getType()))
            return false;
        if (componentID != other.getComponentID())
            return false;
        // Links are compared only when both sides have them; if either is null, the objects count
        // as equal on the other three fields alone.
        if (componentLinks != null && other.getComponentLinks() != null) {
            if (!EqualsUtil.safeCompareCollections(componentLinks, other.getComponentLinks()))
                return false;
        }

        return true;
    }

    public int hashCode() {
        int result = 17;
        if (internalName != null) {
            result = 37 * result + internalName.hashCode();
        }
        if (type != null) {
            result = 37 * result + type.hashCode();
        }
        // Folds the 64-bit ID into 32 bits by XOR of its halves; for example, 2^32 + 1 gives 1 ^ 1
        // = 0.
        result = 37 * result + (int) (componentID ^ (componentID >>> 32));
        return result;
    }

    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Business Transaction [").append(internalName)
                .append("] Entry Point Type [").append(type)
                .append("] Component ID [").append(componentID).append("]");
        return builder.toString();
    }
}
