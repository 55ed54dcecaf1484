/*
 * Builds the HTML and JavaScript text that configures a browser agent through
 * window["adrum-config"] and, unless the snippet is auto-injected, loads the adrum script. Callers
 * call init for the app key and hosts, then chain the with* setters, then call buildConfigSnippet.
 * buildConfigSnippet joins three pieces in order: the config block, the optional raw custom config
 * text, and the script include that also closes the opening script tag. All state lives in
 * instance fields that later builds reuse, so repeated builds give the same text until a setter
 * changes a field.
 */
package com.fenvetra.ee.controller.api.brumuiconfig;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

import static org.apache.commons.lang3.StringUtils.isBlank;
import static org.apache.commons.lang3.StringUtils.isNotBlank;

/**
 * Boolean options default to false and Integer options to null. A false flag or a null number
 * leaves its key out of the generated config instead of writing a default.
 */
public class JSAgentCodeSnippetBuilder {
	/**
	 * Prefixed to a host in the plain script include, so the browser loads the script with the
	 * page's own scheme.
	 */
	private static final String RELATIVE_PROTOCOL = "//";
	private static final String HTTP = "http://";
	private static final String HTTPS = "https://";	
	private static final String ADRUM_JS = "/adrum/adrum.js";
	/**
	 * When true, the output starts with ";" and leaves out the script tags, the start-time line
	 * and the script include.
	 */
	private boolean isAutoInjectionSnippet;
	private String adrumVersionJs;
	/**
	 * Values 0 and 2 take the CDN hosts for the config URLs, and 1 takes the adrumExt hosts. Any
	 * other value makes the build throw.
	 */
	private int hostOption;
	private boolean useRelativeUrl;
	private String adrumExtUrlHttp;
	private String adrumExtUrlHttps;
	private boolean useHTTPSByDefault;
	private boolean hideUrlQueryString;
	private boolean useStrictDomainCookies;
	private boolean sendImageBeacon;
	private boolean enableXd;
	private boolean enableConfigureResTiming;
	private String sampler;
	/**
	 * Null means the key is left out of config.resTiming. The same holds for bufSize.
	 */
	private Integer maxNum;
	private Integer bufSize;
	private boolean clearResTimingOnBeaconSend;
	private boolean enableConfigureGeo;
	private String localIP;
	private boolean enableCityRegionCountry;
	private String city;
	private String region;
	private String country;
	private boolean enableGeoResolverUrl;
	private String geoResolverUrlHttp;
	private String geoResolverUrlHttps;
	private boolean enableConfigureUrlLength;
	private Integer maxResUrlSegmentLength;
	private Integer maxResUrlSegmentNumber;
	private Integer maxUrlLength;
	private boolean captureTitle;
	/**
	 * Read only when captureTitle is true. When titles are not captured, this title is ignored.
	 */
	private String customPageTitleV2;
	private boolean setCustomPageName;
	private String customPageName;
	private boolean enableSpa2;
	private boolean clearResTimingSpa2;
	private boolean enableFilterVirtualPages;
	/**
	 * Read only when enableSpa2 and enableFilterVirtualPages are both set. The loop calls size()
	 * on it, so it must be non-null in that case.
	 */
	private List<JSAgentVirtualPageRule> virtualPageExcludeRules;
	private boolean enableMonitorFetch;
	private boolean isZoneOrAngular;
	private boolean setAjaxRequestLimit;
	private Integer maxPerPageView;
	/**
	 * Takes precedence over maxPerPageView: when true, the limit is written as the string
	 * "UNLIMITED" and maxPerPageView is ignored.
	 */
	private boolean unlimitedPerPageView;
	private boolean filterXhrs;
	private List<JSAgentXhrRule> xhrIncludeRules;
	private List<JSAgentXhrRule> xhrExcludeRules;
	/**
	 * When true, the advanced options are not written. customConfig text is appended instead, and
	 * only xd and the geo resolver URLs are still emitted inside the config function.
	 */
	private boolean enableCustomConfig;
	private String customConfig;
	
	private String appKey;
	private String eumJsAgentCdnHostHttp;
	private String eumJsAgentCdnHostHttps;
	private String eumBeaconHostNameHttp;
	private String eumBeaconHostNameHttps;

