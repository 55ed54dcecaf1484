package com.fenvetra.ee.agent.appagent.kernel.selfservice;

/**
 * Provides facilities to determine the type of server instance based on runtime properties of the process.
 */
abstract class ASelfServiceServerRecognizer {
    /**
     * Recognizers for servers that cannot be detected from the main class alone.
     */
    static final ASelfServiceServerRecognizer[] SPECIAL_SERVER_RECOGNIZERS = {
            new JBossSelfServiceRecognizer(),
    };

    protected ASelfServiceServerRecognizer() {
    }

    /**
     * Recognizes the server type
     *
     * @return the recognized server type, or null if it was not recognized
     */
    abstract AppServerTypeBasedOnMainClass recognizeServerType();

    /**
     * Returns all threads running in the Java VM.
     *
     * @return an array of all threads running in the JVM
     */
    protected Thread[] getAllThreads() {
        // Walks up to the top thread group so enumerate covers every thread in the VM.
        ThreadGroup rootGroup = Thread.currentThread().getThreadGroup();
        for (ThreadGroup parentGroup; (parentGroup = rootGroup.getParent()) != null; ) {
            rootGroup = parentGroup;
        }

        // grow the array until enumerate no longer fills it completely
        Thread[] threads = new Thread[rootGroup.activeCount()];
        // activeCount is only an estimate; a completely filled array means some threads may be
        // missing, so it is doubled and enumerated again. Unused slots stay null.
        while (rootGroup.enumerate(threads, true) == threads.length) {
            threads = new Thread[threads.length * 2];
        }
        return threads;
    }


}
