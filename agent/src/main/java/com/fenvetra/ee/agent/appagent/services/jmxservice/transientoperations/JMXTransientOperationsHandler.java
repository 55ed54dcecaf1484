/*
 * Serves JMX requests of a transient session: executeOperationSynchronously reads the operation
 * name and its first parameter, then lists the known MBean domains, sets an attribute, invokes an
 * MBean operation, or browses MBeans with their attributes and operations. Each of these paths
 * finds the MBean servers for a domain through a cached domain-to-servers map, which is loaded
 * lazily and reloaded when a domain is missing. Operation invocations run on the agent's global
 * scheduler and are bounded by a clamped timeout. Browsing is bounded by per-server MBean and
 * per-MBean attribute limits and filtered by exclude rules. WebSphere domains may be handled under
 * a system identity through reflection, and ending a session resets part of the state used for
 * WebSphere PMI discovery.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.transientoperations;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.jmxservice.JMXService;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.JMXDomainsFinder;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JMXMBeanBrowserExcludeRule;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JMXMBeanHelper;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.websphere.WebSpherePerfServletOperationsHandler;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.websphere.WebSphereUtil;
import com.fenvetra.ee.agent.commonservices.transientoperations.ITransientSessionOperationCallback;
import com.fenvetra.ee.agent.commonservices.transientoperations.ITransientSessionOperationsHandler;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.Types;
import com.fenvetra.ee.controller.api.constants.TransientOperationConstants;
import com.fenvetra.ee.controller.api.dto.jmx.Domains;
import com.fenvetra.ee.controller.api.dto.jmx.MBean;
import com.fenvetra.ee.controller.api.dto.jmx.MBeanAttribute;
import com.fenvetra.ee.controller.api.dto.jmx.MBeanExecuteOperation;
import com.fenvetra.ee.controller.api.dto.jmx.MBeanOperation;
import com.fenvetra.ee.controller.api.dto.jmx.MBeanOperationParameter;
import com.fenvetra.ee.controller.api.dto.jmx.MBeanOperationResult;
import com.fenvetra.ee.controller.api.dto.jmx.MBeanQuery;
import com.fenvetra.ee.controller.api.dto.jmx.MBeanSetAttribute;
import com.fenvetra.ee.controller.api.dto.jmx.QueryExpression;
import com.fenvetra.ee.controller.api.dto.transientoperations.ITransientOperationParameters;
import com.fenvetra.ee.controller.api.dto.transientoperations.ITransientOperationResult;
import com.fenvetra.ee.events.ITransientOperationInfo;
import com.fenvetra.ee.events.TransientEventData;
import com.fenvetra.ee.util.enums.EnumHelper;
import com.fenvetra.ee.util.javaspecific.threads.IAgentCallable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;
import com.fenvetra.ee.util.string.StringOperations;

import dagger.CustomImpl;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.management.Attribute;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.Query;
import javax.management.QueryExp;
import javax.management.ReflectionException;
import javax.security.auth.Subject;

/**
 * Singleton handler for the JMX session type. Its mutable state is held in fields that every call
 * on the single instance shares: the cached domain map, the lazily built ObjectNames, the PMI
 * action and the session id.
 */
@Singleton
@CustomImpl
@NodePropertyListener(id = "JMXTransientOperationsHandler")
public class JMXTransientOperationsHandler implements ITransientSessionOperationsHandler {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.transientevent.jmx.JMXTransientOperationsHandler");

    /**
     * Domain name that routes a browse request to PMI discovery. It also makes set-attribute and
     * execute-operation requests skip the call, which leaves a null result.
     */
    public static final String WEBSPHERE_PMI_CONSTANT = "WebSpherePMI";
    /**
     * Domain name, matched ignoring case, that selects the WebSphere-specific invocation and
     * browsing paths.
     */
    public static final String WEBSPHERE_CONSTANT = "WebSphere";
    /**
     * Compared with JMXService.MBEAN_FINDER_OPTION to decide whether PMI browsing goes through the
     * perf servlet handler.
     */
    public static final String PERF_SERVLET_CONSTANT = "perfservlet";

    /**
     * Substituted for a null params or signature, so server.invoke always receives arrays.
     */
    private static final String[] EMPTY_STR_ARR = new String[0];
    private static final Object[] EMPTY_OBJ_ARR = new Object[0];

    /**
     * Default limits: the number of attributes one MBean may declare before its attributes are
     * skipped, and the number of MBeans taken from a single server per browse.
     */
    private final static int maxAttributes_DEFAULT = 500;
    private final static int maxBeans_DEFAULT = 1000;

    /**
     * Volatile, so values changed through the setters reach the threads running queries and
     * scheduled invocations without locking.
     */
    private volatile int maxBeans = maxBeans_DEFAULT;
    private volatile int maxAttributes = maxAttributes_DEFAULT;
    /**
     * Wait bound for executeOperation, kept within 1000 to 300000 by
     * setJMXOperationTimeoutProperty. The initial value matches that property's default.
     */
    private volatile int jmxOperationTimeout = 10000;

    /**
     * Non-null between startSession and endSession, and isTransientOperationsSessionActive reports
     * on exactly that.
     */
    private String sessionID = null;

    /**
     * Patterns built once, on the first PMI discovery. endSession clears perfOName but not
     * serverTypeOName.
     */
    private ObjectName perfOName;
    private ObjectName serverTypeOName;

