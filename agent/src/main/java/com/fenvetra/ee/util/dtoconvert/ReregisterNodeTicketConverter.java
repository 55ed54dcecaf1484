/*
 * Copies a re-register node ticket between its API DTO and its boot counterpart, in either
 * direction. Each direction sets the same nine properties on a new object: node id, move flag, the
 * current and new application, component and node names, and the unique local id. Each direction
 * maps null to null.
 */
package com.fenvetra.ee.util.dtoconvert;

import com.fenvetra.ee.controller.api.dto.ReregisterNodeTicket;
import com.fenvetra.ee.util.dtobootimpl.ReregisterNodeTicketBoot;

/**
 * Converts the various versions of the ReregisterNodeTicket
 */
public abstract class ReregisterNodeTicketConverter {

    /**
     * Both overloads take a single reference argument, so a bare convert(null) does not compile.
     * Callers must pass a typed variable or a cast.
     */
    public static ReregisterNodeTicket convert(ReregisterNodeTicketBoot original) {
        ReregisterNodeTicket returnObject;
        if(original!=null){
            returnObject = new ReregisterNodeTicket();
            returnObject.setNodeId(original.getNodeId());
            returnObject.setMoveNode(original.isMoveNode());
            returnObject.setCurrentApplicationName(original.getCurrentApplicationName());
            returnObject.setCurrentComponentName(original.getCurrentComponentName());
            returnObject.setCurrentNodeName(original.getCurrentNodeName());
            returnObject.setNewApplicationName(original.getNewApplicationName());
            returnObject.setNewComponentName(original.getNewComponentName());
            returnObject.setNewNodeName(original.getNewNodeName());
            returnObject.setNodeUniqueLocalId(original.getNodeUniqueLocalId());
        }else {
            returnObject = null;
        }
        return returnObject;
    }

    /**
     * Mirrors the method above. A property added to the ticket has to be set in both methods for a
     * round trip to keep it.
     */
    public static ReregisterNodeTicketBoot convert(ReregisterNodeTicket original) {
        ReregisterNodeTicketBoot returnObject;
        if (original != null) {
            returnObject = new ReregisterNodeTicketBoot();
            returnObject.setNodeId(original.getNodeId());
            returnObject.setMoveNode(original.isMoveNode());
            returnObject.setCurrentApplicationName(original.getCurrentApplicationName());
            returnObject.setCurrentComponentName(original.getCurrentComponentName());
            returnObject.setCurrentNodeName(original.getCurrentNodeName());
            returnObject.setNewApplicationName(original.getNewApplicationName());
            returnObject.setNewComponentName(original.getNewComponentName());
            returnObject.setNewNodeName(original.getNewNodeName());
            returnObject.setNodeUniqueLocalId(original.getNodeUniqueLocalId());
        } else {
            returnObject = null;
        }
        return returnObject;   

    }
}
