/*
 * Loads a config document with one header filter and one URL filter into a scrubber, then checks
 * which values are masked.
 */
package com.fenvetra.ee.agent.appagent.kernel.config.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fenvetra.ee.agent.util.scrub.SensitiveDataConfig;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.util.xml.XMLParseUtility;

import org.junit.jupiter.api.Test;

/**
 * The sensitive-*-filters elements at the root of the agent config file reach the scrubber when
 * the config watchdog loads the file (at start and on each change).
 */
class AgentConfigSensitiveFiltersTest
{
    @Test
    void filtersInTheAgentConfigMaskMatchingValues() throws Exception
    {
        String config = "<app-agent-configuration>"
                + "<sensitive-data-filters><sensitive-data-filter applies-to=\"http-headers\" match-type=\"CONTAINS\" match-pattern=\"password\"/></sensitive-data-filters>"
                + "<sensitive-url-filters><sensitive-url-filter param-pattern=\"token\"/></sensitive-url-filters>"
                + "</app-agent-configuration>";
        SensitiveDataScrubber scrubber = new SensitiveDataScrubber();

        // The watchdog is built on a file that does not exist and the document is passed in
        // directly, so no file is read.
        new AgentConfigWatchdog("no-such-file.xml", null, scrubber).loadPropertiesFromXML(XMLParseUtility.getXmlDocumentFromString(config));

        // X-Password contains the pattern password, differing only in case, so its value is
        // replaced with five asterisks.
        assertEquals("*****", scrubber.getScrubbedDataValue("X-Password", "hunter2", SensitiveDataConfig.Type.HTTP_HEADERS));
        assertEquals("abc", scrubber.getScrubbedDataValue("X-Trace", "abc", SensitiveDataConfig.Type.HTTP_HEADERS));
        // Only the value of the token parameter is masked; a=1 and the rest of the URL are kept.
        assertEquals("http://h/p?a=1&token=*****", scrubber.scrubURL("http://h/p?a=1&token=s3cret"));
    }
}
