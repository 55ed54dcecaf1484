/*
 * Reads naming data from a CXF message held as a Map of properties: the service name, the WSDL
 * port and the operation. Each value is looked up by its property key and reduced to the text
 * after the first "}", so "{urn:x}Calc" becomes "Calc", and a missing key gives an empty string.
 * When the service key is absent, the service name falls back to the leading segments of the
 * request path, using the segment count fixed at construction.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.cxf;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.IEndPointReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.QNameUtil;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.Map;

/**
 * Contains constants and methods for extracting data from CXF Soap message objects.
 */
public class CXFMessageReflector implements IEndPointReflector {
	
    public static final String NAME_SPACE_DELIMITER_END = "}";
    public static final String GET_LOCAL_PART = "getLocalPart";
	public static final String QNAME_CLASS = "javax.xml.namespace.QName";
	public static final String SOAP_MESSAGE_GET_HEADERS_METHOD = "getHeaders";
    public static final String SOAP_MESSAGE_GET_HEADER_METHOD = "getHeader";
    public static final String HEADER_GET_NAME_METHOD = "getName";
    public static final String CXF_HEADER_NAME = "org.apache.cxf.headers.Header.list";
    public static final String HEADER_CLASS_NAME = "org.apache.cxf.headers.Header";
    public static final String HEADER_SET_OBJECT_METHOD = "setObject";
    public static final String HEADER_GET_OBJECT_METHOD = "getObject";

	
	private Map soapMessage;
	
	private int maxPathSegments;
	
	// CXF message property keys 
	public static final String PORT_NAME_KEY = "javax.xml.ws.wsdl.port";
	
	public static final String WEB_SERVICE_NAME_KEY = "javax.xml.ws.wsdl.service";
	
	public static final String OPERATION_NAME_KEY = "javax.xml.ws.wsdl.operation";
	
	public static final String PATH_INFO_KEY = "org.apache.cxf.message.Message.PATH_INFO";

	
	public CXFMessageReflector(Object soapMessage, int maxPathSegments){
		// The cast means the message object must implement Map; any other type fails here with
		// ClassCastException.
		this.soapMessage = (Map)soapMessage; 
		this.maxPathSegments = maxPathSegments;
	}
	
	/**
	 * Returns the WSDL service name of the message; without one, the first maxPathSegments
	 * segments of the path info (query string removed) name the web service.
	 */
	public String getWebServiceName(){
		String result = "";
		Object qName = soapMessage.get(WEB_SERVICE_NAME_KEY);
		if(qName == null){
			String pathInfo = safeGetKey(PATH_INFO_KEY);
			if(StringOperations.isNotEmpty(pathInfo)){
				result = StringOperations.getFirstNSegmentName(pathInfo, maxPathSegments);
				// The query string is cut only when '?' sits after position 0. For "Calc?wsdl" the
				// result is "Calc", while a leading '?' is left in place.
				int paramDelimiter = result.indexOf('?');
				if (paramDelimiter > 0) {
					result = result.substring(0, paramDelimiter);
				}
			}
		} else {
			// The service key's value is handed to QNameUtil as is, without the brace stripping
			// used for the other keys.
			result = QNameUtil.getName(qName);
		}
		return result;
	}
	
	public String getWSDLPort(){
		return safeGetKey(PORT_NAME_KEY);
	}
	
	public String getOperationName(){
		return safeGetKey(OPERATION_NAME_KEY);
	}

	private String safeGetKey(String key){
		Object value = soapMessage.get(key);
		if(value != null){
			return stripNameSpace(value.toString());
		}
		return "";
	}
	
	private String stripNameSpace(String name){
		// The brace must be past index 0. "{ns}op" becomes "op", but a value that starts with "}"
		// is returned unchanged.
		if(name.indexOf(NAME_SPACE_DELIMITER_END) > 0){
			return name.substring(name.indexOf(NAME_SPACE_DELIMITER_END)+1,name.length());
		} else {
			return name;
		}
	}
	
	
	public String getTransportURL() {
		throw new UnsupportedOperationException();
	}

	public String getWSDLFile() {
		throw new UnsupportedOperationException();
	}

	public String getSoapAction() {
		throw new UnsupportedOperationException();
	}

}
