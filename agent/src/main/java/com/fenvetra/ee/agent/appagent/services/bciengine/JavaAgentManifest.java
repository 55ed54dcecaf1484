package com.fenvetra.ee.agent.appagent.services.bciengine;

import java.io.File;
import java.io.IOException;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * What the agent's entry jar (the jar given to -javaagent) declares in its manifest about class
 * redefinition: the JVM lets an agent retransform already loaded classes only when its manifest
 * says "Can-Retransform-Classes: true". A jar that cannot be read declares nothing.
 */
public class JavaAgentManifest {

    public static final String CAN_RETRANSFORM_CLASSES = "Can-Retransform-Classes";
    public static final String CAN_REDEFINE_CLASSES = "Can-Redefine-Classes";

    private final boolean retransformationSupported;
    private final boolean redefinitionSupported;

    /**
     * Package-private; outside code obtains instances through parseManifest().
     */
    JavaAgentManifest(boolean retransformationSupported, boolean redefinitionSupported) {
        this.retransformationSupported = retransformationSupported;
        this.redefinitionSupported = redefinitionSupported;
    }

    /**
     * Reads the main manifest of installDirectory/entryJarName (entryJarName null: "javaagent.jar").
     */
    public static JavaAgentManifest parseManifest(String installDirectory, String entryJarName) {
        // The jar name is resolved against installDirectory, so a relative installDirectory
        // depends on the working directory.
        String jarName = entryJarName != null ? entryJarName : "javaagent.jar";
        File jar = new File(installDirectory, jarName);
        JarFile jarFile = null;
        try {
            jarFile = new JarFile(jar);
            Manifest manifest = jarFile.getManifest();
            if (manifest == null) {
                return new JavaAgentManifest(false, false);
            }
            // Only the main section is read; attributes set in per-entry sections are ignored.
            return fromAttributes(manifest.getMainAttributes());
        } catch (IOException e) {
            // This also covers a missing or non-jar file, so neither capability is reported.
            return new JavaAgentManifest(false, false);
        } finally {
            if (jarFile != null) {
                try {
                    jarFile.close();
                } catch (IOException e) {
                    // nothing left to do with the jar
                }
            }
        }
    }

    static JavaAgentManifest fromAttributes(Attributes attributes) {
        return new JavaAgentManifest(isTrue(attributes.getValue(CAN_RETRANSFORM_CLASSES)),
                isTrue(attributes.getValue(CAN_REDEFINE_CLASSES)));
    }

    private static boolean isTrue(String value) {
        // Case-insensitive after trimming. For example, " TRUE " counts as true, while "yes" or
        // "1" counts as false.
        return value != null && Boolean.parseBoolean(value.trim());
    }

    public boolean isRetransformationSupported() {
        return retransformationSupported;
    }

    public boolean isRedefinitionSupported() {
        return redefinitionSupported;
    }
}