    /**
     * Reused for every server and every PMI discovery call until endSession clears it. maxBeans
     * and maxAttributes are passed as ints when it is created, so a later change to the limits
     * reaches it only after the next endSession.
     */
    private RunAsSystemPrivilegedAction privilegedAction;
    /**
     * Maps a domain name to the servers that host it. It is replaced as a whole by
     * JMX_GET_DOMAINS, and by getServersForDomain when a lookup misses.
     */
    private volatile Map<String, Set<MBeanServer>> domainToServers;
    /**
     * Created on the first PMI browse that uses the perf servlet finder and then kept. endSession
     * does not reset it.
     */
    private WebSpherePerfServletOperationsHandler perfServletOpsHandler = null;
    /**
     * Starts empty, so nothing is excluded. setExcludeRules swaps in a whole list, and browsing
     * reads whichever list the field holds at that moment.
     */
    private volatile List<JMXMBeanBrowserExcludeRule> excludeRules = Collections.emptyList();

    private final IAgentScheduledExecutorService globalScheduler;
    private final JMXDomainsFinder domainsFinder;
    private final JMXMBeanHelper jmxmBeanHelper;
    private final WebSphereUtil  webSphereUtil;

    @Inject
    public JMXTransientOperationsHandler(IAgentSchedulerManager schedulerManager,
                                         JMXMBeanHelper jmxmBeanHelper,
                                         JMXDomainsFinder domainsFinder,
                                         IConfigManager configManager,
                                         WebSphereUtil webSphereUtil) {
        // The scheduler is fetched once here, and executeOperation submits every invocation to it.
        this.globalScheduler = schedulerManager.getAgentGlobalScheduler();
        this.jmxmBeanHelper = jmxmBeanHelper;
        this.domainsFinder = domainsFinder;
        this.webSphereUtil = webSphereUtil;
        // Hands this instance to the config manager as a property change listener. Its
        // setJMXOperationTimeoutProperty carries the NodeProperty annotation.
        configManager.registerConfigPropertyChangeListener(this);
    }

    public TransientOperationConstants.SESSION_TYPE getTransientOperationsSessionType() {
        return TransientOperationConstants.SESSION_TYPE.JMX;
    }

    /**
     * Returns null without running any of the given operations.
     */
    public Set<TransientEventData> executeOperationsSynchronously(Set<ITransientOperationInfo> operations) {
        return null;
    }

    /**
     * Builds a result event that echoes the request's operation, op id, session id and type, then
     * dispatches on the operation. Any Throwable from a branch is turned into an event with an
     * empty MBean array, including a malformed ObjectName or a parameter of the wrong type failing
     * a cast. That event's exception message is the context prefix followed by the error's
     * message. An operation outside the four handled ones returns null instead of an event.
     */
    public TransientEventData executeOperationSynchronously(ITransientOperationInfo operationInfo) {
        final TransientEventData event = new TransientEventData();
        event.setOperation(operationInfo.getOperation());
        event.setOpId(operationInfo.getOpId());
        event.setSessionId(operationInfo.getSessionId());
        event.setSessionType(operationInfo.getSessionType());
        try {
            // The parameter dump is built only at debug level. A parameter of any other type adds
            // nothing but its separator.
            if (logger.isDebugEnabled()) {
                StringBuilder sb = new StringBuilder();
                sb.append("Executing operation [").append(operationInfo.getOperation()).append("], ");
                sb.append("sessionType [").append(operationInfo.getSessionType()).append("], ");
                sb.append("opID [").append(operationInfo.getOpId()).append("], ");
                sb.append("params [");
                if (operationInfo.getNvpList() != null) {
                    for (int i = 0; i < operationInfo.getNvpList().length; i++) {
                        if (i > 0) {
                            sb.append(", ");
                        }
                        final ITransientOperationParameters param = operationInfo.getNvpList()[i];
                        if (param instanceof MBeanQuery) {
                            MBeanQuery mBeanQuery = (MBeanQuery) param;
                            sb.append("mBeanQuery [").append(mBeanQuery).append("]");
                        } else if (param instanceof MBeanSetAttribute) {
                            MBeanSetAttribute mBeanSetAttribute = (MBeanSetAttribute) param;
                            sb.append("mBeanSetAttribute [").append(mBeanSetAttribute).append("]");
                        } else if (param instanceof MBeanExecuteOperation) {
                            MBeanExecuteOperation mBeanExecuteOperation = (MBeanExecuteOperation) param;
                            sb.append("mbeanExecuteOperation [").append(mBeanExecuteOperation).append("]");
                        }
                    }
                }
                sb.append("] ]");
                logger.debug(sb.toString());
            }
            TransientOperationConstants.OPERATIONS operation = EnumHelper.getEnum(TransientOperationConstants.OPERATIONS.class, operationInfo.getOperation());
            switch (operation) {
                case JMX_GET_DOMAINS:
                    // Reloads the mapping on every request and caches it, so later
                    // getServersForDomain lookups use this fresh map.
                    domainToServers = getDomains();
                    Domains domainsDTO = new Domains();
                    domainsDTO.setDomains(domainToServers.keySet()
                            .toArray(new String[domainToServers.keySet().size()]));
                    event.setData(new ITransientOperationResult[]{domainsDTO});
                    return event;
                case JMX_SET_ATTRIBUTE:
                    ITransientOperationParameters[] params = operationInfo.getNvpList();
                    // One-slot array. The slot stays null when no parameter is given or the target
                    // domain is WebSpherePMI, so the event then carries a single null result.
                    final MBeanOperationResult[] results = new MBeanOperationResult[1];
                    if (null != params && params.length > 0) {
                        // Only the first parameter is used. A parameter of another type fails this
                        // cast and ends up in the catch below.
                        final MBeanSetAttribute mBeanSetAttribute = (MBeanSetAttribute) params[0];
                        ObjectName objectName = new ObjectName(mBeanSetAttribute.getObjectName());
                        if (!WEBSPHERE_PMI_CONSTANT.equalsIgnoreCase(objectName.getDomain())) {
                            MBeanOperationResult result = setAttribute(mBeanSetAttribute);
                            results[0] = result;
                        }
                    }
                    event.setData(results);
                    return event;
                case JMX_EXECUTE_OPERATION:
                    params = operationInfo.getNvpList();
                    final MBeanOperationResult[] _results = new MBeanOperationResult[1];
                    if (null != params && params.length > 0) {
                        // Follows the same single-parameter, PMI-skipping rule as set attribute,
                        // and the call is bounded by jmxOperationTimeout.
                        final MBeanExecuteOperation mBeanExecuteOperation = (MBeanExecuteOperation) params[0];
                        ObjectName objectName = new ObjectName(mBeanExecuteOperation.getObjectName());
                        if (!WEBSPHERE_PMI_CONSTANT.equalsIgnoreCase(objectName.getDomain())) {
                            MBeanOperationResult result = executeOperation(mBeanExecuteOperation);
                            _results[0] = result;
                        }
                    }
                    event.setData(_results);
                    return event;
                case JMX_GET_MBEANS:
                    params = operationInfo.getNvpList();
                    MBean[] mbeans = null;
                    if (null != params && params.length > 0) {
                        MBeanQuery mBeanQuery = (MBeanQuery) params[0];
                        // Routing example: "WebSpherePMI" goes to PMI discovery, "websphere" in
                        // any case browses through the WebSphere security path, and a domain such
                        // as "java.lang" takes the plain query path.
                        if (WEBSPHERE_PMI_CONSTANT.equalsIgnoreCase(mBeanQuery.getDomain())) {
                            if (PERF_SERVLET_CONSTANT.equals(JMXService.MBEAN_FINDER_OPTION)) {
                                // Created lazily on first use and reused for later PMI browses.
                                if (null ==  perfServletOpsHandler) {
                                    perfServletOpsHandler = new WebSpherePerfServletOperationsHandler(logger);
                                }
                                mbeans = perfServletOpsHandler.getMBeans(mBeanQuery);
                            } else {
                                mbeans = discoverWASPMIInfo(mBeanQuery);
                            }
                        } else if (WEBSPHERE_CONSTANT.equalsIgnoreCase(mBeanQuery.getDomain())) {
                            mbeans = getMBeansInternal(operationInfo, /*isWebSphereRegularMBeans*/ true);
                        } else {
                            // Get Other mbeans
                            mbeans = getMBeansInternal(operationInfo, /*isWebSphereRegularMBeans*/ false);
                        }
                    }
                    // A null result, as getMBeansInternal returns when there is no parameter,
                    // becomes an empty array, so this branch never sends null data.
                    mbeans = mbeans == null ? new MBean[0] : mbeans;
                    event.setData(mbeans);
                    return event;
                default:
                    return null;
           }
        } catch (Throwable e) {
            StringBuilder sb = new StringBuilder();
            sb.append("Error occurred executing operation [").append(operationInfo.getOperation()).append("], ");
            sb.append("sessionType [").append(operationInfo.getSessionType()).append("], ");
            sb.append("opID [").append(operationInfo.getOpId()).append("], ");
            sb.append("Error Msg : ");
            final String errMsg = sb.toString();
            logger.error(errMsg, e);
            // Error events carry an empty MBean array whatever operation failed. A failed
            // set-attribute or execute-operation reply therefore holds no MBeanOperationResult.
            event.setData(new MBean[0]);
            event.setExceptionMessage(errMsg + e.getMessage());
            return event;
        }
    }

