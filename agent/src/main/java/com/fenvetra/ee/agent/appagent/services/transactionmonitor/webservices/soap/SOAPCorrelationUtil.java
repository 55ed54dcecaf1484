/*
 * Reads and writes a correlation attribute in a SOAP message header through reflection alone,
 * resolving javax.xml.soap.Name at runtime through the message's own class loader. Both methods
 * work on header child elements with the same qualified name, built from HEADER, HEADER_PREFIX and
 * HEADER_NAMESPACE. addHeaderToSOAPMessage creates such an element and stores the value as an
 * attribute. readHeader finds the elements with that name and returns the first non-empty
 * attribute value. Reflection failures are passed to the caller as exceptions.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.soap;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.Types;

import java.util.Iterator;

/**
 * Correlation utility class with methods to read and put attributes in a SOAP message, via reflection.
 * 
 */
public class SOAPCorrelationUtil 
{
	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.correlation.SoapCorrelation.SOAPCorrelationUtil");
	
	/**
	 * Each name must match the SAAJ method exactly or the reflective call fails; readHeader uses
	 * literal strings for several of the same names, so a rename has to be made in both places.
	 */
	public static final String MESSAGE_GET_SOAP_PART_METHOD = "getSOAPPart";
	public static final String SOAP_PART_GET_ENVELOPE_METHOD = "getEnvelope";
	public static final String ENVELOPE_GET_HEADER_METHOD = "getHeader";
	public static final String ENVELOPE_CREATE_NAME_METHOD = "createName";
	public static final String HEADER_ADD_CHILD_ELEMENT_METHOD = "addChildElement";
	public static final String HEADER_ELEMENT_SET_ATTRIBUTE_METHOD = "setAttribute";
	public static final String HEADER_GET_CHILD_ELEMENTS_METHOD = "getChildElements";
	public static final String HEADER_ELEMENT_GET_ATTRIBUTE_METHOD = "getAttribute";
	public static final String HEADER_ELEMENT_SET_MUST_UNDERSTAND_METHOD = "setMustUnderstand";
	
	/**
	 * Loaded by name in readHeader, so the Class object comes from the same loader as the
	 * application's SOAP implementation.
	 */
	public static final String NAME_CLASS_NAME = "javax.xml.soap.Name";
	public static final String HEADER_NAMESPACE = "http://www.appdynamics.com/SOAP";
	public static final String HEADER_PREFIX = "header";
	public static final String HEADER = "adheader";
	
	/**
	 * Parameter types and arguments for both addChildElement and createName, in the order local
	 * name, prefix, namespace URI, so the writer and the reader use the same qualified name.
	 */
	protected final static Class[] HEADER_FULL_CLASS = {String.class, String.class, String.class};
	protected final static Object[] HEADER_OBJECT = {HEADER, HEADER_PREFIX, HEADER_NAMESPACE}; 
	/**
	 * Argument for setMustUnderstand, so a receiver that does not recognise the element is not
	 * required to process it.
	 */
	protected final static Object[] BOOLEAN_FALSE_PARAM = {Boolean.FALSE};
	
