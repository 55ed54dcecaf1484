/*
 * Writes diagnostic lines to a file under a given directory, each with a bracketed timestamp and
 * flushed at once. When the directory is not writable or opening fails, it writes to a stream that
 * discards output instead. The constructor opens the stream and writes a banner, print adds
 * entries, and close ends the stream.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.logger;

import com.fenvetra.ee.agent.appagent.services.agentdiagnostics.IDiagnosticLogger;
import com.fenvetra.ee.agent.util.io.Console;
import com.fenvetra.ee.util.io.NullOutputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Date;

public class DiagnosticFileLogger implements IDiagnosticLogger {

    public static final String NEW_LINE = "\n";
    /**
     * This field is static, so the stream opened by the most recent constructor is the one every
     * instance prints to and closes.
     */
    public static PrintStream logger;

    public DiagnosticFileLogger(String logsDir, String fileNamePrefix) {
        try {
            // The file name is the prefix itself, with no extension or timestamp added.
            File f = new File(logsDir + File.separator +  fileNamePrefix);
            if(new File(logsDir).canWrite()) {
                // Opening with append set to false truncates an earlier log of the same name.
                logger = new PrintStream(new FileOutputStream(f, false), true);
            } else {

                Console.out().println("Error occurred while creating file [" + f.getAbsolutePath() + "] " +
                        "to log agent diagnostics output\n" +
                        "                                            Please check for permissions in the " + logsDir + " directory." );

                Console.out().println("Agent Diagnostics output will not be logged, does not affect core agent functionality");
                logger = new PrintStream(new NullOutputStream());
            }

        } catch (Exception e) {
            // Any exception while opening also falls back to the discarding stream, but with no
            // console message, so the banner below always has a stream to write to.
            logger = new PrintStream(new NullOutputStream());
        }

        logger.println("#############################################################");
        logger.println("Agent Diagnostics Logs at " + new Date());
        logger.println("#############################################################");
    }

    public void print(String str) {
        logger.print("[");
        // No space is printed after the closing bracket, so the message follows the timestamp
        // directly on the same line.
        logger.print(new Date(System.currentTimeMillis()));
        logger.print("]");
        logger.println(str);
        logger.flush();
    }

    public void close(){
        logger.close();
    }


}
