/*
 * Scans all JVM threads for one whose name matches a JBoss thread pattern and whose outermost
 * stack frame is in a class matching the JBOSS main class pattern. It returns JBOSS for the first
 * such thread and null otherwise.
 */
package com.fenvetra.ee.agent.appagent.kernel.selfservice;

/**
 * Recognizes JBoss instances by looking for threads with JBoss thread names and checking whether the
 * bottom frame of such a thread's stack trace belongs to a JBoss class.
 */
class JBossSelfServiceRecognizer extends ASelfServiceServerRecognizer {
    private static final String[] JBOSS_THREAD_REGEX = {
            "DeploymentScanner-threads - \\d+",
            "JBossLifeThread",
    };

    private static final String JBOSS_CLASS_NAME_REGEX = AppServerTypeBasedOnMainClass.JBOSS.getClassNameRegex();

    @Override
    AppServerTypeBasedOnMainClass recognizeServerType() {
        AppServerTypeBasedOnMainClass serverType = null;
        Thread[] allThreads = getAllThreads();
        for (Thread nextThread : allThreads) {
            // The array from getAllThreads can have trailing null slots when fewer threads were
            // enumerated than its length.
            if (nextThread != null) {
                for (String nextThreadRegex : JBOSS_THREAD_REGEX) {
                    if (nextThread.getName().matches(nextThreadRegex)) {
                        StackTraceElement[] stackTrace = nextThread.getStackTrace();
                        // A thread that has not started or has already ended reports an empty
                        // stack trace and is skipped.
                        if (stackTrace != null && stackTrace.length > 0) {
                            String className = stackTrace[stackTrace.length - 1].getClassName();
                            if (className.matches(JBOSS_CLASS_NAME_REGEX)) {
                                serverType = AppServerTypeBasedOnMainClass.JBOSS;
                                break;
                            }
                        }
                    }
                }

                // The inner break only leaves the pattern loop; this check stops the thread scan.
                if (serverType != null) {
                    break;
                }
            }
        }

        return serverType;
    }
}
