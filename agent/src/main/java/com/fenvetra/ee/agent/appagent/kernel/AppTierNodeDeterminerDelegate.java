package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.IAppTierNodeDeterminer;
import com.fenvetra.ee.agent.appagent.ModifiedClassDefinition;
import com.fenvetra.ee.agent.appagent.services.bciengine.ASMConsumerFactory;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IMissingMethodGenerator;
import com.fenvetra.ee.agent.resolver.AgentRegistrationInfo;
import com.fenvetra.ee.agent.resolver.FullAgentRegistrationInfoResolver;
import com.fenvetra.ee.agent.resolver.IAgentRegistrationInfoResolver;
import com.fenvetra.ee.agent.util.io.Console;
import com.fenvetra.ee.util.logging.ILogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Delegate which resolves the application, tier, and node name from controller config files, checks javaagent
 * version compatibility and generates the boot implementation class definitions.
 *
 */
public class AppTierNodeDeterminerDelegate implements IAppTierNodeDeterminer
{
    private static class Logger implements ILogger
    {
        //  Minimal console logger: debug and trace are discarded, info goes to the console, the rest to stderr
        public void debug(final String message)
        {
        }

        public void debug(final String message, final Throwable error)
        {
        }

        public void error(final String message)
        {
            System.err.println(message);
        }

        public void error(final String message, final Throwable error)
        {
            System.err.println(message);
            error.printStackTrace(System.err);
        }

        public void fatal(final String message)
        {
            System.err.println(message);
        }

        public void fatal(final String message, final Throwable error)
        {
            System.err.println(message);
            error.printStackTrace(System.err);
        }

        public void info(final String message)
        {
            Console.out().println(message);
        }

        public void info(final String message, final Throwable error)
        {
            Console.out().println(message);
            error.printStackTrace(Console.out());
        }

        public void trace(final String message)
        {
        }

        public void trace(final String message, final Throwable error)
        {
        }

        public void warn(final String message)
        {
            System.err.println(message);
        }

        public void warn(final String message, final Throwable error)
        {
            System.err.println(message);
            error.printStackTrace(System.err);
        }

        public boolean isDebugEnabled()
        {
            return false;
        }

        public boolean isInfoEnabled()
        {
            return true;
        }

        public boolean isTraceEnabled()
        {
            return false;
        }
    }

    /**
     * Packed value of "4.2" with one byte per component (4<<24 | 2<<16); any agent version packing
     * below this is rejected.
     */
    private static final int MIN_JAVA_AGENT_SUPPORTED = convertVersionToInt("4.2");

    private IAgentRegistrationInfoResolver resolver;
    private final String baseDirectory;

    /**
     * Constructor.  This should be followed by <code>setControllerConfigFile</code> or the
     * "setControllerConfigFiles" generic function before resolving.
     *
     */
    public AppTierNodeDeterminerDelegate(final String baseDirectory)
    {
        this.baseDirectory = baseDirectory;
    }

    /**
     * Passes in the path of the controller config file and instantiates a
     * {@link IAgentRegistrationInfoResolver IAgentRegistrationInfoResolver} for it.
     *
     * @param controllerConfigFile The name of the configuration file to be scanned for the application tier node
     */
    public void setControllerConfigFile(final String controllerConfigFile)
    {
        // Replaces any resolver set earlier, so only the most recent config file is used.
        resolver = new FullAgentRegistrationInfoResolver(new Logger(), controllerConfigFile);
    }

