/*
 * Decides which classes and methods are left out of bytecode instrumentation, combining a fixed
 * list of JVM and agent package prefixes with exceptions and exclusions built in the constructor
 * or read from the service configuration XML. The prefix list is static and shared by all
 * instances. Four per-instance lists hold custom excludes, overridable excludes, overrides of
 * those, and overrides of the system excludes. The constructor and setSystemExcludesFromConfigXML
 * fill the lists through overrideSystemExclude, addExcludeOverride and direct adds; excludeClass
 * and excludeSpecificMethod then read them for each class or method asked about. Class names are
 * compared in slash form, such as java/util/List.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.appdynamics.org.w3c.dom.Element;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.log.BCTLoggerUtil;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.CustomExclude;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ExcludeOverride;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.OverridableExclude;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.SystemExcludeOverride;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;
import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.xml.XMLParseUtility;

import java.util.ArrayList;
import java.util.List;

public class SystemExcludeManager implements ISystemExcludeManager
{
    // XML tags or values
    public static final String BCI_PROCESSING_EXCLUDES = "bci-processing-excludes";
    /**
     * Element names read by readExcludesfromConfig: override-system-exclude and custom-exclude
     * under bci-processing-excludes, and exclude-override and overridable-exclude under
     * overridable-exclude-definition.
     */
    public static final String OVERRIDE_SYSTEM_EXCLUDE = "override-system-exclude";
    public static final String CUSTOM_EXCLUDE = "custom-exclude";
    private static final String OVERRIDABLE_EXCLUDE_DEFINITION = "overridable-exclude-definition";
    private static final String EXCLUDE_OVERRIDE = "exclude-override";
    private static final String OVERRIDABLE_EXCLUDE = "overridable-exclude";
    
    /**
     * Attribute names that convertNode reads from each of those elements to build one
     * StringMatchBoot.
     */
    public static final String FILTER_TYPE = "filter-type";
    public static final String FILTER_VALUE = "filter-value";
    public static final String INVERSE = "inverse";
    public static final String ENABLED = "enabled";
    
    /**
     * Name of the child elements of a custom-exclude that each give one method pattern;
     * getMethodExcludes reads them.
     */
    public static final String METHOD_EXCLUDE = "method";

    /* Class Prefixes to Exclude */
    
    // JDK core classes
    public static final String JDK_JAVA_PREFIX = "java/";
    public static final String JDK_SUN_PREFIX = "sun/";
    public static final String JDK_COM_SUN_PREFIX = "com/sun/";
    
    // Java extension classes
    public static final String JAVAX_PREFIX = "javax/";
    public static final String JAKARTA_PREFIX = "jakarta/";
    
    /**
     * The dbagent and bciengine init prefixes below lie under this one, so they are only
     * instrumented because the constructor registers system exclude overrides for them.
     */
    public static final String COM_SINGULARITY_AGENT_PREFIX = "com/fenvetra/ee";
    public static final String COM_SINGULARITY_DBAGENT_PREFIX = "com/fenvetra/ee/agent/dbagent";
    public static final String COM_SINGULARITY_BCIENGINE_INIT_PREFIX = "com/fenvetra/ee/agent/appagent/services/bciengine/init";
    public static final String COM_SINGULARITY_PREFIX = "com/fenvetra/";
    
    public static final String JROCKIT_PREFIX = "jrockit/";
    public static final String COM_BEA_JROCKIT_PREFIX = "com/bea/jrockit/";
    
    public static final String COM_YOURKIT_PREFIX = "com/yourkit";
    
    /* Classes under system prefixes that are nevertheless instrumented */

    public static final String JERSEY_IMPL_CLASSES = "com/sun/jersey";
    public static final String SUN_JMS_MESSAGING_PKG = "com/sun/messaging";
    public static final String SUN_JAX_WS_SERVLET = "com/sun/enterprise/webservice/JAXWSServlet";
    public static final String JAVA_CONCURRENT_FUTURETASK="java/util/concurrent/FutureTask$Sync";
    public static final String JAVA_SERVLET_REQUEST_WRAPPER = "javax/servlet/ServletRequestWrapper";
    public static final String JAVA_HTTP_SERVLET_REQUEST_WRAPPER = "javax/servlet/http/HttpServletRequestWrapper";
    public static final String JAKARTA_SERVLET_REQUEST_WRAPPER = "jakarta/servlet/ServletRequestWrapper";
    public static final String JAKARTA_HTTP_SERVLET_REQUEST_WRAPPER = "jakarta/servlet/http/HttpServletRequestWrapper";
    public static final String STREAM_REMOTE_CALL = "sun.rmi.transport.StreamRemoteCall";
    public static final String JAVA_CONCURRENT_RECURSIVETASK = "java/util/concurrent/RecursiveTask";
    
    //Cisco
    public static final String ARGENTO_CLASSES ="com/cisco/argento";
    public static final String MT_AGENT_CLASSES ="com/cisco/mtagent";
    public static final String SUN_LDAP_ENUMERATION = "com/sun/jndi/ldap/LdapNamingEnumeration";
    

    /**
     * Filled once by the static block and shared by every instance. The overridden add returns
     * false and leaves the list unchanged when an equal entry is already present, so a prefix is
     * never stored twice.
     */
    private static List<String> systemClassesPrefix = new ArrayList<String>() {
        @Override
        public boolean add(String o) {
            return !contains(o) && super.add(o);
        }
    };
    
    /**
     * Order does not change excludeClass results, because a match on any prefix leads to the same
     * check of all overrides against the whole class name.
     */
    static 
    {
        systemClassesPrefix.add(JDK_JAVA_PREFIX);
        systemClassesPrefix.add(JDK_SUN_PREFIX);
        systemClassesPrefix.add(JDK_COM_SUN_PREFIX);
        
        systemClassesPrefix.add(JAVAX_PREFIX);
        systemClassesPrefix.add(JAKARTA_PREFIX);
        
        systemClassesPrefix.add(COM_SINGULARITY_AGENT_PREFIX);
        
        // JROCKIT specific
        systemClassesPrefix.add(JROCKIT_PREFIX);
        systemClassesPrefix.add(COM_BEA_JROCKIT_PREFIX);
        
        systemClassesPrefix.add(COM_YOURKIT_PREFIX);
        
        // Cisco
        systemClassesPrefix.add(ARGENTO_CLASSES);
        systemClassesPrefix.add(MT_AGENT_CLASSES);
    }
    
    /**
     * Read first by excludeClass for whole-class excludes and by excludeSpecificMethod for
     * per-method excludes. Like the other lists here, add drops an element equal to one already
     * stored, so repeated registrations do not stack.
     */
    private final List<CustomExclude> customExcludes = new ArrayList<CustomExclude>() {
        @Override
        public boolean add(CustomExclude o) {
            return !contains(o) && super.add(o);
        }
    };
    /**
     * Consulted by excludeClass only for classes under no system prefix; a match excludes the
     * class unless an entry of excludeOverrides also matches.
     */
    private final List<OverridableExclude> overridableExcludes = new ArrayList<OverridableExclude>() {
        @Override
        public boolean add(OverridableExclude o) {
            return !contains(o) && super.add(o);
        }
    };
    /**
     * Filled by addExcludeOverride; these entries only matter for classes that an overridable
     * exclude has matched.
     */
    private final List<ExcludeOverride> excludeOverrides = new ArrayList<ExcludeOverride>() {
        @Override
        public boolean add(ExcludeOverride o) {
            return !contains(o) && super.add(o);
        }
    };
    /**
     * Holds only overrides whose pattern passed isSystemExcludePackage in overrideSystemExclude;
     * read by excludeClass and isOverrideSystemExclude.
     */
    private final List<SystemExcludeOverride> systemExcludeOverrides = new ArrayList<SystemExcludeOverride>() {
        @Override
        public boolean add(SystemExcludeOverride o) {
            return !contains(o) && super.add(o);
        }
    };

    /**
     * Every built-in override goes through overrideSystemExclude, so it is stored and logged only
     * if its pattern lies under one of the six prefixes that isSystemExcludePackage checks.
     */
    public SystemExcludeManager()
    {
        // Include some classes from system packages that are normally excluded

        // Sun Jersey
        overrideSystemExclude(createStartsWithExcludeOverride(JERSEY_IMPL_CLASSES));
        // Sun JMS
        overrideSystemExclude(createStartsWithExcludeOverride(SUN_JMS_MESSAGING_PKG));

        // include sun jax-ws endpoint (invoker of the webservices)
        overrideSystemExclude(createEqualsClassExcludeOverride(SUN_JAX_WS_SERVLET));

        // java.util.concurrent.FutureTask$Sync
        overrideSystemExclude(createEqualsClassExcludeOverride(JAVA_CONCURRENT_FUTURETASK));

        //java servlet wrapper
        overrideSystemExclude(createEqualsClassExcludeOverride(JAVA_SERVLET_REQUEST_WRAPPER));
        overrideSystemExclude(createEqualsClassExcludeOverride(JAVA_HTTP_SERVLET_REQUEST_WRAPPER));

        //jakarta servlet wrapper
        overrideSystemExclude(createEqualsClassExcludeOverride(JAKARTA_SERVLET_REQUEST_WRAPPER));
        overrideSystemExclude(createEqualsClassExcludeOverride(JAKARTA_HTTP_SERVLET_REQUEST_WRAPPER));

        // Agent bciengine init classes
        overrideSystemExclude(createStartsWithExcludeOverride(COM_SINGULARITY_BCIENGINE_INIT_PREFIX));
        
        // Fork Join Tasks , RecursiveTask
        overrideSystemExclude(createStartsWithExcludeOverride(JAVA_CONCURRENT_RECURSIVETASK));
        
        //Allow BCI on DB Proxy
        overrideSystemExclude(createStartsWithExcludeOverride(COM_SINGULARITY_DBAGENT_PREFIX));
        
        overrideSystemExclude(createStartsWithExcludeOverride("com/sun/j2ee/blueprints"));
        overrideSystemExclude(createStartsWithExcludeOverride("com/sun/javaee/blueprints"));
        
        overrideSystemExclude(createEqualsClassExcludeOverride(SUN_LDAP_ENUMERATION));
        overrideSystemExclude(createEqualsClassExcludeOverride("com/sun/jndi/ldap/LdapClient"));
        overrideSystemExclude(createEqualsClassExcludeOverride("com/sun/jndi/ldap/LdapClientFactory"));
        overrideSystemExclude(createEqualsClassExcludeOverride("javax/mail/Transport"));
        
        // These three are built with names already in slash form, so they skip
        // transformDotToSlash, which would not change them anyway.
        overrideSystemExclude(new SystemExcludeOverride(new StringMatchBoot(StringMatchBootType.EQUALS, "java/net/Socket")));
        overrideSystemExclude(new SystemExcludeOverride(new StringMatchBoot(StringMatchBootType.EQUALS, "java/mail/SocketInputStream")));
        overrideSystemExclude(new SystemExcludeOverride(new StringMatchBoot(StringMatchBootType.EQUALS, "java/mail/SocketOutputStream")));
        
        // STREAM_REMOTE_CALL is in dot form; createEqualsClassExcludeOverride turns it into
        // sun/rmi/transport/StreamRemoteCall, which starts with sun/ and so passes the prefix
        // check in overrideSystemExclude.
        overrideSystemExclude(createEqualsClassExcludeOverride(STREAM_REMOTE_CALL));
        // Log the excluded system prefixes
        for(int i=0;i<systemClassesPrefix.size();i++ ){
        	String prefix = systemClassesPrefix.get(i) ;
        	
        	if(!prefix.equals(COM_SINGULARITY_PREFIX)){
        	 BCTLoggerUtil.excludeSystemClass(prefix);
        	}
        }
        
        
    }

    /**
     * Builds a STARTSWITH match, so the override covers a whole package: com/sun/jersey also
     * matches com/sun/jersey/spi/container/ContainerRequest.
     */
    private static SystemExcludeOverride createStartsWithExcludeOverride(String className)
    {
        return new SystemExcludeOverride(new StringMatchBoot(StringMatchBootType.STARTSWITH, transformDotToSlash(className)));
    }

    /**
     * Builds an EQUALS match, so the override gives back only the one named class and not others
     * in its package.
     */
    private static SystemExcludeOverride createEqualsClassExcludeOverride(String className)
    {
        return new SystemExcludeOverride(new StringMatchBoot(StringMatchBootType.EQUALS, transformDotToSlash(className)));
    }

    /**
     * Dotted names such as java.util.List become java/util/List, the form used by JVM internal
     * class names; names already in slash form come back unchanged.
     */
    private static String transformDotToSlash(String in)
    {
        return in.replace('.', '/');
    }

    /**
     * Check whether the given class matches with system class prefixes or not.
     */
    @Override
    public boolean isSystemExcludePackage(String className)
    {
   	
    	// Converting first lets callers pass dotted or slash names: com.sun.jersey.Foo becomes
    	// com/sun/jersey/Foo and matches com/sun/. Only these six prefixes count, not every entry
    	// of systemClassesPrefix, so overrideSystemExclude rejects a pattern that lies only under
    	// the other entries.
    	className = transformDotToSlash(className);
        return  className.startsWith(JDK_COM_SUN_PREFIX) ||
        		className.startsWith(JAVAX_PREFIX) ||
        		className.startsWith(JAKARTA_PREFIX) ||
                className.startsWith(JDK_SUN_PREFIX) ||
                className.startsWith(JDK_JAVA_PREFIX) ||
                className.startsWith(COM_SINGULARITY_AGENT_PREFIX)   ;
                
    }

    @Override
    public void setSystemExcludesFromConfigXML(IServiceConfigData configData)
    {
        // Entries read from the XML are added to those the constructor registered; nothing is
        // cleared first.
        readExcludesfromConfig(configData);
    }

    /**
     * Add the given package prefix to system exclude overrides list.
     * Only applied when the pattern lies in a system exclude package.
     */
    @Override
    public synchronized void overrideSystemExclude(SystemExcludeOverride systemExcludeOverride)
    {
        // The prefix test is run on the match pattern, not on a class name; an override whose
        // pattern fails it is dropped without logging.
        final String matchPattern = systemExcludeOverride.getExcludeDefinition().getMatchPattern();
        if (isSystemExcludePackage(matchPattern))
        {
            BCTLoggerUtil.includeSystemClass(systemExcludeOverride.toString());
            systemExcludeOverrides.add(systemExcludeOverride);
        }
    }

    public synchronized void addExcludeOverride(ExcludeOverride excludeOverride)
    {
        BCTLoggerUtil.println("Add Override for OverridableExclude: " + excludeOverride.toString());
        // Unlike overrideSystemExclude, no prefix check is applied here, so any pattern is stored.
        excludeOverrides.add(excludeOverride);
    }

    @Override
    public synchronized void removeSystemExcludeOverride(SystemExcludeOverride systemExcludeOverride)
    {
        // ArrayList.remove uses equals, so an equal override built separately removes the stored
        // one.
        systemExcludeOverrides.remove(systemExcludeOverride);
    }

    @Override
    public synchronized void addCustomExclude(final CustomExclude customExclude)
    {
        BCTLoggerUtil.excludeCustomClass("Excluding custom classes\t" + customExclude.toString());
        // Stored even when it excludes only specific methods; excludeClass skips those and
        // excludeSpecificMethod uses them.
        customExcludes.add(customExclude);
    }

    @Override
    public synchronized void removeCustomExclude(CustomExclude customExclude)
    {
        BCTLoggerUtil.excludeCustomClass("Remove excluding custom classes\t" + customExclude.toString());
        customExcludes.remove(customExclude);
    }

    /**
     * The algorithm to exclude/include classes is as follows:
     * 1. If className matches a custom exclude that does not exclude specific methods, exclude the class.
     * 2. If className matches a system class prefix, exclude it unless a system exclude override matches.
     * 3. If className matches an overridable exclude, exclude it unless an exclude override matches.
     * 4. Otherwise the class is not excluded.
     * @param loader used only for logging
     */
    @Override
    public boolean excludeClass(String className, ClassLoader loader)
    {
        // Step 1: a custom exclude that carries method patterns does not exclude the whole class
        // here; excludeSpecificMethod handles it per method.
        for (int i = 0; i < customExcludes.size(); i++)
        {
            final CustomExclude customExclude = customExcludes.get(i);
            if (customExclude.getExcludeDefinition().matchString(className) && !customExclude.isExcludingSpecificMethods())
            {
                return true;
            }
        }
        // Step 2: a class under any system prefix gets its answer here, and the overridable
        // excludes below are never reached for it. Example: com/sun/jersey/api/Client starts with
        // com/sun/ and the STARTSWITH override com/sun/jersey matches, so the method returns
        // false; com/sun/xml/Parser matches no override and returns true.
        for (int j = 0; j < systemClassesPrefix.size(); j++) {
        	String systemClassPrefix = systemClassesPrefix.get(j);
            if (className.startsWith(systemClassPrefix))
            {
                // Each override is tested against the full class name, not against the prefix that
                // matched, so any stored override can give back a class under any system prefix.
                for (int i = 0; i < systemExcludeOverrides.size(); i++) {
                    final SystemExcludeOverride excludeOverride = systemExcludeOverrides.get(i);
                    if (excludeOverride.getExcludeDefinition().matchString(className))
                    {
                        BCTLoggerUtil.includeSystemClass(className + TransformationRuleEngine.getClassLoaderString(loader));
                        return false;
                    }
                }
                
                if (!className.contains(COM_SINGULARITY_AGENT_PREFIX)) {
                    // make use of system activitiy here if you want to keep track of
                    // classes that are being excluded.
                }

                return true;
            }
        }

        // Step 3 runs only for classes under no system prefix: the first overridable exclude that
        // matches excludes the class unless some exclude override matches it too.
        for (int i = 0; i < overridableExcludes.size(); i++)
        {
            final OverridableExclude exclude = overridableExcludes.get(i);
            if (exclude.getExcludeDefinition().matchString(className))
            {
                for (int j = 0; j < excludeOverrides.size(); j++)
                {
                    final ExcludeOverride override = excludeOverrides.get(j);
                    if (override.getExcludeDefinition().matchString(className))
                    {
                        
                        BCTLoggerUtil.println("Including class [" + className + TransformationRuleEngine.getClassLoaderString(loader) + "]");
                        return false;
                    }
                }

                return true;
            }
        }

        // No rule matched, so the class is instrumented.
        return false;
    }

    /**
     * Checks whether a particular method in a class is excluded
     * @param className the name of the class
     * @param methodName the name/signature of the method
     * @return true, if the method is custom method excluded from instrumentation.
     */
    @Override
    public boolean excludeSpecificMethod(String className, String methodName)
    {
        boolean bReturn = false;
        // Only custom excludes that carry method patterns count here; the first one that matches
        // both the class and the method ends the search.
        for (int i = 0; i < customExcludes.size(); i++)
        {
            final CustomExclude customExclude = customExcludes.get(i);
            if (customExclude.getExcludeDefinition().matchString(className) && customExclude.isExcludingSpecificMethods()
                    && customExclude.isMethodExcluded(methodName))
            {
                bReturn = true;
                break;
            }
        }
        return bReturn;
    }

    /**
     * Parse exclusions from the given IServiceConfigData.
     */
    private void readExcludesfromConfig(IServiceConfigData serviceConfig)
    {
        // When the config element is null, both sections below are skipped and no list changes.
        Element configElement = (Element) serviceConfig.getConfigElement();

        // bci processing definitions for overriding exclude packages
        Element bciEngineElement = null;
        if (configElement != null)
        {
            bciEngineElement = XMLParseUtility.getFirstDirectChildUnderWithName(configElement, BCI_PROCESSING_EXCLUDES);
        }
        if (bciEngineElement != null)
        {
            // Take system excluded overrides
            List<Element> overrideElements = XMLParseUtility.getListOfDirectSiblingsUnderWithName(bciEngineElement, OVERRIDE_SYSTEM_EXCLUDE);

            for (Element overrideElement : overrideElements)
            {
                overrideSystemExclude(new SystemExcludeOverride(convertNode(overrideElement)));
            }

            // Take custom excludes
            List<Element> customExcludeElements = XMLParseUtility.getListOfDirectSiblingsUnderWithName(bciEngineElement, CUSTOM_EXCLUDE);

            for (Element excludeElement : customExcludeElements)
            {
                // The method patterns are attached before the exclude is stored, so excludeClass
                // and excludeSpecificMethod see them from the start.
                CustomExclude customExclude = new CustomExclude(convertNode(excludeElement));
                BCTLoggerUtil.excludeCustomClass("Remove excluding custom classes\t" + customExclude.toString());
                getMethodExcludes(excludeElement, customExclude);
                // Added straight to the list rather than through addCustomExclude; the list's add
                // still drops an entry equal to one already stored.
                customExcludes.add(customExclude);
            }
        }

        // overridable exclude definitions and their overrides
        Element overridableExcludeDefinitionElement = null;
        if (configElement != null)
        {
            overridableExcludeDefinitionElement = XMLParseUtility.getFirstDirectChildUnderWithName(configElement,
                    OVERRIDABLE_EXCLUDE_DEFINITION);

        }
        if(overridableExcludeDefinitionElement!=null)
        {
            // Adds the valid exclude overrides
            List<Element> excludeOverrideElements = XMLParseUtility.getListOfDirectSiblingsUnderWithName(
                    overridableExcludeDefinitionElement, EXCLUDE_OVERRIDE);

            // Overrides are read before the excludes they undo, but the order does not affect
            // results, because excludeClass reads both lists only when it is called.
            for (Element excludeOverrideElement : excludeOverrideElements)
            {
                addExcludeOverride(new ExcludeOverride(convertNode(excludeOverrideElement)));
            }

            // Take overridable excludes
            List<Element> overridableExcludeElements = XMLParseUtility.getListOfDirectSiblingsUnderWithName(overridableExcludeDefinitionElement,
                    OVERRIDABLE_EXCLUDE);

            for (Element excludeElement : overridableExcludeElements)
            {
                OverridableExclude overridableExclude = new OverridableExclude(convertNode(excludeElement));
                BCTLoggerUtil.excludeCustomClass("Remove excluding overridable classes\t" + overridableExclude.toString());

                overridableExcludes.add(overridableExclude);
            }
        }
    }

    /**
     * Read methods exclude definition from custom exclude configuration element
     * and adds them to the CustomExclude
     * @param excludeElement Custom exclude configuration element
     * @param customExclude the CustomExclude to add method excludes.
     */
    private void getMethodExcludes(Element excludeElement, CustomExclude customExclude)
    {
        List<Element> methodExcludeElements = XMLParseUtility.getListOfDirectSiblingsUnderWithName(excludeElement, METHOD_EXCLUDE);
        // A null or empty list leaves the custom exclude without method patterns.
        if (methodExcludeElements != null)
        {
            for (Element methodElement : methodExcludeElements)
            {
                StringMatchBoot stringMatch = convertNode(methodElement);
                customExclude.defineMethodStringMatch(stringMatch);
            }
        }
    }

    /**
     * Construct a dto from the given XML configuration element.
     */
    public static StringMatchBoot convertNode(Element element) throws IllegalArgumentException
    {
        // The attribute map is fetched separately for each of the three attributes; a missing
        // attribute yields null.
        String filterType = (String) XMLParseUtility.getAttributeMapForElement(element).get(FILTER_TYPE);
        String filterValue = (String) XMLParseUtility.getAttributeMapForElement(element).get(FILTER_VALUE);
        // A missing inverse attribute gives null, and Boolean.parseBoolean(null) is false, so
        // matches are not inverted by default; only the text true, in any letter case, inverts.
        boolean inverse = Boolean.parseBoolean((String) XMLParseUtility.getAttributeMapForElement(element).get(INVERSE));
        // filter-type is upper-cased with an English locale before valueOf, so startswith becomes
        // STARTSWITH whatever the JVM default locale is. A name that is not a constant of
        // StringMatchBootType makes valueOf throw IllegalArgumentException.
        StringMatchBootType matchType = StringMatchBootType.valueOf(StringOperations.toUppercaseEnglishLocale(filterType));
        return new StringMatchBoot(matchType, filterValue, inverse);
    }

	@Override
	public boolean isOverrideSystemExclude(SystemExcludeOverride excludeOverride) {
		
		// List.contains uses equals, so an equal override built elsewhere is reported as present.
		return systemExcludeOverrides.contains(excludeOverride);
	}

}
