/*
 * Round-trips the per-process record that a JVM writes into a runtime directory. The record holds
 * the pid, the application, tier and node names, the controller details, the VM arguments and the
 * environment, and it is read back by node name. read gives null for a node that has no record,
 * and again for a node whose record was deleted.
 */
package com.fenvetra.ee.agent.crashdetect;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The file a running JVM leaves in the runtime directory: read back as written, per node, and gone
 * once deleted at shutdown.
 */
class JVMProcessPersistenceFileTest
{
    @TempDir
    Path dir;

    @Test
    void writtenFileIsReadBackForItsNodeOnly()
    {
        // The node name contains a slash, and read below must be given the identical string to
        // find the record.
        JVMProcessPersistenceFile written = new JVMProcessPersistenceFile(4242L, dir.toString(), "App", "Tier", "node/1",
                "/home", "m1", "host-1", 17L, "localhost", 8090, "sha1-of-key",
                new String[]{"-Xmx1g", "-Dx=y"}, Collections.singletonMap("HOME", "/root"), "/agent", null);
        written.write();

        JVMProcessPersistenceFile read = JVMProcessPersistenceFile.read(dir.toString(), "node/1", null);
        assertEquals(4242L, read.getPid());
        assertEquals("Tier", read.getTierName());
        assertEquals(17L, read.getNodeID());
        assertEquals(8090, read.getControllerPort());
        assertEquals("sha1-of-key", read.getAccountKey());
        assertArrayEquals(new String[]{"-Xmx1g", "-Dx=y"}, read.getVmArgs());
        assertEquals("/root", read.getEnvironmentVars().get("HOME"));
        // A different node name in the same directory gives null rather than another node's
        // record.
        assertNull(JVMProcessPersistenceFile.read(dir.toString(), "other-node", null));

        // delete reports true and removes the file, after which the same node reads back as null,
        // as after a clean shutdown.
        assertTrue(read.delete());
        assertFalse(read.getFile().exists());
        assertNull(JVMProcessPersistenceFile.read(dir.toString(), "node/1", null));
    }
}
