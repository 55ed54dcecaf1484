/*
 * Match-point payload that describes a SOAP endpoint, fetching each value from an endpoint
 * reflector on first request and then caching it. init binds a reflector and reset clears it
 * together with every cached value, so one instance can be reused across calls. Each getter needs
 * a reflector to have been set first.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AMatchPointPayload;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

/**
 *
 * Holds the Soap information that can be used to identify the service
 */
public class SOAPPayload extends AMatchPointPayload
{
	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.SOAPPayload");
	private IEndPointReflector reflector;
	private String webServiceName;
	private String wsdlPort;
	private String operationName;
	private String transportURL;
	private String soapAction;
	private boolean gotSoapAction;
	private String wsdlFile;

	/**
	 * Creates a lazy {@link SOAPPayload}, that will not request any data form the underlying {@link IEndPointReflector}
	 * at construction time.
	 */
	public SOAPPayload()
	{

	}

	/**
	 * @deprecated use {@link #SOAPPayload()}
	 */
	@Deprecated
	public SOAPPayload(IEndPointReflector reflector)
	{
		this.reflector = reflector;
		if (logger.isDebugEnabled() && reflector != null)
		{
			logger.debug("Class name of reflector is " + reflector.getClass().getName());
		}
	}

	public SOAPPayload init(IEndPointReflector reflector){
		this.reflector = reflector;
		if (logger.isDebugEnabled() && reflector != null)
		{
			logger.debug("Class name of reflector is " + reflector.getClass().getName());
		}
		return this;
	}

	@Override
	public void reset() {
		reflector = null;
		webServiceName = null;
		wsdlPort = null;
		operationName = null;
		transportURL = null;
		wsdlFile = null;
		soapAction = null;
		gotSoapAction = false;
	}

	public String getWebServiceName()
	{
		// A null returned by the reflector is not cached, so the reflector is asked again on the
		// next call; the same holds for the other name getters.
		if (webServiceName == null) {
			webServiceName = reflector.getWebServiceName();
		}
		return webServiceName;
	}

	public String getWSDLPort()
	{
		if (wsdlPort == null) {
			wsdlPort = reflector.getWSDLPort();
		}
		return wsdlPort;
	}

	public String getOperationName()
	{
		if (operationName == null) {
			operationName = reflector.getOperationName();
		}
		return operationName;
	}

	public String getTransportURL()
	{
		if (transportURL == null) {
			// Any exception from the reflector leaves transportURL null, so later calls retry the
			// lookup; the failure is logged only at debug level.
			try
			{
				transportURL = reflector.getTransportURL();
			}
			catch (Exception e)
			{
			    if (logger.isDebugEnabled()) {
				    logger.debug("Failed to get transport URL", e);
                }
			}
		}
		return transportURL;
	}

	public String getWSDLFile()
	{
		if (wsdlFile == null) {
			wsdlFile = reflector.getWSDLFile();
		}
		return wsdlFile;
	}

	/**
	 * If the soap action cannot be determined then it will return null<br>
	 */
	public String getSoapAction()
	{
		// The flag, rather than a null check, marks the lookup as done, so even a null soap action
		// is cached and the reflector is asked only once until reset.
		if (!gotSoapAction){
			gotSoapAction = true;
			soapAction = getSoapActionInternal(false);
		}
		return soapAction;
	}

	/**
	 * An UnsupportedOperationException means no soap action is available and yields null; logError
	 * gates the debug log of that exception, and both callers pass false.
	 */
	private String getSoapActionInternal(boolean logError){
		String retValue;
		try {
			retValue = reflector.getSoapAction();

		} catch(UnsupportedOperationException uoe) {
			// the reflector cannot supply a soap action
			if (logger.isDebugEnabled() && logError) {
				logger.debug("Unable to obtain Soap Action from " + reflector.toString(), uoe);
			}
			retValue = null;
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Extracted SoapAction: " + retValue);
		}
		return retValue;
	}

	@Override
	public String toString()
	{
		final StringBuilder sb = new StringBuilder();
		sb.append("SOAPPayload");
		sb.append("[webServiceName='").append(getWebServiceName()).append('\'');
		sb.append(", operationName='").append(getOperationName()).append('\'');
		// Uses the uncached lookup, so printing neither reads nor sets the cached soap action,
		// though the name getters still fill their caches.
		sb.append(", soapAction='").append(getSoapActionInternal(false)).append('\'');
		sb.append(']');
		return sb.toString();
	}

}