	/**
	 * Must run before buildConfigSnippet. Otherwise the null host and key fields are appended as
	 * the text "null", because StringBuilder appends null that way.
	 */
	public void init(String appKey, String eumJsAgentCdnHostHttp, String eumJsAgentCdnHostHttps, 
			String eumBeaconHostNameHttp, String eumBeaconHostNameHttps, boolean isAutoInjectionSnippet){
		this.appKey = appKey;
		this.eumJsAgentCdnHostHttp = eumJsAgentCdnHostHttp;
		this.eumJsAgentCdnHostHttps = eumJsAgentCdnHostHttps;
		this.eumBeaconHostNameHttp = eumBeaconHostNameHttp;
		this.eumBeaconHostNameHttps = eumBeaconHostNameHttps;
		this.isAutoInjectionSnippet = isAutoInjectionSnippet;
	}

	/**
	 * A path placed after the CDN host when hostOption is 0. A blank value falls back to
	 * "/adrum/adrum-latest.js".
	 */
	public JSAgentCodeSnippetBuilder withAdrumVersionJs(String adrumVersionJs) {
		this.adrumVersionJs = adrumVersionJs;
		return this;
	}

	/**
	 * Not validated here. An out-of-range value fails only later, when buildConfigSnippet reaches
	 * the switch.
	 */
	public JSAgentCodeSnippetBuilder withHostOption(int hostOption) {
		this.hostOption = hostOption;
		return this;
	}
	
	public JSAgentCodeSnippetBuilder withUseRelativeUrl(boolean useRelativeUrl) {
		this.useRelativeUrl = useRelativeUrl;
		return this;
	}
	
	public JSAgentCodeSnippetBuilder withAdrumExtUrlHttp(String adrumExtUrlHttp) {
		this.adrumExtUrlHttp = adrumExtUrlHttp;
		return this;
	}
	
	public JSAgentCodeSnippetBuilder withAdrumExtUrlHttps(String adrumExtUrlHttps) {
		this.adrumExtUrlHttps = adrumExtUrlHttps;
		return this;
	}

	public JSAgentCodeSnippetBuilder withUseHTTPSByDefault(boolean useHTTPSByDefault) {
		this.useHTTPSByDefault = useHTTPSByDefault;
		return this;
	}
	
	public JSAgentCodeSnippetBuilder withHideUrlQueryString(boolean hideUrlQueryString) {
		this.hideUrlQueryString = hideUrlQueryString;
		return this;
	}
	
	public JSAgentCodeSnippetBuilder withUseStrictDomainCookies(boolean useStrictDomainCookies) {
		this.useStrictDomainCookies = useStrictDomainCookies;
		return this;
	}
	
	public JSAgentCodeSnippetBuilder withSendImageBeacon(boolean sendImageBeacon) {
		this.sendImageBeacon = sendImageBeacon;
		return this;
	}
	
	public JSAgentCodeSnippetBuilder withEnableXd(boolean enableXd) {
		this.enableXd = enableXd;
		return this;
	}
	
	public JSAgentCodeSnippetBuilder withEnableConfigureResTiming(boolean enableConfigureResTiming) {
		this.enableConfigureResTiming = enableConfigureResTiming;
		return this;
	}
	
	public JSAgentCodeSnippetBuilder withSampler(String sampler) {
		this.sampler = sampler;
		return this;
	}
	
	public JSAgentCodeSnippetBuilder withMaxNum(Integer maxNum) {
		this.maxNum = maxNum;
		return this;
	}
	
	public JSAgentCodeSnippetBuilder withBufSize(Integer bufSize) {
		this.bufSize = bufSize;
		return this;
	}

	public JSAgentCodeSnippetBuilder withClearResTimingOnBeaconSend(boolean clearResTimingOnBeaconSend) {
		this.clearResTimingOnBeaconSend = clearResTimingOnBeaconSend;
		return this;
	}
	
	public JSAgentCodeSnippetBuilder withEnableConfigureGeo(boolean enableConfigureGeo) {
		this.enableConfigureGeo = enableConfigureGeo;
		return this;
	}
	
