/*
 * Marks the start of an asynchronous HTTP exit call made by the Java 11 client. It fills the
 * abstract hooks of the shared async start-interceptor base with a fixed id, name and description,
 * and with the HTTP exit type. As the payload it returns whatever object is held in the
 * intercepted object's "request" field, which it reads by reflection.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.java11;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AAsyncExitPointStartInterceptor;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class Java11AsyncClientExitStartInterceptor extends AAsyncExitPointStartInterceptor {

  private static final String INTERCEPTOR = "Java11AsyncClientExitStartInterceptor";
  private static final String NAME = "com.fenvetra.java11.Java11AsyncClientExitStartInterceptor";
  /**
   * The id is the position of the matching constant in the registry enum, so reordering that enum
   * changes this value.
   */
  private static final int ID = FastInterceptorClassRegistry.Id.Java11AsyncClientExitStartInterceptor.ordinal();
  private static final String DESC = "exit.http.Java11AsyncClientExitStartInterceptor";

  @Inject
  public Java11AsyncClientExitStartInterceptor(ATEPConstructorArgs args) {
    super(args);
  }

  @Override
  public int getInterceptorId() {
    return ID;
  }

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public String getDescription() {
    return DESC;
  }

  @Override
  protected TransactionExitPointType getExitPointType() {
    return TransactionExitPointType.HTTP;
  }

  /**
   * Only invokedObject is used; the return value and the parameters are ignored. If the field
   * cannot be read, null is returned, and the error is logged only when the exception is not
   * flagged as cached.
   */
  @Override
  protected Object getPayload(Object invokedObject, Object returnValue, Object[] paramValues) {
    Object request = null;
    try {
      request = ReflectionUtility.getField(invokedObject, "request");
    } catch (ReflectionException e) {
      if (!e.isCached()) {
        logger.debug("Error getting request: ", e);
      }
    }
    return request;
  }

  public boolean shouldPassParamsToOnMethodBegin() {
    return true;
  }

}
