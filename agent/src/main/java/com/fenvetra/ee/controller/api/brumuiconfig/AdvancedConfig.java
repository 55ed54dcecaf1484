/*
 * Holds a set of advanced settings as a plain mutable bean: each field has one getter and one
 * setter that read or write it directly, with no validation, defaults or derived values. Flags are
 * primitive booleans and so start false, while the numeric limits are boxed Integers that start
 * null, so an unset limit can be told apart from zero. The three rule lists are kept by reference:
 * a setter stores the caller's list and the getter returns that same list, so a change made
 * through either side is seen by the other.
 */
package com.fenvetra.ee.controller.api.brumuiconfig;

public class AdvancedConfig {
    private boolean useRelativeUrl;
    private boolean useHTTPSByDefault;
    private boolean hideUrlQueryString;
    /**
     * Nothing in this class ties sampler, maxNum, bufSize or clearResTimingOnBeaconSend to this
     * flag; those values are stored whether or not it is set.
     */
    private boolean enableConfigureResTiming;
    private String sampler;
    /**
     * maxNum and bufSize are Integers, so a value that was never set reads back as null, and
     * unboxing it without a check throws NullPointerException.
     */
    private java.lang.Integer maxNum;
    private java.lang.Integer bufSize;
    private boolean clearResTimingOnBeaconSend;
    /**
     * localIP, the city, region and country strings and enableGeoResolverUrl are stored
     * independently of enableConfigureGeo and enableCityRegionCountry; no setter changes another
     * field.
     */
    private boolean enableConfigureGeo;
    private String localIP;
    private boolean enableCityRegionCountry;
    private String city;
    private String region;
    private String country;
    private boolean enableGeoResolverUrl;
    private boolean enableConfigureUrlLength;
    /**
     * The three URL limits below are Integers, so null means no value was given; code that unboxes
     * them must check for null first.
     */
    private java.lang.Integer maxResUrlSegmentLength;
    private java.lang.Integer maxResUrlSegmentNumber;
    private java.lang.Integer maxUrlLength;
    private boolean captureTitle;
    /**
     * customPageTitleV2 and customPageTitle are separate fields with separate accessors, and
     * setting one leaves the other unchanged.
     */
    private String customPageTitleV2;
    private boolean setCustomPageName;
    private String customPageTitle;
    private String customPageName;
    private boolean enableSpa2;
    private boolean clearResTimingSpa2;
    private boolean enableFilterVirtualPages;
    /**
     * Stays null until setVirtualPageExcludeRules is called, so a reader cannot assume an empty
     * list.
     */
    private java.util.List<JSAgentVirtualPageRule> virtualPageExcludeRules;
    private boolean enableMonitorFetch;
    /**
     * The field keeps the "is" prefix, but its accessors are isZoneOrAngular and setZoneOrAngular,
     * so bean-style tools see a property named zoneOrAngular while field-based tools see
     * isZoneOrAngular.
     */
    private boolean isZoneOrAngular;
    private boolean setAjaxRequestLimit;
    /**
     * setAjaxRequestLimit, maxPerPageView and unlimitedPerPageView can all be set at the same
     * time; this class does not decide which one wins.
     */
    private java.lang.Integer maxPerPageView;
    private boolean unlimitedPerPageView;
    private boolean filterXhrs;
    /**
     * Both XHR rule lists start null and are stored as given, with no check for overlap between
     * the include and exclude rules.
     */
    private java.util.List<JSAgentXhrRule> xhrIncludeRules;
    private java.util.List<JSAgentXhrRule> xhrExcludeRules;

    public boolean isUseRelativeUrl() {
        return useRelativeUrl;
    }

    public void setUseRelativeUrl(boolean useRelativeUrl) {
        this.useRelativeUrl = useRelativeUrl;
    }

    public boolean isUseHTTPSByDefault() {
        return useHTTPSByDefault;
    }

