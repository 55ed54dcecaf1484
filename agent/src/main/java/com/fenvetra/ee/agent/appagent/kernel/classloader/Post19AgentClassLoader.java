/*
 * A class loader for Java 9 and above that defines classes from its own URLs, with no parent
 * lookup in findClass. Each class is read as bytes through findResource and defined through a
 * cached reflective defineClass call that carries the agent's CodeSource. getAgentVersion scans
 * the loader's file URLs in order and returns the Implementation-Version from the manifest of the
 * first jar that contains the given class.
 */
package com.fenvetra.ee.agent.appagent.kernel.classloader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLDecoder;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class Post19AgentClassLoader extends Post17AgentClassLoader {

    static {
        // This runs once, when the class is initialised; a failing registration call is printed,
        // and class initialisation still completes.
        Method method = getRegistrationMethod();
        if (method != null) {
            try {
                method.invoke(null); // static method
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    Post19AgentClassLoader(URL[] urls, ClassLoader parent, String agentInstallDir) {
        super(urls, parent, agentInstallDir);
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        try {
            // The binary name becomes a resource path, so "a.b.C" is looked up as "a/b/C.class".
            // findResource searches only this loader's own URLs.
            InputStream is = getResourceFromClassPath(name.replace('.', '/') + ".class");
            if (is == null) {
                throw new ClassNotFoundException(String.format("Unable to load class %s", name));
            }

            byte[] classBytes = convertToByteArray(is);

            // look up the defineClass method once and cache it
            if (defineClassMethod == null) {
                // The Method is resolved on first use and kept in the inherited field, so later
                // loads skip the lookup.
                defineClassMethod = getDefineClassMethod();
            }

            // invoke the defineClass method
            // taking the 5 args name, byte array, int, int, CodeSource
            return (Class<?>) defineClassMethod.invoke(this, name, classBytes, 0, classBytes.length,
                    AgentClassLoader.class.getProtectionDomain().getCodeSource());
        } catch (ClassNotFoundException e) {
            // ClassNotFoundException is rethrown as is, so the catch below does not wrap it a
            // second time.
            throw e;
        } catch (Exception t) {
            // Any other failure, such as an IOException while reading or a reflective invocation
            // error, becomes a ClassNotFoundException that keeps the cause.
            throw new ClassNotFoundException(String.format("Unable to load class %s because of %s", name, t.toString()), t);
        }
    }

    private InputStream getResourceFromClassPath(String resourceName) {
        InputStream returnObject = null;
        try {
            URL url = findResource(resourceName);
            if (url != null) {
                returnObject = url.openStream();
            }
        } catch (Exception t) {
            // A resource that is found but cannot be opened is logged and reported as null, which
            // findClass turns into ClassNotFoundException.
            logger.warn(String.format("Unable to find class %s due to %s", resourceName, t.toString()), t);
        }
        return returnObject;
    }

    @Override
    public String getAgentVersion(Class<?> clazz) {
        String returnVersion = null;
        URL[] urls = getURLs();
        for (URL url : urls) {

            try {
                // URL paths are percent-encoded, so a directory written "my%20dir" must be decoded
                // to "my dir" before a File is built from it.
                String path = URLDecoder.decode(url.getPath(), "UTF-8");

                // Only files
                if (url.getProtocol().equals("file")) {

                    try {
                        File file = new File(path);
                        returnVersion = getVersionFromManifest(file, clazz);
                    } catch (IOException e) {
                        logger.warn("Error opening " + url + ": " + e);
                        // A jar that cannot be opened is skipped, and the scan continues with the
                        // next URL.
                        continue;
                    }

                    if (returnVersion != null) {
                        // The first non-null version wins, so URL order decides which jar reports
                        // the version when several contain the class.
                        return returnVersion;
                    }
                }
            } catch (UnsupportedEncodingException e) {
                logger.warn("File path encoding error while opening " + url + ": " + e);
            }
        }
        return returnVersion;
    }

    private static String getVersionFromManifest(File file, Class<?> clazz) throws IOException {
        String returnVersion = null;
        JarFile jarFile = new JarFile(file);
        try {
            Manifest manifest = jarFile.getManifest();
            if (manifest != null) {
                String resourceName = clazz.getName().replace(".", "/") + ".class";
                // Only a jar that holds the class file itself is trusted for the version, so an
                // unrelated jar's manifest is never used.
                if (jarFile.getEntry(resourceName) != null) {
                    Attributes mainAttributes = manifest.getMainAttributes();
                    if (mainAttributes != null) {
                        returnVersion = mainAttributes.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
                    }
                }
            }
        } finally {
            // The jar is closed in finally, so an exception while reading the manifest does not
            // leak the file handle.
            try {
                jarFile.close();
            } catch (IOException ignored) {
                // closing failure does not affect the version found
            }
        }
        return returnVersion;
    }

}
