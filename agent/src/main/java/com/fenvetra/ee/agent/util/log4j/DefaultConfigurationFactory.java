/*
 * Supplies log4j's built-in DefaultConfiguration for every request, ignoring the context, name,
 * location and source passed in. Both log4j overloads delegate to the single-argument method with
 * null.
 */
package com.fenvetra.ee.agent.util.log4j;

import java.net.URI;

import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.ConfigurationFactory;
import org.apache.logging.log4j.core.config.ConfigurationSource;
import org.apache.logging.log4j.core.config.DefaultConfiguration;

public class DefaultConfigurationFactory extends ConfigurationFactory {


  @Override
  protected String[] getSupportedTypes() {
    // An empty type list means this factory claims no configuration file extension.
    return new String[0];
  }

  public Configuration getConfiguration(ConfigurationSource source) {
    return new DefaultConfiguration();
  }

  @Override
  public Configuration getConfiguration(LoggerContext loggerContext, ConfigurationSource configSource) {
    return getConfiguration(null);
  }

  @Override
  public Configuration getConfiguration(LoggerContext loggerContext, String name, URI configLocation, ClassLoader loader) {
    return getConfiguration(null);
  }
}
