/*
 * Names a transaction when the intercepted method ends, using the object it returned. For servlet
 * entry points whose match rule has an XML-to-Java binding config, the returned object is checked
 * against the configured binding class name. If it matches, each configured getter chain is called
 * by reflection and its non-null results are appended to the initial name. Null means "no new
 * name": this covers a non-servlet entry, a missing config, nothing appended, or any exception,
 * which is logged as a warning.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.xml.bindings.common;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATransactionIdentificationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.AgentReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class BindingUnmarshalInterceptor
	extends ATransactionIdentificationInterceptor {
	/**
	 * Ordinal of this interceptor's entry in the fast interceptor registry, returned by
	 * getInterceptorId.
	 */
	private static final int ID = FastInterceptorClassRegistry.Id.BindingUnmarshalInterceptor.ordinal();
	private static final IADLogger logger =
		ADLoggerFactory.getLogger("com.fenvetra.tm.BindingUnmarshalInterceptor");

	private static final String NAME = "com.fenvetra.BindingUnmarshalInterceptor";
	private static final String DESCRIPTION = "entry.xml.BindingUnmarshal";



	public int getInterceptorId() {
		return ID;
	}

	/**
	 * Naming waits for method end because the unmarshaled object is only available as the return
	 * value.
	 */
	@Override
	protected boolean identifyOnMethodEnd() {
		return true;
	}

	@Override
	protected boolean identifyOnMethodBegin() {
		return false;
	}

	@Override
	protected boolean needsMethodParams() {
		return false;
	}

	@Override
	protected String getNameForIdentifiedTransaction(Object invokedObject, String className, String methodName,
		Object[] paramValues, Object returnValue, int transformationId, String entryPointType,
		IMatchPointRule matchPointRule, String initialName, boolean onBegin, IMatchPointPayload matchPointPayload) {
		try {
			Object unmarshaledObject = returnValue;

			if (logger.isDebugEnabled()) {
				logger
					.debug("XML Document being parsed in request context [" + entryPointType + "] initial name [" + initialName + "]");
				logger.debug("Exec Environment :" + MethodExecutionEnvironment.toString(invokedObject,
								className, methodName, paramValues, null, returnValue) + ": Unmarshaled object ->"
								+ unmarshaledObject);
			}
			// A null entryPointType throws here; the catch below logs it and the method returns
			// null.
			if (entryPointType.equals("SERVLET") && unmarshaledObject != null) {
				// Assumes servlet entry points always carry a ServletMatchRule; any other rule
				// type throws ClassCastException, which is caught and logged below.
				ServletMatchRule servletRule = (ServletMatchRule)matchPointRule;
				if (servletRule.getXmlJavaBindingConfig() == null) {
					return null;
				}
				String bindingClassName = servletRule.getXmlJavaBindingConfig().getBindingClassName();
				StringBuilder sb = new StringBuilder();
				sb.append(initialName);
				// The object qualifies if its runtime class name equals the configured name
				// exactly, or if it implements an interface with that name.
				if (bindingClassName.equals(unmarshaledObject.getClass().getName())
					|| AgentReflectionUtility.implementsInterface(unmarshaledObject.getClass(), bindingClassName)) {
					String[] getters = servletRule.getXmlJavaBindingConfig().getChainedGetter();
					for (String getter : getters) {
						List<String> recursiveGetters = new ArrayList<String>();
						// Each chain is split on dots into method names by cutting every token at
						// its first parenthesis, so "getOrder().getId()" becomes [getOrder,
						// getId]. A token with no "(" makes substring throw, which ends naming for
						// the whole call through the catch below.
						StringTokenizer tokenizer = new StringTokenizer(getter, ".");
						while (tokenizer.hasMoreTokens()) {
							String token = tokenizer.nextToken();
							recursiveGetters.add(token.substring(0, token.indexOf("(")));
						}
						logger.debug("Invoking recursive getter ->" + recursiveGetters);
						Object result = ReflectionUtility.invokeSimpleGetterRecursive(unmarshaledObject, recursiveGetters);
						logger.debug("Result from recursive getter method ->" + result);
						// Null results are skipped without a separator. For example, initial name
						// "/svc" with results "ORD" and null gives "/svc.ORD".
						if (result != null) {
							sb.append(".");
							sb.append(result.toString());
						}
					}
				}
				// If no getter added anything, the name is unchanged, and null is returned instead
				// of a duplicate name.
				if (initialName.equals(sb.toString())) {
					return null;
				}
				if (logger.isDebugEnabled()) {
					logger.debug("Java XML Binding tx name :" + sb.toString());
				}
				return sb.toString();
			}

		} catch (Exception e) {
			logger.warn("Error in identifying transaction for :"
					+ MethodExecutionEnvironment.toString(invokedObject, className, methodName,
						paramValues, null, returnValue), e);
		}
		return null;
	}

	/**
	 * Standalone demo of the chain tokenizing used above. For "getMin().getnode()" it prints
	 * "token -getMin()", "-getMin", "token -getnode()" and "-getnode".
	 */
	public static void main(String[] args) {
		String sampleChain = "getMin().getnode()";
		StringTokenizer tokenizer = new StringTokenizer(sampleChain, ".");
		while (tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken();
			System.out.println("token -" + token);
			String name = token.substring(0, token.indexOf("("));
			System.out.println("-" + name);
		}
	}

	@Override
	public String getName() {
		return NAME;
	}

	public String getDescription() {
		return DESCRIPTION;
	}

}
