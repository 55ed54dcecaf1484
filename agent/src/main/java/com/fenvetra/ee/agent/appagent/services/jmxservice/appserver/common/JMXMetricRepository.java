/*
 * Keeps the agent's JMX metric rules and exclude rules in memory, keyed by rule id, and keeps
 * MBean-server notification filters in step with the metric rules. addOrUpdateMetricRules and
 * deleteMetricRules are the entry points. A metric rule gets an ObjectName, quoted first when its
 * domain is WebSpherePMI. It is then cached and its name is enabled on a registration filter for
 * each MBean server that the domains finder maps to its domain; deletion reverses this and removes
 * the rule's reported metrics. One shared listener records MBean registrations and unregistrations
 * from those servers. shouldExclude tests names against the enabled exclude rules with a local
 * wildcard matcher, and one reentrant lock guards deletion and the AMX toggle and is exposed to
 * callers.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.JMXDomainsFinder;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.jmx.JMXMetricRule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantLock;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanServer;
import javax.management.MBeanServerDelegate;
import javax.management.MBeanServerNotification;
import javax.management.MalformedObjectNameException;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.relation.MBeanServerNotificationFilter;

@Singleton
public class JMXMetricRepository {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.JMX.JMXMetricRepository");
    private final JMXMetricRuleFactory jmxRuleFactory;
    private final IJMXReporterHelper helper;
    /**
     * Active metric rules keyed by rule id. After a successful update an id sits here or in
     * excludeRules but not both, since each path in addOrUpdateMetricRules removes the id from the
     * other map.
     */
    private ConcurrentMap<Long, JMXMetricRuleDO> metricRulesCache = new ConcurrentHashMap<Long, JMXMetricRuleDO>(6);
    /**
     * Exclude rules keyed by rule id. shouldExclude scans all of them, and their ObjectNames are
     * built from the raw pattern without the WebSpherePMI quoting.
     */
    private ConcurrentMap<Long, JMXMetricRuleDO> excludeRules = new ConcurrentHashMap<Long, JMXMetricRuleDO>(1);
    /**
     * Reentrant, so a thread that already holds it through lock() can still call
     * deleteJMXMetricRule or toggleIgnoreOnGlassfishAMXRules, which lock again.
     */
    private ReentrantLock lock = new ReentrantLock();
    /**
     * Replaced as a whole by the setter and only read here; volatile so a list set on one thread
     * is seen by readers on other threads.
     */
    protected static volatile List<JMXMBeanBrowserExcludeRule> foreverIncreasingCounters = Collections.emptyList();
    /**
     * Names of MBeans reported as registered by the notification listener, stored in string form
     * and each mapped to false when added.
     */
    private final ConcurrentMap<String, Boolean> registeredMBeans = new ConcurrentHashMap<String, Boolean>();
    /**
     * Holds one filter per MBean server that already has the listener attached; a server missing
     * here gets the listener on its first use in addJMXMetricRule.
     */
    private final ConcurrentMap<MBeanServer, MBeanServerNotificationFilter> mbeanServers = new ConcurrentHashMap<MBeanServer, MBeanServerNotificationFilter>();
    /**
     * Created during field initialization, so the same listener object is passed to every server,
     * and it writes registeredMBeans only when a notification arrives.
     */
    private NotificationListener notificationListener = getNotificationListener();
    private final JMXDomainsFinder jmxDomainsFinder;

    @Inject
    public JMXMetricRepository(JMXMetricReporterHelper helper, JMXMetricRuleFactory jmxRuleFactory, JMXDomainsFinder jmxDomainsFinder) {
        this.helper = helper;
        this.jmxRuleFactory = jmxRuleFactory;
        this.jmxDomainsFinder = jmxDomainsFinder;
    }

    /**
     * isForeverIncreasing iterates whatever list is set here without copying or locking it, so the
     * list must not be null or be changed in place afterwards.
     */
    public static void setForeverIncreasingCounters(List<JMXMBeanBrowserExcludeRule> foreverIncreasingCounters) {
        JMXMetricRepository.foreverIncreasingCounters = foreverIncreasingCounters;
    }

    /**
     * Returns the live cache itself, not a copy, so callers see later changes and any write
     * through it alters the repository's rules.
     */
    public ConcurrentMap getCurrentConfig(){
        return this.metricRulesCache;
    }
    
    public ConcurrentMap getRegisteredMbeansMap(){
        return this.registeredMBeans;
    }

    /**
     * Reads the volatile list once into a local, so one call scans a single list even if it is
     * replaced meanwhile. Returns true when any rule's object-name test accepts objName and that
     * rule's exclude map has attributeName as a key.
     */
    public static boolean isForeverIncreasing(ObjectName objName, String attributeName) {
        List<JMXMBeanBrowserExcludeRule> rules = foreverIncreasingCounters;
        for (JMXMBeanBrowserExcludeRule rule : rules) {
            if (rule.getObjName().apply(objName) && rule.getAttributesToExclude().containsKey(attributeName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * These public lock methods let callers hold the repository lock across several calls; each
     * successful lock or tryLock needs a matching unlock on the same thread.
     */
    public void lock() {
        this.lock.lock();
    }

    public boolean tryLock() {
        return this.lock.tryLock();
    }

    public void unlock() {
        this.lock.unlock();
    }

    /**
     * Each rule is handled in its own try, so a malformed pattern or factory error is logged and
     * only that rule is skipped. Exclude rules go to excludeRules and evict any metric rule with
     * the same id. Any other rule replaces a cached entry by delete-then-add, which removes
     * reported metrics and disables the old name before the new name is enabled.
     */
    public void addOrUpdateMetricRules(JMXMetricRule[] rulesToUpdateOrAdd) {
        if (null == rulesToUpdateOrAdd || rulesToUpdateOrAdd.length <= 0) {
            return;
        }
        for (JMXMetricRule ruleToUpdateOrAdd : rulesToUpdateOrAdd) {
            try {
                if (logger.isTraceEnabled()) {
                    logger.trace("Evaluating JMX Rule [" + ruleToUpdateOrAdd + "] for update or addition");
                }
                if (ruleToUpdateOrAdd.isExclude()) {
                    // Exclude patterns are parsed exactly as given, without the quoting that
                    // addJMXMetricRule applies to WebSpherePMI metric patterns.
                    JMXMetricRuleDO exclude = this.jmxRuleFactory.getJMXMetricRuleDO(ruleToUpdateOrAdd, new ObjectName(ruleToUpdateOrAdd.getMbeanQuery().getMbeanPattern()));
                    this.excludeRules.put(ruleToUpdateOrAdd.getId(), exclude);
                    logger.info("Added Exclude Rule [" + ruleToUpdateOrAdd + "]");
                    this.deleteJMXMetricRule(ruleToUpdateOrAdd.getId());
                    continue;
                }
                JMXMetricRuleDO ruleInCache = this.metricRulesCache.get(ruleToUpdateOrAdd.getId());
                if (null == ruleInCache) {
                    this.addJMXMetricRule(ruleToUpdateOrAdd);
                } else {
                    this.deleteJMXMetricRule(ruleToUpdateOrAdd.getId());
                    this.addJMXMetricRule(ruleToUpdateOrAdd);
                }
                // Drops any exclude rule with this id, so an id that changes from exclude to
                // metric stops excluding names.
                this.excludeRules.remove(ruleToUpdateOrAdd.getId());
            }
            catch (Exception e) {
                logger.error("Error occurred while evaluating rule [" + ruleToUpdateOrAdd + "]. Will not apply this rule. Error : ", e);
            }
        }
    }

    /**
     * Groups the enabled WebSphere PMI rules that no exclude rule matches by their path0 key
     * value, which keeps any quotes present in the ObjectName. A rule without path0 lands under
     * the null key, which HashMap accepts.
     */
    public Map<String, List<JMXMetricRuleDO>> getWASPMIMetricRules() {
        HashMap<String, List<JMXMetricRuleDO>> rulesMap = new HashMap<String, List<JMXMetricRuleDO>>();
        for (JMXMetricRuleDO rule : this.metricRulesCache.values()) {
            if (!rule.getDelegate().isEnabled() || !rule.isWebSpherePMI() || this.shouldExclude(rule.getObjectName())) continue;
            String pmiModule = (String)rule.getObjectName().getKeyPropertyList().get("path0");
            List<JMXMetricRuleDO> rules = rulesMap.get(pmiModule);
            if (rules == null) {
                rules = new ArrayList<JMXMetricRuleDO>();
                rulesMap.put(pmiModule, rules);
            }
            rules.add(rule);
        }
        return rulesMap;
    }

    /**
     * Each id is checked against excludeRules first; an id found there is only removed from that
     * map, and any other id goes through full metric rule removal. Unknown ids are ignored, and a
     * null set throws in the loop.
     */
    public void deleteMetricRules(Set<Long> rulesToDelete) {
        for (Long ruleToDeleteId : rulesToDelete) {
            JMXMetricRuleDO rule = this.excludeRules.remove(ruleToDeleteId);
            if (rule == null) {
                this.deleteJMXMetricRule(ruleToDeleteId);
                continue;
            }
            logger.info("Deleted JMX Exclude Rule [" + rule.getDelegate() + "]");
        }
    }

    /**
     * Runs under the repository lock, and the returns inside try still release it through finally.
     * Removing from the cache first makes a second call for the same id return early without
     * touching metrics or filters.
     */
    private void deleteJMXMetricRule(long ruleToDeleteId) {
        try {
            this.lock();
            JMXMetricRuleDO ruleInCache = this.metricRulesCache.remove(ruleToDeleteId);
            if (ruleInCache == null) {
                return;
            }
            logger.info("Deleted JMX Rule [" + ruleInCache.getDelegate() + "]");
            // Removes the reported metric for each attribute definition of the removed rule.
            for (JMXAttributeDefinitionDO counterMapping : ruleInCache.getJmxAttributeDefinitionDOs()) {
                this.helper.deleteMetric(counterMapping);
            }
            Set<MBeanServer> servers = (Set) this.jmxDomainsFinder.getDomainMapping().get(ruleInCache.getDomain());
            if (null != servers && !servers.isEmpty()) {
                for (MBeanServer server : servers) {
                    // Only servers that already have the listener and a filter are touched; other
                    // servers mapped to the domain are skipped.
                    if (!this.mbeanServers.containsKey(server)) continue;
                    MBeanServerNotificationFilter notificationFilter = this.mbeanServers.get(server);
                    // The filter belongs to the server, not to the rule, so this disables the name
                    // for every rule on this server that uses the same ObjectName.
                    notificationFilter.disableObjectName(ruleInCache.getObjectName());
                    logger.traceParams("Disabled notification for object name : {} registered on server : {}", new Object[]{ruleInCache.getObjectName(), server});
                }
                this.registeredMBeans.remove(ruleInCache.getObjectName());
                return;
            }
            logger.debugParams("No mbean servers exist for domain {}.", new Object[]{ruleInCache.getDomain()});
        }
        finally {
            this.unlock();
        }
    }

    /**
     * Only enabled exclude rules count. Returns true at the first one whose pattern matches on,
     * and false when none do or the map is empty.
     */
    public boolean shouldExclude(ObjectName on) {
        for (Object _excludeRule : this.excludeRules.values()) {
            JMXMetricRuleDO excludeRule = (JMXMetricRuleDO)_excludeRule;
            if (!excludeRule.getDelegate().isEnabled() || !this.doMatch(on, excludeRule.getObjectName())) continue;
            return true;
        }
        return false;
    }

    /**
     * Under the lock, clears the ignore flag on every cached rule whose domain equals amx in any
     * case, and on each of its attribute definitions; a rule with a null attribute list only has
     * its own flag cleared.
     */
    public void toggleIgnoreOnGlassfishAMXRules() {
        try {
            this.lock();
            for (JMXMetricRuleDO rule : this.metricRulesCache.values()) {
                if (!"amx".equalsIgnoreCase(rule.getDelegate().getDomain())) continue;
                rule.setIgnore(false);
                List<JMXAttributeDefinitionDO> attributes = rule.getJmxAttributeDefinitionDOs();
                if (null == attributes) continue;
                for (JMXAttributeDefinitionDO attribute : attributes) {
                    attribute.setIgnore(false);
                }
            }
        }
        finally {
            this.unlock();
        }
    }

    /**
     * A malformed pattern throws before anything is stored. The rule is cached before any server
     * is touched, so it stays cached even when attaching the listener to a server fails with
     * InstanceNotFoundException.
     */
    private void addJMXMetricRule(JMXMetricRule ruleToAdd) throws MalformedObjectNameException {
        ObjectName on;
        String mBeanPattern = ruleToAdd.getMbeanQuery().getMbeanPattern();
        // getDomain also checks part of the pattern's syntax and can throw
        // MalformedObjectNameException here.
        String domain = this.getDomain(mBeanPattern);
        // WebSpherePMI patterns are rewritten so each property value is quoted; for example
        // WebSpherePMI:path0=a:b becomes WebSpherePMI:path0="a:b", whose ':' inside the value the
        // ObjectName constructor rejects when unquoted.
        if ("WebSpherePMI".equals(domain)) {
            String quoted = this.quote(mBeanPattern);
            on = new ObjectName(quoted);
        } else {
            on = new ObjectName(mBeanPattern);
        }
        this.metricRulesCache.put(ruleToAdd.getId(), this.jmxRuleFactory.getJMXMetricRuleDO(ruleToAdd, on));
        logger.info("Added new JMX Rule [" + ruleToAdd + "]");
        Set<MBeanServer> servers = (Set) this.jmxDomainsFinder.getDomainMapping().get(domain);
        if (null != servers && !servers.isEmpty()) {
            for (MBeanServer server : servers) {
                try {
                    MBeanServerNotificationFilter notificationFilter;
                    // A server that is already listening only needs the new name enabled on its
                    // existing filter.
                    if (this.mbeanServers.containsKey(server)) {
                        notificationFilter = this.mbeanServers.get(server);
                        notificationFilter.enableObjectName(on);
                        logger.traceParams("Enabled notification for object name : {} registered on server : {}", new Object[]{on, server});
                        continue;
                    }
                    notificationFilter = new MBeanServerNotificationFilter();
                    notificationFilter.enableObjectName(on);
                    logger.traceParams("Enabled notification for object name : {} registered on server : {}", new Object[]{on, server});
                    // The listener is registered on the MBeanServerDelegate, which emits
                    // registration and unregistration notifications, and the filter decides which
                    // of them reach the listener.
                    server.addNotificationListener(MBeanServerDelegate.DELEGATE_NAME, this.notificationListener, notificationFilter, null);
                    // The filter is recorded only after the listener is attached, so a server that
                    // threw is tried again by a later rule for the same domain.
                    this.mbeanServers.put(server, notificationFilter);
                    logger.info("Added notification listener to server : " + server);
                    continue;
                }
                catch (InstanceNotFoundException e) {
                    logger.warn("Instance not found for server : " + server, e);
                }
            }
        } else {
            logger.debugParams("No mbean servers exist for domain {} to add notification listener.", new Object[]{domain});
        }
    }

    /**
     * The anonymous listener keeps registeredMBeans in step with registration and unregistration
     * notifications. It ignores other notification types, and it logs and drops a notification
     * that carries no MBean name.
     */
    private NotificationListener getNotificationListener() {
        return new NotificationListener(){

            @Override
            public void handleNotification(Notification notification, Object handback) {
                MBeanServerNotification mBeanServerNotification = (MBeanServerNotification)notification;
                if (mBeanServerNotification.getMBeanName() == null) {
                    JMXMetricRepository.logger.trace("Object name that caused the notification found null.");
                    return;
                }
                String objectName = String.valueOf(mBeanServerNotification.getMBeanName());
                if ("JMX.mbean.registered".equals(notification.getType())) {
                    JMXMetricRepository.this.registeredMBeans.put(objectName, false);
                    logger.info("Mbean " + objectName + " is registered");
                } else if ("JMX.mbean.unregistered".equals(notification.getType())) {
                    JMXMetricRepository.this.registeredMBeans.remove(objectName);
                    logger.info("Mbean " + objectName + " is unregistered");
                }
            }
        };
    }

    // Extracts the domain part (text before the first ':') of an object name pattern.
    private String getDomain(String name) throws MalformedObjectNameException {
        // Scans up to the first ':', and returns the whole string when there is none. An '='
        // before any ':' is kept but must be followed by a later ':', and a newline before the ':'
        // throws. For example "d*:type=x" returns "d*", "x=y:z" returns "x=y", and "a=b" throws
        // "Domain part must be specified".
        StringBuilder sb = new StringBuilder();
        char[] name_chars = name.toCharArray();
        int len = name_chars.length;
        int index = 0;
        while (index < len) {
            char c;
            switch (c = name_chars[index]) {
                case '*': 
                case '?': {
                    ++index;
                    break;
                }
                case ':': {
                    return sb.toString();
                }
                case '=': {
                    int i = ++index;
                    while (i < len && name_chars[i++] != ':') {
                        if (i == len) {
                            throw new MalformedObjectNameException("Domain part must be specified");
                        }
                    }
                    break;
                }
                case '\n': {
                    throw new MalformedObjectNameException("Invalid character '\\n' in domain name");
                }
                default: {
                    ++index;
                }
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Strips one pair of surrounding double quotes and leaves escapes inside untouched; for
     * example "\"ab\"" gives ab, while a lone quote or an unquoted string comes back unchanged.
     */
    public static String unquote(String q) {
        int len = q.length();
        if (len >= 2 && q.charAt(0) == '\"' && q.charAt(len - 1) == '\"') {
            return q.substring(1, len - 1);
        }
        return q;
    }

    // Rebuilds the object name pattern with every unquoted property value wrapped in double quotes.
    private String quote(String name) throws MalformedObjectNameException {
        // Builds the result in sb while checking syntax. The first loop copies the domain and its
        // ':'. The second loop handles one property per pass: it copies the key and '=', then the
        // value (adding quotes unless it is already quoted), then any comma that follows.
        StringBuilder sb = new StringBuilder();
        char[] name_chars = name.toCharArray();
        int len = name_chars.length;
        int index = 0;
        int _domain_length = 0;
        // Copies domain characters; on ':' it appends the colon and leaves for the property part
        // with index just past it.
        outer: while (index < len) {
            char c;
            switch (c = name_chars[index]) {
                case '*': 
                case '?': {
                    ++index;
                    break;
                }
                case ':': {
                    _domain_length = index++;
                    sb.append(c);
                    break outer;
                }
                case '=': {
                    int i = ++index;
                    while (i < len && name_chars[i++] != ':') {
                        if (i == len) {
                            throw new MalformedObjectNameException("Domain part must be specified");
                        }
                    }
                    break;
                }
                case '\n': {
                    throw new MalformedObjectNameException("Invalid character '\\n' in domain name");
                }
                default: {
                    ++index;
                    break;
                }
            }
            sb.append(c);
        }
        // No ':' at all, or nothing after it, leaves an empty property list.
        if (index == len) {
            throw new MalformedObjectNameException("Key properties cannot be empty");
        }
        int property_index = 0;
        boolean _property_list_pattern = false;
        boolean _property_value_pattern = false;
        while (index < len) {
            char c = name_chars[index];
            // A lone '*' makes the list a pattern. It is copied unquoted, may appear only once,
            // and must end the name or be followed by a comma, so d:k=v,* becomes d:k="v",*.
            if (c == '*') {
                if (_property_list_pattern) {
                    throw new MalformedObjectNameException("Cannot have several '*' characters in pattern property list");
                }
                _property_list_pattern = true;
                if (++index < len && name_chars[index] != ',') {
                    throw new MalformedObjectNameException("Invalid character found after '*': end of name or ',' expected");
                }
                if (index == len) {
                    sb.append(c);
                    break;
                }
                ++index;
                sb.append(c);
                continue;
            }
            int in_index = index;
            int key_index = in_index;
            if (name_chars[in_index] == '=') {
                throw new MalformedObjectNameException("Invalid key (empty)");
            }
            // Copies the key up to '=', rejecting '*', ',', ':', '?' and newline inside a key.
            while (in_index < len && (c = name_chars[in_index++]) != '=') {
                switch (c) {
                    case '*': 
                    case ',': 
                    case ':': 
                    case '?': 
                    case '\n': {
                        String ichar = c == '\n' ? "\\n" : c + "";
                        throw new MalformedObjectNameException("Invalid character '" + ichar + "' in key part of property");
                    }
                }
                sb.append(c);
            }
            if (name_chars[in_index - 1] == '=') {
                sb.append("=");
            }
            // Reaching this means the key ran to the end of the name without an '='.
            if (name_chars[in_index - 1] != '=') {
                throw new MalformedObjectNameException("Unterminated key property part");
            }
            int value_index = in_index;
            int key_length = value_index - key_index - 1;
            boolean value_pattern = false;
            boolean quoted_value = false;
            // A value that is already quoted is copied with its quotes and escapes kept. Each
            // escape must be one of \\, \", n, * or ?, and a closing quote must exist.
            if (in_index < len && name_chars[in_index] == '\"') {
                quoted_value = true;
                sb.append('\"');
                while (++in_index < len && (c = name_chars[in_index]) != '\"') {
                    if (c == '\\') {
                        sb.append(c);
                        if (++in_index == len) {
                            throw new MalformedObjectNameException("Unterminated quoted value");
                        }
                        switch (c = name_chars[in_index]) {
                            case '\\': 
                            case '\"': 
                            case 'n': 
                            case '*': 
                            case '?': {
                                break;
                            }
                            default: {
                                throw new MalformedObjectNameException("Invalid escape sequence '\\" + c + "' in quoted value");
                            }
                        }
                    } else {
                        if (c == '\n') {
                            throw new MalformedObjectNameException("Newline in quoted value");
                        }
                        switch (c) {
                            case '*': 
                            case '?': {
                                value_pattern = true;
                            }
                        }
                    }
                    sb.append(c);
                }
                if (in_index == len) {
                    throw new MalformedObjectNameException("Unterminated quoted value");
                }
                int value_length = ++in_index - value_index;
                sb.append('\"');
                if (in_index < len && name_chars[in_index] == ',') {
                    sb.append(name_chars[in_index]);
                }
            } else {
                // An unquoted value is copied up to the next comma or the end of the name, inside
                // added quotes, so d:k=v,j=w becomes d:k="v",j="w".
                sb.append('\"');
                while (in_index < len && (c = name_chars[in_index]) != ',') {
                    switch (c) {
                        case '*': 
                        case '?': {
                            value_pattern = true;
                            ++in_index;
                            break;
                        }
                        default: {
                            ++in_index;
                        }
                    }
                    int value_length = in_index - value_index;
                    sb.append(c);
                }
                if (in_index <= len) {
                    sb.append('\"');
                }
                if (in_index < len && name_chars[in_index] == ',') {
                    sb.append(name_chars[in_index]);
                }
            }
            // Exactly one character left after a value is rejected: for an unquoted value that
            // character is a trailing comma, as in d:k=v, and for a quoted value it is a stray
            // character after the closing quote.
            if (in_index == len - 1) {
                if (quoted_value) {
                    throw new MalformedObjectNameException("Invalid ending character `" + name_chars[in_index] + "'");
                }
                throw new MalformedObjectNameException("Invalid ending comma");
            }
            // Steps past the comma already appended; past the end of the name this ends the loop.
            index = ++in_index;
        }
        return sb.toString();
    }

    /**
     * Recursive glob match of s from si against p from pi: '?' consumes one character, and other
     * characters must match exactly. A '*' that ends the pattern succeeds at once; otherwise the
     * rest of the pattern is retried from each later position of s. The match succeeds only if all
     * of s is used; for "abc" against "a*c", the rest "c" fails at b and then matches at c.
     */
    private boolean wildmatch(char[] s, char[] p, int si, int pi) {
        int slen = s.length;
        int plen = p.length;
        while (pi < plen) {
            char c = p[pi++];
            if (c == '?') {
                if (++si <= slen) continue;
                return false;
            }
            if (c == '*') {
                block10: {
                    if (pi >= plen) {
                        return true;
                    }
                    while (!this.wildmatch(s, p, si, pi)) {
                        if (++si < slen) continue;
                        break block10;
                    }
                    return true;
                }
                return false;
            }
            if (si < slen && c == s[si++]) continue;
            return false;
        }
        return si == slen;
    }

    /**
     * Uses the wildcard match when either name is a domain pattern, always treating the second
     * argument's domain as the pattern; otherwise the domains must be equal.
     */
    private boolean matchDomains(ObjectName toMatch, ObjectName pattern) {
        String domainToMatch = toMatch.getDomain();
        String domainPattern = pattern.getDomain();
        if (toMatch.isDomainPattern() || pattern.isDomainPattern()) {
            return this.wildmatch(domainToMatch.toCharArray(), domainPattern.toCharArray(), 0, 0);
        }
        return domainPattern.equals(domainToMatch);
    }

    /**
     * Each key of the pattern must exist in toMatch with a value that wildcard-matches once one
     * pair of surrounding quotes is stripped from each side; extra keys in toMatch are allowed.
     * For example d:type=Thread* matches d:type="ThreadPool",id=1.
     */
    private boolean doMatch(ObjectName toMatch, ObjectName pattern) {
        boolean domainsMatched = this.matchDomains(toMatch, pattern);
        if (domainsMatched) {
            Map<String, String> patternProps = pattern.getKeyPropertyList();
            Map<String, String> toMatchProps = toMatch.getKeyPropertyList();
            for (Map.Entry<String, String> patternPropEntry : patternProps.entrySet()) {
                String valueToMatch = toMatchProps.get(patternPropEntry.getKey());
                if (null == valueToMatch) {
                    return false;
                }
                if (this.wildmatch(JMXMetricRepository.unquote(valueToMatch).toCharArray(), JMXMetricRepository.unquote(patternPropEntry.getValue()).toCharArray(), 0, 0)) continue;
                return false;
            }
            return true;
        }
        return false;
    }

}
