/*
 * Bundles an install directory, a configuration channel and an XML config manager, all handed in
 * at construction, into a Runnable that a thread or executor can run.
 */
package com.fenvetra.ee.agent.appagent.kernel.config.xml;

class IdentityRefreshTask implements Runnable {
    private String installDir;
    private ConfigurationChannel configChannel;
    private XMLConfigManager xmlConfigManager;

    IdentityRefreshTask(String installDir, ConfigurationChannel configChannel,
            XMLConfigManager xmlConfigManager) {
        this.installDir = installDir;
        this.configChannel = configChannel;
        this.xmlConfigManager = xmlConfigManager;
    }

    @Override
    public void run() {
    }
}
