package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.spring;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.ICastorMappingCache;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Learns Castor class-name to XML-name mappings by trapping descriptor registration, feeding the
 * shared mapping cache.
 */
public class CastorClassDescriptorResolverInterceptor extends AFastTrackedMethodInterceptor {

    /** Logger for CastorClassDescriptorResolverInterceptor */
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ws.CastorClassMapping");

    private final ICastorMappingCache castorMappingCache;

    public CastorClassDescriptorResolverInterceptor() {
        this(CastorMappingCache.getInstance());
    }

    public CastorClassDescriptorResolverInterceptor(ICastorMappingCache castorMappingCache) {
        this.castorMappingCache = castorMappingCache;
    }

    /**
     * @see AFastTrackedMethodInterceptor#onMethodBeginTracked(Object, String, String, Object[], int)
     */
    @Override
    @SuppressWarnings({"unchecked"})
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        try {
            // Dispatch is by method name only, so every intercepted method with one of these names
            // is handled the same way.
            if (methodName.equals("addDescriptors")) {
                // we trap this to capture the class type mapping
                if (paramValues != null && paramValues[0] != null) {
                    // paramValues[0] is the cache map.
                    // the key is the type, value is the ClassDescriptor
                    Map descMap = (Map) paramValues[0];
                    // Keys are cast to String; a non-String key throws and is logged by the outer
                    // catch, ending the loop for the remaining entries.
                    for (Object entry : descMap.entrySet()) {
                        Map.Entry mEntry = (Map.Entry) entry;
                        cacheEntry((String) mEntry.getKey(), mEntry.getValue());
                    }
                }
            } else if (methodName.equals(SpringWSConstants.SET_MAPPING_LOADER_METHOD)) {
                if (paramValues != null && paramValues[0] != null) {
                    // xmlmappingloader.
                    // this may be of implementation (XMLMappingLoader) which has
                    // an iterator, or of the interface which hase getter.
                    // reflectively find out which one if it is
                    Object method = ReflectionUtility.getMethodOrField(paramValues[0], "descriptorIterator()");
                    if (method != null) {
                        getDescriptorsWithIterator(paramValues[0]);
                    } else {
                        getDescriptorsWithGetter(paramValues[0]);
                    }
                }
            } else if (methodName.equals("addDescriptor")) {
                addDescriptor(paramValues);
            }
        } catch (Throwable t) {
            // Reflection errors marked as cached were already reported once, so they are not
            // logged again.
            if (t instanceof ReflectionException) {
                if (!((ReflectionException) t).isCached()) {
                    logger.error("Error", t);
                }
            } else {
                logger.error("Error", t);
            }
        }
        // No state is needed because shouldCallOnMethodEnd returns false.
        return null;
    }

    /**
     * @see AFastTrackedMethodInterceptor#onMethodEndTracked(Object, Object, String, String, Object[], Throwable, Object, int)
     */
    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {

    }

    /**
     * we are here if the mappingLoader is XMLMappingLoader and therefore we need to iterate through an iterator
     * to get the ClassDescriptor
     * @param mappingLoader
     * @throws ReflectionException
     */
    private void getDescriptorsWithIterator(Object mappingLoader) throws ReflectionException {
        // xmlmappingloader
        Iterator itr = (Iterator) ReflectionUtility.invokeSimpleGetter(mappingLoader, "descriptorIterator");
        // An exception for one descriptor aborts the rest of the iteration, since the whole call
        // sits in one try.
        while (itr.hasNext()) {
            // classdescriptorimpl
            Object classDescriptor = itr.next();
            String className = (String) ReflectionUtility.invokeSimpleGetterRecursive(classDescriptor, new String[]{"getJavaClass", "getName"});

            cacheEntry(className, classDescriptor);
        }
    }

    /**
     * we are here if the mappingLoader is AbstractMappingLoader and has a getDescriptors method
     * @param mappingLoader AbstractMappingLoader instance
     * @throws ReflectionException
     */
    @SuppressWarnings({"unchecked"})
    private void getDescriptorsWithGetter(Object mappingLoader) throws ReflectionException {
        // abstractmappingloader
        List descriptors = (List) ReflectionUtility.invokeSimpleGetter(mappingLoader, "getDescriptors");
        for (Object o : descriptors) {
            // classdescriptorimpl
            cacheEntry((String) ReflectionUtility.invokeSimpleGetterRecursive(o, new String[]{"getJavaClass", "getName"}), o);
        }

    }

    /**
     * we are here is mappingloader has the "addDescriptor" method e.g. XMLMappingLoader. here we have a string class name
     * mapping.
     * @param paramValues method parameters
     * @throws ReflectionException on reflection failure
     */
    private void addDescriptor(Object[] paramValues) throws ReflectionException {
        // Both the class name and the descriptor are required; incomplete calls are ignored
        // silently.
        if (paramValues == null || paramValues.length < 2 || paramValues[0] == null || paramValues[1] == null) {
            return;
        }
        // java class name mapping
        String lookupClassName = (String) paramValues[0];
        // xml desc
        Object xmlDesc = paramValues[1];
        cacheEntry(lookupClassName, xmlDesc);
    }

    /**
     * called when a destriptor entry is to be cached. Here we also deal with adding the qualified-name/class mapping too
     * @param lookupClassName the full class name
     * @param xmlDesc - castor xml class descriptor - this should imple XMLClassDescriptor
     * @throws ReflectionException on reflection failure
     */
    private boolean cacheEntry(String lookupClassName, Object xmlDesc) throws ReflectionException {
        // we dont really care abbout castor java classes. or if we already have this mapping. or if this is not an xml class descriptor
        if (lookupClassName.startsWith("org.exolab") || castorMappingCache.getCastorMapping(lookupClassName) != null) {
            return false;
        }
        // "abc:???"
        String xmlName = (String)ReflectionUtility.invokeSimpleGetter(xmlDesc, "getXMLName");
        // Descriptors that report no XML name cannot be mapped.
        if (xmlName == null) {
            return false;
        }
        // The namespace prefix is dropped, e.g. "ns1:Order" is stored as "Order".
        int i = xmlName.indexOf(':');
        if (i != -1) {
            xmlName = xmlName.substring(i+1);
        }
        return castorMappingCache.addCastorMapping(lookupClassName, xmlName);
    }

    /**
     * @see com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor#getInterceptorId()
     */
    @Override
    public int getInterceptorId() {
        return FastInterceptorClassRegistry.Id.CastorClassDescriptorResolverInterceptor.ordinal();
    }

    /**
     * @see com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor#getName()
     */
    @Override
    public String getName() {
        return "com.fenvetra.CastorClassDescriptorResolverInterceptor";
    }

    /**
     * @see com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor#getDescription()
     */
    public String getDescription() {
        return "data.castor.ClassDescriptor";
    }

    /**
     * @see com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor#shouldPassParamsToOnMethodBegin()
     */
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    /**
     * @see com.fenvetra.ee.agent.appagent.services.bciengine.AMethodInterceptor#shouldCallOnMethodEnd()
     */
    @Override
    public boolean shouldCallOnMethodEnd() {
        return false;
    }

    /**
     * @see com.fenvetra.ee.agent.appagent.services.bciengine.AMethodInterceptor#shouldPassReturnValueToOnMethodEnd()
     */
    public boolean shouldPassReturnValueToOnMethodEnd() {
        return false;
    }
}
