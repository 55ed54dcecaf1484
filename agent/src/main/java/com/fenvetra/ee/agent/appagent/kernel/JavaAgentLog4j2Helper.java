/*
 * Switches the process-wide Log4j 2 configuration factory, either to a default one or to one built
 * from a given location. It also attaches a size-rolled file appender for custom log requests to a
 * given logger.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.util.log4j.ADConfigurationFactory;
import com.fenvetra.ee.agent.util.log4j.ADRollingRandomAccessFileAppender;
import com.fenvetra.ee.agent.util.log4j.ADRolloverStrategy;
import com.fenvetra.ee.agent.util.log4j.DefaultConfigurationFactory;
import com.fenvetra.ee.agent.util.log4j.Log4J2Logger;

import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.appender.RollingRandomAccessFileAppender;
import org.apache.logging.log4j.core.appender.rolling.SizeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.config.ConfigurationFactory;
import org.apache.logging.log4j.core.layout.PatternLayout;

public class JavaAgentLog4j2Helper
{

    public void setDefaultConfiguration()
    {
        // ConfigurationFactory.setConfigurationFactory is global, so this choice applies to every
        // later configuration Log4j builds in the process.
        ConfigurationFactory.setConfigurationFactory(new DefaultConfigurationFactory());

    }

    public void setConfiguration(String configurationLocation)
    {
        // The location string is handed unchanged to the factory, and the last setter called wins
        // for the whole process.
        ConfigurationFactory.setConfigurationFactory(new ADConfigurationFactory(configurationLocation));
    }

    public void createAndAddAppender(Log4J2Logger log4J2Logger)
    {
        // The relative file name resolves against the process working directory, the file rolls
        // once it passes 5 MB, and the layout pattern is the same one the Log4j 1 helper uses, so
        // both backends format custom log requests alike.
        RollingRandomAccessFileAppender appender = ADRollingRandomAccessFileAppender.newBuilder().withFileName("CustomLogRequest.log")
                .withName("CustomLogRequestAppender")
                .withPolicy(SizeBasedTriggeringPolicy.createPolicy("5 MB"))
                .withStrategy(ADRolloverStrategy.createStrategy("5", "1", "gz"))
                .withLayout((Layout) PatternLayout.newBuilder().withPattern("[%t] %d{DATE} %5p %c - %m%n").build()).build();
        log4J2Logger.addAppender(appender);
    }
}
