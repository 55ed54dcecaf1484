/*
 * Checks that a set command read from a command file reaches a registered MBean, with its string
 * value converted to the attribute's int type.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DynamicServiceManagerCommandFileProcessorTest
{
    /**
     * A standard MBean interface, named after the class with an MBean suffix as JMX requires,
     * exposing one read-write Level attribute.
     */
    public interface KnobMBean
    {
        int getLevel();

        void setLevel(int level);
    }

    public static class Knob implements KnobMBean
    {
        private int level;

        public int getLevel()
        {
            return level;
        }

        public void setLevel(int level)
        {
            this.level = level;
        }
    }

    @Test
    void setGivesANumberToAnIntAttribute(@TempDir Path dir) throws Exception
    {
        final MBeanServer server = MBeanServerFactory.newMBeanServer();
        ObjectName name = new ObjectName("test:type=Knob");
        Knob knob = new Knob();
        server.registerMBean(knob, name);
        // Overridden so every object name resolves to the private test server.
        DynamicServiceMBeanManager manager = new DynamicServiceMBeanManager()
        {
            @Override
            MBeanServer getMBeanServerForObjectName(ObjectName on)
            {
                return server;
            }
        };
        // One command per line, with fields separated by semicolons: object name, operation,
        // attribute and value.
        File commands = Files.write(dir.resolve("commands.txt"), "test:type=Knob;set;Level;5\n".getBytes()).toFile();

        int[] result = new DynamicServiceManagerCommandFileProcessor(manager).processCommands(commands, dir.resolve("results.txt").toFile());

        // The processor returns a two-element array, 1 then 0 for this single command.
        assertArrayEquals(new int[] { 1, 0 }, result);
        assertEquals(5, knob.getLevel());
    }
}
