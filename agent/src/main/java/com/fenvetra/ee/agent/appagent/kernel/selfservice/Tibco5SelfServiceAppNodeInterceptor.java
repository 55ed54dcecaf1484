/*
 * Pulls a Tibco BW deployment name from an intercepted appnode object once the intercepted method
 * has returned. It reads a Properties field named "new" through reflection and uses its "name"
 * entry. If that is missing, it falls back to the .tra file name taken from the first entry of the
 * "propFiles" vector. Reflection failures are logged only when not cached. A null result is
 * possible when neither source yields a name.
 */
package com.fenvetra.ee.agent.appagent.kernel.selfservice;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.kernel.spi.IJavaAgent;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.Properties;
import java.util.Vector;

import javax.inject.Inject;

/**
 * Extracts the name of the Tibco BW deployment from the appnode, either from its
 * properties or from the name of its .tra file, and passes it on as the node name.
 */
public class Tibco5SelfServiceAppNodeInterceptor extends ATibcoSelfServiceAppNodeInterceptor {

	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.kernel.selfservice.Tibco5SelfServiceAppNodeInterceptor");
	private static final int ID = FastInterceptorClassRegistry.Id.Tibco5SelfServiceAppnodeInterceptor.ordinal();
	private static final String NAME = "com.fenvetra.Tibco5SelfServiceAppNodeInterceptor";
	private static final String DESCRIPTION = "tibco.Tibco5SelfServiceAppNodeInterceptor";

	@Inject
	public Tibco5SelfServiceAppNodeInterceptor(IJavaAgent javaAgent, TibcoSelfServiceProperties selfServiceProperties){
		super(javaAgent, selfServiceProperties);
	}

	/**
	 * Does nothing before the call. All work happens at method end, enabled by
	 * shouldCallOnMethodEnd returning true.
	 */
	public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
			int transformationId) {
       return null;
	}

	public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
			Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
		// Forwards the call arguments and the return value to the inherited
		// updateNodeNameToResolver. extractNodeName is the hook this class supplies for deriving
		// the name.
		updateNodeNameToResolver(invokedObject, className, methodName, paramValues, returnValue);
	}

	@Override
	public boolean shouldCallOnMethodEnd(){
		return true;
	}

	@Override
	protected String extractNodeName(Object invokedObject, String className, String methodName, Object[] paramValues,
			Object returnValue) {
		String nodeName = null;

		try {
			// The field name "new" is looked up reflectively as it stands. Its Properties, if
			// present, give the preferred name.
			Properties props = (Properties) ReflectionUtility.getField(invokedObject, "new");
			if (props != null) {
				nodeName = props.getProperty("name");
			}
		} catch (ReflectionException e) {
			// Errors are logged only when isCached() reports false.
			if (!e.isCached()) {
				logger.error("Could not fetch tibco bw deployment name from attribute", e);
			}
		}

		try {
			// Used only when the first lookup produced null or an empty string. The first
			// propFiles entry is turned into a name by TibcoSelfServiceHelper.getTraName.
			if (StringOperations.isEmpty(nodeName)) {
				@SuppressWarnings({ "unchecked" })
				Vector<String> propFiles = (Vector<String>) ReflectionUtility
						.getField(invokedObject, "propFiles");
				if (propFiles != null) {
					String traFileName = propFiles.get(0);
					nodeName = TibcoSelfServiceHelper.getTraName(traFileName);
				}
			}
		} catch (ReflectionException e) {
			if (!e.isCached()) {
				logger.error(
						"Could not fetch tibco bw deployment name, autonaming as UnresolvedNodeName",
						e);
			}
		}

		// Null when neither the properties nor propFiles produced a name.
		return nodeName;
	}

	@Override
	protected IADLogger getLogger() {
		return logger;
	}

	public int getInterceptorId() {
		return ID;
	}

	@Override
	public String getName() {
		return NAME;
	}

	public String getDescription() {
		return DESCRIPTION;
	}

}