    public void setUseHTTPSByDefault(boolean useHTTPSByDefault) {
        this.useHTTPSByDefault = useHTTPSByDefault;
    }

    public boolean isHideUrlQueryString() {
        return hideUrlQueryString;
    }

    public void setHideUrlQueryString(boolean hideUrlQueryString) {
        this.hideUrlQueryString = hideUrlQueryString;
    }

    public boolean isEnableConfigureResTiming() {
        return enableConfigureResTiming;
    }

    public void setEnableConfigureResTiming(boolean enableConfigureResTiming) {
        this.enableConfigureResTiming = enableConfigureResTiming;
    }

    public String getSampler() {
        return sampler;
    }

    public void setSampler(String sampler) {
        this.sampler = sampler;
    }

    public java.lang.Integer getMaxNum() {
        return maxNum;
    }

    public void setMaxNum(java.lang.Integer maxNum) {
        this.maxNum = maxNum;
    }

    public java.lang.Integer getBufSize() {
        return bufSize;
    }

    public void setBufSize(java.lang.Integer bufSize) {
        this.bufSize = bufSize;
    }

    public boolean isClearResTimingOnBeaconSend() {
        return clearResTimingOnBeaconSend;
    }

    public void setClearResTimingOnBeaconSend(boolean clearResTimingOnBeaconSend) {
        this.clearResTimingOnBeaconSend = clearResTimingOnBeaconSend;
    }

    public boolean isEnableConfigureGeo() {
        return enableConfigureGeo;
    }

    public void setEnableConfigureGeo(boolean enableConfigureGeo) {
        this.enableConfigureGeo = enableConfigureGeo;
    }

    public String getLocalIP() {
        return localIP;
    }

    public void setLocalIP(String localIP) {
        this.localIP = localIP;
    }

    public boolean isEnableCityRegionCountry() {
        return enableCityRegionCountry;
    }