    /**
     * Add a SOAP header with name {@link SOAPCorrelationUtil#HEADER}<br>
    * Changes done to the SOAP Message : <br>
    * 1) addHeader() on the SOAP envelope if it has no header yet. <br>
    * 2) Add a child Header element under the SOAP header.
    * 3)set the attribute of the child element as the passed header - its value
    * 4)set must understand property = false 
    * 
    */
   public static void addHeaderToSOAPMessage(Object soapMessage, String header, String headerValue) throws Exception
   {
       // The level is read once, so each debug line below costs only a boolean check.
       boolean isLogEnabled = logger.isDebugEnabled();
       
       Object soapPart = ReflectionUtility.invokeSimpleGetter(soapMessage, SOAPCorrelationUtil.MESSAGE_GET_SOAP_PART_METHOD);
       if(isLogEnabled) logger.debug("soap part >>" + soapPart);

       Object soapEnvelope = ReflectionUtility.invokeSimpleGetter(soapPart, SOAPCorrelationUtil.SOAP_PART_GET_ENVELOPE_METHOD);
       if(isLogEnabled) logger.debug("soap envelope >>>>" + soapEnvelope);

       Object soapHeader = ReflectionUtility.invokeSimpleGetter(soapEnvelope, SOAPCorrelationUtil.ENVELOPE_GET_HEADER_METHOD);
       if(isLogEnabled) logger.debug("soap header >>>>" + soapHeader);

       // A message without a header gets one through addHeader, invoked as a no-argument method;
       // its return value becomes the parent of the new element.
       if (soapHeader == null) {
           soapHeader = ReflectionUtility.invokeSimpleGetter(soapEnvelope, "addHeader");
           if(isLogEnabled) logger.debug("added header" + soapHeader);
       }
       

       // Each call adds a new element, so calling twice on one message leaves two elements with
       // the same name.
       Object headerElement = ReflectionUtility.invokeMethod(soapHeader, SOAPCorrelationUtil.HEADER_ADD_CHILD_ELEMENT_METHOD, SOAPCorrelationUtil.HEADER_FULL_CLASS, SOAPCorrelationUtil.HEADER_OBJECT);
       
       if(isLogEnabled) logger.debug("soap header element got " + headerElement);
       
       // The value is stored as an attribute named by header, not as element text; for example,
       // header traceparent with value v gives an adheader element carrying traceparent="v".
       ReflectionUtility.invokeMethod(headerElement, SOAPCorrelationUtil.HEADER_ELEMENT_SET_ATTRIBUTE_METHOD, Types.STRING_STRING_CLASS_ARRAY, new Object[]{header, headerValue});
       
       ReflectionUtility.invokeMethod(headerElement, SOAPCorrelationUtil.HEADER_ELEMENT_SET_MUST_UNDERSTAND_METHOD, Types.BOOLEAN_CLASS_ARRAY, SOAPCorrelationUtil.BOOLEAN_FALSE_PARAM);

       if (isLogEnabled)
    	   logger.debug("added soap header >>>>>>>>>>");


       // saveChanges runs last so that the header edits made above are applied to the message.
       ReflectionUtility.invokeSimpleGetter(soapMessage, "saveChanges");

       if (isLogEnabled)
       {
           logger.debug("save changes...." + soapHeader);
           logger.debug("added soap header to message>>>>>>>>>>" + soapMessage);
       }
   }
   
   /**
    * Returns the attribute named header from the first matching element where it is non-empty, or
    * null when there is no header, no matching element, or only empty values.
    */
   public static String readHeader(Object soapMessage, String header) throws Exception 
   {
	   boolean isLogEnabled = logger.isDebugEnabled();

	    Object soapHeader = ReflectionUtility.invokeSimpleGetter(soapMessage, "getSOAPHeader");
	    if (isLogEnabled) logger.debug("soap header read 1>>>>>>>>>" + soapHeader);

	    // With no header there is nothing to read, and returning here also skips building a Name.
	    if (soapHeader == null) return null;

	    Object soapPart = ReflectionUtility.invokeSimpleGetter(soapMessage, "getSOAPPart");
	    if (isLogEnabled) logger.debug("soap part read >>>>>>>>>" + soapPart);

	    Object envelope = ReflectionUtility.invokeSimpleGetter(soapPart, "getEnvelope");
	    if (isLogEnabled) logger.debug("soap envelope read >>>>>>>>>" + envelope);
	    
	    
	    // Built with the same local name, prefix and namespace as the writer, so elements written
	    // by addHeaderToSOAPMessage match.
	    Object name = ReflectionUtility.invokeMethod(envelope, "createName", SOAPCorrelationUtil.HEADER_FULL_CLASS, 
	    		SOAPCorrelationUtil.HEADER_OBJECT);
	    if(isLogEnabled) logger.debug("name read >>" + name);

	    // getChildElements must be looked up with the exact Name class the implementation uses, so
	    // the class is resolved through the loader of the created Name; a Name class from another
	    // loader would not match the method signature.
	    ClassLoader nameLoader = name.getClass().getClassLoader();
	    Class nameClass = Class.forName(SOAPCorrelationUtil.NAME_CLASS_NAME, false, nameLoader);

	    if (isLogEnabled) 
	    {
	    	logger.debug("name class loaded  " + nameClass);
	    	logger.debug("soap header read " + soapHeader);
	    }

	    Iterator itr = (Iterator)ReflectionUtility.invokeMethod(soapHeader, "getChildElements", new Class[] {nameClass}, new Object[] {name});
	    if (isLogEnabled) logger.debug("iterator created >>>>>>>>>>>" + itr);
    
	    while(itr.hasNext())
	    {
	    	Object soapHeaderElement =  itr.next();
	        String headerValue = (String)ReflectionUtility.invokeMethod(soapHeaderElement, "getAttribute", 
	                Types.STRING_CLASS_ARRAY, new Object[] {header} );
	
	        if(logger.isDebugEnabled()) logger.debug("header read " + headerValue);
	
	        // The first non-empty value wins; later adheader elements are not read.
	        if(headerValue != null && headerValue.length() > 0) {
	            return headerValue;
	        }
	    }
	    return null;
	}
}