    public int getJmxOperationTimeout() {
        return jmxOperationTimeout;
    }

    public int getMaxAttributes() {
        return maxAttributes;
    }

    public void setMaxAttributes(int maxAttributes) {
        this.maxAttributes = maxAttributes;
    }

    public int getMaxBeans() {
        return maxBeans;
    }

    public void setMaxBeans(int maxBeans) {
        this.maxBeans = maxBeans;
    }

    public void setExcludeRules(List<JMXMBeanBrowserExcludeRule> excludeRules) {
        this.excludeRules = excludeRules;
    }

    /**
     * Callable run on the scheduler for one execute-operation request. It records its outcome in
     * result as well as returning it. call turns every failure into an error result instead of
     * throwing.
     */
    class InvokeOperation implements IAgentCallable<MBeanOperationResult> {

        private MBeanOperationResult result;

        MBeanOperationResult getResult() { return result; }

        private MBeanExecuteOperation mBeanExecuteOperation = null;

        public InvokeOperation(MBeanExecuteOperation mBeanExecuteOperation) {
            this.mBeanExecuteOperation = mBeanExecuteOperation;
            this.result = null;
        }

        public MBeanOperationResult call() {
            try {
                final ObjectName objectName = new ObjectName(mBeanExecuteOperation.getObjectName());
                Set<MBeanServer> servers = getServersForDomain(objectName.getDomain());
                Object operationResult = null;
                Exception exception = null;
                // Tries each server that hosts the domain in turn and stops at the first one that
                // succeeds. If an earlier server failed and a later one succeeded, the earlier
                // exception is cleared, so the result is reported as a success. When the server
                // set is empty, the result is a success with an empty message.
                for (MBeanServer server : servers) {
                    try {
                        operationResult = handleInvokeOperation(server, objectName);
                        exception = null;
                    } catch (Exception e) {
                        exception = e;
                        continue;
                    }
                    break;
                }
                // A failure on the last server tried leaves exception set, so the reply is an
                // error carrying that server's message.
                if (exception != null) {
                    result = new MBeanOperationResult(true, "Operation [" + mBeanExecuteOperation + "] failed with error = " + exception.getMessage());
                    logger.error("There was an error invoking operation for " + mBeanExecuteOperation, exception);
                } else {
                    // A null return value, as server.invoke gives for a void operation, is
                    // reported as an empty message.
                    String resultMsg = null != operationResult ? operationResult.toString() : "";
                    result = new MBeanOperationResult(/*isError*/ false, /*message*/ resultMsg);
                }
                return result;
            } catch (Throwable e) {
                // Reached for failures outside the per-server loop, such as a malformed object
                // name or an error during the domain lookup.
                result = new MBeanOperationResult(true, "Operation [" + mBeanExecuteOperation + "] failed with error = " + e.getMessage());
                logger.error("There was an error invoking operation for " + mBeanExecuteOperation, e);
                return result;
            }
        }

