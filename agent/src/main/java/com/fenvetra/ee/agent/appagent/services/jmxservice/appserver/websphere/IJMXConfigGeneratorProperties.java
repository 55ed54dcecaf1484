/*
 * Holds only constants: keys for the connection (host, port), for which output to generate and its
 * files, and for security (credentials, SSL stores, socket factory providers).
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.websphere;

/**
 * Names of the properties the JMX config generator reads from its properties file, and the
 * values of fileTypeToGenerate.
 */
public interface IJMXConfigGeneratorProperties
{
    String LOG_DIR = "logDir";
    String HOST = "host";
    String PORT = "port";
    String FILE_TYPE_TO_GENERATE = "fileTypeToGenerate";
    String INPUT_STATS_FILTER_FILE = "inputStatsFilterFile";
    String OUTPUT_JMX_CONFIG_FILE = "outputJMXConfigFile";
    String OUTPUT_STATS_METADATA_FILE = "outputStatsMetadataFile";
    String SECURITY_ENABLED = "securityEnabled";
    String USER_NAME = "username";
    String USER_PASSWORD = "password";
    /**
     * These keys reuse the standard javax.net.ssl system property names.
     */
    String TRUST_STORE = "javax.net.ssl.trustStore";
    String KEY_STORE = "javax.net.ssl.keyStore";
    String TRUST_STORE_PASSWORD = "javax.net.ssl.trustStorePassword";
    String KEY_STORE_PASSWORD = "javax.net.ssl.keyStorePassword";
    /**
     * Keys named after the java.security socket factory provider properties.
     */
    String SSL_SOCKET_FACTORY_PROVIDER = "ssl.SocketFactory.provider";
    String SSL_SERVER_SOCKET_FACTORY_PROVIDER = "ssl.ServerSocketFactory.provider";
}