	public JSAgentCodeSnippetBuilder withLocalIP(String localIP) {
		this.localIP = localIP;
		return this;
	}
	
	public JSAgentCodeSnippetBuilder withEnableCityRegionCountry(boolean enableCityRegionCountry) {
		this.enableCityRegionCountry = enableCityRegionCountry;
		return this;
	}
	
	public JSAgentCodeSnippetBuilder withCity(String city) {
		this.city = city;
		return this;
	}
	
	public JSAgentCodeSnippetBuilder withRegion(String region) {
		this.region = region;
		return this;
	}
	
	public JSAgentCodeSnippetBuilder withCountry(String country) {
		this.country = country;
		return this;
	}
	
	public JSAgentCodeSnippetBuilder withEnableGeoResolverUrl(boolean enableGeoResolverUrl) {
		this.enableGeoResolverUrl = enableGeoResolverUrl;
		return this;
	}
	
	public JSAgentCodeSnippetBuilder withGeoResolverUrlHttp(String geoResolverUrlHttp) {
		this.geoResolverUrlHttp = geoResolverUrlHttp;
		return this;
	}
	
	public JSAgentCodeSnippetBuilder withGeoResolverUrlHttps(String geoResolverUrlHttps) {
		this.geoResolverUrlHttps = geoResolverUrlHttps;
		return this;
	}
	
	public JSAgentCodeSnippetBuilder withEnableConfigureUrlLength(boolean enableConfigureUrlLength) {
		this.enableConfigureUrlLength = enableConfigureUrlLength;
		return this;
	}
	
	public JSAgentCodeSnippetBuilder withMaxResUrlSegmentLength(Integer maxResUrlSegmentLength) {
		this.maxResUrlSegmentLength = maxResUrlSegmentLength;
		return this;
	}
	
	public JSAgentCodeSnippetBuilder withMaxResUrlSegmentNumber(Integer maxResUrlSegmentNumber) {
		this.maxResUrlSegmentNumber = maxResUrlSegmentNumber;
		return this;
	}
	
	public JSAgentCodeSnippetBuilder withMaxUrlLength(Integer maxUrlLength) {
		this.maxUrlLength = maxUrlLength;
		return this;
	}
	
	public JSAgentCodeSnippetBuilder withCaptureTitle(boolean captureTitle) {
		this.captureTitle = captureTitle;
		return this;
	}

	public JSAgentCodeSnippetBuilder withCustomPageTitleV2(String customPageTitleV2) {
		this.customPageTitleV2 = customPageTitleV2;
		return this;
	}
	
	public JSAgentCodeSnippetBuilder withSetCustomPageName(boolean setCustomPageName) {
		this.setCustomPageName = setCustomPageName;
		return this;
	}

	public JSAgentCodeSnippetBuilder withCustomPageName(String customPageName) {
		this.customPageName = customPageName;
		return this;
	}
	
	public JSAgentCodeSnippetBuilder withEnableSpa2(boolean enableSpa2) {
		this.enableSpa2 = enableSpa2;
		return this;
	}
	
	public JSAgentCodeSnippetBuilder withClearResTimingSpa2(boolean clearResTimingSpa2) {
		this.clearResTimingSpa2 = clearResTimingSpa2;
		return this;
	}
	
	public JSAgentCodeSnippetBuilder withEnableFilterVirtualPages(boolean enableFilterVirtualPages) {
		this.enableFilterVirtualPages = enableFilterVirtualPages;
		return this;
	}
	
	/**
	 * Stores the caller's list itself. Changes the caller makes before the build show up in the
	 * output.
	 */
	public JSAgentCodeSnippetBuilder withVirtualPageExcludeRules(List<JSAgentVirtualPageRule> virtualPageExcludeRules) {
		this.virtualPageExcludeRules = virtualPageExcludeRules;
		return this;
	}
	
	public JSAgentCodeSnippetBuilder withEnableMonitorFetch(boolean enableMonitorFetch) {
		this.enableMonitorFetch = enableMonitorFetch;
		return this;
	}
	