        /**
         * Normalizes params and signature, converts the values, then invokes either through the
         * WebSphere route or directly. For a WebSphere-domain target, any failure falls back to
         * invoking as system with params and signature as far as they were set. Both are still
         * null if reading them from the request failed. Other domains rethrow the failure.
         */
        private Object handleInvokeOperation(MBeanServer server, ObjectName objectName) throws Throwable {
            Object[] params = null;
            String[] signature = null;
            try {
                params = mBeanExecuteOperation.getParams();
                signature = mBeanExecuteOperation.getSignature();
                if (null == params) {
                    params = EMPTY_OBJ_ARR;
                }
                if (null == signature) {
                    signature = EMPTY_STR_ARR;
                }
                // The converted array replaces params, and every invoke route below receives it
                // together with the same signature.
                params = jmxmBeanHelper.getConvertedValuesBasedOnTypes(signature, params);
                Object operationResult = null;
                // The WebSphere route applies only when the server is not Liberty and WebSphere
                // uses the normal MBean server. Otherwise the call goes straight to server.invoke.
                if (WEBSPHERE_CONSTANT.equalsIgnoreCase(objectName.getDomain())
                        && !webSphereUtil.isLibertyServer()
                        && webSphereUtil.isWebSphereUsingNormalMBeanServer()) {
                    operationResult = invokeOperationForWebSphere(server, objectName, mBeanExecuteOperation.getOperationName(), params, signature);
                    // The WebSphere route may return an exception as its value instead of throwing
                    // it. Rethrowing it here sends it to the catch, which then retries as system.
                    if (operationResult != null && operationResult instanceof Exception) {
                        Exception e = (Exception) operationResult;
                        throw e;
                    }
                } else {
                    operationResult = invokeOperation(server, objectName,
                            mBeanExecuteOperation.getOperationName(),
                            params,
                            signature);
                }
                return operationResult;
            } catch (Throwable e) {
                if (WEBSPHERE_CONSTANT.equalsIgnoreCase(objectName.getDomain())) {
                    return handleExceptionInInvokeOperation(server, objectName, params, signature);
                }
                throw e;
            }
        }

        private Object handleExceptionInInvokeOperation(MBeanServer server, ObjectName objectName, Object[] params, String[] signature) throws Exception {
            return webSphereUtil.invokeOperationAsSystem(server, objectName, mBeanExecuteOperation.getOperationName(), params, signature, logger);
        }

        private Object invokeOperation(MBeanServer server, ObjectName oName, String opName, Object[] params, String[] signature) throws Throwable {
            return server.invoke(oName, opName, params, signature);
        }

        /**
         * Goes through the subject-based WebSphere invoke only when a security manager is
         * installed and a subject is found. Otherwise it invokes directly.
         */
        private Object invokeOperationForWebSphere(MBeanServer server, ObjectName oName, String opName, Object[] params, String[] signature) throws Throwable {
            SecurityManager securityManager = System.getSecurityManager();
            if (securityManager == null) {
                return invokeOperation(server, oName, opName, params, signature);
            }
            Subject subject = webSphereUtil.getSubjectForWebSphere(server, logger);
            if (subject == null) {
                return invokeOperation(server, oName, opName, params, signature);
            }
            return webSphereUtil.invokeOperationForWebSphere(server, oName, opName, params, signature, logger, subject);
        }
    }

    /**
     * Node property whose value is clamped before it becomes the wait bound used by
     * executeOperation.
     */
    @NodeProperty(
            key = "jmx-operation-timeout-in-milliseconds",
            description = "Node Property for JMX Operation Timeout",
            defaultValue = "10000"
    )
    public void setJMXOperationTimeoutProperty(int value) {
        // Clamping examples: 500 becomes 1000, 400000 becomes 300000, and 5000 is kept as given.
        final int lowerBound = 1000;
        final int upperBound = 300000;

        if (value < lowerBound) {
            logger.info("JMX Operation Timeout Node Property value provided (" + value + ") is below the lowerBound : " + lowerBound);
            logger.info("Node Property Changed : Setting JMX operation timeout value to lowerBound : " + lowerBound);
            this.jmxOperationTimeout = lowerBound;
        } else if (value > upperBound) {
            logger.info("JMX Operation Timeout Node Property value provided (" + value + ") is above upperBound : " + upperBound);
            logger.info("Node Property Changed : Setting JMX operation timeout value to upperBound : " + upperBound);
            this.jmxOperationTimeout = upperBound;
        } else {
            logger.info("Node Property Changed : Setting new JMX operation timeout value to " + value);
            this.jmxOperationTimeout = value;
        }
    }

    /**
     * Schedules the invoker with zero delay on the global scheduler and waits up to
     * jmxOperationTimeout for its result. A timeout, or any other failure while waiting, becomes
     * an error result instead of being thrown.
     */
    private MBeanOperationResult executeOperation(MBeanExecuteOperation mBeanExecuteOperation) {
        InvokeOperation operationInvoker = new InvokeOperation(mBeanExecuteOperation);
        IAgentScheduledFuture future = globalScheduler.schedule(operationInvoker, 0L, AgentTimeUnit.SECONDS);
        MBeanOperationResult result;
        try {
            result = (MBeanOperationResult) future.get(jmxOperationTimeout);
        } catch (TimeoutException e) {
            result = new MBeanOperationResult(true, "Operation [" + mBeanExecuteOperation + "] timedout with error = " + e.getMessage());
            logger.error("Operation [" + mBeanExecuteOperation + "] execution timedout with error = ", e);
        } catch (Throwable e) {
            result = new MBeanOperationResult(true, "Operation [" + mBeanExecuteOperation + "] failed with error = " + e.getMessage());
            logger.error("Operation [" + mBeanExecuteOperation + "] failed with error = ", e);
        }
        return result;
    }

