/*
 * Writes a plain-text trace for one profiled thread into a file named after the thread, inside a
 * given directory. The constructor opens the file and writes a banner. The profiling loop then
 * calls logStateChange and logStackForCurrentThread as it observes the thread, and close releases
 * the file. Every write is followed by a flush, so the file shows each event as soon as it is
 * logged.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.threads.profiler;

import com.fenvetra.ee.agent.util.io.Console;
import com.fenvetra.ee.agent.util.thread.ThreadUtil;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Date;

public class FileThreadLogger implements IThreadLogger {

    private PrintWriter traceWriter;

    public FileThreadLogger(String threadName, String rootDir) {
        // The path is rootDir, the platform separator, then threadName plus ".log".
        // PrintWriter(File) creates the file or truncates an existing one.
        File traceFile = new File(rootDir + File.separator+(threadName + ".log"));
        try {
            // If the file cannot be opened the stack trace is printed and this logger's output is
            // discarded.
            traceWriter = new PrintWriter(traceFile);
        } catch (Exception e) {
            e.printStackTrace(Console.out());
            // A writer over a stream that drops every byte keeps traceWriter non-null, so the
            // banner and every later call work without null checks.
            traceWriter = new PrintWriter(new OutputStream() { public void write(int b) { } });
        }
        traceWriter.println("########################################################################");
        traceWriter.println("########################################################################");
        traceWriter.println("Logger for Thread - "+ threadName);
        traceWriter.println("########################################################################");
        traceWriter.println("########################################################################");

        traceWriter.flush();
    }

    @Override
    public void logStackForCurrentThread(Thread thread) {
        traceWriter.println("########################################################################");
        traceWriter.println("Thread Summary - Timestamp :"+ new Date(System.currentTimeMillis()));
        traceWriter.println(ThreadUtil.getStackSummary(thread));
        traceWriter.flush();
    }

    @Override
    public void logStateChange(Thread.State prevState, Thread.State currentState) {
        traceWriter.println("########################################################################");
        // ThreadSession starts with a null state, so a thread's first observation arrives with
        // prevState null and takes the else branch, printing for example "Thread State changed to
        // :RUNNABLE". With both states null, only the separator line is written.
        if (prevState != null && currentState!=null) {
            traceWriter.println("Thread State changed from :"+ prevState.toString() + " to :"+currentState.toString());
        } else {
            if (currentState != null) {
                traceWriter.println("Thread State changed to :"+ currentState.toString());
            }
            if (prevState != null) {
                traceWriter.println("Thread State changed from :"+ prevState.toString());
            }
        }
        traceWriter.flush();
    }

    @Override
    public void close() {
        traceWriter.close();
    }
}
