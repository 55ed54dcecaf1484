/*
 * Reports whether the parameters of a servlet request have already been parsed, by reading
 * internal state of known container request classes through reflection. The request handed in may
 * be a wrapper. If its exact class name is in the table of known classes it is used directly.
 * Otherwise the ServletRequest interface is resolved through the wrapper's class loader, and a
 * DeepDiveObjectFinder searches the wrapper for an inner object of a known class, caching the
 * field path per wrapper class. The matching tester then walks its chain of field reads and getter
 * calls on that object. A true answer or any thrown error is latched in the instance, so later
 * calls return at once.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.DeepDiveObjectFinder;
import com.fenvetra.ee.agent.util.reflect.IClassList;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.util.collections.AdaptableConcurrentHashMap;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicIntegerImpl;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;
import com.fenvetra.ee.util.spi.IAgentAtomicInteger;
import com.fenvetra.ee.util.string.StringOperations;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

class WrappedServletRequestParamSafetyTester
{
    /**
     * Parsed from the first element of each tester pair after upper-casing it, so FIELD and METHOD
     * are the only access kinds a chain can use.
     */
    private static enum AccessType
    {
        FIELD,
        METHOD;
    }
    
    /**
     * Holds a chain of {access type, name} pairs that are applied in order, each step starting
     * from the object the previous step produced.
     */
    private static class ParametersAlreadyParsedTester
    {
        protected String[][] accessTypeAndNames;
        
        ParametersAlreadyParsedTester(String[] ... accessTypeAndNames)
        {
            this.accessTypeAndNames=accessTypeAndNames;
        }
        
        /**
         * Walks the chain from the request; a null at any step ends the walk with false. For the
         * WebLogic entry, getRequestParameters() is called on the request, then the field
         * postParamsParsed is read from the object it returned.
         */
        public boolean paramsAlreadyParsed(Object servletRequest) throws ReflectionException
        {
            boolean bReturn=false;
            
            Object currentObject=servletRequest;
            
            for(String[] nextAccessTypeAndNamePair : accessTypeAndNames)
            {
                if(currentObject==null)
                {
                    break;
                }
                
                AccessType accessType=AccessType.valueOf(StringOperations.toUppercaseEnglishLocale
                    (nextAccessTypeAndNamePair[0]));
                
                if(accessType!=null)
                {
                    switch(accessType)
                    {
                        case FIELD:
                            currentObject=ReflectionUtility.getField(currentObject,
                                                                     nextAccessTypeAndNamePair[1]);
                            break;
                            
                        case METHOD:
                            currentObject=ReflectionUtility.invokeSimpleGetter(currentObject,
                                                                               nextAccessTypeAndNamePair[1]);
                            break;
                    }
                }
            }
            
            // A Boolean end value is returned as it is; any other non-null value means parsed, as
            // with the WebSphere chain ending in the _parameters field.
            if(currentObject instanceof Boolean)
            {
                bReturn=(Boolean)currentObject;
            }
            else
            {
                bReturn=currentObject!=null;
            }
            
            return bReturn;
        }
    }
    
    /**
     * Its parent is null, so it delegates to the bootstrap loader. It stands in for classes whose
     * getClassLoader() returns null, giving a non-null map key and a loader that loadClass can be
     * called on.
     */
    private static class FakeBootstrapClassLoader extends ClassLoader
    {
        FakeBootstrapClassLoader()
        {
            super(null);
        } 
    }

    private static IADLogger logger=ADLoggerFactory.getLogger("com.fenvetra.tm.ws.http.WrappedServletRequestParamSafetyTester");
    
    /**
     * Parallel to SAFETY_GETTERS_FOR_SERVLET_REQUEST_CLASSES: entry i of one pairs with entry i of
     * the other, so both must keep the same length and order.
     */
    private static final String[] SERVLET_REQUEST_IMPLEMENTATION_CLASSES=
    {
        "org.apache.catalina.connector.Request", // Catalina/Tomcat
        "com.sun.grizzly.http.servlet.DispatchedHttpServletRequest", // Grizzly (Glassfish)
        "weblogic.servlet.internal.ServletRequestImpl",
        "com.ibm.ws.webcontainer.srt.SRTServletRequest", // WebSphere
    };
    
    private static final ParametersAlreadyParsedTester[] SAFETY_GETTERS_FOR_SERVLET_REQUEST_CLASSES=
    {
        // org.apache.catalina.connector.Request
        new ParametersAlreadyParsedTester(new String[][]{{AccessType.FIELD.toString(),"parametersParsed"}}),
        
        // com.sun.grizzly.http.servlet.DispatchedHttpServletRequest(Glassfish)
        new ParametersAlreadyParsedTester(new String[][]{{AccessType.FIELD.toString(),"parsedParams"}}),
        
        // weblogic.servlet.internal.ServletRequestImpl
        new ParametersAlreadyParsedTester(new String[]{AccessType.METHOD.toString(),"getRequestParameters"},
                                          new String[]{AccessType.FIELD.toString(),"postParamsParsed"}),
        
        // com.ibm.ws.webcontainer.srt.SRTServletRequest
        new ParametersAlreadyParsedTester(new String[]{AccessType.FIELD.toString(),"_srtRequestHelper"},
                                          new String[]{AccessType.FIELD.toString(),"_parameters"}),
    };
    
    private static final String SERVLET_REQUEST_CLASS_NAME="javax.servlet.ServletRequest";
    
    /**
     * Maps each wrapper class to the field path leading to its inner request. The finder fills it
     * when it is passed in.
     */
    private static final ADConcurrentHashMap<Class,List<Field>> locationMap=
        new ADConcurrentHashMap<Class,List<Field>>();
    /**
     * Stored in locationMap as a marker that the failure limit was reached, and detected by
     * reference (==), so this exact instance must be used.
     */
    private static final List<Field> LIST_INDICATING_MAX_ERRORS_REACHED=Collections.emptyList();
    
    /**
     * Static fields initialise in textual order, so this must stay below the two arrays it reads.
     */
    private static final Map<String,ParametersAlreadyParsedTester> mapOfSRClassesToSafetyGetters=
        createMapOfSRClassesToSafetyGetters();
    
    /**
     * Caches the resolved ServletRequest interface per loader. DUMMY_CLASS is stored when the
     * interface cannot be loaded, so the failed lookup is not repeated.
     */
    private static final ConcurrentMap<ClassLoader,Class<?>> servletRequestInterfaceMap=
        new AdaptableConcurrentHashMap<ClassLoader,Class<?>>();
    
    private static final Class<?> DUMMY_CLASS=WrappedServletRequestParamSafetyTester.class;
    
    private static ClassLoader fakeBootstrapLoader=new FakeBootstrapClassLoader();
    
    // The user exposed wrapper Servlet Request
    private final Object outerServletRequest;
    
    /**
     * Once true it stays true, and haveParametersBeenParsed skips all reflection.
     */
    private boolean parametersHaveBeenParsed;
    /**
     * Set on any Throwable. After that every call returns the current parametersHaveBeenParsed
     * without trying again.
     */
    private boolean errorTryingToDetermine;
    private Class<?> servletRequestInterface;
    private final Class<?> outerServletRequestClass;
    private List<Field> listOfFieldsLeadingToRealRequest;
    private static final DeepDiveObjectFinder objectFinder=new DeepDiveObjectFinder();
    static
    {
        objectFinder.setLogger(logger);
    }
    private Object realServletRequest;
    private ParametersAlreadyParsedTester parsedIndicatorGetter;
    
    private static final int MAX_REFLECTION_EXCEPTIONS_PER_CLASS=5;
    /**
     * Counts stale-path failures per wrapper class across all instances. They are compared with
     * MAX_REFLECTION_EXCEPTIONS_PER_CLASS.
     */
    private static final ADConcurrentHashMap<Class,IAgentAtomicInteger> numFailuresByServletRequestClass=
        new ADConcurrentHashMap<Class,IAgentAtomicInteger>();
    
    /**
     * Tells the finder which classes count as targets: those whose exact name is a key of
     * mapOfSRClassesToSafetyGetters.
     */
    private static final IClassList classList=new IClassList()
    {
        public boolean isContained(Class clazz)
        {
            return mapOfSRClassesToSafetyGetters.get(clazz.getName())!=null;
        }
    };
    
    
    
    /**
     * Pairs the two arrays by index. The capacity of 4 matches the four known classes.
     */
    private static Map<String,ParametersAlreadyParsedTester> createMapOfSRClassesToSafetyGetters()
    {
        Map<String,ParametersAlreadyParsedTester> returnMap=new HashMap<String,ParametersAlreadyParsedTester>(4);
        
        for(int i=0;i<SERVLET_REQUEST_IMPLEMENTATION_CLASSES.length;i++)
        {
            returnMap.put(SERVLET_REQUEST_IMPLEMENTATION_CLASSES[i],SAFETY_GETTERS_FOR_SERVLET_REQUEST_CLASSES[i]);
        }
        return returnMap;
    }
    
    WrappedServletRequestParamSafetyTester(Object outerServletRequest)
    {
        this.outerServletRequest=outerServletRequest;
        // getClass() throws NullPointerException here if the request is null.
        outerServletRequestClass=outerServletRequest.getClass();
    }
    
    
    /**
     * Returns the ServletRequest interface as seen by the wrapper's loader, or DUMMY_CLASS when
     * that loader cannot find it. The error is logged only on the first lookup per loader.
     */
    private Class<?> getServletRequestClass()
    {
        ClassLoader classLoader=outerServletRequestClass.getClassLoader();
        if(classLoader==null)
        {
            classLoader=fakeBootstrapLoader;
        }
        
        Class<?> returnClass=servletRequestInterfaceMap.get(classLoader);
        
        if(returnClass==null)
        {
            try
            {
                returnClass=classLoader.loadClass(SERVLET_REQUEST_CLASS_NAME);
            }
            catch(ClassNotFoundException cnfe)
            {
                logger.error(cnfe.toString(),cnfe);
                returnClass=DUMMY_CLASS;
            }
            servletRequestInterfaceMap.put(classLoader,returnClass);
        }
        return returnClass;
    }
    
    
    /**
     * First call: a known class is used directly, with its tester. Otherwise the inner request is
     * searched for, which happens only when the interface could be loaded. Without an inner
     * request the result stays false, and the search is tried again on the next call.
     */
    boolean haveParametersBeenParsed()
    {
        if(!parametersHaveBeenParsed && !errorTryingToDetermine)
        {
            try
            {
                if(realServletRequest==null)
                {
                    // Exact class-name match, so a subclass of a known class is not recognised
                    // here.
                    parsedIndicatorGetter=mapOfSRClassesToSafetyGetters.get(outerServletRequestClass.getName());
                    if(parsedIndicatorGetter!=null)
                    {
                        // we know it's a recognized servlet request implementation class
                        realServletRequest=outerServletRequest;
                    }
                    else
                    {
                        if(servletRequestInterface==null)
                        {
                            servletRequestInterface=getServletRequestClass();
                        }
                    
                        if(servletRequestInterface!=DUMMY_CLASS)
                        {
                            realServletRequest=locateRealServletRequest();
                        }
                    }
                }
                
                if(realServletRequest!=null)
                {
                    parametersHaveBeenParsed=getParsedIndicatorFromRealServletRequest();
                }
            }
            catch(Throwable t)
            {
                logger.error(t.toString(),t);
                errorTryingToDetermine=true;
            }
        }
        return parametersHaveBeenParsed;
    }
    
    /**
     * Synchronized on this instance, guarding listOfFieldsLeadingToRealRequest. The shared maps
     * are concurrent.
     */
    private synchronized Object locateRealServletRequest() throws IllegalAccessException
    {
        Object returnObject=null;
        
        boolean maxErrorsReachedForServletClass=false;
        boolean gotObjFromCachedFields=false;
        
        if(listOfFieldsLeadingToRealRequest==null)
        {
            // A cached path is taken only when this instance has none yet. The sentinel is turned
            // into null plus a flag, so it is never walked.
            listOfFieldsLeadingToRealRequest=locationMap.get(outerServletRequestClass);
            if(listOfFieldsLeadingToRealRequest==LIST_INDICATING_MAX_ERRORS_REACHED)
            {
                maxErrorsReachedForServletClass=true;
                listOfFieldsLeadingToRealRequest=null;
            }
        }
        
        if(listOfFieldsLeadingToRealRequest!=null)
        {
            // see if the location is already known. That saves us the time
            // of always deep diving
            try
            {
                // Uses the cached path, so the wrapper does not need a full search.
                returnObject=objectFinder.getObjectFromFieldLocation(outerServletRequest,
                                                                    listOfFieldsLeadingToRealRequest);
                // got it
                gotObjFromCachedFields=true;
                if(logger.isTraceEnabled())
                {
                    logger.trace(String.format("getObjectFromFieldLocation() returned %s for "+
                                               "class %s and Field list %s",
                                               returnObject!=null ? returnObject:"null",
                                               outerServletRequestClass,
                                               listOfFieldsLeadingToRealRequest));
                }
            }
            catch(IllegalArgumentException e)
            {
                if(logger.isDebugEnabled())
                {
                    logger.debug(String.format("%s caught in getObjectFromFieldLocation() for "+
                                               "class %s; listOfFieldsLeadingToRealRequest is %s",
                                               e,outerServletRequestClass,listOfFieldsLeadingToRealRequest),e);
                }
                
                // invalidate cached list
                listOfFieldsLeadingToRealRequest=null;
                // Invalidation path: the cached path is treated as stale and counted as one
                // failure for this wrapper class.
                IAgentAtomicInteger numFailsForClass=numFailuresByServletRequestClass.get(outerServletRequestClass);
                if(numFailsForClass==null)
                {
                    // no failures yet for this class of Servlet Request
                    numFailsForClass=new AgentAtomicIntegerImpl();
                    // putIfAbsent keeps one counter per class when two threads fail at the same
                    // time.
                    IAgentAtomicInteger oldNumFails=numFailuresByServletRequestClass.putIfAbsent(outerServletRequestClass,
                                                                                                 numFailsForClass);
                    if(oldNumFails!=null)
                    {
                        // race condition
                        numFailsForClass=oldNumFails;
                    }
                }
                
                // either way, add 1 to number of failures encountered with this servlet request class
                int numFails=numFailsForClass.incrementAndGet();
                
                // For example, the fifth failure makes numFails 5. The sentinel is stored, and
                // later searches for this class get null instead of locationMap, so nothing is
                // cached again.
                if(numFails>=MAX_REFLECTION_EXCEPTIONS_PER_CLASS)
                {
                    // stop caching location info for this class
                    locationMap.put(outerServletRequestClass,LIST_INDICATING_MAX_ERRORS_REACHED);
                    maxErrorsReachedForServletClass=true;
                }
                else
                {
                    // for now, just remove the old location info;
                    // the deep dive below may fill in new info
                    locationMap.remove(outerServletRequestClass);
                }
            }
        }
        
        if(!gotObjFromCachedFields)
        {
            // Runs when there was no cached path or the cached path failed. Passing locationMap
            // lets the finder record the path it finds.
            returnObject=objectFinder.findUnderlyingObject(outerServletRequest,
                                                           3,
                                                           servletRequestInterface,
                                                           classList,
                                                           !maxErrorsReachedForServletClass ? locationMap:null);
            if(logger.isTraceEnabled())
            {
                logger.trace(String.format("findUnderlyingObject() returned %s for class "+
                                           "%s and updated locationMap %s",
                                           returnObject!=null ? returnObject:"null",
                                           outerServletRequestClass,
                                           locationMap));
            }
        }
        
        return returnObject;
    }
    
    
    /**
     * In the wrapped case the tester is chosen by the inner object's class name, and it stays
     * cached in the instance. An inner class that is not in the table yields false.
     */
    private boolean getParsedIndicatorFromRealServletRequest() throws ReflectionException
    {
        boolean bReturn=false;
        if(parsedIndicatorGetter==null)
        {
            parsedIndicatorGetter=
                mapOfSRClassesToSafetyGetters.get(realServletRequest.getClass().getName());
        }
        
        if(parsedIndicatorGetter!=null)
        {
            bReturn=parsedIndicatorGetter.paramsAlreadyParsed(realServletRequest);
        }
        
        return bReturn;
    }
}