	public JSAgentCodeSnippetBuilder withIsZoneOrAngular(boolean isZoneOrAngular) {
		this.isZoneOrAngular = isZoneOrAngular;
		return this;
	}

	public JSAgentCodeSnippetBuilder withSetAjaxRequestLimit(boolean setAjaxRequestLimit) {
		this.setAjaxRequestLimit = setAjaxRequestLimit;
		return this;
	}
	
	public JSAgentCodeSnippetBuilder withMaxPerPageView(Integer maxPerPageView) {
		this.maxPerPageView = maxPerPageView;
		return this;
	}
	
	public JSAgentCodeSnippetBuilder withUnlimitedPerPageView(boolean unlimitedPerPageView) {
		this.unlimitedPerPageView = unlimitedPerPageView;
		return this;
	}
	
	public JSAgentCodeSnippetBuilder withFilterXhrs(boolean filterXhrs) {
		this.filterXhrs = filterXhrs;
		return this;
	}

	public JSAgentCodeSnippetBuilder withXhrIncludeRules(List<JSAgentXhrRule> xhrIncludeRules) {
		this.xhrIncludeRules = xhrIncludeRules;
		return this;
	}
	
	public JSAgentCodeSnippetBuilder withXhrExcludeRules(List<JSAgentXhrRule> xhrExcludeRules) {
		this.xhrExcludeRules = xhrExcludeRules;
		return this;
	}	

	public JSAgentCodeSnippetBuilder withEnableCustomConfig(boolean enableCustomConfig) {
		this.enableCustomConfig = enableCustomConfig;
		return this;
	}

	public JSAgentCodeSnippetBuilder withCustomConfig(String customConfig) {
		this.customConfig = customConfig;
		return this;
	}
	
	/**
	 * Builds a JS agent config snippet with the given params.
	 * 
	 * @throws IllegalStateException if the host option is not in the range [0,2]
	 * 
	 * @return JS agent config snippet
	 */
	public String buildConfigSnippet() {
		// The config block opens a script tag in the non-injected case. The script include
		// appended last is what closes it, so the order of these appends matters.
		StringBuilder sb = new StringBuilder();
		sb.append(buildStandardAndAdvancedConfigSnippet());
		if(enableCustomConfig) {
			sb.append(buildCustomConfigSnippet());
		}
		//the script include is only added when the snippet is not auto-injected
		if(!isAutoInjectionSnippet) {
			sb.append(buildAdrumScriptIncludeSnippet());
		}
		return sb.toString();
	}
	
