/*
 * Keeps one process-wide business-transaction configuration as an XML string that starts as a
 * built-in default and can be swapped at any time. The text lives in a single static field, so the
 * getter and setter share it across every caller and no instance is needed. The default defines
 * seven entry-point sections, each enabled, each with an empty custom block and an
 * automatic-transaction-discovery block holding an excludes list and a naming scheme. Nothing here
 * parses or checks the text, so readers get back exactly the last string stored.
 */
package com.fenvetra.ee.agent.appagent.kernel.config.xml;

/**
 * Every member is static, so callers use the class directly and never need an instance. Any code
 * in the process that calls the setter changes what all later callers of the getter see.
 */
public class InMemoryTransactionsXMLStore {
    /**
     * Automatic discovery starts enabled for the servlet, web-service, JMS and Struts action
     * sections and disabled for the POJO, EJB and Spring bean sections; every section uses
     * resolution first-entry-point. Only the servlet section has excludes: eleven named rules on
     * the servlet class name, ten matching a full name with EQUALS and one using STARTSWITH on the
     * prefix weblogic.wsee.server.servlet., so any class under that package is excluded. Naming
     * schemes differ per section, for example uri for servlets, destination-name for JMS and
     * fully-qualified-class-name for POJOs. The field is not final so that the setter can replace
     * it.
     */
    private static String transactionXML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
            "<business-transactions>\n" +
            "    <pojo-entry-points enabled=\"true\">\n" +
            "        <custom>\n" +
            "        </custom>\n" +
            "        <automatic-transaction-discovery enabled=\"false\" resolution=\"first-entry-point\">\n" +
            "            <excludes>\n" +
            "            </excludes>\n" +
            "            <naming-scheme type=\"fully-qualified-class-name\">\n" +
            "            </naming-scheme>\n" +
            "        </automatic-transaction-discovery>\n" +
            "    </pojo-entry-points>\n" +
            "    <servlet-entry-points enabled=\"true\">\n" +
            "        <custom>\n" +
            "        </custom>\n" +
            "        <automatic-transaction-discovery enabled=\"true\" resolution=\"first-entry-point\">\n" +
            "            <excludes>\n" +
            "                <exclude name=\"Apache Axis Servlet\">\n" +
            "                    <servlet-rule>\n" +
            "                        <class-name filter-type=\"EQUALS\" filter-value=\"org.apache.axis.transport.http.AxisServlet\"/>\n" +
            "                    </servlet-rule>\n" +
            "                </exclude>\n" +
            "                <exclude name=\"Apache Axis2 Servlet\">\n" +
            "                    <servlet-rule>\n" +
            "                        <class-name filter-type=\"EQUALS\" filter-value=\"org.apache.axis2.transport.http.AxisServlet\"/>\n" +
            "                    </servlet-rule>\n" +
            "                </exclude>\n" +
            "                <exclude name=\"Apache Axis2 Admin Servlet\">\n" +
            "                    <servlet-rule>\n" +
            "                        <class-name filter-type=\"EQUALS\"\n" +
            "                                    filter-value=\"org.apache.axis2.transport.http.AxisAdminServlet\"/>\n" +
            "                    </servlet-rule>\n" +
            "                </exclude>\n" +
            "                <exclude name=\"Struts Action Servlet\">\n" +
            "                    <servlet-rule>\n" +
            "                        <class-name filter-type=\"EQUALS\" filter-value=\"org.apache.struts.action.ActionServlet\"/>\n" +
            "                    </servlet-rule>\n" +
            "                </exclude>\n" +
            "                <exclude name=\"Websphere web-services Servlet\">\n" +
            "                    <servlet-rule>\n" +
            "                        <class-name filter-type=\"EQUALS\"\n" +
            "                                    filter-value=\"com.ibm.ws.webservices.engine.transport.http.WebServicesServlet\"/>\n" +
            "                    </servlet-rule>\n" +
            "                </exclude>\n" +
            "                <exclude name=\"Websphere web-services axis Servlet\">\n" +
            "                    <servlet-rule>\n" +
            "                        <class-name filter-type=\"EQUALS\"\n" +
            "                                    filter-value=\"com.ibm.ws.websvcs.transport.http.WASAxis2Servlet\"/>\n" +
            "                    </servlet-rule>\n" +
            "                </exclude>\n" +
            "                <exclude name=\"JBoss web-services servlet\">\n" +
            "                    <servlet-rule>\n" +
            "                        <class-name filter-type=\"EQUALS\" filter-value=\"org.jboss.wsf.stack.jbws.EndpointServlet\"/>\n" +
            "                    </servlet-rule>\n" +
            "                </exclude>\n" +
            "                <exclude name=\"XFire web-services servlet\">\n" +
            "                    <servlet-rule>\n" +
            "                        <class-name filter-type=\"EQUALS\"\n" +
            "                                    filter-value=\"org.codehaus.xfire.transport.http.XFireConfigurableServlet\"/>\n" +
            "                    </servlet-rule>\n" +
            "                </exclude>\n" +
            "                <exclude name=\"Weblogic JAX RPC Servlets\">\n" +
            "                    <servlet-rule>\n" +
            "                        <class-name filter-type=\"STARTSWITH\" filter-value=\"weblogic.wsee.server.servlet.\"/>\n" +
            "                    </servlet-rule>\n" +
            "                </exclude>\n" +
            "                <exclude name=\"Weblogic JAX WS Webservice Servlet\">\n" +
            "                    <servlet-rule>\n" +
            "                        <class-name filter-type=\"EQUALS\" filter-value=\"weblogic.wsee.jaxws.JAXWSServlet\"/>\n" +
            "                    </servlet-rule>\n" +
            "                </exclude>\n" +
            "                <exclude name=\"Weblogic JAX WS Servlet\">\n" +
            "                    <servlet-rule>\n" +
            "                        <class-name filter-type=\"EQUALS\" filter-value=\"weblogic.wsee.jaxws.JAXWSWebAppServlet\"/>\n" +
            "                    </servlet-rule>\n" +
            "                </exclude>\n" +
            "            </excludes>\n" +
            "            <naming-scheme type=\"uri\">\n" +
            "            </naming-scheme>\n" +
            "        </automatic-transaction-discovery>\n" +
            "    </servlet-entry-points>\n" +
            "    <web-service-entry-points enabled=\"true\">\n" +
            "        <custom>\n" +
            "        </custom>\n" +
            "        <automatic-transaction-discovery enabled=\"true\" resolution=\"first-entry-point\">\n" +
            "            <excludes>\n" +
            "            </excludes>\n" +
            "            <naming-scheme type=\"service-name-and-operation-name\">\n" +
            "            </naming-scheme>\n" +
            "        </automatic-transaction-discovery>\n" +
            "    </web-service-entry-points>\n" +
            "    <ejb-entry-points enabled=\"true\">\n" +
            "        <custom>\n" +
            "        </custom>\n" +
            "        <automatic-transaction-discovery enabled=\"false\" resolution=\"first-entry-point\">\n" +
            "            <excludes>\n" +
            "            </excludes>\n" +
            "            <naming-scheme type=\"ejb-name-and-method-name\">\n" +
            "            </naming-scheme>\n" +
            "        </automatic-transaction-discovery>\n" +
            "    </ejb-entry-points>\n" +
            "    <spring-bean-entry-points enabled=\"true\">\n" +
            "        <custom>\n" +
            "        </custom>\n" +
            "        <automatic-transaction-discovery enabled=\"false\" resolution=\"first-entry-point\">\n" +
            "            <excludes>\n" +
            "            </excludes>\n" +
            "            <naming-scheme type=\"bean-id-and-method-name\">\n" +
            "            </naming-scheme>\n" +
            "        </automatic-transaction-discovery>\n" +
            "    </spring-bean-entry-points>\n" +
            "    <jms-entry-points enabled=\"true\">\n" +
            "        <custom>\n" +
            "        </custom>\n" +
            "        <automatic-transaction-discovery enabled=\"true\" resolution=\"first-entry-point\">\n" +
            "            <excludes>\n" +
            "            </excludes>\n" +
            "            <naming-scheme type=\"destination-name\">\n" +
            "            </naming-scheme>\n" +
            "        </automatic-transaction-discovery>\n" +
            "    </jms-entry-points>\n" +
            "    <struts-action-entry-points enabled=\"true\">\n" +
            "        <custom>\n" +
            "        </custom>\n" +
            "        <automatic-transaction-discovery enabled=\"true\" resolution=\"first-entry-point\">\n" +
            "            <excludes>\n" +
            "            </excludes>\n" +
            "            <naming-scheme type=\"action-name-method-name\">\n" +
            "            </naming-scheme>\n" +
            "        </automatic-transaction-discovery>\n" +
            "    </struts-action-entry-points>\n" +
            "</business-transactions>";

    /**
     * Returns whatever the static field holds at the moment of the call: the built-in default
     * until the setter is first used, then the last value passed, null included if null was
     * passed. Each call reads the field afresh, so a caller that kept an earlier result still
     * holds the old text after a later set.
     */
    public static String getTransactionXML() {
        return transactionXML;
    }

    /**
     * Replaces the stored text for every later reader in the process. The argument is stored as
     * given, without parsing, so an empty or malformed string is only noticed by whatever reads
     * and parses it later. InMemoryTransactionsXMLStoreHelper.DEFAULT_XML holds the same text as
     * the starting value, so passing that constant here puts back the startup configuration.
     */
    public static void setTransactionXML(String transactionXML) {
        InMemoryTransactionsXMLStore.transactionXML = transactionXML;
    }
}
