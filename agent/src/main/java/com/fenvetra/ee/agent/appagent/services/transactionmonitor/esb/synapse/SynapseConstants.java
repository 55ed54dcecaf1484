/*
 * Collects, as plain strings, the fully qualified Synapse and Axis2 class names and the method
 * names of the Synapse HTTP send path, together with the property key under which a cloned message
 * context records the context it was cloned from.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.synapse;

public class SynapseConstants {

    /**
     * Property key on a cloned message context whose value is the original context;
     * SynapseContextCloneInterceptor writes it with MessageContext2Reflector.setProperty.
     */
    public final static String APPD_CLONED_CONTEXT_KEY = "com.appdynamics.cloned.message.context";

    /**
     * Two worker class names, one for the nhttp transport package and one for the passthru
     * transport package.
     */
    public final static String SYNAPSE_WORKER_CLASS = "org.apache.synapse.transport.nhttp.ServerWorker";
    public final static String SYNAPSE_PASSTHRU_WORKER_CLASS = "org.apache.synapse.transport.passthru.ServerWorker";
    public final static String SYNAPSE_CALLBACK_RECEIVER_CLASS = "org.apache.synapse.core.axis2.SynapseCallbackReceiver";
    public final static String ADD_CALLBACK_METHOD = "addCallback";
    public final static String HANDLE_MESSAGE_METHOD = "handleMessage";
    public final static String SYNAPSE_MEDIATOR_WORKER_CLASS = "org.apache.synapse.mediators.MediatorWorker";

    public final static String AXIS2_FLEXIBLE_MEP_CLIENT_CLASS = "org.apache.synapse.core.axis2.Axis2FlexibleMEPClient";
    public final static String CLONE_FOR_SEND_METHOD = "cloneForSend";


    public final static String AXIS2_HTTP_REQUEST_CLASS = "org.apache.synapse.transport.nhttp.Axis2HttpRequest";
    public final static String GET_REQUEST_METHOD = "getRequest";


    public final static String LOGGING_NHTTP_CLIENT_CONNECTION_CLASS = "org.apache.synapse.transport.http.conn.LoggingNHttpClientConnection";
    public final static String SUBMIT_REQUEST_METHOD = "submitRequest";

    /**
     * These two method names have no class constant beside them; SynapseHttpDecorator calls
     * setHeader and getProperty reflectively, using the same names as literals.
     */
    public final static String SET_HEADER_METHOD = "setHeader";
    public final static String GET_PROPERTY_METHOD = "getProperty";
}