	private String buildStandardAndAdvancedConfigSnippet() {
		StringBuilder sb = new StringBuilder();
		String extUrlHttp = "";
		String extUrlHttps = "";
		switch (hostOption) {
		case 0:
			extUrlHttp = HTTP + eumJsAgentCdnHostHttp;
			extUrlHttps = HTTPS + eumJsAgentCdnHostHttps;
			break;
		case 1: 
			extUrlHttp = HTTP + adrumExtUrlHttp;
			extUrlHttps = HTTPS + adrumExtUrlHttps;
			break;
		case 2: 
			extUrlHttp = HTTP + eumJsAgentCdnHostHttp;
			extUrlHttps = HTTPS + eumJsAgentCdnHostHttps;
			break;
		default:
			throw new IllegalStateException("Host option should be an integer in the range [0,2]");
		}
		// In auto-injection mode the text may be joined onto other script, so a leading ";" ends
		// any previous statement that lacks a semicolon.
		if(isAutoInjectionSnippet) {
			sb.append(";");
		}
		else {
			sb.append("<script charset=\"UTF-8\" type=\"text/javascript\">").append("\n");
		}
		// The strict-domain-cookies window flag is an advanced option, so custom-config mode
		// leaves it out.
		if(!enableCustomConfig) {
			sb.append(buildWindowConfigSnippet());
		}
		if(!isAutoInjectionSnippet) {
			sb.append("window[\"adrum-start-time\"] = new Date().getTime();").append("\n");
		}
		// The function receives the existing window["adrum-config"], or a new empty object stored
		// there. Keys set earlier on the page are kept unless the assignments below overwrite
		// them.
		sb.append("(function(config){").append("\n");
		sb.append("    config.appKey = \"").append(appKey).append("\";").append("\n")
		  .append("    config.adrumExtUrlHttp = \"").append(extUrlHttp).append("\";").append("\n")
		  .append("    config.adrumExtUrlHttps = \"").append(extUrlHttps).append("\";").append("\n")
		  .append("    config.beaconUrlHttp = \"http://").append(eumBeaconHostNameHttp).append("\";").append("\n")
		  .append("    config.beaconUrlHttps = \"https://").append(eumBeaconHostNameHttps).append("\";").append("\n");
		// The advanced builder is skipped in custom-config mode, so xd and the geo resolver URLs
		// are written here instead. The http and https resolver URLs are each written only when
		// non-blank.
		if(enableCustomConfig) {
			if(enableXd) {
			    sb.append("    config.xd = {\"enable\":").append(enableXd).append("};").append("\n");
			}
			if(enableGeoResolverUrl) {
				if(isNotBlank(geoResolverUrlHttp)) {
					sb.append("    config.geoResolverUrlHttp = \"http://").append(geoResolverUrlHttp).append("\";\n");
				}
				if(isNotBlank(geoResolverUrlHttps)) {
					sb.append("    config.geoResolverUrlHttps = \"https://").append(geoResolverUrlHttps).append("\";\n");
				}
			}
		}
		// The image beacon setting is written only for auto-injected snippets. In the script-tag
		// form it is never emitted.
		if(isAutoInjectionSnippet && sendImageBeacon) {
		    sb.append("    config.beacon = {\"sendImageBeacon\":").append(sendImageBeacon).append("};").append("\n");
		}
		if(!enableCustomConfig) {
			sb.append(buildAdvancedConfigSnippet());
		}
		sb.append("})(window[\"adrum-config\"] || (window[\"adrum-config\"] = {}));").append("\n");
		return sb.toString();
	}

