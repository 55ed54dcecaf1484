/*
 * Maps a JVM main class name to a known server type by regular expression. getServerType tries the
 * constants in declaration order and returns the first whose pattern matches the whole name, or
 * null if none match. For example, org.apache.catalina.startup.Bootstrap gives TOMCAT, while
 * org.jboss.Main gives JBOSS.
 */
package com.fenvetra.ee.agent.appagent.kernel.selfservice;

/**
 *  A simple enum to match the main classes of various supported servers with the name of the server
 */
enum AppServerTypeBasedOnMainClass {
    JBOSS("org\\.jboss\\..*", "JBoss"),
    TOMCAT("org\\.apache\\.catalina\\.startup\\.Bootstrap", "Tomcat"),
    WEBLOGIC("weblogic\\.Server", "WebLogic"),
    GLASSFISH("com\\.sun\\.enterprise\\.glassfish\\.bootstrap\\..+", "GlassFish"),
    WAS("com\\.ibm\\.wsspi\\.bootstrap\\.WSPreLauncher", "WAS");

    private String mainClassRegEx;
    private String serverName;

    AppServerTypeBasedOnMainClass(String mainClassRegEx, String serverName) {
        this.mainClassRegEx = mainClassRegEx;
        this.serverName = serverName;
    }

    static AppServerTypeBasedOnMainClass getServerType(String mainClassName) {
        AppServerTypeBasedOnMainClass returnValue = null;
        for (AppServerTypeBasedOnMainClass nextType : values()) {
            if (nextType.matches(mainClassName)) {
                returnValue = nextType;
                break;
            }
        }
        return returnValue;
    }

    private boolean matches(String mainClassName) {
        // String.matches needs the entire name to fit the pattern, and a null name throws
        // NullPointerException.
        return mainClassName.matches(mainClassRegEx);
    }

    String getServerName() {
        return serverName;
    }

    String getClassNameRegex() {
        return mainClassRegEx;
    }
}
