/*
 * Stamps a transaction-config XML document with the controller it belongs to, and later checks a
 * document against the active controller. tagWithControllerConnectionInfo appends a
 * connection-identifier element under the root. isValidTransactionXML reads that element back and
 * compares host, port and GUID, so a document must be tagged before the check can reject it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.xml.util;

import com.appdynamics.org.w3c.dom.Document;
import com.appdynamics.org.w3c.dom.Element;
import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.xml.XMLParseUtility;

public class TransactionsConfigOperator {
    public static void tagWithControllerConnectionInfo(Document txConfigDoc, String host, int port, String controllerGUID) {
        Element connectionElement = txConfigDoc.createElement("connection-identifier");
        connectionElement.setAttribute("controllerHost", host);
        connectionElement.setAttribute("controllerPort", String.valueOf(port));
        connectionElement.setAttribute("controllerGUID", controllerGUID);
        // The element is appended as the last child of the root, so tagging the same document
        // twice adds a second element.
        txConfigDoc.getDocumentElement().appendChild(connectionElement);
    }

    public static boolean isValidTransactionXML(Document xmlDoc, String activeControllerHost, int activeControllerPort,
            String activeControllerGUID) {
        Element connectionElement = XMLParseUtility
                .getFirstDirectChildUnderWithName(xmlDoc.getDocumentElement(), "connection-identifier");
        // An untagged document is accepted as it is, so a config with no connection-identifier
        // always passes.
        if (connectionElement == null) {
            return true;
        }
        String controllerHost = connectionElement.getAttribute("controllerHost");
        // The port is compared as text against the decimal form of the active port, as written by
        // the tagging method.
        String controllerPort = connectionElement.getAttribute("controllerPort");
        String controllerGUID = connectionElement.getAttribute("controllerGUID");

        // when no active controller GUID is known, only host and port have to match
        if (controllerHost.equals(activeControllerHost) && controllerPort.equals(String.valueOf(activeControllerPort))
                && (StringOperations.isEmpty(activeControllerGUID) || StringOperations.isNotEmpty(activeControllerGUID)
                        && controllerGUID.equals(activeControllerGUID))) {
            // For example, with an empty active GUID, a stored host and port that match are
            // enough; with an active GUID of "g1", the stored GUID must also be "g1".
            return true;
        }
        return false;
    }
}
