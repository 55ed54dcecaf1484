package com.fenvetra.ee.agent.util.version.determiner;

import com.appdynamics.org.apache.commons.io.DirectoryWalker;
import com.appdynamics.org.apache.commons.io.filefilter.FileFilterUtils;
import com.appdynamics.org.apache.commons.io.filefilter.IOFileFilter;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.AgentReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.util.system.SystemUtils;

import dagger.CustomImpl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * TomcatVersionDeterminer
 * - Checks and matches the Tomcat version with Tomcat 8 or below.
 * - Finds and returns the Tomcat version from "catalina.jar" using "org.apache.catalina.util.ServerInfo.properties".
 * - Checks and returns the started state of the Tomcat classloader.
 * - maintains current depth to check the Tomcat file i.e. catalina.jar.
 */
@Singleton @CustomImpl
@NodePropertyListener(id = "TomcatVersionDeterminer")
public class TomcatVersionDeterminer {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.kernel.TomcatVersionDeterminer");

    /**
     * Major versions at or above this value use the getState check; lower ones read the started
     * field.
     */
    private static final int TOMCAT_VER8 = 8;

    // To identify whether version is below Tomcat 8
    private static enum Version {
        VERSION_LESS_THAN_8,
        VERSION_8_OR_ABOVE,
        UNKNOWN
    }

    // property holding the tomcat server version in ServerInfo.properties
    private static final String SERVER_NUMBER_PROP_NAME = "server.number";

    // Root directory of the tomcat installation
    private static final String CATALINA_BASE_PROP_NAME = "catalina.base";

    // Name of the catalina jar file that holds Tomcat version information
    private static final String CATALINA_JAR_FILE_NAME = "catalina.jar";

    // Name of the ServerInfo properties file that part of the catalina jar file
    private static final String SERVER_INFO_FILE_NAME = "org/apache/catalina/util/ServerInfo.properties";

    private static final String APP_SERVER_VERSION_UNKNOWN = "App Server Version Unknown";

    /**
     * Default directory depth for the catalina.jar search below catalina.base; it matches the
     * defaultValue of the node property.
     */
    private static final int DEFAULT_TOMCAT_CATALINA_SEARCH_DEPTH = 10;

    private static final String TOMCAT_CATALINA_SEARCH_DEPTH = "max-tomcat-catalina-search-depth";


    protected String appServerVersion;

    /**
     * To identify Tomcat version
     */
    private Version tomcatVersion;
    /**
     * Stores current catalina search depth
     */
    private int tomcatCatalinaSearchDepth = DEFAULT_TOMCAT_CATALINA_SEARCH_DEPTH;

    @Inject
    public TomcatVersionDeterminer(IConfigManager configManager) {
        configManager.registerConfigPropertyChangeListener(this);
    }

    public String getVersion() {
        // Runs the jar search only once per instance; the field is set to the unknown marker
        // before the search, so a failed or empty search is not repeated on later calls.
        if (appServerVersion == null) {
            appServerVersion = APP_SERVER_VERSION_UNKNOWN;
            String catalinaBaseProp = SystemUtils.getProperty(CATALINA_BASE_PROP_NAME);
            if (catalinaBaseProp != null) {
                try {
                    File catalinaJar = locateFile(CATALINA_JAR_FILE_NAME, new File(catalinaBaseProp));
                    if (catalinaJar != null && catalinaJar.exists() && !catalinaJar.isDirectory()) {
                        // The ZipFile is not closed here; only the entry stream is closed after
                        // loading.
                        ZipFile catalinaZip = new ZipFile(catalinaJar);
                        ZipEntry catalinaPropertiesZipEntry = catalinaZip.getEntry(SERVER_INFO_FILE_NAME);
                        if (catalinaPropertiesZipEntry != null) {
                            InputStream is = catalinaZip.getInputStream(catalinaPropertiesZipEntry);
                            Properties props = new Properties();
                            props.load(is);
                            is.close();
                            String serverNumber = props.getProperty(SERVER_NUMBER_PROP_NAME);
                            if (serverNumber != null) {
                                // A missing server.number key leaves the unknown marker in place.
                                appServerVersion = serverNumber;
                            }
                        }
                    }

                } catch (IOException e) {
                    // On IOException the cached value stays the unknown marker, and later calls
                    // will not retry.
                    logger.error(String.format("%s caught attempting to determine Tomcat version", e.toString()));
                }
            }
        }
        return appServerVersion;
    }