    public void setEnableCityRegionCountry(boolean enableCityRegionCountry) {
        this.enableCityRegionCountry = enableCityRegionCountry;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public boolean isEnableGeoResolverUrl() {
        return enableGeoResolverUrl;
    }

    public void setEnableGeoResolverUrl(boolean enableGeoResolverUrl) {
        this.enableGeoResolverUrl = enableGeoResolverUrl;
    }

    public boolean isEnableConfigureUrlLength() {
        return enableConfigureUrlLength;
    }

    public void setEnableConfigureUrlLength(boolean enableConfigureUrlLength) {
        this.enableConfigureUrlLength = enableConfigureUrlLength;
    }

    public java.lang.Integer getMaxResUrlSegmentLength() {
        return maxResUrlSegmentLength;
    }

    public void setMaxResUrlSegmentLength(java.lang.Integer maxResUrlSegmentLength) {
        this.maxResUrlSegmentLength = maxResUrlSegmentLength;
    }

    public java.lang.Integer getMaxResUrlSegmentNumber() {
        return maxResUrlSegmentNumber;
    }

    public void setMaxResUrlSegmentNumber(java.lang.Integer maxResUrlSegmentNumber) {
        this.maxResUrlSegmentNumber = maxResUrlSegmentNumber;
    }

    public java.lang.Integer getMaxUrlLength() {
        return maxUrlLength;
    }

    public void setMaxUrlLength(java.lang.Integer maxUrlLength) {
        this.maxUrlLength = maxUrlLength;
    }

    public boolean isCaptureTitle() {
        return captureTitle;
    }

    public void setCaptureTitle(boolean captureTitle) {
        this.captureTitle = captureTitle;
    }

    public String getCustomPageTitleV2() {
        return customPageTitleV2;
    }

    public void setCustomPageTitleV2(String customPageTitleV2) {
        this.customPageTitleV2 = customPageTitleV2;
    }

    public boolean isSetCustomPageName() {
        return setCustomPageName;
    }

    /**
     * The boolean property is itself named setCustomPageName, so its setter doubles the prefix. It
     * is a different method from setCustomPageName(String), which writes customPageName; Java
     * picks between them by the argument type.
     */
    public void setSetCustomPageName(boolean setCustomPageName) {
        this.setCustomPageName = setCustomPageName;
    }

    public String getCustomPageTitle() {
        return customPageTitle;
    }

    public void setCustomPageTitle(String customPageTitle) {
        this.customPageTitle = customPageTitle;
    }

    public String getCustomPageName() {
        return customPageName;
    }

    public void setCustomPageName(String customPageName) {
        this.customPageName = customPageName;
    }

    public boolean isEnableSpa2() {
        return enableSpa2;
    }

    public void setEnableSpa2(boolean enableSpa2) {
        this.enableSpa2 = enableSpa2;
    }

    public boolean isClearResTimingSpa2() {
        return clearResTimingSpa2;
    }

    public void setClearResTimingSpa2(boolean clearResTimingSpa2) {
        this.clearResTimingSpa2 = clearResTimingSpa2;
    }

    public boolean isEnableFilterVirtualPages() {
        return enableFilterVirtualPages;
    }

    public void setEnableFilterVirtualPages(boolean enableFilterVirtualPages) {
        this.enableFilterVirtualPages = enableFilterVirtualPages;
    }

    public java.util.List<JSAgentVirtualPageRule> getVirtualPageExcludeRules() {
        return virtualPageExcludeRules;
    }

    /**
     * Stores the given list itself, not a copy, so later changes to the caller's list show up
     * through the getter.
     */
    public void setVirtualPageExcludeRules(java.util.List<JSAgentVirtualPageRule> virtualPageExcludeRules) {
        this.virtualPageExcludeRules = virtualPageExcludeRules;
    }

    public boolean isEnableMonitorFetch() {
        return enableMonitorFetch;
    }

    public void setEnableMonitorFetch(boolean enableMonitorFetch) {
        this.enableMonitorFetch = enableMonitorFetch;
    }

    public boolean isZoneOrAngular() {
        return isZoneOrAngular;
    }

    /**
     * The assignment works without "this." because the parameter name differs from the field name.
     */
    public void setZoneOrAngular(boolean zoneOrAngular) {
        isZoneOrAngular = zoneOrAngular;
    }

    public boolean isSetAjaxRequestLimit() {
        return setAjaxRequestLimit;
    }

    public void setSetAjaxRequestLimit(boolean setAjaxRequestLimit) {
        this.setAjaxRequestLimit = setAjaxRequestLimit;
    }

    public java.lang.Integer getMaxPerPageView() {
        return maxPerPageView;
    }

    public void setMaxPerPageView(java.lang.Integer maxPerPageView) {
        this.maxPerPageView = maxPerPageView;
    }

    public boolean isUnlimitedPerPageView() {
        return unlimitedPerPageView;
    }

    public void setUnlimitedPerPageView(boolean unlimitedPerPageView) {
        this.unlimitedPerPageView = unlimitedPerPageView;
    }

    public boolean isFilterXhrs() {
        return filterXhrs;
    }

    public void setFilterXhrs(boolean filterXhrs) {
        this.filterXhrs = filterXhrs;
    }

    public java.util.List<JSAgentXhrRule> getXhrIncludeRules() {
        return xhrIncludeRules;
    }

    /**
     * As with the virtual page rules, the caller's list is kept by reference rather than copied.
     */
    public void setXhrIncludeRules(java.util.List<JSAgentXhrRule> xhrIncludeRules) {
        this.xhrIncludeRules = xhrIncludeRules;
    }

    public java.util.List<JSAgentXhrRule> getXhrExcludeRules() {
        return xhrExcludeRules;
    }

    public void setXhrExcludeRules(java.util.List<JSAgentXhrRule> xhrExcludeRules) {
        this.xhrExcludeRules = xhrExcludeRules;
    }
}
