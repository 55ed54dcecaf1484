package com.fenvetra.ee.agent.appagent.services.bciengine.log;

import com.fenvetra.ee.agent.util.log4j.ADLevel;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

/**
 * Collects the log entries of one thread into an Envelope and, on flush, hands the
 * Envelope as a unit to the ArrayBlockingQueue drained by {@link BCTLoggingThread}.
 *
 * If the queue stays full the Envelope is dropped and only the name of the class
 * being transformed is reported.
 *
 * To adjust the queue size run VM with -Dappdynamics.agent.bct.log.bufferSize=XXXXX
 */
class DeferredBCTLogger extends ABCTLogger {
    /**
     * At most 200 envelopes can wait unless the property sets another size; values below 1 are
     * raised to 1.
     */
    private final static int DEFAULT_BUFFER_SIZE = 200;
    private final static int MAX_WAIT_FOR_BUFFER_MS = 100;

    private final static Queue<String> underservedClasses = new ConcurrentLinkedQueue<String>();
    private final static BlockingQueue<Envelope> pendingLog;
    static {
        final String property = System.getProperty("appdynamics.agent.bct.log.bufferSize");
        final int bufferSize = StringOperations.safeParseInteger(property, DEFAULT_BUFFER_SIZE);
        pendingLog = new ArrayBlockingQueue<Envelope>(bufferSize<1?1:bufferSize);

        // Started once when the class loads; as a daemon it does not keep the VM alive.
        Thread t = new BCTLoggingThread(pendingLog, underservedClasses, logger);
        t.setDaemon(true);
        t.start();
    }

    // please ..DO NOT.. wrap this string, instead compare to it with '=='
    final static String NO_CLASS_NAME = new String();

    // name of the thread that created this logger, reported with each envelope
    private final String threadName = Thread.currentThread().getName();
    private String className;

    // thread confined
    private Envelope currentEnvelope;

    @Override
    void setClassName(String className) {
        this.className = className;
    }

    private Envelope getEnvelope() {
        if(currentEnvelope==null)
            currentEnvelope = new Envelope(threadName);
        return currentEnvelope;
    }

    @Override
    protected void emit(ADLevel level, String s) {
        emit(level, s, null);
    }

    @Override
    protected void emit(ADLevel level, String s, Throwable t) {
        final Envelope e = getEnvelope();
        e.append(level, s, t);
    }

    @Override
    void flush() {
        // An envelope that is null or empty is neither queued nor reported as dropped.
        if(currentEnvelope!=null && !currentEnvelope.entries.isEmpty()) {
            boolean success = false;
            try {
                // wait a little for room before dropping the envelope
                success = pendingLog.offer(currentEnvelope, MAX_WAIT_FOR_BUFFER_MS, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                // eat it
            }

            if(!success) {
                // queue full: remember the class so the loss can be reported
                underservedClasses.offer(className==null?NO_CLASS_NAME:className);
            }

            // Cleared even after a failed offer, so entries that could not be queued are
            // discarded.
            currentEnvelope = null;
        }

        // Reset on every flush so the name of one class is never used for the next.
        setClassName(null);
    }
}
