/*
 * Builds log4j configurations from one XML file whose path is fixed when the factory is
 * constructed, whatever name, location or source log4j passes in. Both getConfiguration overloads
 * funnel into the four-argument one. That method checks that the file exists, opens it and parses
 * it as an XmlConfiguration, and returns null after logging if any of these steps fails.
 */
package com.fenvetra.ee.agent.util.log4j;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URI;

import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.ConfigurationFactory;
import org.apache.logging.log4j.core.config.ConfigurationSource;
import org.apache.logging.log4j.core.config.xml.XmlConfiguration;

public class ADConfigurationFactory extends ConfigurationFactory {

    /**
     * The "*" entry lets log4j hand this factory configuration requests of any file type, not only
     * .xml.
     */
    private static final String[] SUPPORT_TYPES = new String[]{".xml", "*"};

    private String fileString;

    public ADConfigurationFactory(String fileString) {
        this.fileString = fileString;
    }

    @Override
    protected String[] getSupportedTypes() {
        return SUPPORT_TYPES;
    }

    @Override
    public Configuration getConfiguration(LoggerContext loggerContext, String name, URI configLocation, ClassLoader loader) {
        LOGGER.info("Using file at " + fileString);
        File file = new File(fileString);
        if (!file.exists()) {
            LOGGER.error(String.format("file %s does not exist%n", file.getPath()));
            return null;
        }
        InputStream inp = null;
        try {
            // A FileNotFoundException leaves inp null, so the check below returns null instead of
            // building a configuration.
            inp = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            LOGGER.error(String.format("Error opening file %s", file.getPath()), e);
        }

        if (inp == null) {
            LOGGER.error(String.format("unable to open file %s%n", file.getPath()));
            return null;
        }

        return new XmlConfiguration(loggerContext, new ConfigurationSource(inp, file));
    }

    @Override
    public Configuration getConfiguration(LoggerContext loggerContext, ConfigurationSource configSource) {
        // The given source is ignored and the configured file is read instead.
        return getConfiguration(loggerContext, null, null, null);
    }
}
