/*
 * Turns a gRPC exit call into the properties that identify its backend and into a display name for
 * it. The identifying-properties method reads the service name and URL from the call's invoke
 * info. The display-name method reads those same entries back out of that map, so both must build
 * their keys the same way through EnumHelper. The vendor is the fixed string returned by
 * getVendorName, which feeds both the map and the name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.exit;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.AWebserviceBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.IWebServiceInvokeInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.WebServiceCurrentExitCall;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.WebServiceExitCallConstants;
import com.fenvetra.ee.util.enums.EnumHelper;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class GrpcBackendResolver extends AWebserviceBackendResolver {

    public static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.grpc.GrpcBackendResolver");

    @Inject
    public GrpcBackendResolver() {
    }

    @Override
    protected String getVendorName() {
        return "gRPC";
    }

    /**
     * Generates properties that identify this backend.
     *
     * @param exitCallOwnContext The CurrentExitCall that contains backend information.
     * @return A map containing a set of (key,value) pairs that identify this backend.
     * @throws Exception
     */
    @Override
    protected Map<String, String> old_generateIdentifyingProperties(WebServiceCurrentExitCall exitCallOwnContext) throws Exception {
        IWebServiceInvokeInfo webServiceInvokeInfo = exitCallOwnContext.getServiceInfo();
        // A call without invoke info yields null rather than an empty map, so callers get no
        // identifying properties at all in that case.
        if (webServiceInvokeInfo == null) {
            logger.debug("Cannot extract identifying properties as no WebServiceInvokeInfo found in exit call.");
            return null;
        }
        Map<String, String> identifyingProps = new HashMap<String, String>();
        String serviceName = webServiceInvokeInfo.getWebServiceName();
        if (StringOperations.isNotEmpty(serviceName)) {
            // Empty or null names are left out of the map; the name is passed through cropString
            // with a limit of 50, and the URL below with a limit of 100.
            identifyingProps.put(EnumHelper.getNameForEnumConstant(WebServiceExitCallConstants.SERVICE_NAME, WebServiceExitCallConstants.SERVICE_NAME), StringOperations.cropString(serviceName, 50));
        }
        String serviceURL = webServiceInvokeInfo.getServiceURL();
        if (StringOperations.isNotEmpty(serviceURL)) {
            identifyingProps.put(EnumHelper.getNameForEnumConstant(WebServiceExitCallConstants.TRANSPORT_URL, WebServiceExitCallConstants.TRANSPORT_URL), StringOperations.cropString(serviceURL, 100));
        }
        String vendorName = this.getVendorName();
        // The vendor entry is added unconditionally, so any map this method returns holds at least
        // this key.
        identifyingProps.put(EnumHelper.getNameForEnumConstant(WebServiceExitCallConstants.VENDOR_NAME, WebServiceExitCallConstants.VENDOR_NAME), vendorName);
        return identifyingProps;
    }

    @Override
    protected String old_generateDisplayName(Map<String, String> identifyingProperties, Map<String, String> derivedProperties) {
        StringBuilder displayNameBuf = new StringBuilder();
        String serviceName = identifyingProperties.get(EnumHelper.getNameForEnumConstant(WebServiceExitCallConstants.SERVICE_NAME, WebServiceExitCallConstants.SERVICE_NAME));
        // Only the literal placeholder UnknownService swaps in the URL; for example service
        // helloworld.Greeter gives helloworld.Greeter-gRPC, while UnknownService with URL
        // host:50051 gives host:50051-gRPC.
        if ("UnknownService".equals(serviceName)) {
            String serviceUrl = identifyingProperties.get(EnumHelper.getNameForEnumConstant(WebServiceExitCallConstants.TRANSPORT_URL, WebServiceExitCallConstants.TRANSPORT_URL));
            if (StringOperations.isNotEmpty(serviceUrl)) {
                displayNameBuf.append(serviceUrl);
            }
        } else {
            displayNameBuf.append(serviceName);
        }
        // The dash is added only when something precedes it, so UnknownService with an empty URL
        // gives just gRPC.
        if (displayNameBuf.length() > 0) {
            displayNameBuf.append("-");
        }
        displayNameBuf.append(this.getVendorName());
        return displayNameBuf.toString();
    }

}