    /**
     * Sets the attribute on every server that hosts the domain. The value is converted separately
     * for each server, because the server is passed to the conversion. The first failure stops the
     * loop and yields an error result with that exception's message, and servers already updated
     * keep the new value. An empty server set gives a success with an empty message.
     */
    private MBeanOperationResult setAttribute(MBeanSetAttribute mBeanSetAttribute) {
        MBeanOperationResult result;
        try {
            final ObjectName objectName = new ObjectName(mBeanSetAttribute.getObjectName());
            Set<MBeanServer> servers = getServersForDomain(objectName.getDomain());
            for (MBeanServer server : servers) {
                Object value = jmxmBeanHelper.getConvertedValueBasedOnType(mBeanSetAttribute.getAttributeName(), mBeanSetAttribute.getValue(), objectName, server);
                final Attribute attribute = new Attribute(mBeanSetAttribute.getAttributeName(), value);
                server.setAttribute(objectName, attribute);
            }
            result = new MBeanOperationResult(/*isError*/ false, "");
        } catch (Exception e) {
            result = new MBeanOperationResult(true, e.getMessage());
            logger.error("There was an error setting attribute for " + mBeanSetAttribute.toString(), e);
        }
        return result;
    }

    /**
     * Builds the ObjectName pattern and an optional query expression from the first MBeanQuery
     * parameter. It then collects MBeans from each server of the domain into one list. Returns
     * null when there is no parameter.
     */
    private MBean[] getMBeansInternal(ITransientOperationInfo operationInfo, final boolean isWebSphereRegularMBeans) throws MalformedObjectNameException {
        ITransientOperationParameters[] params;
        params = operationInfo.getNvpList();
        if (null != params && params.length > 0) {
            QueryExp queryExp = null;
            final MBeanQuery mBeanQuery = (MBeanQuery) params[0];
            QueryExpression[] queryExpressions = mBeanQuery.getQueryExpressions();
            if (null != queryExpressions && queryExpressions.length > 0) {
                // The operator must be exactly "AND" or "OR". Any other value, including null or
                // lowercase, leaves queryExp null and the query unfiltered. Example: three
                // expressions with "AND" fold into and(and(e0, e1), e2).
                if ("AND".equals(mBeanQuery.getQueryLogicalOperator())) {
                    final int len = queryExpressions.length;
                    queryExp = JMXTransientOperationsUtils.buildQueryExp(queryExpressions[0]);
                    for (int i = 1; i < len; i++) {
                        queryExp = Query.and(queryExp, JMXTransientOperationsUtils.buildQueryExp(queryExpressions[i]));
                    }
                } else if ("OR".equals(mBeanQuery.getQueryLogicalOperator())) {
                    final int len = queryExpressions.length;
                    queryExp = JMXTransientOperationsUtils.buildQueryExp(queryExpressions[0]);
                    for (int i = 1; i < len; i++) {
                        queryExp = Query.or(queryExp, JMXTransientOperationsUtils.buildQueryExp(queryExpressions[i]));
                    }
                }
            }

            boolean queryAllMBeansInADomain = false;

            StringBuilder sb = new StringBuilder();
            sb.append(mBeanQuery.getDomain()).append(":");
            // Example: domain "java.lang" with pattern "type=Memory" gives
            // "java.lang:type=Memory". An empty pattern gives "java.lang:*" and switches to
            // name-only results with no attributes or operations.
            if (!StringOperations.isEmpty(mBeanQuery.getMbeanPattern())) {
                sb.append(mBeanQuery.getMbeanPattern());
            } else {
                sb.append("*");
                queryAllMBeansInADomain = true;
            }

            if (logger.isDebugEnabled()) {
                if (queryAllMBeansInADomain) {
                    logger.debug("Query to load all mbeans in a domain. No attributes will be loaded.");
                }
            }

            final String objNameStr = sb.toString();
            // A malformed domain or pattern throws MalformedObjectNameException here, before any
            // server is queried. The server lookup then uses the domain parsed back from this
            // name.
            final ObjectName _objName = new ObjectName(objNameStr);
            Set<MBeanServer> servers = getServersForDomain(_objName.getDomain());
            if (logger.isDebugEnabled()) {
                StringBuilder _sb = new StringBuilder();
                _sb.append("Found following servers for domain [").append(_objName.getDomain()).append("] ");
                _sb.append("[");
                for (MBeanServer server : servers) {
                    _sb.append("MBeanServer [").append(server).append("], ");
                }
                _sb.append(" ] were found.");
                logger.debug(_sb.toString());
            }
            // One list is shared by all servers and by the privileged action below, so results
            // from several servers accumulate in visiting order.
            List<MBean> mbeansList = new ArrayList<MBean>();
            for (MBeanServer server : servers) {
                boolean maxMBeanLimit = false;
                // On non-Liberty WebSphere using the normal MBean server, the query runs inside
                // runAsSystem of a SecurityContext class loaded through the server's class loader
                // repository. A server where that class cannot be found is skipped.
                if (isWebSphereRegularMBeans
                        && !webSphereUtil.isLibertyServer()
                        && webSphereUtil.isWebSphereUsingNormalMBeanServer()) {
                    Class securityContextClz = null;
                    try {
                        securityContextClz = webSphereUtil.tryLoadingClassFromMBeanServerClassLoaderRepository(server, "com.ibm.ws.security.core.SecurityContext", logger);
                        if (securityContextClz == null) {
                            continue;
                        }
                        Method doAsMethod = securityContextClz.getMethod("runAsSystem", Types.PRIVILEGED_EXCEPTION_ACTION_CLASS_ARRAY);
                        final QueryExp _queryExp = queryExp;
                        final boolean _queryAllMBeansInADomain = queryAllMBeansInADomain;
                        final MBeanServer _server = server;
                        PrivilegedExceptionAction privilegedExceptionAction = new PrivilegedExceptionAction() {
                            public Object run() throws Exception {
                                return getMBeansInServer(mbeansList, _queryExp, mBeanQuery, _queryAllMBeansInADomain, _objName, _server);
                            }
                        };
                        // runAsSystem hands back what the action returns, which is the Boolean
                        // limit flag from getMBeansInServer, unboxed here.
                        maxMBeanLimit = (Boolean) doAsMethod.invoke(null, privilegedExceptionAction);
                    } catch (NoSuchMethodException e) {
                        // These reflection failures are only logged. maxMBeanLimit stays false and
                        // the next server is tried.
                        logger.error("Error retrieving runAsSystem method - ", e);
                    } catch (IllegalAccessException e) {
                        logger.error("Error accessing runAsSystem method - ", e);
                    } catch (InvocationTargetException e) {
                        logger.error("Error in runAsSystem method - ", e);
                    } catch (ClassNotFoundException e) {
                        logger.error("Error trying to lookup clz - ", e);
                    }
                } else {
                    maxMBeanLimit = getMBeansInServer(mbeansList, queryExp, mBeanQuery, queryAllMBeansInADomain, _objName, server);
                }
                // Reaching the limit on one server ends the whole browse, and servers not yet
                // visited are not queried.
                if (maxMBeanLimit) {
                    break;
                }
            }
            return mbeansList.toArray(new MBean[mbeansList.size()]);
        }
        return null;
    }