	/**
	 * Each option adds a line only when its flag is set. Objects are built with Gson, so quotes
	 * and special characters in string values are escaped in the JSON text, while plain string
	 * lines such as the geo resolver URLs are appended raw.
	 */
	private String buildAdvancedConfigSnippet() {
		StringBuilder sb = new StringBuilder();
		if(useHTTPSByDefault) {
			sb.append("    config.useHTTPSAlways = ").append(useHTTPSByDefault).append(";").append("\n");
		}		
		if(hideUrlQueryString) {
			sb.append("    config.urlCapture = {\"filterURLQuery\":").append(hideUrlQueryString).append("};").append("\n");
		}
		if(enableXd) {
		    sb.append("    config.xd = {\"enable\":").append(enableXd).append("};").append("\n");
		}
		// When the flag is on but nothing is set, the result is "config.resTiming = {};". For
		// example, sampler "x" with maxNum 5 gives {"sampler":"x","maxNum":5}.
		if(enableConfigureResTiming) {
			JsonObject sampler = new JsonObject();
			if(isNotBlank(this.sampler)) {
				sampler.addProperty("sampler", this.sampler);
			}
			if(this.maxNum != null) {
				sampler.addProperty("maxNum", this.maxNum);
			}
			if(this.bufSize != null) {
				sampler.addProperty("bufSize", this.bufSize);
			}
			if(this.clearResTimingOnBeaconSend) {
				sampler.addProperty("clearResTimingOnBeaconSend", this.clearResTimingOnBeaconSend);
			}
			sb.append("    config.resTiming = ").append(sampler).append(";").append("\n");
		}
		// localIP is added whenever it is non-blank. City, region and country are added only when
		// enableCityRegionCountry is also set, each skipped when blank.
		if(enableConfigureGeo) {
			JsonObject geo = new JsonObject();
			if(isNotBlank(this.localIP)) {
				geo.addProperty("localIP", this.localIP);
			}
			if(enableCityRegionCountry) {
				if(isNotBlank(this.city)) {
					geo.addProperty("city", this.city);
				}
				if(isNotBlank(this.region)) {
					geo.addProperty("region", this.region);
				}
				if(isNotBlank(this.country)) {
					geo.addProperty("country", this.country);
				}
			}				
			sb.append("    config.geo = ").append(geo).append(";").append("\n");
		}
		if(enableGeoResolverUrl) {
			if(isNotBlank(geoResolverUrlHttp)) {
				sb.append("    config.geoResolverUrlHttp = \"http://").append(geoResolverUrlHttp).append("\";\n");
			}
			if(isNotBlank(geoResolverUrlHttps)) {
				sb.append("    config.geoResolverUrlHttps = \"https://").append(geoResolverUrlHttps).append("\";\n");
			}
		}
		if(enableConfigureUrlLength) {
			if(maxResUrlSegmentLength != null) {
				sb.append("    config.maxResUrlSegmentLength = ").append(maxResUrlSegmentLength).append(";\n");
			}
			if(maxResUrlSegmentNumber != null) {
				sb.append("    config.maxResUrlSegmentNumber = ").append(maxResUrlSegmentNumber).append(";\n");
			}
			if(maxUrlLength != null) {
				sb.append("    config.maxUrlLength = ").append(maxUrlLength).append(";\n");
			}
		}
		// A false captureTitle writes {"captureTitle":false} and ignores the custom title. A true
		// captureTitle with a non-blank title writes {"title":...}. Otherwise no page line is
		// written.
		if(!captureTitle) {
			JsonObject page = new JsonObject();
			page.addProperty("captureTitle", false);
			sb.append("    config.page = ").append(page).append(";\n");
        }
		else if(isNotBlank(customPageTitleV2)) { 
            JsonObject page = new JsonObject();
            page.addProperty("title", customPageTitleV2);
		    sb.append("    config.page = ").append(page).append(";\n");
		}
		// With neither option set, the short form {"spa2":true} is written. Otherwise spa2 becomes
		// an object; for example, clearResTimingSpa2 alone gives {"spa2":{"clearResTiming":true}}.
		if(enableSpa2) {
				if(clearResTimingSpa2 || enableFilterVirtualPages) {
					JsonObject spa2JsonObject = new JsonObject();
					if(enableFilterVirtualPages) {
						JsonArray exclude = new JsonArray();
						// Rules whose regexUrls is null are skipped entirely, and blank patterns
						// are dropped. For example, urls ["a"," "] give
						// {"urls":[{"pattern":"a"}]}, and a rule with only blank patterns gives
						// {"urls":[]}.
						for(int i = 0; i < virtualPageExcludeRules.size(); i++) {
							JSAgentVirtualPageRule excludeRule = virtualPageExcludeRules.get(i);
							if(excludeRule.getRegexUrls() != null) {
								JsonArray urlArray = new JsonArray();
								for(int j = 0; j < excludeRule.getRegexUrls().length; j++) {
									JsonObject pattern = new JsonObject();
									String regexUrl = excludeRule.getRegexUrls()[j];
									if(isNotBlank(regexUrl)) {
										pattern.addProperty("pattern", regexUrl);
										urlArray.add(pattern);
									}
								}
								JsonObject rule = new JsonObject();
								rule.add("urls", urlArray);
								exclude.add(rule);
							}
						}
						JsonObject vp = new JsonObject();
						vp.add("exclude", exclude);
						spa2JsonObject.add("vp", vp);
					}
					if(clearResTimingSpa2) {
						spa2JsonObject.addProperty("clearResTiming", clearResTimingSpa2);
					}
					JsonObject spa = new JsonObject();
					spa.add("spa2", spa2JsonObject);
					sb.append("    config.spa = ").append(spa.toString()).append(";\n");
				}
				else {
					sb.append("    config.spa = {\"spa2\":").append(enableSpa2).append("};").append("\n");
				}
		}
		// The name is written through a nested function on config.userEventInfo, created if
		// absent, as PageView.userPageName. Nothing is written when the name is blank.
		if(setCustomPageName) {
			if(isNotBlank(customPageName)) {
				JsonObject userPageName = new JsonObject();
				userPageName.addProperty("userPageName", customPageName);
				sb.append("    (function (info) {\n");
				sb.append("        info.PageView = ").append(userPageName).append(";\n");
				sb.append("    })(config.userEventInfo || (config.userEventInfo = {}));\n");
			}
		}
		// Only the false value is written, as "config.fetch = false;". When monitoring is on, the
		// key is left out.
		if(!enableMonitorFetch) {
			sb.append("    config.fetch = ").append(enableMonitorFetch).append(";").append("\n");
		}
		// One flag writes both keys, isZonePromise and angular, each set to true.
		if(isZoneOrAngular) {
			sb.append("    config.isZonePromise = true;\n").append("    config.angular = true;").append("\n");
        }
		// The include and exclude keys appear only when filterXhrs is set and the matching list is
		// non-null. If only setAjaxRequestLimit is set and neither limit value applies, the line
		// is written as "config.xhr = {};".
		if(filterXhrs || setAjaxRequestLimit) {
			JsonObject xhr = new JsonObject();
			if(filterXhrs) {
				if(xhrIncludeRules != null) {
					JsonArray include = new JsonArray();
					// Each include rule becomes an object holding urls, with blank patterns
					// dropped, and holding method when it is not blank.
					for(JSAgentXhrRule includeRule : xhrIncludeRules) {
						JsonObject rule = new JsonObject();
						if(includeRule.getRegexUrls() != null) {
							JsonArray urlArray = new JsonArray();
							for(int j = 0; j < includeRule.getRegexUrls().length; j++) {
								JsonObject pattern = new JsonObject();
								String regexUrl = includeRule.getRegexUrls()[j];
								if(isNotBlank(regexUrl)) {
									pattern.addProperty("pattern", regexUrl);
									urlArray.add(pattern);
								}
							}
							rule.add("urls", urlArray);
						}
						String method = includeRule.getMethod();
						if(isNotBlank(method)) {
							rule.addProperty("method", method);
						}
						if(!rule.isJsonNull()) {
							include.add(rule);
						}
					}
					xhr.add("include", include);
				}
				// Exclude rules get the same shape as include rules: urls with blank patterns
				// dropped, plus method when non-blank.
				if(xhrExcludeRules != null) {
					JsonArray exclude = new JsonArray();
					for(JSAgentXhrRule excludeRule : xhrExcludeRules) {
						JsonObject rule = new JsonObject();
						if(excludeRule.getRegexUrls() != null) {
							JsonArray urlArray = new JsonArray();
							for(int l = 0; l < excludeRule.getRegexUrls().length; l++) {
								JsonObject pattern = new JsonObject();
								String regexUrl = excludeRule.getRegexUrls()[l];
								if(isNotBlank(regexUrl)) {
									pattern.addProperty("pattern", regexUrl);
									urlArray.add(pattern);
								}
							}
							rule.add("urls", urlArray);
						}
						String method = excludeRule.getMethod();
						if(isNotBlank(method)) {
							rule.addProperty("method", method);
						}
						if(!rule.isJsonNull()) {
							exclude.add(rule);
						}
					}
					xhr.add("exclude", exclude);
				}
			}
			// Example: unlimitedPerPageView gives {"maxPerPageView":"UNLIMITED"}, while
			// maxPerPageView 10 alone gives {"maxPerPageView":10}.
			if(setAjaxRequestLimit) {
				if(unlimitedPerPageView) {
					xhr.addProperty("maxPerPageView", "UNLIMITED");
				}
				else if(maxPerPageView != null) {
					xhr.addProperty("maxPerPageView", maxPerPageView);
				}
			}
			sb.append("    config.xhr = ").append(xhr).append(";\n");
		}
		return sb.toString();
	}

