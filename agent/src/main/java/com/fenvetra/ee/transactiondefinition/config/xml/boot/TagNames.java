package com.fenvetra.ee.transactiondefinition.config.xml.boot;

/**
 * Element and attribute names of the transaction definition XML (conf/transactions.xml and the
 * definitions the controller sends in the same form).
 */
public interface TagNames {

    /**
     * Shared names: TYPE, for one, is read from ejb-rule, match-class and split-config.
     */
    String ENABLED = "enabled";
    String PRIORITY = "priority";
    String DISPLAY_NAME = "display-name";
    String NAME = "name";
    String VALUE = "value";
    String TYPE = "type";
    String MATCH_TYPE = "match-type";
    String FILTER_TYPE = "filter-type";
    String FILTER_VALUE = "filter-value";
    String INVERSE = "inverse";
    String PROPERTIES = "properties";
    String PROPERTY = "property";

    /**
     * Parsers return these from getMatchRuleTagName, so renaming one changes which element is
     * read.
     */
    String SERVLET_RULE = "servlet-rule";
    String POJO_RULE = "pojo-rule";
    String EJB_RULE = "ejb-rule";
    String SPRING_BEAN_RULE = "spring-bean-rule";
    String STRUTS_ACTION_RULE = "struts-action-rule";
    String WEBSERVICE_RULE = "webservice-rule";
    String BINARY_REMOTING_RULE = "binary-remoting-rule";
    String INCOMING_MESSAGE_RULE = "incoming-message-rule";
}
