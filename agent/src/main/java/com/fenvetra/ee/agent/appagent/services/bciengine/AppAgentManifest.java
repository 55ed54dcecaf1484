/*
 * Reads the Jdk-Compatibility main attribute of a jar's manifest once, in the constructor, and
 * hands it out unchanged through the getter.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.util.io.Console;

import java.io.File;
import java.io.IOException;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class AppAgentManifest {
    public static final String JAVA_SIX_SEVEN = "1.6, 1.7";
    public static final String JAVA_EIGHT = "1.8+";
    private static final String APP_AGENT_JDK_COMPATIBILITY = "Jdk-Compatibility";
    /**
     * Stays null when the jar has no manifest, when the attribute is absent, or when opening or
     * reading the jar throws.
     */
    private String jdkCompatibility;

    public AppAgentManifest(File jarFile) {
        JarFile manifestJarFile = null;
        try {
            manifestJarFile = new JarFile(jarFile);
            Manifest mf = manifestJarFile.getManifest();
            if (null != mf) {
                Attributes mainAttributes = mf.getMainAttributes();
                jdkCompatibility = mainAttributes.getValue(APP_AGENT_JDK_COMPATIBILITY);
            }
        } catch (Exception e) {
            // Any failure, including a missing or unreadable file, is printed to the agent console
            // instead of propagated to the caller.
            e.printStackTrace(Console.out());
        } finally {
            // The jar is closed whether or not reading succeeded, and a failure to close is only
            // printed.
            if (null != manifestJarFile) {
                try {
                    manifestJarFile.close();
                } catch (IOException e) {
                    e.printStackTrace(Console.out());
                }
            }
        }


    }

    public String getJdkCompatibility() {
        return jdkCompatibility;
    }
}