	/**
	 * The custom text is appended exactly as given, plus a newline. It follows the config
	 * function, and in the non-injected form it sits inside the still-open script tag.
	 */
	private String buildCustomConfigSnippet() {
		if(isNotBlank(customConfig)) {
			return customConfig + "\n";
		}
		else return "";
	}
	
	/**
	 * Only a true value is written. False leaves the window flag unset.
	 */
	private String buildWindowConfigSnippet() {
		if(this.useStrictDomainCookies) {
		    return "window[\"adrum-use-strict-domain-cookies\"] = " + useStrictDomainCookies + ";" + "\n";
		}
		else return "";
	}
	
    /**
     * Option 0 loads the versioned file from the CDN hosts. Every other option, including 2, loads
     * ADRUM_JS from the adrumExt hosts. The host comparisons below then choose between a single
     * protocol-relative include and a protocol switch.
     */
    private String buildAdrumScriptIncludeSnippet() {

		final String adrumVer = 
				(isNotBlank(adrumVersionJs)) ? adrumVersionJs : "/adrum/adrum-latest.js";	

		//host option 0 serves the versioned file from the CDN host, the others serve adrum.js from the external host
        String adrumJsFile = (hostOption == 0) ? adrumVer : ADRUM_JS;
        
		String adrumUrlHttp = (hostOption == 0) ? eumJsAgentCdnHostHttp : adrumExtUrlHttp;
		String adrumUrlHttps = (hostOption == 0) ? eumJsAgentCdnHostHttps : adrumExtUrlHttps;

		StringBuilder sb = new StringBuilder();
		
		// Example: http host "h" with a blank https host gives <script src="//h/adrum/adrum.js">.
		// When both hosts are blank, none of the first three branches match, so the final branch
		// runs with empty hosts.
		if(isBlank(adrumUrlHttps) && isNotBlank(adrumUrlHttp)) {
			/**
			 * Only the http host is set, so a plain script include is used.
			 */
			appendScriptIncludeStyleSnippet(sb, adrumUrlHttp, adrumJsFile);

		} 
		else if(isBlank(adrumUrlHttp) && isNotBlank(adrumUrlHttps)) {
			/**
			 *	Only the https host is set, so a plain script include is used.
			 */ 	
			appendScriptIncludeStyleSnippet(sb, adrumUrlHttps, adrumJsFile);

		} 
		else if(isNotBlank(adrumUrlHttp) && isNotBlank(adrumUrlHttps) && adrumUrlHttps.equals(adrumUrlHttp)) {
			/**
			 *	Both hosts are the same, so a plain script include is used.
			 */ 			
			appendScriptIncludeStyleSnippet(sb, adrumUrlHttps, adrumJsFile); 
						
		} 
		else { 
			/**
		 	*	Take both hosts and decide which one is to be used based on the protocol as to which the page is being requested via.
			*/
			appendDocumentWriteStyleSnippet(sb, adrumUrlHttps, adrumUrlHttp, adrumJsFile);
		}
			
		return sb.toString();
	}

