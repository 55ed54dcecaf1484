/*
 * Reads the web service name and operation name of an OSB call from a context object by
 * reflection, for code that consumes IEndPointReflector. Only getWebServiceName and
 * getOperationName give a result; the other four interface methods throw
 * UnsupportedOperationException, so callers must not use them. A missing field value or a
 * reflection failure yields the empty string rather than an exception, and the failure is logged
 * at debug level only when the exception does not report itself as cached.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.osb;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.IEndPointReflector;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

public class OSBWebServiceMessageReflector implements IEndPointReflector {

    private final Object context;

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.OSB.OSBWebServiceMessageReflector");

    protected static final String BLANK_STRING = "";

    public OSBWebServiceMessageReflector(Object context) {
        this.context = context;
    }

    @Override
	public String getWebServiceName() {
        try {
            // The name is whatever toString of the private _pLinkRef field returns; a null field
            // gives the empty string.
            final Object objPLinkRef = ReflectionUtility.getField(context, "_pLinkRef");
            if (objPLinkRef == null) {
                return BLANK_STRING;
            }
            return objPLinkRef.toString();
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.debug("Unable to get Service Name", e);
            }
        }
        return BLANK_STRING;
    }

    @Override
	public String getWSDLPort() {
        throw new UnsupportedOperationException(); 
    }

    @Override
	public String getOperationName() {
        try {
            // Same pattern as getWebServiceName, reading the _operation field instead.
            final Object objOperation = ReflectionUtility.getField(context, "_operation");
            if (objOperation == null) {
                return BLANK_STRING;
            }
            return objOperation.toString();
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.debug("Unable to get Operation Name", e);
            }
        }
        return BLANK_STRING;
    }

    @Override
	public String getTransportURL() {
        throw new UnsupportedOperationException(); 
    }

    @Override
	public String getWSDLFile() {
        throw new UnsupportedOperationException(); 
    }

    @Override
	public String getSoapAction() {
        throw new UnsupportedOperationException();
    }

}
