/*
 * Works out at runtime whether the application uses the javax or the jakarta servlet API, and
 * caches the matching HttpServletRequest, HttpServletResponse and Cookie classes. Each getter
 * checks its cached class. On a miss it calls a synchronized initializer, which runs
 * identifyHttpServletVersion if that has not yet run and then loads the class by name through the
 * class loader of the object passed in. The detected API is static state shared by all three
 * lookups, so the first object seen decides it for the process. Classes are held in weak
 * references, so a collected class is loaded again on the next getter call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request;

import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.lang.ref.WeakReference;

public class HttpServletVersion {

    private HttpServletVersion() {
    }

    /**
     * Set once identification has run, whether or not a servlet API was found, so a failed
     * detection is not retried.
     */
    private static boolean httpServletVersionIdentified;
    /**
     * FALSE for javax, TRUE for jakarta, and null while unknown or when neither was found; the
     * initializers stop early on null.
     */
    private static Boolean jakartaHttpServlet = null;

    /**
     * Each reference starts empty, so the first getter call triggers loading.
     */
    private static WeakReference<Class<?>> httpServletRequestReference = new WeakReference<>(null);
    private static WeakReference<Class<?>> httpServletResponseReference = new WeakReference<>(null);
    private static WeakReference<Class<?>> httpCookieReference = new WeakReference<>(null);

    public static boolean isHttpServletVersionIdentified() {
        return httpServletVersionIdentified;
    }

    public static Boolean getJakartaHttpServlet() {
        return jakartaHttpServlet;
    }

    public static Class<?> getHttpServletRequestClass(IADLogger logger, Object request) {
        // The check is outside the lock, so two threads may both run the initializer, and the
        // second simply stores the class again.
        if (httpServletRequestReference.get() == null) {
            try {
                initializeHttpServletRequestReference(logger, request);
            } catch (ClassNotFoundException e) {
                logger.error("Class not found for HttpServletRequest.", e);
                // Null comes back here when the API was identified but its class could not be
                // loaded from the object's loader. Null is also returned when the API is unknown,
                // because the initializer then returns quietly and the reference stays empty.
                return null;
            }
        }

        return httpServletRequestReference.get();
    }

    public static Class<?> getHttpServletResponseClass(IADLogger logger, Object response) {
        if (httpServletResponseReference.get() == null) {
            try {
                initializeHttpServletResponseReference(logger, response);
            } catch (ClassNotFoundException e) {
                logger.error("Class not found for HttpServletResponse.", e);
                return null;
            }
        }

        return httpServletResponseReference.get();
    }

    /**
     * The parameter is named response, but, like the others, it only serves as the source of a
     * class loader.
     */
    public static Class<?> getHttpCookieClass(IADLogger logger, Object response) {
        if (httpCookieReference.get() == null) {
            try {
                initializeHttpCookieReference(logger, response);
            } catch (ClassNotFoundException e) {
                logger.error("Class not found for http Cookie.", e);
                return null;
            }
        }

        return httpCookieReference.get();
    }

    public synchronized static void identifyHttpServletVersion(IADLogger logger, Object request) {
        if (request == null) {
            logger.debug(
                    "Returning as request is null.");
            return;
        }


        // Looks up through the request's own class loader, so the servlet API visible to the
        // application is found rather than the one visible to the loader of this class.
        ClassLoader classLoader = request.getClass().getClassLoader();
        try {
            // javax is tried first, so if both APIs are visible the result is javax. The false
            // argument loads the class without running its static initializers.
            Class.forName("javax.servlet.http.HttpServletRequest", false, classLoader);
            jakartaHttpServlet = Boolean.FALSE;
            logger.info(
                    "Identified HttpServlet version is javax.HttpServlet");

        } catch (ClassNotFoundException e) {
            try {
                Class.forName("jakarta.servlet.http.HttpServletRequest", false, classLoader);
                jakartaHttpServlet = Boolean.TRUE;
                logger.info(
                        "Identified HttpServlet version is jakarta.HttpServlet");
            } catch (ClassNotFoundException e1) {
                logger.error(
                        "Could not find HttpServlet version",
                        e1);
            }
        } finally {
            // Runs even when both lookups fail, which leaves jakartaHttpServlet null and marks
            // detection as done.
            httpServletVersionIdentified = true;
        }

    }


    private synchronized static void initializeHttpServletRequestReference(IADLogger logger, Object request) throws
            ClassNotFoundException {
        if (!httpServletVersionIdentified) {
            // Both this method and identifyHttpServletVersion are static synchronized on the same
            // class lock, which is reentrant, so identification runs at most once among concurrent
            // callers.
            identifyHttpServletVersion(logger, request);
        }
        if (jakartaHttpServlet == null) {
            logger.debug(
                    "Could not initialize HttpServletRequest reference as the HttpServlet version could not be " +
                            "identified.");
            return;
        }

        ClassLoader classLoader = request.getClass().getClassLoader();
        if (jakartaHttpServlet.equals(Boolean.FALSE)) {
            httpServletRequestReference = new WeakReference<>(
                    Class.forName("javax.servlet.http.HttpServletRequest", false, classLoader));
        } else {
            httpServletRequestReference = new WeakReference<>(
                    Class.forName("jakarta.servlet.http.HttpServletRequest", false, classLoader));
        }
    }


    private synchronized static void initializeHttpServletResponseReference(IADLogger logger, Object request) throws
            ClassNotFoundException {
        if (!httpServletVersionIdentified) {
            identifyHttpServletVersion(logger, request);
        }
        if (jakartaHttpServlet == null) {
            logger.debug(
                    "Could not initialize HttpServletResponse reference as the HttpServlet version could not be " +
                            "identified.");
            return;
        }

        ClassLoader classLoader = request.getClass().getClassLoader();
        if (jakartaHttpServlet.equals(Boolean.FALSE)) {
            httpServletResponseReference = new WeakReference<>(
                    Class.forName("javax.servlet.http.HttpServletResponse", false, classLoader));
        } else {
            httpServletResponseReference = new WeakReference<>(
                    Class.forName("jakarta.servlet.http.HttpServletResponse", false, classLoader));
        }
    }

    private synchronized static void initializeHttpCookieReference(IADLogger logger, Object request) throws
            ClassNotFoundException {
        if (!httpServletVersionIdentified) {
            identifyHttpServletVersion(logger, request);
        }
        if (jakartaHttpServlet == null) {
            logger.debug(
                    "Could not initialize http Cookie reference as the HttpServlet version could not be " +
                            "identified.");
            return;
        }

        ClassLoader classLoader = request.getClass().getClassLoader();
        if (jakartaHttpServlet.equals(Boolean.FALSE)) {
            // Unlike the request and response lookups, Cookie is loaded with initialize set to
            // true, so its static initializers run here.
            httpCookieReference = new WeakReference<>(
                    Class.forName("javax.servlet.http.Cookie", true, classLoader));
        } else {
            httpCookieReference = new WeakReference<>(
                    Class.forName("jakarta.servlet.http.Cookie", true, classLoader));
        }
    }


}
