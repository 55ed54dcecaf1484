package com.fenvetra.ee.agent.appagent.services.bciengine;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.FileOutputStream;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Retransformation is used only when the agent's entry jar declares it.
 */
class JavaAgentManifestTest {

    @TempDir
    File dir;

    private void writeJar(String name, String canRetransform) throws Exception {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        if (canRetransform != null) {
            manifest.getMainAttributes().putValue(JavaAgentManifest.CAN_RETRANSFORM_CLASSES, canRetransform);
        }
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(new File(dir, name)), manifest)) {
            out.flush();
        }
    }

    @Test
    void declaredTrueMeansSupported() throws Exception {
        writeJar("javaagent.jar", " true ");
        assertTrue(JavaAgentManifest.parseManifest(dir.getPath(), "javaagent.jar").isRetransformationSupported());
    }

    @Test
    void falseMissingAttributeOrMissingJarMeanNotSupported() throws Exception {
        writeJar("no.jar", "false");
        writeJar("none.jar", null);
        assertFalse(JavaAgentManifest.parseManifest(dir.getPath(), "no.jar").isRetransformationSupported());
        assertFalse(JavaAgentManifest.parseManifest(dir.getPath(), "none.jar").isRetransformationSupported());
        assertFalse(JavaAgentManifest.parseManifest(dir.getPath(), "absent.jar").isRetransformationSupported());
    }
}
