package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.shutdown;

import com.fenvetra.ee.agent.appagent.kernel.spi.IServiceContext;
import com.fenvetra.ee.agent.appagent.services.agentdiagnostics.threads.ThreadDumpLogger;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Date;

/**
 * Runs when the JVM shuts down: logs the shutdown and writes a last thread dump to
 * jvm-shutdown-thread-dump.log in the agent's logs folder, so what the threads were doing at exit
 * can be read afterwards. Nothing it does may throw out of the hook.
 */
public class JVMShutdownHook implements Runnable
{
    public static final String DUMP_FILE_NAME = "jvm-shutdown-thread-dump.log";

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.diagnostics.JVMShutdownHook");

    private final IServiceContext serviceContext;

    public JVMShutdownHook(IServiceContext serviceContext)
    {
        this.serviceContext = serviceContext;
    }

    @Override
    public void run()
    {
        try
        {
            logger.info("JVM shutdown started at " + new Date());
            // A new logger has no earlier CPU readings, so each thread's figure since the last
            // dump equals its total.
            String dump = new ThreadDumpLogger().dumpThreadStatus();
            File logsDir = new File(serviceContext.getKernel().getLogsDir());
            // The result is ignored. If the folder cannot be created, opening the file fails and
            // the catch below logs it.
            logsDir.mkdirs();
            File file = new File(logsDir, DUMP_FILE_NAME);
            // false truncates the file, so each shutdown overwrites the previous dump. UTF-8 is
            // given explicitly so the output does not depend on the platform default.
            Writer writer = new OutputStreamWriter(new FileOutputStream(file, false), "UTF-8");
            try
            {
                writer.write("JVM shutdown at " + new Date() + "\n\n");
                writer.write(dump);
            }
            finally
            {
                // Closing in finally releases the file even if a write fails. Closing also flushes
                // the buffered text.
                writer.close();
            }
            logger.info("Wrote shutdown thread dump to " + file.getAbsolutePath());
        }
        catch (Throwable e)
        {
            try
            {
                logger.error("Could not write the shutdown thread dump", e);
            }
            catch (Throwable ignored)
            {
                // logging may already be shut down
            }
        }
    }
}