    /**
     * Checks whether the Tomcat classloader has been started
     * @param loader the Tomcat classloader
     * @return true/false
     */
    public boolean isTomcatClassLoaderStarted(ClassLoader loader) {

        try {
            // Classifies the version once and caches it, so the directory walk and jar read happen
            // at most once for the life of this singleton.
            if (tomcatVersion == null) {
                // we haven't checked the version yet
                String tomcatVersionString = getVersion();
                if (APP_SERVER_VERSION_UNKNOWN.equals(tomcatVersionString)) {
                    // unknown version of tomcat
                    tomcatVersion = Version.UNKNOWN;
                } else if (tomcatVersionString != null) {
                    tomcatVersion = parseTomcatVersionString(tomcatVersionString);
                }
            }
            // If getVersion returned null, tomcatVersion stays null and this line throws
            // NullPointerException, which the ReflectionException catch does not handle.
            if (tomcatVersion.equals(Version.VERSION_8_OR_ABOVE)) {
                return extractStartedStateTomcat8(loader);
            } else if (tomcatVersion.equals(Version.VERSION_LESS_THAN_8)) {
                return extractStartedStateTomcat7(loader);
            } else if (tomcatVersion.equals(Version.UNKNOWN)) {
                return extractStartedStateTomcatUnknown(loader);
            } else {
                // Defensive default; every enum value is handled above, so this only runs if a new
                // Version value is added.
                return true;
            }
        } catch (ReflectionException e) {
            // we don't want to crash startup
            return true;
        }
    }

    /**
     * Parses the version string and classifies its major version.
     * @param versionString
     * @return any one of Version
     */
    private Version parseTomcatVersionString(String versionString) {
        String tomcatVersionString = versionString.trim();
        int indexOfDelim = tomcatVersionString.indexOf('.');
        if(indexOfDelim < 0 ) {
            return Version.UNKNOWN;
        }
        String majorVersion = tomcatVersionString.substring(0,indexOfDelim);
        try {
            int iMajorVersion = Integer.parseInt(majorVersion);
            // Compares only the text before the first dot, e.g. "8.5.23" gives 8 and "7.0.94"
            // gives 7; "8" with no dot returns UNKNOWN.
            return TOMCAT_VER8 <= iMajorVersion ?  Version.VERSION_8_OR_ABOVE : Version.VERSION_LESS_THAN_8;
        } catch (NumberFormatException e) {
            logger.error(String.format("Invalid Tomcat version value: %s", tomcatVersionString));
            return Version.UNKNOWN;
        }
    }

    /**
     * Uses reflection to extract the state of the classLoader
     * @param classLoader
     * @return true/false
     * @throws ReflectionException
     */
    private boolean extractStartedStateTomcat8(ClassLoader classLoader) throws ReflectionException {
        Object state = AgentReflectionUtility.invokeSimpleGetterWithoutReporting(classLoader, "getState");
        if (state != null) {
            String stateAsString = (String) AgentReflectionUtility.invokeSimpleGetterWithoutReporting(state, "name");
            if (stateAsString != null) {
                // Compares the enum constant name exactly; any state other than STARTED reports
                // not started.
                return stateAsString.equals("STARTED");
            }
        }
        // A null state or null name is treated as started so the caller is not held back.
        return true;
    }

