package com.fenvetra.ee.agent.appagent.kernel.config.xml;

/**
 * Java-side placeholder; both methods always throw UnsupportedOperationException.
 */
public class AgentDotNetConfigXML {
    public static String getAppAgentConfigXML() {
        throw new UnsupportedOperationException("This operation only applies to dotNet agents");
    }  

    public static String getTransactionXML() {
        throw new UnsupportedOperationException("This operation only applies to dotNet agents");
    }   
}
