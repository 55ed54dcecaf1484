/*
 * Loads Scala and Akka HTTP cookie and header classes, plus java.util.Optional and OptionalLong,
 * by name through the calling thread's context class loader. Each getter resolves its class on
 * every call and keeps no cache of it. The one piece of shared state is a weakly held
 * Optional.empty() value, which is rebuilt when it is absent or has been collected.
 * getCreateHttpCookieMethod builds the parameter-type array for HttpCookie.create from the
 * Optional and OptionalLong getters, so those classes must be visible to the same loader as
 * HttpCookie.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp;

import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
class AkkaHttpCookieUtil {

    /**
     * This constant names the class that getHeadersClass loads; the getter goes by this string and
     * not by the constant's name.
     */
    private static final String HEADERS_CLASS_NAME = "scala.collection.immutable.$colon$colon";
    private static final String LIST_CLASS_NAME = "scala.collection.immutable.List";
    private static final String HTTP_COOKIE_CLASS_NAME = "akka.http.scaladsl.model.headers.HttpCookie";
    private static final String SET_MINUS_COOKIE_CLASS_NAME = "akka.http.scaladsl.model.headers.Set$minusCookie";
    private static final String RAW_HEADER_CLASS_NAME = "akka.http.scaladsl.model.headers.RawHeader";
    private static final String OPTIONAL_CLASS_NAME = "java.util.Optional";
    private static final String OPTIONAL_LONG_CLASS_NAME = "java.util.OptionalLong";

    /**
     * Weak, so the cached empty Optional does not keep its value reachable; it starts as null and
     * is set on the first getOptionalEmpty call.
     */
    private WeakReference<Object> optionalEmptyRef;

    @Inject
    public AkkaHttpCookieUtil() {}

    /**
     * Passing true initializes the class on load; a class the context loader cannot see throws
     * ClassNotFoundException instead of returning null.
     */
    Class getHeadersClass() throws ClassNotFoundException {
        return Class.forName(HEADERS_CLASS_NAME, true, Thread.currentThread().getContextClassLoader());
    }


    Class getListClass() throws ClassNotFoundException {
        return Class.forName(LIST_CLASS_NAME, true, Thread.currentThread().getContextClassLoader());
    }

    Class getHttpCookieClass() throws ClassNotFoundException {
        return Class.forName(HTTP_COOKIE_CLASS_NAME, true, Thread.currentThread().getContextClassLoader());
    }

    Class getSetMinusCookieClass() throws ClassNotFoundException {
        return Class.forName(SET_MINUS_COOKIE_CLASS_NAME, true, Thread.currentThread().getContextClassLoader());
    }

    Class getRawHeaderClass() throws ClassNotFoundException {
        return Class.forName(RAW_HEADER_CLASS_NAME, true, Thread.currentThread().getContextClassLoader());
    }

    Class getOptionalClass() throws ClassNotFoundException {
        return Class.forName(OPTIONAL_CLASS_NAME, true, Thread.currentThread().getContextClassLoader());
    }

    Class getOptionalLongClass() throws ClassNotFoundException {
        return Class.forName(OPTIONAL_LONG_CLASS_NAME, true, Thread.currentThread().getContextClassLoader());
    }

    Object getOptionalEmpty() throws ReflectionException, ClassNotFoundException {
        // Both a first call and a cleared referent lead to a fresh lookup, so callers do not see a
        // stale empty reference.
        if (this.optionalEmptyRef == null || this.optionalEmptyRef.get() == null) {
            // Loads Optional through the context loader, then calls its static no-argument empty
            // method by name through ReflectionUtility.
            this.optionalEmptyRef = new WeakReference<>(ReflectionUtility.invokeStaticMethod(getOptionalClass().getName(), Thread.currentThread().getContextClassLoader(), "empty", new Class[0], new Object[0]));
        }
        // Reads the referent again instead of keeping the new object in a local variable.
        return this.optionalEmptyRef.get();
    }

    /** HttpCookie.create(String, String, Optional, OptionalLong, Optional, Optional, boolean, boolean, Optional)
    */
    Method getCreateHttpCookieMethod() throws ClassNotFoundException, NoSuchMethodException {
        // Loaded once and reused for the four Optional slots in the signature below.
        Class optionalClass = getOptionalClass();
        // The order of types must match the create signature exactly; getMethod throws
        // NoSuchMethodException on any mismatch or missing public overload.
        return Class.forName(HTTP_COOKIE_CLASS_NAME, true, Thread.currentThread().getContextClassLoader()).
                getMethod("create", String.class, String.class,
                        optionalClass,
                        getOptionalLongClass(),
                        optionalClass,
                        optionalClass, boolean.class, boolean.class, optionalClass);
    }
}