    /**
     * Reads the started field of a Tomcat 7 or earlier classloader
     * @param classLoader
     * @return true/false
     * @throws ReflectionException
     */
    private boolean extractStartedStateTomcat7(ClassLoader classLoader) throws ReflectionException {
        Boolean isStarted = (Boolean) AgentReflectionUtility.getFieldWithoutReporting(classLoader, "started", true);
        return (isStarted != null && isStarted);
    }

    /**
     * Handles the unknown Tomcat version
     * @param classLoader
     * @return true/false
     * @throws ReflectionException
     */
    private boolean extractStartedStateTomcatUnknown(ClassLoader classLoader) throws ReflectionException {
        // our versionDeterminer failed - but we know it's tomcat
        // if it's version 8, the extractStartedStateTomcat7 will fail. Check for < 8 first.
        try {
            // Tries the field read first because a class without a "started" field throws
            // ReflectionException, which falls through to the getState check; a null field value
            // yields false and no fallback.
            return extractStartedStateTomcat7(classLoader);
        } catch (ReflectionException e) {
            return extractStartedStateTomcat8(classLoader);
        }
    }

    /**
     * Fetches the file catalina.jar from the directory where it is present. It Cancels when file found.
     * @param simpleFileName
     * @param mainDirectory
     * @return the first matching file, or null if none was found
     * @throws IOException
     */
    @SuppressWarnings("unchecked")
    private File locateFile(String simpleFileName, File mainDirectory) throws IOException {
        IOFileFilter dirFilter = FileFilterUtils.directoryFileFilter();
        IOFileFilter fileFilter = FileFilterUtils.and(FileFilterUtils.fileFileFilter(), FileFilterUtils.nameFileFilter(simpleFileName));
        TomcatDirectoryWalker directoryWalker = new TomcatDirectoryWalker(dirFilter, fileFilter, mainDirectory);
        Collection<File> foundFiles = directoryWalker.getFoundFiles();
        if (foundFiles != null && foundFiles.size() > 0) {
            // Returns the first element; the walker stops after one match, so the collection holds
            // at most one file.
            return foundFiles.iterator().next();
        }
        return null;
    }

    /**
     * DirectoryWalker class which loops in a directory_tree and is cancelled when it finds the required value.
     */
    private class TomcatDirectoryWalker extends DirectoryWalker<File> {

        private final Collection<File> foundFiles = new ArrayList<File>();

        TomcatDirectoryWalker(IOFileFilter dirFilter, IOFileFilter fileFilter, File startDirectory) throws IOException {
            // The depth is read when the walker is built, so a changed search depth applies only
            // to searches that have not yet run; a search already cached by getVersion is not
            // redone.
            super(dirFilter, fileFilter, tomcatCatalinaSearchDepth);
            try {
                walk(startDirectory, foundFiles);
            } catch (DirectoryWalker.CancelException e) {
                if (logger.isDebugEnabled()) {
                    logger.debug(String.format("\"%s\" caught in TomcatDirectoryWalker constructor", e.toString()), e);
                }
            }

        }

        @Override
        @SuppressWarnings("unchecked")
        protected void handleFile(File file, int depth, Collection results) throws CancelException {
            // Throwing CancelException stops the walk after the first match, so at most one file
            // is collected; the constructor catches it and the list keeps that file.
            foundFiles.add(file);
            throw new DirectoryWalker.CancelException("Found the file", file, depth);
        }

        Collection<File> getFoundFiles() {
            return foundFiles;
        }
    }

    /**
     * Calibrates the Tomcat search depth from max-tomcat-catalina-search-depth
     * @param tomcatCatalinaSearchDepth
     */
    @NodeProperty(key=TOMCAT_CATALINA_SEARCH_DEPTH, description = "Depth for catalina.jar search in directory.", defaultValue = "10")
    public void setTomcatCatalinaSearchDepth(int tomcatCatalinaSearchDepth) {
        // Takes effect only for walkers built after this call.
        this.tomcatCatalinaSearchDepth = tomcatCatalinaSearchDepth;
        logger.info("Updating tomcat catalina search depth to " + tomcatCatalinaSearchDepth);
    }
}