    /**
     * Queries the names matching the pattern and expression on one server and appends MBeans to
     * the shared list. Returns true only when a matching name remains after maxBeans MBeans were
     * added from this server, which tells the caller to stop.
     */
    private boolean getMBeansInServer(List<MBean> mbeansList, QueryExp queryExp, MBeanQuery mBeanQuery, boolean queryAllMBeansInADomain, ObjectName oName, MBeanServer server) {
        if (logger.isDebugEnabled()) {
            logger.debug("Querying for objName [" + oName + "]");
        }
        Set<ObjectName> objNames = server.queryNames(oName, queryExp);
        if (objNames.size() > 0) {
            int noOfMBeans = 0;
            StringBuilder keyValueSB = new StringBuilder();
            for (ObjectName objName : objNames) {
                // The check runs before each add. With maxBeans at 1000, exactly 1000 names return
                // false, while a 1001st name returns true with 1000 added. The count covers this
                // server's additions only.
                if (noOfMBeans >= maxBeans) {
                    logger.info("Max mbeans limit of [" + maxBeans + "] reached. Will stop processing the remaining mbeans");
                    return true;
                }
                if (queryAllMBeansInADomain) {
                    final MBean mbean = new MBean();
                    // keyValueSB is one buffer, passed to every getOrderedObjectName call in this
                    // loop.
                    mbean.setObjectName(JMXTransientOperationsUtils.getOrderedObjectName(objName, keyValueSB));
                    mbean.setAttributesPresent(false); // no attributes need to be loaded
                    mbean.setAttributes(new MBeanAttribute[0]);
                    mbeansList.add(mbean);
                    noOfMBeans++;
                    continue;
                }
                try {
                    // MBeans that vanish or cannot be introspected are skipped by the catches
                    // below. They are not counted toward maxBeans and are logged only at debug
                    // level.
                    final MBeanInfo mBeanInfo = server.getMBeanInfo(objName);

                    JMXMBeanBrowserExcludeRule excludeRule = null;
                    // The first rule whose object-name predicate matches wins, and later matching
                    // rules are ignored.
                    for (JMXMBeanBrowserExcludeRule _excludeRule : this.excludeRules) {
                        if (_excludeRule.getObjName().apply(objName)) {
                            excludeRule = _excludeRule;
                            break;
                        }
                    }

                    final MBean mbean = new MBean();
                    mbean.setObjectName(JMXTransientOperationsUtils.getOrderedObjectName(objName, keyValueSB));

                    populateAttributes(mBeanQuery, server, objName, excludeRule, mbean, mBeanInfo.getAttributes());
                    populateOperations(excludeRule, mbean, mBeanInfo.getOperations());
                    mbeansList.add(mbean);
                    noOfMBeans++;
                } catch (InstanceNotFoundException e) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Error getting MBeanInfo - ", e);
                    }
                } catch (IntrospectionException e) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Error getting MBeanInfo - ", e);
                    }
                } catch (ReflectionException e) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Error getting MBeanInfo - ", e);
                    }
                }
            }
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("No mbeans found for obj name pattern [" + oName + "]");
            }
        }
        return false;
    }

    /**
     * Copies the name, description, return type and parameters of each operation that is not
     * excluded. When the rule excludes all operations, or the MBean declares none, setOperations
     * is never called and the MBean keeps whatever operations it had by default.
     */
    private void populateOperations(JMXMBeanBrowserExcludeRule excludeRule, MBean mbean, MBeanOperationInfo[] operations) {
        if (excludeRule != null && excludeRule.isExcludeAllOperations()) {
            return;
        }
        if (operations != null && operations.length > 0) {
            List<MBeanOperation> mBeanOperations = new ArrayList<MBeanOperation>(operations.length);
            for (MBeanOperationInfo operation : operations) {
                if (!shouldExcludeOperation(excludeRule, operation.getName())) {
                    MBeanOperation mBeanOp = new MBeanOperation(operation.getName(), operation.getDescription());
                    mBeanOp.setReturnType(operation.getReturnType());
                    MBeanParameterInfo[] mBeanOpInfoSignature = operation.getSignature();
                    if (mBeanOpInfoSignature != null && mBeanOpInfoSignature.length > 0) {
                        MBeanOperationParameter[] paramArray = new MBeanOperationParameter[mBeanOpInfoSignature.length];
                        for (int i = 0; i < paramArray.length; i++) {
                            MBeanParameterInfo mBeanParamInfo = mBeanOpInfoSignature[i];
                            paramArray[i] = new MBeanOperationParameter(mBeanParamInfo.getName(),
                                    mBeanParamInfo.getDescription(),
                                    mBeanParamInfo.getType());
                        }
                        mBeanOp.setParameters(paramArray);
                    }
                    mBeanOperations.add(mBeanOp);
                }
            }
            mbean.setOperations(mBeanOperations.toArray(new MBeanOperation[mBeanOperations.size()]));
        }
    }

    /**
     * Loads attribute values for one MBean unless it declares more than maxAttributes attributes.
     * If the query names attributes to trend, only those are read. Each readable non-null value
     * may expand into several entries through buildMBeanAttributes.
     */
    private void populateAttributes(MBeanQuery mBeanQuery, MBeanServer server, ObjectName objName, JMXMBeanBrowserExcludeRule excludeRule, MBean mbean, MBeanAttributeInfo[] mBeanAttributeInfos) {
        int numOfAttributes = 0;
        if (null != mBeanAttributeInfos && mBeanAttributeInfos.length > 0) {
            if (logger.isDebugEnabled()) {
                logger.debug("Found [" + mBeanAttributeInfos.length + "] attributes for objName [" + objName + "]");
            }
            // numOfAttributes is 0 here, so the count is the declared attribute count. With the
            // default limit of 500, an MBean declaring 600 attributes gets none loaded and is
            // marked as having no attributes present. The limit applies to declared attributes,
            // not to the entries produced by expansion.
            final int attributesCount = numOfAttributes + mBeanAttributeInfos.length;
            if (attributesCount > maxAttributes) {
                // do not load attributes of this mbean as it exceeds the max attribute limit
                mbean.setAttributesPresent(false);
                mbean.setAttributes(new MBeanAttribute[0]);
                if (logger.isDebugEnabled()) {
                    logger.debug("No of attributes [" + attributesCount + "] has exceeded the maximum limit of [" + maxAttributes + "]. No attributes will be loaded for mbean [" + mbean.getObjectName() + "]");
                }
            } else {
                Map<String, Object> attributesToTrend = null;
                boolean isTrendingRequest = false;

                final String[] attrs = mBeanQuery.getAttributesToTrend();
                if (null != attrs && attrs.length > 0) {
                    isTrendingRequest = true;
                    if (logger.isTraceEnabled()) {
                        StringBuilder buf = new StringBuilder();
                        buf.append("Following attributes have being requested for trending [");
                        for (String attr : attrs) {
                            buf.append(attr);
                        }
                        buf.append("]");
                        logger.trace(buf.toString());
                    }
                    // Used only as a set of names for containsKey; the values stay null.
                    attributesToTrend = new HashMap<String, Object>(attrs.length);
                    for (String attr : attrs) {
                        attributesToTrend.put(attr, null);
                    }
                } else {
                    if (logger.isTraceEnabled()) {
                        logger.trace("No attributes found for trending");
                    }
                }

                // load the attributes of this mbean
                List<MBeanAttribute> attributes = new ArrayList<MBeanAttribute>(mBeanAttributeInfos.length);
                for (int j = 0; j < mBeanAttributeInfos.length; j++) {
                    // attributesToTrend is non-null whenever isTrendingRequest is true, so the
                    // membership check below never reads a null map.
                    final MBeanAttributeInfo mBeanAttributeInfo = mBeanAttributeInfos[j];
                    // if we get a trending request for specific attributes
                    if (isTrendingRequest && !attributesToTrend.containsKey(mBeanAttributeInfo.getName())) {
                        continue; // not a requested attribute. Ignore it
                    }
                    if (!shouldExcludeAttribute(excludeRule, mBeanAttributeInfo.getName())) {
                        try {
                            // Each attribute is read on its own. A failure or a null value drops
                            // only that attribute, and the rest still load.
                            Object attributeValue = server.getAttribute(objName, mBeanAttributeInfo.getName());
                            if (attributeValue != null) {
                                List<MBeanAttribute> subAttributes = new ArrayList<MBeanAttribute>();
                                jmxmBeanHelper.buildMBeanAttributes(mBeanAttributeInfo.getName(), attributeValue, subAttributes, mBeanAttributeInfo);
                                attributes.addAll(subAttributes);
                                if (logger.isTraceEnabled()) {
                                    logger.trace("Added attribute number [" + subAttributes.size() + "], [" + mBeanAttributeInfo + "] for mbean [" + mbean.getObjectName() + "]");
                                }
                            } else {
                                if (logger.isDebugEnabled()) {
                                    logger.debug("AttributeValue is NULL for [" + mBeanAttributeInfo.getName() + "]. This will not be included.");
                                }
                            }
                        } catch (Exception e) {
                            if (logger.isDebugEnabled()) {
                                logger.debug("Error retrieving attribute [" + mBeanAttributeInfo + "], error : " + e.getMessage());
                            }
                        }
                    } else {
                        if (logger.isDebugEnabled()) {
                            logger.debug("The following attribute is filtered out [" + mBeanAttributeInfo + "]");
                        }
                    }
                }
                mbean.setAttributes(attributes.toArray(new MBeanAttribute[attributes.size()]));
            }
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("Found no attributes for objName [" + objName + "]");
            }
        }
    }

    /**
     * An attribute is excluded when a rule matched and that rule either excludes all attributes or
     * lists this name. With no rule, nothing is excluded.
     */
    private boolean shouldExcludeAttribute(JMXMBeanBrowserExcludeRule excludeRule, String name) {
        if (null != excludeRule) {
            return (excludeRule.isExcludeAllAttributes() || excludeRule.getAttributesToExclude().containsKey(name));
        } else {
            return false;
        }
    }

    /**
     * Operations follow the same rule: excluded on a matched rule that excludes all operations or
     * lists this name, and never excluded without a rule.
     */
    private boolean shouldExcludeOperation(JMXMBeanBrowserExcludeRule excludeRule, String name) {
        if (null != excludeRule) {
            return (excludeRule.isExcludeAllOperations() || excludeRule.getOperationsToExclude().containsKey(name));
        } else {
            return false;
        }
    }

    /**
     * Does nothing: the operations are not run and the callback is not invoked.
     */
    @Override
    public void executeOperationsAsynchronously(Set<ITransientOperationInfo> operations, ITransientSessionOperationCallback callback) {

    }

    @Override
    public void executeOperationAsynchronously(ITransientOperationInfo operationInfo, ITransientSessionOperationCallback callback) {

    }

    /**
     * Loads the map if absent, reloads it once if the domain is missing, and returns an empty set
     * if it is still absent, so callers loop over nothing instead of getting null. For example,
     * the first call for an unknown domain loads the map twice. The field is replaced without
     * locking, so concurrent callers may each trigger a reload.
     */
    private Set<MBeanServer> getServersForDomain(String domain) {
        if (null == domainToServers) {
            domainToServers = getDomains();
        }
        Set<MBeanServer> servers = domainToServers.get(domain);
        if (null == servers) {
            // refresh domains
            domainToServers = getDomains();
            servers = domainToServers.get(domain);
        }
        if (null != servers) {
            return servers;
        }
        return Collections.emptySet();
    }

    /**
     * On each server of the WebSpherePMI domain, finds the WebSphere Perf and Server MBeans and
     * runs the shared privileged action against the first Perf name found. A failure on one server
     * is logged and the next server is tried. Anything thrown outside the loop is wrapped in a
     * RuntimeException, which the caller's catch turns into an error event.
     */
    private MBean[] discoverWASPMIInfo(MBeanQuery mBeanQuery) {
        try {
            Set<MBeanServer> servers = getServersForDomain(WEBSPHERE_PMI_CONSTANT);
            if (null == perfOName) {
                perfOName = new ObjectName("WebSphere:type=Perf,*");
            }
            if (null == serverTypeOName) {
                serverTypeOName = new ObjectName("WebSphere:type=Server,*");
            }
            List<MBean> mbeansList = new ArrayList<MBean>();
            for (MBeanServer server : servers) {
                try {
                    // Both queries pass a null filter. A server lacking either kind of MBean is
                    // skipped with a warning.
                    Set<ObjectName> objNames = server.queryNames(perfOName, null);
                    Set<ObjectName> serverONames = server.queryNames(serverTypeOName, null);
                    if (objNames.isEmpty()) {
                        logger.warn("Couldn't find PerfOName in server [" + server + "]");
                        continue;
                    }
                    if (serverONames.isEmpty()) {
                        logger.warn("Couldn't find WebSphere:type=Server mbeans in server [" + server + "]");
                        continue;
                    }
                    if (logger.isDebugEnabled()) {
                        logger.debug("Found PerfMBean/ServerMBean in server [" + server + "]");
                    }
                    if (null == privilegedAction) {
                        privilegedAction = new RunAsSystemPrivilegedAction(maxBeans, maxAttributes, webSphereUtil);
                    }
                    // The action's fields are overwritten for each server just before it runs.
                    // Concurrent discoveries therefore share one action and its fields.
                    privilegedAction.server = server;
                    privilegedAction.perfOName = objNames.iterator().next();
                    privilegedAction.mbeanQuery = mBeanQuery;

                    MBean[] mbeans = null;

                    // On the normal MBean server the action runs through runAsSystem, loaded by
                    // reflection. If that class is not found, nothing is added for this server.
                    // Otherwise the action runs directly on this thread.
                    if (webSphereUtil.isWebSphereUsingNormalMBeanServer()) {
                        // run as system through WebSphere's SecurityContext
                        Class securityContextClz = webSphereUtil.tryLoadingClassFromMBeanServerClassLoaderRepository(server, "com.ibm.ws.security.core.SecurityContext", logger);
                        if (securityContextClz != null) {
                            Method doAsMethod = securityContextClz.getMethod("runAsSystem", Types.PRIVILEGED_EXCEPTION_ACTION_CLASS_ARRAY);
                            mbeans = (MBean[]) doAsMethod.invoke(null, privilegedAction);
                        } else {
                            logger.warn("SecurityContext not found for get WAS JMX info");
                        }
                    } else {
                        mbeans = (MBean[]) privilegedAction.run();
                    }

                    if (null != mbeans) {
                        mbeansList.addAll(Arrays.asList(mbeans));
                    }
                } catch (Throwable e) {
                    logger.error("Error discovering PMI Info - ", e);
                }
            }
            return mbeansList.toArray(new MBean[mbeansList.size()]);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Each call asks the domains finder for a new mapping, and callers store the result in
     * domainToServers.
     */
    private Map<String, Set<MBeanServer>> getDomains() {
        return domainsFinder.loadAndGetDomainMapping();
    }

    @Override
    public void startSession(String sessionID) {
        this.sessionID = sessionID;
    }

    /**
     * Clears the session id, the PMI action and the Perf pattern, so the next discovery rebuilds
     * them with the current limits. The cached domain map, the Server pattern and the perf servlet
     * handler are kept.
     */
    @Override
    public void endSession(String sessionID) {
        this.sessionID = null;
        this.privilegedAction = null;
        this.perfOName = null;
    }

    @Override
    public String getSessionID() {
        return sessionID;
    }

    /**
     * A session counts as active exactly while a session id is stored.
     */
    @Override
    public boolean isTransientOperationsSessionActive() {
        return null != sessionID;
    }

    /**
     * Returns null; this handler keeps no queued events.
     */
    @Override
    public List<TransientEventData> getEventsToSend() {
        return null;
    }
}
