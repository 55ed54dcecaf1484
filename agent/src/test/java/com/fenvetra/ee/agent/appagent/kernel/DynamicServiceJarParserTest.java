/*
 * Checks how DynamicServiceJarParser picks a service from a directory. It looks for a jar whose
 * manifest names an implementation class, and it loads a properties file named in that manifest
 * from the same directory. The tests cover a helper jar beside the service jar, a service jar
 * without a properties file, and an empty directory.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvetra.ee.agent.appagent.kernel.spi.data.IDynamicServiceInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DynamicServiceJarParserTest
{
    /**
     * Writes a jar that holds only a manifest; a null argument leaves that attribute out.
     */
    private static void jar(File file, String implementationClass, String propertiesName) throws Exception
    {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        if (implementationClass != null)
        {
            manifest.getMainAttributes().putValue("implementation-class-name", implementationClass);
        }
        if (propertiesName != null)
        {
            manifest.getMainAttributes().putValue("configuration-properties", propertiesName);
        }
        new JarOutputStream(new FileOutputStream(file), manifest).close();
    }

    @Test
    void findsTheJarNamingTheServiceClassAndReadsItsProperties(@TempDir Path dir) throws Exception
    {
        // The helper jar names no implementation class, so the parser must pass over it.
        jar(dir.resolve("helper.jar").toFile(), null, null);
        jar(dir.resolve("service.jar").toFile(), "example.MyService", "my.properties");
        // The properties file sits in the directory itself, next to the jars.
        Files.write(dir.resolve("my.properties"), "uses.mbeans=false\ncolor=blue\n".getBytes(StandardCharsets.ISO_8859_1));

        IDynamicServiceInfo info = new DynamicServiceJarParser().parseServiceInfo(dir.toString(), "my-service");

        assertEquals("my-service", info.getServiceName());
        assertEquals("example.MyService", info.getConfiguration().getServiceImplementationClassName());
        // The reported jar name is the absolute path of the chosen jar.
        assertEquals(dir.resolve("service.jar").toFile().getAbsolutePath(), info.getServiceJarFileName());
        // uses.mbeans=false turns the flag off; without a properties file it defaults to true, as
        // the next test shows.
        assertFalse(info.isUsesMBeans());
        assertEquals("blue", info.getConfiguration().getConfigProperties().get("color"));
    }

    @Test
    void defaultsWithoutPropertiesFileAndNullWithoutServiceJar(@TempDir Path dir) throws Exception
    {
        // A directory with no jars gives no service info at all.
        assertNull(new DynamicServiceJarParser().parseServiceInfo(dir.toString(), "none"));

        jar(dir.resolve("service.jar").toFile(), "example.Other", null);
        IDynamicServiceInfo info = new DynamicServiceJarParser().parseServiceInfo(dir.toString(), "other");
        assertTrue(info.isUsesMBeans());
        // With no properties file named, the configuration still has an empty property map rather
        // than none.
        assertTrue(info.getConfiguration().getConfigProperties().isEmpty());
    }
}