	/**
	 * First closes the config script tag. The src then starts with "//", so the page's scheme
	 * decides between http and https.
	 */
	private void appendScriptIncludeStyleSnippet(StringBuilder sb, String adrumUrl, String adrumJsFile) {
		sb.append("</script>").append("\n");
		sb.append("<script src=\"").append(RELATIVE_PROTOCOL).append(adrumUrl).append(adrumJsFile).append("\"></script>");
	}

	/**
	 * Takes the https host first. The script tag is assembled from unescape pieces because a
	 * literal closing script tag inside this inline script would end the enclosing tag early. At
	 * run time document.location.protocol picks which full URL is written.
	 */
	private void appendDocumentWriteStyleSnippet(StringBuilder sb, String httpsUrl, String httpUrl, String adrumJsFile) {
		String adrumUrlHttps = HTTPS + httpsUrl + adrumJsFile; 
		String adrumUrlHttp = HTTP + httpUrl + adrumJsFile; 
		sb.append("\n").append("if ('https:' === document.location.protocol) {").append("\n");
		sb.append("    document.write(").append("unescape(\"%3Cscript\")").append("\n + ").append("\" src=\"").append(adrumUrlHttps).append("\" \"").append("\n + \" type=\"text/javascript\" charset=\"UTF-8\"\" \n + unescape(\"%3E%3C/script%3E\"));\n");
		sb.append("} else {").append("\n");
		sb.append("    document.write(").append("unescape(\"%3Cscript\")").append("\n + ").append("\" src=\"").append(adrumUrlHttp).append("\" \"").append("\n + \" type=\"text/javascript\" charset=\"UTF-8\"\" \n + unescape(\"%3E%3C/script%3E\"));").append("\n");
		sb.append("}").append("\n").append("</script>").append("\n");
	}		

}
