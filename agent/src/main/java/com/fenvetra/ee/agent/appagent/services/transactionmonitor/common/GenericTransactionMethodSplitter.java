/*
 * Names business transactions for servlet and ASP.NET entry points from one configured method's
 * argument or return value. getNameForIdentifiedTransaction checks the match rule's split
 * configuration and the custom rules behind the current transformation. It then appends either a
 * selected argument at method begin or the return value at method end, each rendered through
 * getTransactionName. Custom rules can veto naming through param-equals filters, which isFiltered
 * parses once per thread and rule context into a thread-local cache of ParamValidationInfo
 * entries. A name identical to the initial name, or any exception, yields null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.appdynamics.org.w3c.dom.Element;
import com.appdynamics.org.w3c.dom.NamedNodeMap;
import com.appdynamics.org.w3c.dom.Node;
import com.appdynamics.org.w3c.dom.NodeList;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.TransformationInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.custom.interceptors.config.CustomRuleConfigurationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ATransformationRuleContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodTransactionSplitConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class GenericTransactionMethodSplitter extends ATransactionIdentificationInterceptor
{
    private static final int ID = FastInterceptorClassRegistry.Id.GenericTransactionMethodSplitter.ordinal();

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm." + GenericTransactionMethodSplitter.class.getSimpleName());
    private static final String NAME = "com.fenvetra." + GenericTransactionMethodSplitter.class.getSimpleName();
    private static final String DESCRIPTION = "entry.generic.TransactionMethodSplitter";

    /**
     * Per-thread cache from a custom rule context to the filters parsed from its param-equals
     * elements. Each thread parses a context's configuration once and keeps the resulting set,
     * even an empty one, for all later calls.
     */
    private static final ThreadLocal<Map<CustomRuleConfigurationContext, Set<ParamValidationInfo>>> FILTERS =
            new ThreadLocal<Map<CustomRuleConfigurationContext,Set<ParamValidationInfo>>>();

    private static final String[] EMPTY_STRING_ARRAY = new String[0];

    /**
     * Creates a GenericTransactionMethodSplitter
     */
    public GenericTransactionMethodSplitter()
    {
    }

    @Override
    protected boolean needsMethodParams()
    {
        return true;
    }


    public int getInterceptorId()
    {
        return ID;
    }

    /**
     * Both phases are enabled because the argument-based name is built at method begin and the
     * return-value name at method end. The split config's return-type flag decides which of the
     * two phases actually appends anything.
     */
    @Override
    protected boolean identifyOnMethodBegin()
    {
        return true;
    }

    @Override
    protected boolean identifyOnMethodEnd()
    {
        return true;
    }

    @Override
    protected String getNameForIdentifiedTransaction(Object invokedObject, String className, String envMethName,
                                                     Object[] paramValues, Object returnValue,
                                                     int transformationId, String entryPointType,
                                                     IMatchPointRule matchPointRule, String initialName,
                                                     boolean begin, IMatchPointPayload matchPointPayload)
    {
        try
        {
            // Any other entry point type falls through to return null. The cast below assumes
            // these two types carry a ServletMatchRule.
            if (entryPointType.equals("SERVLET") ||
                    entryPointType.equals("ASP_DOTNET"))
            {

                ServletMatchRule servletRule = (ServletMatchRule) matchPointRule;
                MethodTransactionSplitConfig splitConfig = servletRule.getMethodSplitConfig();
                if (splitConfig == null)
                {
                    return null;
                }

                String splitConfigMethName = splitConfig.getMethodName();

                // This is a prefix test, so a configured name such as getAttribute("user") matches
                // the intercepted method getAttribute.
                if (!splitConfigMethName.startsWith(envMethName))
                {
                    return null;
                }
    
                // See if the custom rule that triggered the current transformationId
                // has any params that require that this rule is run.
                TransformationInfo transformationInfo =
                        TransactionMonitoringService.getTransactionMonitor().
                                getBciEngine().geTransformationRuleEngine().getTransformationInfo(transformationId);
                TransformationRule[] transformationRules = transformationInfo.getMatchingTransformationRules();
                // A single custom rule whose filter matches the parameters is enough to suppress
                // naming for this call.
                for (TransformationRule transformationRule : transformationRules)
                {
                    ATransformationRuleContext ruleContext = transformationRule.getTransformationRuleContext();
                    if (ruleContext instanceof CustomRuleConfigurationContext &&
                       !isFiltered((CustomRuleConfigurationContext)ruleContext, paramValues))
                    {
                        return null;
                    }
                }
    
                StringBuilder sb = new StringBuilder();
                sb.append(initialName);
                boolean returnType = splitConfig.isReturnType();
                // At begin, only argument-based splits append; at end, only return-type splits
                // append. In the other phase nothing is added, the name stays equal to
                // initialName, and null is returned.
                if (begin)
                {
                    if (!returnType)
                    {
                        int paramIndex = splitConfig.getArgumentIndex();
                        int paramLength = splitConfig.getArgumentLength();
    
                        //here verify argument length
                        if (paramLength != paramValues.length)
                        {
                            return null;
                        }
                        //note here to access which parameter
                        if (paramValues.length <= paramIndex)
                        {
                            return null;
                        }
    
                        Object paramObj = paramValues[paramIndex];
                        if (paramObj == null)
                        {
                            return null;
                        }
                        sb.append(getTransactionName(paramObj, splitConfig.getRecursiveGetter()));
    
                    }
                }
                else
                {
                    if (returnType)
                    {
                        /*
                         * The configured split method name should carry a quoted param, and that param
                         * should match the single String argument. Otherwise will return null.
                         */
                        if (paramValues.length == 1)
                        {
                            if (paramValues[0] instanceof String)
                            {
                                String paramVal = (String) paramValues[0];
                                String splitConfigMethodName = splitConfig.getMethodName();
                                String methodParam = extractMethodParam(splitConfigMethodName);
                                if (methodParam == null)
                                {
                                    logger.debug("Parsing Error :: Could not extract param from methodname :" +
                                            splitConfigMethodName);
                                    return null;
                                }
                                if (!methodParam.equals(paramVal))
                                {
                                    logger.debug("methodParam :" + methodParam + ": didn't match :" + paramVal);
                                    return null;
                                }
                                logger.debug("Found match for config method param :" + methodParam +
                                        " with actual value " + paramVal);
                            }
                        }
                        // A null return value adds nothing, which leads to the null result below.
                        if (returnValue != null)
                        {
                            sb.append(getTransactionName(returnValue, splitConfig.getRecursiveGetter()));
                        }
                    }
                }
                // Returning null whenever nothing was appended leaves naming to the caller.
                // getTransactionName also contributes an empty string when a getter list is given
                // and every getter yields null.
                if (!initialName.equals(sb.toString()))
                {
                    logger.debug("Initial name -" + initialName + " Final TX NAME -" + sb.toString());
                    return sb.toString();
                }
            }
        }
        catch (Exception e)
        {
            logger.error("Exception while tryin  to identify transaction Name for " + MethodExecutionEnvironment.
                    toString(invokedObject, className, envMethName, paramValues, null, returnValue), e);
        }
        return null;
    }

    /**
     * Checks the rule's param-equals filters against the given parameters.
     *
     * @param paramValues an array of values for each of the target method's parameters.
     * @return  false if some configured filter matches its parameter, else true
     *          (also when no filters are configured).
     */
    private boolean isFiltered(CustomRuleConfigurationContext ruleContext, Object[] paramValues)
    {

        String paramEquals = "param-equals";
        String index = "index";
        String getterChainKey = "getter-chain";
        String value = "value";

        // Check if we've already cached this rule on this thread.
        Map<CustomRuleConfigurationContext, Set<ParamValidationInfo>> mappings = FILTERS.get();
        if (mappings == null)
        {
            mappings = new HashMap<CustomRuleConfigurationContext, Set<ParamValidationInfo>>();
            FILTERS.set(mappings);
        }

        Set<ParamValidationInfo> paramsThatPass = mappings.get(ruleContext);
        //no cached version, parse and create cache.
        if (paramsThatPass == null)
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("No cached config info for context obj " + ruleContext + " on thread " + Thread.currentThread().getName() + ", parsing...");
            }
            paramsThatPass = new HashSet<ParamValidationInfo>();
            // The set is cached before parsing. A first call with null or empty paramValues
            // therefore caches an empty set, and this context is never filtered on this thread
            // afterwards.
            mappings.put(ruleContext, paramsThatPass);

            if (paramValues != null && paramValues.length > 0)
            {
                Element customRuleElement = ruleContext.getConfigurationElement();

                if (customRuleElement != null)
                {
                    // The configuration element is shared by every thread that builds its own
                    // cache, so DOM reads are serialised by locking the element.
                    synchronized (customRuleElement)
                    {
                        NodeList paramEqualsChildren = customRuleElement.getElementsByTagName(paramEquals);
                        if (paramEqualsChildren != null)
                        {
                            int nChildren = paramEqualsChildren.getLength();
                            for (int i = 0; i < nChildren; i++)
                            {
                                Node paramRule = paramEqualsChildren.item(i);
                                NamedNodeMap attrs = paramRule.getAttributes();
                                if (attrs != null)
                                {
                                    // An entry needs index, getter-chain and value attributes; if
                                    // any is missing, that element is logged and skipped.
                                    Node indexNode = attrs.getNamedItem(index);
                                    if (indexNode != null)
                                    {
                                        Node getterChainNode = attrs.getNamedItem(getterChainKey);
                                        if (getterChainNode != null)
                                        {
                                            Node valueNode = attrs.getNamedItem(value);
                                            if (valueNode != null)
                                            {
                                                int paramIndex = Integer.parseInt(indexNode.getNodeValue());

                                                // Filters whose index lies outside the parameters
                                                // seen on this first call are dropped, for example
                                                // index 3 with two parameters.
                                                if (paramIndex < paramValues.length)
                                                {
                                                    ParamValidationInfo paramValidationInfo =
                                                            new ParamValidationInfo(paramIndex, getterChainNode.getNodeValue(), valueNode.getNodeValue());
                                                    paramsThatPass.add(paramValidationInfo);
                                                    if (logger.isDebugEnabled())
                                                    {
                                                        logger.debug("Added validator " + paramValidationInfo);
                                                    }
                                                }
                                            } else
                                            {
                                                logger.debug("Configuration error in custom-interceptors.xml: Found param-equals node with no value attribute");
                                            }
                                        } else
                                        {
                                            logger.debug("Configuration error in custom-interceptors.xml: Found param-equals node with no getter-chain attribute");
                                        }
                                    } else
                                    {
                                        logger.debug("Configuration error in custom-interceptors.xml: Found param-equals node with no index attribute");
                                    }
                                } else {
                                    logger.error("Configuration error in custom-interceptors.xml: no attributes for " +
                                            "element " + paramEquals + ", BT naming will be incorrect.");
                                }
                            }
                        }
                    }
                } else
                {
                    logger.debug("Filter passed, no custom configuration element found.");
                }
            }
        }

        // Returns false on the first filter whose getter chain yields its configured value.
        // Returns true when no filter matches or the set is empty.
        for (ParamValidationInfo info : paramsThatPass)
        {
            if (info.isMatch(paramValues))
            {
                return false;
            }
        }

        return true;

    }

    /**
     * Pulls the quoted argument out of a configured method name. For getAttribute("user"), '(' is
     * at 12, the text between the parentheses is "user" with its quotes, and stripping them gives
     * user. A name without parentheses, with '(' at position 0, or with an unquoted argument gives
     * null.
     */
    private String extractMethodParam(String methodName)
    {

        int idxOpen = methodName.indexOf('(');
        int idxClose = methodName.indexOf(')');
        if (idxOpen < 1 || idxClose < 2)
            return null;

        String methodParam = methodName.substring(methodName.indexOf('(') + 1, methodName.indexOf(')'));
        if (methodParam.startsWith("\"") && methodParam.endsWith("\""))
        {
            methodParam = methodParam.substring(1, methodParam.length() - 1);
        } else
        {
            return null;
        }
        return methodParam;
    }


    /**
     * Returns an Aggregated name extracted from the Object and recursive method chain
     * @return Aggregated String name
     */
    private String getTransactionName(Object obj, String[] getters)
    {
        // Each getter result that is not null is appended after a dot: getters {getId, getType}
        // yielding 42 and null give ".42". Without getters, the object's own toString is appended
        // after a single dot.
        if (getters != null && getters.length != 0)
        {
            StringBuffer sb = new StringBuffer();
            for (String getter : getters)
            {
                Object result = ReflectionUtility.invokeSimpleGetterRecursiveWithString(obj, getter);
                if (result != null)
                {
                    sb.append(".").append(result.toString());
                }
                if (logger.isDebugEnabled())
                {
                    logger.debug("Invoked getter " + getter + ", aggregated result=" +
                            sb.toString());
                }
            }
            return sb.toString();

        } else
        {
            return "." + obj.toString();
        }
    }

    public String getName()
    {
        return NAME;
    }

    public String getDescription()
    {
        return DESCRIPTION;
    }

    /**
     * Filter parsed from one param-equals element: the parameter index, the getter chain to invoke
     * on that parameter, and the value the chain must yield. The hash and string form are computed
     * once in the constructor, since the fields are set nowhere else.
     */
    private static class ParamValidationInfo
    {
        private int index;
        private String getterChain;
        private String value;
        private int hash;
        private String stringForm;


        ParamValidationInfo(int index, String getterChain, String value)
        {
            this.index = index;
            this.getterChain = getterChain;
            this.value = value;
            this.hash = getHashCode();
            this.stringForm = getString();
        }


        boolean isMatch(Object[] params)
        {
            if (logger.isDebugEnabled()) {logger.debug("Attempting to match " + params[index] + " with config " + this);}
            // The chain result is cast to String, so a match needs a String equal to value; a null
            // result never matches.
            String getterChainResult = (String) ReflectionUtility.invokeSimpleGetterRecursiveWithString(params[index], getterChain);
            boolean result = getterChainResult != null && getterChainResult.equals(value);
            if (logger.isDebugEnabled()) {logger.debug("result=" + result);}
            return result;
        }


        /**
         * Equality compares only the precomputed hashes, so the HashSet keeps one filter per
         * distinct hash. An argument of another type yields false through the caught cast.
         */
        public boolean equals(Object another)
        {
            try
            {
                ParamValidationInfo pOther = (ParamValidationInfo)another;
                return pOther.hashCode() == this.hashCode();
            } catch (ClassCastException cce)
            {
                return false;
            }
        }

        public int hashCode()
        {
            return hash;
        }

        private int getHashCode()
        {
            // Example for index 1: 37*9+1 gives 334. This is multiplied by 37 and the getter
            // chain's hash added, then multiplied by 37 again and the value's hash added, with int
            // overflow wrapping.
            int localHash = 9;
            localHash = 37*localHash + index;
            localHash = 37*localHash + getterChain.hashCode();
            localHash = 37*localHash + value.hashCode();
            return localHash;
        }

        public String toString()
        {
            return this.stringForm;
        }

        private String getString()
        {
            StringBuilder sb = new StringBuilder("[ParamValidationInfo: index=");
            sb.append(index);
            sb.append(", getter={");
            sb.append(getterChain);
            sb.append("}, value=");
            sb.append(value);
            sb.append("]");
            return sb.toString();
        }
    }
}