    /**
     * {@inheritDoc}
     */
    public String[] getAppTierNode()
    {
        String[] retval = null;

        // Requires a prior setControllerConfigFile or "setControllerConfigFiles" call; with no
        // resolver set this throws a NullPointerException.
        resolver.run();
        if (resolver.resolutionSucceeded())
        {
            AgentRegistrationInfo ari = resolver.getAgentRegistrationInfo();
            // Order is fixed: application, tier (component), node. When resolution fails the
            // method returns null, not an empty array.
            retval = new String[3];
            retval[0] = ari.getApplicationName();
            retval[1] = ari.getApplicationComponentName();
            retval[2] = ari.getApplicationComponentNodeName();
        }

        return retval;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isCompatibleWithJavaAgent(final String javaAgentVersion)
    {
        int iJavaAgentVersion;
        boolean bReturn = false;

        try
        {
            // Compares packed integers, so "4.10" (0x040A0000) correctly ranks above "4.2"
            // (0x04020000).
            iJavaAgentVersion = convertVersionToInt(javaAgentVersion);
            bReturn = iJavaAgentVersion >= MIN_JAVA_AGENT_SUPPORTED;
        }
        catch (NumberFormatException e)
        {
            // A non-numeric component only logs the error and reports the version as incompatible;
            // nothing is thrown to the caller.
            new Logger().error(String.format("Bad Javaagent version: %s - not numeric - not supported by this appagent", javaAgentVersion));
        }

        return bReturn;
    }

    /**
     * This method converts a javaagent version std x.y.z.m format and converts to int,
     *      one byte per component, missing components counting as 0.
     *
     * @param version javaagent version
     * @throws NumberFormatException if the version is in bad format or has non numeric
     * @return converted integer to be checked
     */
    private static int convertVersionToInt(final String version) throws NumberFormatException
    {
        int iVersion = 0;
        // A null version throws NullPointerException here, which the caller does not catch.
        String[] parsedVersion = version.split("\\.");
        for(int i=0; i<4; i++){
            int subVersion = 0;
            if(parsedVersion.length >= i+1){
                // Values above 255 or below 0 are not range-checked, so they spill into the
                // neighbouring byte; a leading value of 128 or more makes the result negative.
                subVersion = Integer.parseInt(parsedVersion[i]);
            }
            // Shifting before the OR keeps the first component in the top byte, which makes
            // integer order match version order.
            iVersion = iVersion << 8;
            iVersion |= subVersion;
        }
        return iVersion;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings({"UnnecessaryBoxing"})
    public Object executeGenericFunction(final String functionName, Object... args) throws UnsupportedOperationException
    {
        if (functionName.equals("areConfigFileChangesRequired"))
        {
            // Boolean.FALSE and null are fixed answers here; these functions change nothing in
            // this delegate.
            return Boolean.FALSE;
        }
        else if (functionName.equals("makeConfigFileChanges"))
        {
            return null;
        }
        else if (functionName.equals("setControllerConfigFiles"))
        {
            // Expects the arguments themselves to be a String[]; any other argument shape fails
            // with ClassCastException. The new resolver is also returned to the caller.
            resolver = new FullAgentRegistrationInfoResolver(new Logger(), expandControllerConfigFiles((String[])args));
            return resolver;
        }
        else
        {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * {@inheritDoc}
     */
    public boolean supportsBootstrapClassPath()
    {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public Collection<ModifiedClassDefinition> getModifiedClassDefinitions()
    {
        List<ModifiedClassDefinition> returnCollection = new ArrayList<ModifiedClassDefinition>();
        Map<String, Class<?>> mapOfClassNamesToInterfaces = JavaAgent.getMapOfBootImplClassNames();
        ClassLoader classLoader = this.getClass().getClassLoader();
        for (Map.Entry<String, Class<?>> nextMapEntry : mapOfClassNamesToInterfaces.entrySet())
        {
            // Class names are converted to the slash-separated internal form the generator
            // expects, while the definition keeps the dotted name.
            IMissingMethodGenerator generator = ASMConsumerFactory.createMissingMethodGenerator(
                    nextMapEntry.getKey().replace('.', '/'), nextMapEntry.getValue());
            byte[] classBytes = generator.generateClass(classLoader);
            returnCollection.add(new ModifiedClassDefinition(nextMapEntry.getKey(), classBytes));
        }

        return returnCollection;
    }

    /**
     * {@inheritDoc}
     */
    public boolean supportsDottedJavaAgentVersion()
    {
        return true;
    }

    /**
     * Given the list of controller config file names, add a global controller config file if necessary.
     *
     * @param originalFileNameArray  The list of controller config file names
     * @return The controller config file names, with the global controller config file appended if one was added
     */
    private String[] expandControllerConfigFiles(final String[] originalFileNameArray)
    {
        String[] returnArray = originalFileNameArray;
        // The global controller config file is only added when fewer than three files are given;
        // lists of three or more are returned as they are.
        if (originalFileNameArray.length < 3)
        {
            final String adGlobalControllerConfigFile = AgentInstallManagerHelper.getAdGlobalControllerConfigFileName(
                    baseDirectory
            );
            if (adGlobalControllerConfigFile != null)
            {
                // The caller's array is never changed; a copy one element longer holds the global
                // file in its last slot.
                returnArray = new String[originalFileNameArray.length + 1];
                System.arraycopy(originalFileNameArray, 0, returnArray, 0, originalFileNameArray.length);
                returnArray[returnArray.length - 1] = adGlobalControllerConfigFile;
            }
        }

        return returnArray;
    }
}
