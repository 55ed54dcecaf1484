/*
 * Naming step that appends its fixed text, such as a separator, to the name unchanged.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.request;

public class TextNamingParameter extends NamingParameter {
    public TextNamingParameter(String text){
        super(text, null, null);
    }

    @Override
    public void appendFormattedParameter(RestPayload payload, StringBuilder sb) {
        sb.append(getParameter());
    }
}
