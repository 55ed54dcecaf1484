/*
 * Holds two fully qualified JSP superclass names as string constants.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.jsp;

public interface JspConstants {
    static final String JSP_SUPERCLASS_WEBLOGIC10 = "weblogic.servlet.jsp.JspBase";
    static final String JSP_SUPERCLASS_JASPER = "org.apache.jasper.runtime.HttpJspBase";
}
