package com.fenvetra.ee.agent.appagent.kernel.config.xml;

import com.fenvetra.ee.agent.appagent.AgentEntryPoint;
import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.util.spi.IHttpExecutionResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Holds no state; the constructor ignores its argument and all the work is done in static methods.
 */
class ConfigurationChannelHelper {
    ConfigurationChannelHelper(ConfigurationChannel configurationChannel) {
    }

    /**
     * Assumes the entry point's agent is a JavaAgent; any other type fails here with a
     * ClassCastException.
     */
    static void setNodeNameInAgent(String nodeNameFromController) {
        JavaAgent agent = (JavaAgent) AgentEntryPoint.getJavaAgent();
        agent.setNodeName(nodeNameFromController);
    }

    /**
     * A utility routine that writes config data to a debug file.
     *
     * @param responseObject A HttpExecutionResponse returned as a response to
     * an http call
     * @param configurationChannel Contains the config channel
     */
    static void writeBinaryToDisk(IHttpExecutionResponse responseObject,
            ConfigurationChannel configurationChannel) {
        // One file per node name, so a later response for the same node overwrites the earlier one
        // in the runtime directory.
        String debugFile = configurationChannel.getAgentRuntimeDir() + File.separator + "config-response-obj-" + configurationChannel.getComponentNodeName() + ".bin";
        try {
            // If write throws, the stream is not closed on that path; only IOException is caught,
            // and it is logged rather than propagated.
            FileOutputStream os = new FileOutputStream(new File(debugFile));
            os.write(responseObject.getResponseBytes());
            os.close();
        } catch (IOException e) {
            ConfigurationChannel.logger.warn("Cannot write debug file: " + debugFile, e);
        }
    }

    /**
     * Records the last-modified time of controller-info.xml; the first reading
     * only records it.
     *
     * @param pollingForConfigUpdate Contains the config updates on state and refresh
     * @return true if the timestamp differs from the recorded one
     */
    static boolean controllerInfoTimestampChanged(ConfigurationChannel.PollingForConfigUpdate pollingForConfigUpdate) {
        // The file is looked up by a fixed name directly under the configuration directory on
        // every call.
        File f = new File(pollingForConfigUpdate.configurationChannel.getConfDir() + File.separator + "controller-info.xml");
        if ((f.exists() && f.canRead())) {
            long sinceDate = f.lastModified();
            // A value of -1 means no timestamp has been recorded yet, so the first readable check
            // only records it and reports no change.
            if (pollingForConfigUpdate.controllerInfoTimestamp == -1L) {
                pollingForConfigUpdate.controllerInfoTimestamp = sinceDate;
                return false;
            }
            // Any difference counts as a change, including a clock moving backwards, and the new
            // value replaces the recorded one.
            if (pollingForConfigUpdate.controllerInfoTimestamp != sinceDate) {
                pollingForConfigUpdate.controllerInfoTimestamp = sinceDate;
                return true;
            }
        } else {
            // A missing or unreadable file leaves the recorded timestamp untouched and reports no
            // change.
            ConfigurationChannel.logger.debug("Cannot read " + f.getAbsolutePath());
        }
        return false;
    }
}
