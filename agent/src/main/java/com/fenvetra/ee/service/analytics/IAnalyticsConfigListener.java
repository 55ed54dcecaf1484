/*
 * Callback contract for analytics configuration changes. There is one call per application for
 * type conversion rules, one for dynamic service config keyed by btName and diagSessionId, and one
 * for each changed agentless node property.
 */
package com.fenvetra.ee.service.analytics;

import com.fenvetra.ee.agent.appagent.kernel.spi.IServiceConfigListenerBase;
import com.fenvetra.ee.controller.api.dto.AnalyticsBTTypeConversionConfig;
import com.fenvetra.ee.controller.api.dto.AnalyticsDynamicServiceConfig;

import java.util.List;

public interface IAnalyticsConfigListener extends IServiceConfigListenerBase {

  public void typeConversionConfigChanged(String appName, List<AnalyticsBTTypeConversionConfig> typeConfigs);

  public void adsConfigChanged(String btName, String diagSessionId, AnalyticsDynamicServiceConfig adsConfig);

  public void agentlessNodePropertyChanged(String name, String value);

}
