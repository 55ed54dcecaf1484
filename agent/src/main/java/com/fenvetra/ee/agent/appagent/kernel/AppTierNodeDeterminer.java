/*
 * Decides at class load whether the required logger classes can be reached, by finding or adding
 * appagent-boot.jar on the URLClassLoader that loaded this class. If so, it wraps an
 * AppTierNodeDeterminerDelegate built from the base install directory and forwards every
 * IAppTierNodeDeterminer call to it. If not, the delegate stays null and the calls fall back to
 * null, false, no action, or an UnsupportedOperationException.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.AgentEntryPoint;
import com.fenvetra.ee.agent.appagent.IAppTierNodeDeterminer;
import com.fenvetra.ee.agent.appagent.ModifiedClassDefinition;
import com.fenvetra.ee.agent.util.io.Console;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.CodeSource;
import java.util.Collection;

public class AppTierNodeDeterminer
        implements IAppTierNodeDeterminer {
    public static final String ARE_CONFIG_FILE_CHANGES_REQUIRED_FUNCTION_NAME = "areConfigFileChangesRequired";
    public static final String MAKE_CONFIG_FILE_CHANGES_FUNCTION_NAME = "makeConfigFileChanges";
    /**
     * Evaluated once while the class initializes, so the classpath check and any jar it appends
     * happen before the first constructor call.
     */
    private static final boolean CLASS_PATH_CONTAINS_LOG_CLASS = checkClassPathForPresenceOfLoggerClass();
    private final IAppTierNodeDeterminer appTierNodeDeterminerHelper;

    public AppTierNodeDeterminer()
    {
        if (CLASS_PATH_CONTAINS_LOG_CLASS)
            this.appTierNodeDeterminerHelper = new AppTierNodeDeterminerDelegate(AgentEntryPoint.getBaseInstallDirectory());
        else
        {
            Console.out().println("Cannot create AppTierNodeDeterminerDelegate - class path does not contain required logger classes");
            // Every method checks this field for null, which is how the fallback results are
            // chosen.
            this.appTierNodeDeterminerHelper = null;
        }
    }

    public void setControllerConfigFile(String controllerConfigFile)
    {
        if (this.appTierNodeDeterminerHelper != null)
            this.appTierNodeDeterminerHelper.setControllerConfigFile(controllerConfigFile);
    }

    public String[] getAppTierNode()
    {
        // Returns null, not an empty array, when no delegate exists, so callers must check for
        // null.
        return this.appTierNodeDeterminerHelper != null ? this.appTierNodeDeterminerHelper.getAppTierNode() : null;
    }

    public boolean isCompatibleWithJavaAgent(String javaAgentVersion)
    {
        return this.appTierNodeDeterminerHelper != null ? this.appTierNodeDeterminerHelper.isCompatibleWithJavaAgent(javaAgentVersion) : false;
    }

    public Object executeGenericFunction(String functionName, Object... args) throws UnsupportedOperationException {
        if (this.appTierNodeDeterminerHelper != null) {
            return this.appTierNodeDeterminerHelper.executeGenericFunction(functionName, args);
        }
        // Without a delegate no function name is supported, so the call fails instead of returning
        // a value.
        throw new UnsupportedOperationException();
    }

    public boolean supportsBootstrapClassPath() {
        return this.appTierNodeDeterminerHelper != null ? this.appTierNodeDeterminerHelper.supportsBootstrapClassPath() : false;
    }

    public Collection<ModifiedClassDefinition> getModifiedClassDefinitions()
    {
        return this.appTierNodeDeterminerHelper != null ? this.appTierNodeDeterminerHelper.getModifiedClassDefinitions() : null;
    }

  /**
   * Returns true when appagent-boot.jar is already on the classpath or when this class's own
   * loader is a URLClassLoader with a non-null URL list; it returns false when the loader is of
   * another type or when any step throws.
   */
  private static boolean checkClassPathForPresenceOfLoggerClass() {
    boolean bReturn = false;
    try {
      ClassLoader classLoader = AppTierNodeDeterminer.class.getClassLoader();
      // With any other class-loader type nothing is checked and false is returned.
      if ((classLoader instanceof URLClassLoader)) {
        URLClassLoader urlClassLoader = (URLClassLoader) classLoader;
        URL[] classPath = urlClassLoader.getURLs();
        if (classPath != null) {
          boolean appAgentBootOnClassPath = false;
          for (URL nextClassPathEntry : classPath) {
            String fileName = nextClassPathEntry.getFile();
            // For example, an entry whose file is /opt/agent/lib/appagent-boot.jar matches by its
            // ending and makes the method return true at once.
            if ((fileName != null) && (fileName.endsWith("appagent-boot.jar"))) {
              bReturn = true;
              appAgentBootOnClassPath = true;
              break;
            }
          }

          if (!appAgentBootOnClassPath) {
            CodeSource codeSource = AppTierNodeDeterminer.class.getProtectionDomain().getCodeSource();
            String currentJarName = codeSource.getLocation().getFile();
            File currentJarFile = new File(currentJarName);
            // The jar is looked for in the same directory as the file this class was loaded from:
            // for a code source /opt/agent/agent.jar, that means /opt/agent/appagent-boot.jar.
            File appAgentBootJarFile = new File(currentJarFile.getParent(), "appagent-boot.jar");
            if (appAgentBootJarFile.exists()) {
              appendToClassPath(urlClassLoader, appAgentBootJarFile);
            }
            // Reached whether or not the jar existed beside this one; if appendToClassPath throws,
            // this line is skipped and the catch leaves the result false.
            bReturn = true;
          }
        }
      }
    } catch (Throwable t) {
      // Any failure, including reflection errors from appendToClassPath, is printed to the agent
      // console and not rethrown, so class initialization still completes.
      t.printStackTrace(Console.out());
    }
    return bReturn;
  }

    private static void appendToClassPath(URLClassLoader urlClassLoader, File jarToAdd)
            throws Exception {
        // addURL is looked up on URLClassLoader itself, so subclasses that do not declare it
        // are handled as well.
        Method addURLMethod = URLClassLoader.class.getDeclaredMethod("addURL", new Class[]{URL.class});
        // The current accessibility flag is saved so the finally block can restore it after the
        // reflective call.
        boolean originalAccessibility = addURLMethod.isAccessible();
        addURLMethod.setAccessible(true);
        try {
            // Invoking the protected addURL adds the jar to this loader's search path, so classes
            // in it can be loaded through the same loader from then on.
            addURLMethod.invoke(urlClassLoader, new Object[]{jarToAdd.toURI().toURL()});
        } finally {
            addURLMethod.setAccessible(originalAccessibility);
        }
    }

    public boolean supportsDottedJavaAgentVersion()
    {
        // Reports false when there is no delegate, the same fallback as the other boolean queries.
        return this.appTierNodeDeterminerHelper != null ? this.appTierNodeDeterminerHelper.supportsDottedJavaAgentVersion() : false;
    }
}
