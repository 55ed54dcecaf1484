/*
 * Looks for a correlation header in an incoming remote Akka message at method begin and stashes it
 * through ScalaUtils. The event is taken from params[1], and the header is read only when no
 * current request context exists. The code calls getMessage on the event and requires the result
 * to be of class akka.remote.RemoteProtocol$AkkaRemoteProtocol. It then calls
 * getMessage().getMetadataList() on that object and examines only the last metadata entry. If that
 * entry's key is "singularityheader", its value is decoded with toStringUtf8 and stashed. The
 * method-end hook is disabled, and failures are logged without being rethrown.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.util.ArrayList;
import java.util.List;

public class Akka210RemoteActorIncomingCorrelationInterceptor extends AFastTrackedMethodInterceptor {
    private static final String NAME = "com.fenvetra.Akka210RemoteActorIncomingCorrelationInterceptor";
    private static final String DESCRIPTION = "scala.akka.remote.correlation.receiver";
    private static final int ID = FastInterceptorClassRegistry.Id.Akka210RemoteActorIncomingCorrelationInterceptor.ordinal();
    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.scala.Akka210RemoteActorIncomingCorrelationInterceptor");

    /**
     * Exact runtime class name required of the message. Any other class, subclasses included,
     * fails the string comparison in getAkkaRemoteProtoObject.
     */
    private static final String AKKA_REMOTE_CLS_NAME = "akka.remote.RemoteProtocol$AkkaRemoteProtocol";
    private static final String GET_KEY = "getKey";
    private static final String GET_VALUE = "getValue";
    /**
     * Method invoked on the metadata value object to decode it as UTF-8 text.
     */
    private static final String GET_STRING = "toStringUtf8";
    private static final String GET_MESSAGE = "getMessage";
    private static final String GET_MD_LIST = "getMetadataList";
    private static final List<String> GET_MESSAGE_LIST;

    static {
        // The order is the getter chain walked by invokeSimpleGetterRecursive: getMessage on the
        // protocol object first, then getMetadataList on its result.
        GET_MESSAGE_LIST = new ArrayList<String>();
        GET_MESSAGE_LIST.add(GET_MESSAGE);
        GET_MESSAGE_LIST.add(GET_MD_LIST);
    }

    public Object onMethodBeginTracked(Object invokedObject, String cfgInstance, String methodName, Object[] params, int transformationId) {
        // The event is the second argument. With null params or fewer than two parameters, nothing
        // is read.
        if(params != null && params.length > 1) {
            logger.debug("looking for header...");
            checkForContinuingTransaction(params[1]);
        }

        // The returned state is unused because shouldCallOnMethodEnd returns false.
        return null;
    }

    /**
     * Left empty; it is not called because shouldCallOnMethodEnd returns false.
     */
    public void onMethodEndTracked(Object state, Object invokedObject, String cfgInstance, String methodName, Object[] params, Throwable thrown, Object returnValue, int transformationId) {

    }

    /**
     * Returns the event's getMessage result only when its class name matches AKKA_REMOTE_CLS_NAME,
     * and otherwise returns null after a debug log. A ReflectionException propagates to
     * checkForContinuingTransaction.
     */
    private Object getAkkaRemoteProtoObject(Object eventObj) throws ReflectionException {
        Object result = null;
        Object maybeProto = ReflectionUtility.invokeMethod(eventObj, GET_MESSAGE);
        if(maybeProto != null) {
              if(maybeProto.getClass().getName().equals(AKKA_REMOTE_CLS_NAME)) {
                  result = maybeProto;
              } else {
                  if(logger.isDebugEnabled()) {
                      logger.debug("Unexpected type for object: expected " + AKKA_REMOTE_CLS_NAME + ", got "+maybeProto.getClass().getName());
                  }
              }
        } else {
            logger.debug("Unexpected null message object, this payload cannot be used to correlate.");
        }
        return result;
    }

    private void checkForContinuingTransaction(Object eventObj) {
        boolean debug = logger.isDebugEnabled();
        ICurrentRequestContext crc = TransactionMonitoringService.getTransactionMonitor().getCurrentRequestContext();
        // A present request context means this thread already has one, so the incoming header is
        // not read.
        if(crc == null) {
            if(debug) {
                logger.debug("reading header, eventObj=" + eventObj);
            }
          try {
                Object remoteProtoObj = getAkkaRemoteProtoObject(eventObj);
                if(remoteProtoObj != null) {
                    //second object, MessageEvent.getMessage returned an object of the expected type
                    List mdList = (List)ReflectionUtility.invokeSimpleGetterRecursive(remoteProtoObj,GET_MESSAGE_LIST);
                    if(mdList != null && mdList.size() > 0) {
                        // Only the last entry is examined; for example, with three entries only
                        // index 2 is read, and a header at index 0 or 1 is ignored.
                        Object lastEntry = mdList.get(mdList.size() - 1);
                        String key = (String)ReflectionUtility.invokeMethod(lastEntry, GET_KEY);
                        // Putting the constant first keeps a null key from throwing.
                        if("singularityheader".equals(key)) {
                            Object byteStringValue = ReflectionUtility.invokeMethod(lastEntry, GET_VALUE);
                            if(byteStringValue != null) {
                                String header = (String)ReflectionUtility.invokeMethod(byteStringValue, GET_STRING);
                                if(header != null) {
                                    if(debug) {
                                        logger.debug("got header "+header);
                                    }
                                    // Hands the decoded header to ScalaUtils for incoming
                                    // correlation.
                                    ScalaUtils.stashHeaderForIncomingCorrelation(header);
                                } else {
                                    logger.debug("Will not set up correlation, unknown error, string value from ByteString is null");
                                }
                            } else {
                                if(debug) {
                                    logger.debug("Will not set up correlation, no value for key singularityheader");
                                }
                            }
                        } else {
                            if(debug) {
                                logger.debug("Will not set up correlation, entry key not singularityheader");
                            }
                        }
                    } else {
                        logger.debug("Will not set up correlation, null or empty metadata entry list.");
                    }

                } else {
                    logger.debug("Will not set up correlation, null object from MessageEvent.getMessage()");
                }
            } catch (ReflectionException re) {
              // Exceptions for which isCached() returns true are not logged. Others produce an
              // info line, with the stack trace logged at debug.
              if(!re.isCached()) {
                  logger.info("Error in ReflectionUtility while trying to read header");
                  logger.debug("Error details: ",re);
              }
            } catch (Exception e) {
                logger.info("Error while trying to read header");
                logger.debug("Error details: ",e);
            }
        } else {
            if(debug) {
                logger.debug("Will not read correlation header, existing crc found: " + crc);
            }
        }
    }

    public boolean shouldPassParamsToOnMethodBegin() {
        // Required because the event object is read from params[1].
        return true;
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        // False because all the work happens at method begin.
        return false;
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
