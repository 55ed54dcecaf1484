/*
 * Derives the action name and method name of a Struts action, plus the request parameters for
 * Struts 2, through reflection, because the Struts classes are reached only through the
 * application's class loader. Struts 2 uses init with three arguments, Struts 1 request processors
 * use init with two, and the three-argument constructor reads the path from an action config.
 * Reflected Method objects are cached per class in static maps. Each of the three paths has a
 * static failure flag that, once set, makes every later payload skip reflection and fall back to
 * the simple class name and "execute".
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.struts;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AMatchPointPayload;
import com.fenvetra.ee.agent.util.collection.AgentCollectionHelper;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.Types;
import com.fenvetra.ee.util.collections.AdaptableConcurrentHashMap;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Payload for the StrutsActionInterceptor.
 *
 */
public class StrutsActionPayload extends AMatchPointPayload implements IStrutsActionPayload
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.StrutsActionPayload");
    public static final String DEFAULT_EXECUTE_METHOD = "execute";

    public static final String GET_METHOD_NAME_METHOD = "getMethodName";
    public static final String ACTION_MAPPING_GET_PATH_METHOD = "getPath";
    public static final String ACTION_CONFIG_GET_PATH_METHOD = "getPath";
    public static final String DEFAULT_ACTION_INVOCATION_GET_PROXY_METHOD = "getProxy";
    public static final String ACTION_PROXY_GET_METHOD = "getMethod";
    public static final String ACTION_CONTEXT_CLASS = "com.opensymphony.xwork2.ActionContext";
    /**
     * Keyed by the runtime class of the object the method is read from, so class loaders with
     * their own copies of a Struts class each get their own entry; flushCaches empties all five
     * maps.
     */
    private static AdaptableConcurrentHashMap<Class,Method>   actionMappingGetPathMap = new AdaptableConcurrentHashMap<Class,Method>(4);
    private static AdaptableConcurrentHashMap<Class,Method>   actionConfigGetPathMap = new AdaptableConcurrentHashMap<Class,Method>(4);
    private static AdaptableConcurrentHashMap<Class,Method> getContextMap = new AdaptableConcurrentHashMap<Class,Method>(4);
    private static AdaptableConcurrentHashMap<Class,Method> getNameMap = new AdaptableConcurrentHashMap<Class,Method>(4);
    private static AdaptableConcurrentHashMap<Class,Method> getParametersMap = new AdaptableConcurrentHashMap<Class,Method>(4);
    /**
     * The failure flags are static and are only ever set here, never cleared, so one failure
     * switches the matching path to the fallback for the rest of the process.
     */
    private static AtomicBoolean initFailed1 = new AtomicBoolean(false);
    private static AtomicBoolean initFailed2 = new AtomicBoolean(false);
    private static AtomicBoolean initFailed3 = new AtomicBoolean(false);
    private Class strutsActionClass;
    private String methodName;
    private String actionName;
    /**
     * Stays empty unless the Struts 2 init reads the parameters from the ActionContext.
     */
    private Map<String, String[]> httpParams = AgentCollectionHelper.emptyMap();
    //used for struts 2 
    private Object defaultActionInvocation;
    public StrutsActionPayload()
    {
    	super();
	}

    /**
     * Clearing only drops cached Method objects; the next call on each path looks them up again,
     * and the failure flags stay as they are.
     */
    public static void flushCaches(){
        actionConfigGetPathMap.clear();
        actionMappingGetPathMap.clear();
        getContextMap.clear();
        getNameMap.clear();
        getParametersMap.clear();
    }

    @Override
    public void reset() {
        strutsActionClass = null;
        methodName = null;
        actionName = null;
        httpParams = AgentCollectionHelper.emptyMap();
        //used for struts 2
        defaultActionInvocation = null;
    }
    
    //used when we are introspecting struts-2
    public StrutsActionPayload init(Class strutsActionClass, Object actionConfig,
                                                         Object defaultActionInvocation)
    {
        this.strutsActionClass = strutsActionClass;
        this.defaultActionInvocation = defaultActionInvocation;
        if(initFailed1.get())
        {
        	// This fallback is taken once any earlier Struts 2 lookup has failed, including a
        	// failed method-name lookup, because both lookups share initFailed1.
        	methodName = DEFAULT_EXECUTE_METHOD;
    		this.actionName = strutsActionClass.getSimpleName();
        	return this;
        }
        // ActionContext is loaded through the action's own loader, which ties the lookup to that
        // application's copy of Struts 2; a loader without it throws ClassNotFoundException and
        // sets the fallback.
        try
		{
        	//first get the action name
        	Class actionContextClass = strutsActionClass.getClassLoader().loadClass(ACTION_CONTEXT_CLASS);
        	Method getContext = getContextMap.get(actionContextClass);
        	if(getContext == null){
        		getContext = actionContextClass.getMethod("getContext");
        		getContextMap.put(actionContextClass, getContext);
        	}
        	Method getName = getNameMap.get(actionContextClass);
        	if(getName == null){
        		getName = actionContextClass.getMethod("getName");
        		getNameMap.put(actionContextClass, getName);
        	}
        	Method getParameters = getParametersMap.get(actionContextClass);
        	if(getParameters == null){
        		getParameters = actionContextClass.getMethod("getParameters");
        		getParametersMap.put(actionContextClass, getParameters);
        	}
        	// The null target is passed because getContext is invoked as a static method.
        	Object currentActionContext = getContext.invoke(null);
			// If getContext returned null, invoking these instance methods throws, and the generic
			// catch applies the class-name fallback.
			String actionName = (String)getName.invoke(currentActionContext, Types.EMPTY_OBJECT_ARRAY);
			this.httpParams = (Map)getParameters.invoke(currentActionContext,Types.EMPTY_OBJECT_ARRAY);

			this.actionName = actionName;
		}
		catch(NoSuchMethodException re)
		{
            logger.warn("Method Not found exception in getting action name for struts 2 action: " + re);
			this.actionName= strutsActionClass.getSimpleName();
			initFailed1.set(true);
		}
        catch(ClassNotFoundException cnfe)
        {
            logger.warn("Class Not found exception in getting action context class for struts 2 action: " + cnfe);
            this.actionName= strutsActionClass.getSimpleName();
            initFailed1.set(true);
        }
        catch(Exception e)
		{
			logger.warn("Error in getting action name for struts 2 action",e);
			this.actionName= strutsActionClass.getSimpleName();
			initFailed1.set(true);
		}
       
        // The method name comes from the config's getMethodName when that is non-null, otherwise
        // from the proxy's getMethod reached through getProxy on defaultActionInvocation; a null
        // config gives "execute".
        if(actionConfig == null)
        {
            methodName = DEFAULT_EXECUTE_METHOD;
        }
        else
        {
	        try
	        {
	        methodName = (String)ReflectionUtility.invokeSimpleGetter(actionConfig, GET_METHOD_NAME_METHOD);
	        //if the config has no method name, ask the action proxy
	        if(methodName == null){
	        	Object actionProxy = ReflectionUtility.invokeSimpleGetter(defaultActionInvocation, DEFAULT_ACTION_INVOCATION_GET_PROXY_METHOD);
	        	if(actionProxy != null){
	        		// If the proxy's getMethod returns null, methodName stays null here, and
	        		// getMethodName still reports "execute".
	        		methodName = (String)ReflectionUtility.invokeSimpleGetter(actionProxy, ACTION_PROXY_GET_METHOD);	
	        	}
	        	else
	        		methodName = DEFAULT_EXECUTE_METHOD;
	        }
	        }
	        catch (ReflectionException e)
	        {
	        	// The warning is logged only when isCached() is false; in both catch branches the
	        	// method falls back to "execute", and initFailed1 also switches later action-name
	        	// lookups to the fallback.
	        	if(!e.isCached())
	        		logger.warn("Method Not found exception getting action method"+e);
	        	methodName = DEFAULT_EXECUTE_METHOD;
	        	initFailed1.set(true);
	        }
	        catch(Exception e)
	        {
	        	logger.warn("error getting action method", e);
	        	methodName = DEFAULT_EXECUTE_METHOD;
	        	initFailed1.set(true);
	        }
        }
        return this;
    }
    
    //used for struts 1 request processors, the action name comes from the action mapping path
    public StrutsActionPayload init(Class strutsActionClass, Object actionMapping)
    {
        boolean isDebug = logger.isDebugEnabled();
        this.strutsActionClass = strutsActionClass;
        
        if(initFailed2.get())
        {
        	methodName = DEFAULT_EXECUTE_METHOD; //proceeding with default "execute" method and
        	actionName = strutsActionClass.getSimpleName(); //class name as action name.
        	return this;
        }
    	try
        {
    		if(isDebug)
    		{
    		    logger.debug("Action Class -"+ strutsActionClass);
    		    logger.debug("Action Mapping -"+ actionMapping);
    		}
    		// The getPath Method is looked up once per mapping class and made accessible before
    		// caching, so later calls only invoke it.
    		Method actionMappingGetPath =  actionMappingGetPathMap.get(actionMapping.getClass());
        	if(actionMappingGetPath == null){
        		actionMappingGetPath = actionMapping.getClass().getMethod(ACTION_MAPPING_GET_PATH_METHOD, Types.EMPTY_CLASS_ARRAY);
        		actionMappingGetPath.setAccessible(true);
        		actionMappingGetPathMap.put(actionMapping.getClass(), actionMappingGetPath);
        	}
        	String rawActionName = (String)actionMappingGetPath.invoke(actionMapping, Types.EMPTY_OBJECT_ARRAY);
        	if (isDebug)
        	{
        	  logger.debug("RAW action name obtained ->"+ rawActionName);
        	  logger.debug("Simple Class Name for Struts Action Class -" + strutsActionClass.getSimpleName());
        	}
        	// Strips one leading slash: "/login" becomes "login", "/admin/save" becomes
        	// "admin/save", and "login" is kept. An empty path makes charAt throw, which the
        	// generic catch turns into the class-name fallback while setting initFailed2.
        	if(rawActionName.charAt(0) == '/')
        	{    
        		this.actionName = rawActionName.substring(1);
        		if(isDebug) 
        		{
        		  logger.debug("Action name obtained ->" + this.actionName);
        		}
        	}    		
            else
            {    	
            	this.actionName = rawActionName;
            }
        }
    	catch (NoSuchMethodException e)
        {

            logger.warn("Method Not found exception  getting action path/name"+e);
            actionName = strutsActionClass.getSimpleName();
            if(logger.isDebugEnabled()) {
            	logger.debug("Returning simple class name -" + this.actionName);
            }
            initFailed2.set(true);
        }
    	catch(Exception ex)
        {
            // Also covers a null mapping, a null path and a getPath result that is not a String,
            // each giving the simple class name.
            logger.warn("Exception  getting action path/name", ex);
            actionName = strutsActionClass.getSimpleName();
            if(logger.isDebugEnabled()) {
            	logger.debug("Returning simple class name -" + this.actionName);
            }
            initFailed2.set(true);
        }
        
        // The Struts 1 path never determines a method, so it reports "execute" whether the lookup
        // succeeded or failed.
        methodName = DEFAULT_EXECUTE_METHOD;
        
        return this;
    }
    
    /**
     * Reads the action name from the config's getPath with the same slash stripping as the Struts
     * 1 init, caching the Method per config class and falling back to the simple class name under
     * initFailed3; the method name is always "execute".
     */
    public StrutsActionPayload(Class strutsActionClass, Object actionConfig, boolean useActionPath)
    {
        this.strutsActionClass = strutsActionClass;
        
        if(initFailed3.get())
        {
        	methodName = DEFAULT_EXECUTE_METHOD;
        	actionName = strutsActionClass.getSimpleName();
        	return;
        }
        
        try
        {
        	Method actionConfigGetPath =  actionConfigGetPathMap.get(actionConfig.getClass());
        	if(actionConfigGetPath == null){
        		actionConfigGetPath = actionConfig.getClass().getMethod(ACTION_CONFIG_GET_PATH_METHOD, Types.EMPTY_CLASS_ARRAY);
        		actionConfigGetPath.setAccessible(true);
        		actionConfigGetPathMap.put(actionConfig.getClass(), actionConfigGetPath);
        	}
        	String rawActionName = (String)actionConfigGetPath.invoke(actionConfig, Types.EMPTY_OBJECT_ARRAY);
            if(logger.isDebugEnabled())
            {
                logger.debug("raw action name"+rawActionName);
            }
        	if(rawActionName.charAt(0) == '/')
        		this.actionName = rawActionName.substring(1);
            else
            	this.actionName = rawActionName;
        }
        catch (NoSuchMethodException e)
        {
        	initFailed3.set(true);
        	logger.warn("Method not found exception in getting action path\n, will use class name as action name, \n exception being logged for first occurrence:"+e);
        	actionName = strutsActionClass.getSimpleName();
        }
        catch(Exception ex)
        {
        	initFailed3.set(true);
            logger.warn("error getting action path\n, will use class name as action name, \n exception being logged for first occurrence",ex);
            actionName = strutsActionClass.getSimpleName();
        }
        
        methodName = DEFAULT_EXECUTE_METHOD;
    }

    @Override
    public String getActionClassName()
    {
        // Needs an init call or the constructor first, since reset leaves strutsActionClass null.
        return strutsActionClass.getName();
    }

    @Override
    public String getActionSimpleClassName()
    {
        return strutsActionClass.getSimpleName();
    }

    @Override
    public String getMethodName()
    {
        // Covers both a payload whose method lookup produced null and one that was reset,
        // returning "execute" in each case.
        if (methodName == null)
            return DEFAULT_EXECUTE_METHOD;
        return methodName;
    }

    @Override
    public String getActionName()
    {
        return actionName;
    }
    
    public Map<String, String[]> getHttpParams()
    {
    	return httpParams;
    }

    @Override
    public String toString()
    {
    	final StringBuilder sb = new StringBuilder();
		sb.append("StrutsActionPayload");
        // Uses the getters, so a null method name prints as "execute".
        sb.append("[strutsActionClass=").append(getActionSimpleClassName());
        sb.append(", methodName='").append(getMethodName()).append('\'');
        sb.append(", actionName='").append(getActionName()).append('\'');
		sb.append(']');
		return sb.toString();
    }
}
