/*
 * One step of a REST transaction name. The parameter string selects which payload value to read,
 * an optional getter chain is applied to that value by reflection, and the result is appended to
 * the caller's builder. Kinds not handled in appendFormattedParameter, and values that come back
 * null, append nothing, so the name is made of whichever steps found a value. Subclasses override
 * the append step for literal text and for the class-and-method fallback.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.request;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.util.UriOperations;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.JaxRsConfiguration;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.util.string.StringOperations;

public class NamingParameter {
    private  static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.jaxrs.NamingParameter");

    /**
     * Selects the payload value, such as "rest-uri" or "param". The base append method compares it
     * with equals, so it must be non-null there.
     */
    private final String parameter;
    /**
     * Getter chain run on the extracted value. When it is null or empty, the value is appended as
     * it is.
     */
    private final String getterChain;
    /**
     * Zero-based index into the REST method's arguments, read only by the "param" kind.
     */
    private final Integer pos;

    public NamingParameter(String parameter, String getterChain, Integer pos){
        this.parameter = parameter;
        this.getterChain = getterChain;
        this.pos = pos;
    }

    public NamingParameter(String parameter, String getterChain){
        this(parameter, getterChain, null);
    }

    public NamingParameter(String parameter){
        this(parameter, null, null);
    }

    public String getParameter() {
        return parameter;
    }

    public String getGetterChain() {
        return getterChain;
    }

    public int getPos(){
        return pos;
    }

    public void appendFormattedParameter(RestPayload payload, StringBuilder sb){
        Object extractedParameter = null;
        if (this.parameter.equals("rest-uri")){
            // The URI is rewritten using the shared URI scheme properties before it is appended.
            extractedParameter = UriOperations.applyNamingScheme(payload.getRestURI(), JaxRsConfiguration.getUriSchemeProperties());
        } else if (this.parameter.equals("http-method")){
            extractedParameter = payload.getHttpMethod();
        } else if(this.parameter.equals("class-annotation")){
            extractedParameter = payload.getClassAnnotation();
        } else if(this.parameter.equals("method-annotation")){
            extractedParameter = payload.getMethodAnnotation();
        } else if(this.parameter.equals("method-name")){
            extractedParameter = payload.getMethodName();
        } else if(this.parameter.equals("class-name")){
            extractedParameter = payload.getResourceClassName();
        } else if(this.parameter.equals("param")){
            Object[] paramValues = payload.getMethodParamValues();
            // An index past the end, for example pos 2 with two arguments, leaves the value null
            // and only logs at debug level.
            if(paramValues != null && this.pos < paramValues.length){
                extractedParameter = paramValues[this.pos];
            } else if (logger.isDebugEnabled()){
                if(paramValues == null){
                    logger.debug("No parameters found");
                } else {
                    logger.debug("Rest method parameter position not found: " + this.pos + " in array: " + StringOperations.objectArrayToString(paramValues));
                }
            }
        }

        if(extractedParameter == null){
            return;
        }

        if(!StringOperations.isEmpty(this.getterChain)){
            sb.append(processGetterChain(extractedParameter, this.getterChain));
        } else {
            // Appended through String.valueOf, so the value's toString() decides the text.
            sb.append(extractedParameter);
        }
    }

    private Object processGetterChain(Object target, String getterChain){
        Object result = ReflectionUtility.invokeSimpleGetterRecursiveWithString(target, getterChain);

        // A chain that yields null appends an empty string. This differs from a null extracted
        // value, which appends nothing at all.
        if(result == null){
            logger.info("Error while running getter chain on JAX-RS Payload");
            result = "";
        }

        return result;
    }
}
