/*
 * A mutable settings holder with a getter and setter per field. It nests several rule arrays:
 * injection rules, parsing rules, and two include/exclude pairs of servlet match rules, one pair
 * for pages and one for transactions. Every boolean here defaults to false, so monitoring starts
 * disabled, unlike the enabled default of true in ApplicationConfiguration. It declares no equals
 * or hashCode, so instances compare by identity, and two configurations with equal values are
 * still unequal.
 */
package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;

/**
 * End user monitoring settings of an application: whether and how the browser agent is injected (automatic or by rules), its keys and URLs, and the pages and transactions it applies to.
 */
public class EUMConfiguration implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    /**
     * False by default, like every other boolean in this class.
     */
    private boolean enabled;
    private boolean automatic;
    /**
     * The template text is stored as received; nothing here fills in or checks it.
     */
    private String injectedJSTemplate;
    private String eumCloudApplicationKey;
    private String eumBeaconUrl;
    private String eumJSUrl;
    private String externalJSFetchURL;
    private String globalAccountName;
    private boolean btHeaderInjectionEnabled;
    private boolean cookieConsentRequired;
    private boolean accountCookieConsentRequired;
    /**
     * Held as one string, not a list, and stored as given.
     */
    private String frameworksToEnableAttributeInjection;
    /**
     * The rule arrays are null until set and are stored and returned by reference, so changes made
     * to an array after it is set show through the getter.
     */
    private EUMInjectionRule[] injectionRules;
    private EUMParserRule[] parsingRules;
    /**
     * Page-level include and exclude lists; the bt-prefixed pair below holds the transaction-level
     * lists, with the same ServletMatchRule type.
     */
    private ServletMatchRule[] includeRules;
    private ServletMatchRule[] excludeRules;
    private ServletMatchRule[] btIncludeRules;
    private ServletMatchRule[] btExcludeRules;
    /**
     * Stays 0 until set; the other setters do not change it.
     */
    private long lastModificationTimestamp;

    public EUMConfiguration() {
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isAutomatic() {
        return automatic;
    }

    public void setAutomatic(boolean automatic) {
        this.automatic = automatic;
    }

    public String getInjectedJSTemplate() {
        return injectedJSTemplate;
    }

    public void setInjectedJSTemplate(String injectedJSTemplate) {
        this.injectedJSTemplate = injectedJSTemplate;
    }

    public String getEumCloudApplicationKey() {
        return eumCloudApplicationKey;
    }

    public void setEumCloudApplicationKey(String eumCloudApplicationKey) {
        this.eumCloudApplicationKey = eumCloudApplicationKey;
    }

    public String getEumBeaconUrl() {
        return eumBeaconUrl;
    }

    public void setEumBeaconUrl(String eumBeaconUrl) {
        this.eumBeaconUrl = eumBeaconUrl;
    }

    public String getEumJSUrl() {
        return eumJSUrl;
    }

    public void setEumJSUrl(String eumJSUrl) {
        this.eumJSUrl = eumJSUrl;
    }

    public String getExternalJSFetchURL() {
        return externalJSFetchURL;
    }

    public void setExternalJSFetchURL(String externalJSFetchURL) {
        this.externalJSFetchURL = externalJSFetchURL;
    }

    public String getGlobalAccountName() {
        return globalAccountName;
    }

    public void setGlobalAccountName(String globalAccountName) {
        this.globalAccountName = globalAccountName;
    }

    public boolean isBtHeaderInjectionEnabled() {
        return btHeaderInjectionEnabled;
    }

    public void setBtHeaderInjectionEnabled(boolean btHeaderInjectionEnabled) {
        this.btHeaderInjectionEnabled = btHeaderInjectionEnabled;
    }

    public boolean isCookieConsentRequired() {
        return cookieConsentRequired;
    }

    public void setCookieConsentRequired(boolean cookieConsentRequired) {
        this.cookieConsentRequired = cookieConsentRequired;
    }

    public boolean isAccountCookieConsentRequired() {
        return accountCookieConsentRequired;
    }

    public void setAccountCookieConsentRequired(boolean accountCookieConsentRequired) {
        this.accountCookieConsentRequired = accountCookieConsentRequired;
    }

    public String getFrameworksToEnableAttributeInjection() {
        return frameworksToEnableAttributeInjection;
    }

    public void setFrameworksToEnableAttributeInjection(String frameworksToEnableAttributeInjection) {
        this.frameworksToEnableAttributeInjection = frameworksToEnableAttributeInjection;
    }

    public EUMInjectionRule[] getInjectionRules() {
        return injectionRules;
    }

    public void setInjectionRules(EUMInjectionRule[] injectionRules) {
        this.injectionRules = injectionRules;
    }

    public EUMParserRule[] getParsingRules() {
        return parsingRules;
    }

    public void setParsingRules(EUMParserRule[] parsingRules) {
        this.parsingRules = parsingRules;
    }

    public ServletMatchRule[] getIncludeRules() {
        return includeRules;
    }

    public void setIncludeRules(ServletMatchRule[] includeRules) {
        this.includeRules = includeRules;
    }

    public ServletMatchRule[] getExcludeRules() {
        return excludeRules;
    }

    public void setExcludeRules(ServletMatchRule[] excludeRules) {
        this.excludeRules = excludeRules;
    }

    public ServletMatchRule[] getBtIncludeRules() {
        return btIncludeRules;
    }

    public void setBtIncludeRules(ServletMatchRule[] btIncludeRules) {
        this.btIncludeRules = btIncludeRules;
    }

    public ServletMatchRule[] getBtExcludeRules() {
        return btExcludeRules;
    }

    public void setBtExcludeRules(ServletMatchRule[] btExcludeRules) {
        this.btExcludeRules = btExcludeRules;
    }

    public long getLastModificationTimestamp() {
        return lastModificationTimestamp;
    }

    public void setLastModificationTimestamp(long lastModificationTimestamp) {
        this.lastModificationTimestamp = lastModificationTimestamp;
    }

    @Override
    public String toString() {
        // Every field declared above this method is printed, the rule arrays through
        // Arrays.toString; btHeaderInjectionForSafeAgentEnabled, declared after it, is not part of
        // the text.
        return "EUMConfiguration{" + "enabled=" + enabled + ", automatic=" + automatic + ", injectedJSTemplate=" + injectedJSTemplate + ", eumCloudApplicationKey=" + eumCloudApplicationKey + ", eumBeaconUrl=" + eumBeaconUrl + ", eumJSUrl=" + eumJSUrl + ", externalJSFetchURL=" + externalJSFetchURL + ", globalAccountName=" + globalAccountName + ", btHeaderInjectionEnabled=" + btHeaderInjectionEnabled + ", cookieConsentRequired=" + cookieConsentRequired + ", accountCookieConsentRequired=" + accountCookieConsentRequired + ", frameworksToEnableAttributeInjection=" + frameworksToEnableAttributeInjection + ", injectionRules=" + java.util.Arrays.toString(injectionRules) + ", parsingRules=" + java.util.Arrays.toString(parsingRules) + ", includeRules=" + java.util.Arrays.toString(includeRules) + ", excludeRules=" + java.util.Arrays.toString(excludeRules) + ", btIncludeRules=" + java.util.Arrays.toString(btIncludeRules) + ", btExcludeRules=" + java.util.Arrays.toString(btExcludeRules) + ", lastModificationTimestamp=" + lastModificationTimestamp + "}";
    }

    /**
     * False by default like the other flags; it is separate from btHeaderInjectionEnabled, and the
     * two are set independently.
     */
    private boolean btHeaderInjectionForSafeAgentEnabled;

    public boolean isBtHeaderInjectionForSafeAgentEnabled() {
        return btHeaderInjectionForSafeAgentEnabled;
    }

    public void setBtHeaderInjectionForSafeAgentEnabled(boolean btHeaderInjectionForSafeAgentEnabled) {
        this.btHeaderInjectionForSafeAgentEnabled = btHeaderInjectionForSafeAgentEnabled;
    }
}
