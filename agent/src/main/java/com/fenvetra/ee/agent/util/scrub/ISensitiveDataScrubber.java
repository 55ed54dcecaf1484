/*
 * Contract for masking sensitive values before they are reported. Filters are loaded either from
 * an XML element through parseAndSetFiltersFromXml or through the three setters for data, URL and
 * message filters. The scrub and mask methods then apply those filters to data maps, system
 * properties, URLs and their query parameters, JMX attributes and error objects.
 */
package com.fenvetra.ee.agent.util.scrub;

import com.appdynamics.org.w3c.dom.Element;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.controller.api.dto.jmx.MBeanAttribute;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Masks sensitive data (values, URL segments and query parameters, JMX attributes, error
 * messages) before the agent reports it, following the configured filters.
 */
public interface ISensitiveDataScrubber
{
    /**
     * Returns nothing, so any masking can only show up as changes to the entries of the map that
     * was passed in.
     */
    public void scrubDataMap(Map<String, String> dataMap, SensitiveDataConfig.Type dataType);

    public String getScrubbedDataValue(String key, String value, SensitiveDataConfig.Type dataType);

    /**
     * Returns nothing, so any masking must be written into the slots of the given array.
     */
    public void scrubSystemProperties(String[] dataArray);

    public String scrubURL(String url);

    public String scrubURI(String url, String uri);

    public List<SensitiveURLConfig> getMatchingUrlFilters(String url);

    public String[] getOriginalOrScrubbedParamValues(String url, String name, String[] values);

    public String scrubQueryParams(String scrubbedURL, Pattern queryParamPattern);

    public String scrubQueryParamsWithoutUrl(String url, String queryString);

    public String scrubQueryParams(String scrubbedURL, Pattern queryParamPattern, String value, boolean complete);

    public void parseAndSetFiltersFromXml(Element rootNode);

    public void scrubJMXMBean(MBeanAttribute mBeanAttribute);

    public void setDataFilters(List<SensitiveDataConfig> dataFilters);

    public void setUrlFilters(List<SensitiveURLConfig> urlFilters);

    public void setMessageFilters(List<SensitiveMessageConfig> messageFilters);

    public IErrorObject maskErrorObjectIfSensitive(IErrorObject errorObject);

    public Set<SensitiveMessageConfig> getFiltersForObject(IErrorObject errorObject);
}
