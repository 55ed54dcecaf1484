package com.fenvetra.ee.util.dtobootimpl;

/**
 * Kinds of entry point or call the agent can recognise. Constants are compared by identity and
 * ordinal; appending keeps existing ordinals stable, while inserting or reordering shifts every
 * later ordinal.
 */
public enum CallTypeBoot {
    /**
     * Http servlet
     */
    @SuppressWarnings({"JavaDoc"})
    SERVLET, 
    /**
     * Http servlet filter
     */
    @SuppressWarnings({"JavaDoc"})
    SERVLET_FILTER, 
    /**
     * EJB
     */
    @SuppressWarnings({"JavaDoc"})
    EJB, 
    /**
     * POJO
     */
    @SuppressWarnings({"JavaDoc"})
    POJO, 
    /**
     * SPRING_BEAN
     */
    @SuppressWarnings({"JavaDoc"})
    SPRING_BEAN, 
    /**
     * SPRING CONTROLLER
     */
    @SuppressWarnings({"JavaDoc"})
    SPRING_CONTROLLER, 
    /**
     * Spring MVC Dispatcher Servlet
     */
    @SuppressWarnings({"JavaDoc"})
    SPRING_MVC_DISPATCHER, 
    /**
     * Struts action
     */
    @SuppressWarnings({"JavaDoc"})
    STRUTS_ACTION, 
    /**
     * JMS message listener
     */
    @SuppressWarnings({"JavaDoc"})
    JMS_MESSAGE_LISTENER, 
    /**
     * Web Service
     */
    @SuppressWarnings({"JavaDoc"})
    WEB_SERVICE, 
    /**
     * Jruby VM
     */
    @SuppressWarnings({"JavaDoc"})
    JRUBY, 
    /**
     * Thrift server
     */
    @SuppressWarnings({"JavaDoc"})
    THRIFT, 
    /**
     * ASP.Net
     */
    @SuppressWarnings({"JavaDoc"})
    ASPDOTNET, 
    /**
     * Plain old CLR Object
     */
    @SuppressWarnings({"JavaDoc"})
    POCO,
    /**
     * WCF service
     */
    @SuppressWarnings({"JavaDoc"})
    WCF,
    /**
     * Coldfusion script
     */
    @SuppressWarnings({"JavaDoc"})
    COLD_FUSION_SCRIPT, 
    /**
     * Coldfusion function
     */
    @SuppressWarnings({"JavaDoc"})
    COLD_FUSION_FUNCTION, 

    /**
     * The constants from here through QUEUE_SENDER carry no description; their names mirror JDBC,
     * JNDI and JMS types.
     */
    @SuppressWarnings({"JavaDoc"})
    DB_CONNECTION, 

    @SuppressWarnings({"JavaDoc"})
    STATEMENT, 

    @SuppressWarnings({"JavaDoc"})
    RESULT_SET, 

    @SuppressWarnings({"JavaDoc"})
    JDBC_DATASOURCE, 

    @SuppressWarnings({"JavaDoc"})
    INITIAL_CONTEXT, 

    @SuppressWarnings({"JavaDoc"})
    MESSAGE, 

    @SuppressWarnings({"JavaDoc"})
    CONNECTION_FACTORY, 

    @SuppressWarnings({"JavaDoc"})
    MESSAGE_PRODUCER, 

    @SuppressWarnings({"JavaDoc"})
    TOPIC_PUBLISHER, 

    /**
     * Last of the undocumented JDBC, JNDI and JMS constants; the PHP kinds follow.
     */
    @SuppressWarnings({"JavaDoc"})
    QUEUE_SENDER, 
    /**
     * PHP script invoked via HTTP request
     */
    @SuppressWarnings({"JavaDoc"})
    PHP_HTTP,
    /**
     * PHP module that gets invoked in-process (i.e. PHP extension)
     */
    @SuppressWarnings({"JavaDoc"})
    PHP_INTERNAL,
    /**
     * PHP Object Plain Object (i.e. Top level php code running or POPO run somehow)
     */
    @SuppressWarnings({"JavaDoc"})
    POPO,
    /**
     * symfony MVC
     */
    @SuppressWarnings({"JavaDoc"})
    SYMFONY,
    /**
     * drupal
     */
    @SuppressWarnings({"JavaDoc"})
    DRUPAL,
    /**
     * zend
     */
    @SuppressWarnings({"JavaDoc"})
    ZEND,
    /**
     * CakePHP
     */
    @SuppressWarnings({"JavaDoc"})
    CAKEPHP,
    /**
     * WordPress
     */
    @SuppressWarnings({"JavaDoc"})
    WORDPRESS,
    /**
     * CodeIgniter
     */
    @SuppressWarnings({"JavaDoc"})
    CODEIGNITER,
    /**
     * fuelPHP
     */
    @SuppressWarnings({"JavaDoc"})
    FUELPHP,    

    /**
     * Java script
     */
    JS,
    /**
     * Python
     */
    @SuppressWarnings({"JavaDoc"})
    PY,
    /**
     * Ruby
     */
    @SuppressWarnings({"JavaDoc"})
    RUBY,
    /**
     * CPP module that gets invoked in-process
     */
    @SuppressWarnings({"JavaDoc"})
    CPP,

    /**
     * Unknown
     */
    @SuppressWarnings({"JavaDoc"})
    UNDEFINED;
}
