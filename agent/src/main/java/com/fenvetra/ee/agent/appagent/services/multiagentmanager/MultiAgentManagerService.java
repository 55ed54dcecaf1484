/*
 * Runs extra agent nodes inside the current JVM, each one an AgentNode kept in mapOfAgents under
 * its AgentProxyUniqueKey. The configure methods must run first: they fill fields from service
 * properties and queue custom-agent strings. Then start, or setEnabled(true), starts as many nodes
 * as are missing from the target count. The first startAgent builds a shared environment once: a
 * copy of the install directory under the log directory with any replacement config and services,
 * a copy of the conf directory, and a proxied Instrumentation. The JMX-style setters and getters
 * edit the same fields, and some of them recopy files once the environment exists.
 */
package com.fenvetra.ee.agent.appagent.services.multiagentmanager;

import com.fenvetra.ee.agent.appagent.kernel.AgentProperties;
import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.agent.appagent.kernel.spi.DoNotObfuscate;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.kernel.spi.exception.ConfigException;
import com.fenvetra.ee.agent.appagent.kernel.spi.exception.ServiceStartException;
import com.fenvetra.ee.agent.appagent.kernel.spi.exception.ServiceStopException;
import com.fenvetra.ee.agent.appagent.services.multiagentmanager.spi.IAgentXMLEditor;
import com.fenvetra.ee.agent.appagent.services.multiagentmanager.spi.IMultiAgentManager;
import com.fenvetra.ee.agent.appagent.services.multiagentmanager.spi.IMultiAgentManagerConstants;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;
import com.fenvetra.ee.util.string.StringOperations;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Proxy;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.LineIterator;

/**
 * Service to run multiple agents in a single JVM process.
 * 
 */
@Singleton
public class MultiAgentManagerService implements IMultiAgentManagerConstants, IMultiAgentManager, DoNotObfuscate
{
	protected static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.multiagentmanager.MultiAgentManagerService");
	/**
	 * Null until the first start, and set back to null by stop and setEnabled(false);
	 * setEnabled(true) relies on this null to decide to start agents again.
	 */
	protected ADConcurrentHashMap<AgentProxyUniqueKey,AgentNode> mapOfAgents;
	protected boolean enabled = true;
	/**
	 * Target count, not a running count: startNewAgents only starts the difference between this
	 * and the current map size.
	 */
	private int numAgentsToStart = 0;
	protected boolean environmentCreated;
    private Instrumentation instrumentation;
    protected File multiAgentRuntimeDir;
    /**
     * Static and set only by configure(IServiceConfig); prepareFakeInstallDirectory copies from
     * it, so that overload must run before the environment is created.
     */
    private static File realAgentInstallDirectory = null;
	protected URL[] classPath;
	protected URL[] appDriverClassPath;
	protected String originalAgentRuntimeDir;
	protected String baseNodeName;
    protected String driverClassName;
    private String driverClassPath;
    private String replaceAgentConfigXMLFileName;
    private String customServiceDirectorySource;
    private String agentConfigXMLFileSubstitution;
    private File fakeInstallDirectory;
	/**
	 * Number handed to the next AgentNode; it grows only after a node starts and is stored, so a
	 * failed or duplicate start reuses the same number.
	 */
	protected int nextAgentNum = 1;
	/**
	 * Editors run in registration order on every line of the replacement config file, each one
	 * taking the previous editor's output.
	 */
	private List<IAgentXMLEditor> listOfXMLEditors;
	/**
	 * Raw "key=value,key=value" strings, parsed only when startInitialCustomAgents runs, which
	 * then clears the list.
	 */
	private List<String> listOfInitialAgentStartProps;
    private boolean shouldShareClassesWithHostAgent;
	
	@Inject
	public MultiAgentManagerService()
	{ 		
	}

	public String getName()
	{
		return "MultiAgentManager";
	}

	public void setServiceContext(IServiceContext srvcContext)
	{
	}

	public void configure(IServiceConfig serviceConfig) throws ConfigException
	{
		realAgentInstallDirectory = new File(AgentProperties.getInstance().getAgentInstallDir());
		Map<String,String> serviceProps = serviceConfig.getConfigProperties();
		configure(serviceProps);
	}
	
	/**
	 * configure the service directly from a map of service properties
	 * @param serviceProps
	 * @throws ConfigException
	 */
	public void configure(Map<String,String> serviceProps) throws ConfigException {
		// Entries are handled in map iteration order and unknown keys are ignored; any failure,
		// such as an unreadable driver jar, is rethrown as ConfigException.
		try {
			Iterator<Map.Entry<String,String>> iter = serviceProps.entrySet().iterator();
			while (iter.hasNext())
			{
				Map.Entry<String,String> nextProp = iter.next();
				String key = nextProp.getKey();
				String value = nextProp.getValue();
				if (key.equals("enabled"))
				{
					enabled = StringOperations.parseBooleanStr(value);
				}
				else if (key.equals("num.agents"))
				{
					numAgentsToStart = StringOperations.safeParseInteger(value, numAgentsToStart);
				}
				else if (key.equals("app.driver.class.path"))
				{
					parseAppDriverClassPath(value);
				}
				else if (key.equals("replace.agent.config.xml.file"))
				{
					replaceAgentConfigXMLFileName = value;
				}
				else if (key.equals("custom.service.directory.source"))
				{
					customServiceDirectorySource = value;
				}
				else if (key.equals("agent.config.xml.file.substitution"))
				{
					agentConfigXMLFileSubstitution = value;
				}
				else if (key.startsWith("start.custom.agent."))
				{
					// Any key with this prefix queues one agent whatever its suffix, so
					// start.custom.agent.a and start.custom.agent.b queue two.
					createInitialCustomStartAgent(value);
				}
				else if (key.equals("share.classes"))
				{
					shouldShareClassesWithHostAgent = StringOperations.safeParseBoolean(value, shouldShareClassesWithHostAgent);
				}
				
			}
		}
		catch (Exception e)
		{
			throw new ConfigException(e.toString(), e);
		}
	}
	
	public void start() throws ServiceStartException
	{
		try
		{
			// When disabled nothing starts here; a later setEnabled(true) starts the agents
			// through startNewAgents.
			if (enabled)
			{
				startNewAgents();
			}
		}
		catch (Exception e)
		{
			logger.error(e.toString(), e);
			throw new ServiceStartException("Unable to start service " + getName() + " because of " + e.toString(), e);
		}
	}

	public void allServicesStarted()
	{
	}

	public void stop() throws ServiceStopException
	{
		shutdownAllAgents();
		// Dropping the map makes getNumberOfAgents return 0 and lets setEnabled(true) start a
		// fresh set.
		mapOfAgents = null;
	}

	public void hotDisable()
	{
	}

	public void hotEnable()
	{
	}
	
	private void startNewAgents()
	{
		try
		{
			// Example: num.agents=3 with 1 agent already running gives 2 calls to startAgent; with
			// no map the whole count is started.
			int agentsToStart = numAgentsToStart - (mapOfAgents != null ? mapOfAgents.size() : 0);
			if (agentsToStart > 0)
			{
				for (int i=0; i<agentsToStart;i++)
				{
					// Null properties ask AgentNode for its default setup.
					startAgent(null);
				}
			}
			
			// start any initial custom agents
			startInitialCustomAgents();
		}
		catch (Exception e)
		{
			// A failure is only logged, so start() never sees it, and the remaining default and
			// custom agents in this pass are not started.
			logger.error(e.toString(), e);
		}
		
		
	}
	
	/**
	 * initProps may be null; in that case, default setup will be used
	 * @throws Exception
	 */
	protected AgentProxyUniqueKey startAgent(Properties initProps) throws Exception
	{
		AgentProxyUniqueKey returnKey = null;
		// The environment is built only once; after stop nulls the map, environmentCreated stays
		// true, so only an empty map is made.
		if (!environmentCreated)
		{
			createEnvironment();
		}
		else if (mapOfAgents == null)
		{
			mapOfAgents = new ADConcurrentHashMap<AgentProxyUniqueKey,AgentNode>();
		}
		
		// The node is built before the duplicate check so that its key can be compared with those
		// already in the map.
		AgentNode agentNode = new AgentNode(nextAgentNum, multiAgentRuntimeDir.getAbsolutePath(),
				this, initProps, true);
		
		// ensure the agent doesn't already exist
		if (!mapOfAgents.containsKey(agentNode.getKey()))
		{
			// if appDriverClassLoader is non-null, setup in the agent
			if (appDriverClassPath != null && driverClassName != null)
			{
				// The driver is set up only when both a usable jar list and an app-driver-class
				// manifest entry were found.
				agentNode.setDriverClassLoaderClassPath(appDriverClassPath);
				agentNode.setDriverClassName(driverClassName);
			}
			
			// The node is started before it is stored, so an exception leaves it out of the map
			// and keeps nextAgentNum unchanged.
			agentNode.start(instrumentation, classPath, originalAgentRuntimeDir, baseNodeName);
			returnKey = agentNode.getKey();
			mapOfAgents.put(returnKey, agentNode);
			logger.info("Agent for node " + returnKey.toString() + " has been started");

			nextAgentNum++;
		}
		else
		{
			// Returns a null key in this case.
			logger.warn("Duplicate Agent - cannot start");
		}
		return returnKey;
	}
	
	protected void createEnvironment() throws IOException, URISyntaxException
	{
		if (mapOfAgents == null)
		{
			mapOfAgents = new ADConcurrentHashMap<AgentProxyUniqueKey,AgentNode>();
		}
		
		final String agentInstallDirectory = AgentProperties.getInstance().getAgentInstallDir();
		// Read before appagent.install.dir is pointed at the copy below, so the class path names
		// javaagent.jar in the install directory that AgentProperties reports here.
		classPath = setClassPath(agentInstallDirectory);
		
		// wrap the true Instrumentation instance in a proxy and save
		instrumentation = (Instrumentation) Proxy.newProxyInstance(getClass().getClassLoader(), 
					new Class [] {Instrumentation.class},
					new FakeInstrumentationInvocationHandler(
							TransactionMonitoringService.getTransactionMonitor().getBciEngine().getInstrumentation(),
							logger));

		
		// NOTE: the multiAgentRuntime directory will encapsulate all runtime directories for the individual agents
		final String defaultLogDirectory = JavaAgent.getInstance().getDefaultLogDirectory();
		fakeInstallDirectory = new File(new File(defaultLogDirectory), "multiAgentInstall");
		prepareFakeInstallDirectory();
		// A process-wide system property: any later reader of appagent.install.dir sees the copied
		// install directory.
		System.setProperty("appagent.install.dir", fakeInstallDirectory.getAbsolutePath());
		multiAgentRuntimeDir = new File(new File(defaultLogDirectory), "multiAgentRuntime");
		
		// Captured once and passed to every AgentNode.start call.
		originalAgentRuntimeDir = AgentProperties.getInstance().getAgentRuntimeDir();
		baseNodeName = JavaAgent.getInstance().getKernel().getConfigManager().getIConfigChannel().getComponentNodeName();
		
		// copy the original conf dir to the new one, skipping the directory that matches the
		// original node name
		prepareBaseRuntimeDir (multiAgentRuntimeDir.getAbsolutePath(), originalAgentRuntimeDir,baseNodeName );

			
		// Set only after every step succeeds; if a step throws, the next startAgent runs the whole
		// setup again.
		environmentCreated = true;
	}

	protected URL[] setClassPath(final String agentInstallDirectory)
			throws MalformedURLException {
		File javaAgentFile = new File(agentInstallDirectory, "javaagent.jar");
		URL[] classPath = new URL [] { javaAgentFile.toURI().toURL() };
		return classPath;
	}
	
	private void prepareBaseRuntimeDir(final String runtimeDirectory,
										final String originalAgentRuntimeDir,
										final String originalNodeName) throws IOException
	{
		// create directory
		File confDir = new File(new File(runtimeDirectory), "conf");
		confDir.mkdirs();
		
		File originalConfDir = new File(new File(originalAgentRuntimeDir), "conf");
		FileUtils.copyDirectory(originalConfDir, confDir, new FileFilter() {

			public boolean accept(File file)
			{
				// Files are always copied, and a directory is skipped only when its name equals
				// the base node name.
				return !file.isDirectory() || !file.getName().equals(originalNodeName);
			}
			
		});
	}
	
	/**
	 * initialize and populate the fake install directory from the real agent install
	 * directory; the logs and jre directories are not copied
	 * @throws IOException
	 * @throws URISyntaxException
	 */
	private void prepareFakeInstallDirectory() throws IOException, URISyntaxException
	{
		// create the directory
		fakeInstallDirectory.mkdirs();
		
		// populate the contents from realAgentInstallDirectory
		FileUtils.copyDirectory(realAgentInstallDirectory, fakeInstallDirectory, new FileFilter() {

			public boolean accept(File file)
			{
				// Files are always kept, and only directories named logs or jre are left out.
				if (!file.isDirectory())
				{
					return true;
				}
				
				if (file.getName().equals("logs"))
				{
					return false;
				}
				
				if (file.getName().equals("jre"))
				{
					return false;
				}
				
				return true;
			}
			
		});
		
		
		// These run after the bulk copy, so the replacement config file and the custom services
		// overwrite the copied ones.
		copyAgentConfigXMLFileToInstallDirectory();
		copyCustomServiceDirectoryContents();
	}
	
	/**
	 * copy the file named by the user to app-agent-config.xml in the fake install
	 * directory, applying any registered XML editors.
	 * @throws IOException 
	 */
	private void copyAgentConfigXMLFileToInstallDirectory() throws IOException
	{
		// A null or empty name means the copied install keeps its own config file.
		if (replaceAgentConfigXMLFileName == null
			|| replaceAgentConfigXMLFileName.length()==0)
		{
			return;
		}
		
		// sanity - does this file exist
		File replaceAgentXMLFile = new File(replaceAgentConfigXMLFileName);
		if (!replaceAgentXMLFile.exists() || replaceAgentXMLFile.isDirectory())
		{
			logger.warn("Unable to copy file " + replaceAgentConfigXMLFileName + " to target install directory.  " +
						"Either it does not exist, or it is a directory");
			return;
		}
		
		// make the conf directory
		File confDir = new File(fakeInstallDirectory, "conf");
		confDir.mkdirs();
		
		// copy the file
		File appAgentConfigXMLFile = new File(confDir, "app-agent-config.xml");
		
		InputStream appAgentConfigInputStream = new FileInputStream(replaceAgentXMLFile);
		FileOutputStream fos = new FileOutputStream(appAgentConfigXMLFile);
		
		// if required, add to the editor list an editor that will substitute strings
		// in the xml file
		IAgentXMLEditor substitionEditor = null;
		// The substitution editor is registered only for this copy and removed in the finally
		// block; if its constructor fails, the error is logged and the copy goes on without it.
		if (agentConfigXMLFileSubstitution != null
			&& agentConfigXMLFileSubstitution.length() > 0)
		{
			try
			{
				substitionEditor = new AgentXMLSubstitutionEditor(agentConfigXMLFileSubstitution);
				registerAgentXMLEditor(substitionEditor);
			}
			catch (Exception e)
			{
				logger.error(e.toString(), e);
			}
		}
		try
		{
			if (listOfXMLEditors != null && listOfXMLEditors.size() > 0)
			{
				// The returned stream holds the whole edited file in memory; closing the line
				// iterator there closes the original file stream.
				appAgentConfigInputStream = getEditedXMLInputStream(appAgentConfigInputStream);
			}
			IOUtils.copy(appAgentConfigInputStream, fos);
		}
		finally
		{
			if (substitionEditor != null)
			{
				deregisterAgentXMLEditor(substitionEditor);
			}
			
			if (fos != null)
			{
				fos.close();
			}
			if (appAgentConfigInputStream != null)
			{
				appAgentConfigInputStream.close();
			}
		}
	}
	
	/**
	 * copy the contents of the custom service directory source into the
	 * external-services directory of the fake install directory
	 */
	private void copyCustomServiceDirectoryContents() throws IOException
	{
		// A null or empty source leaves external-services as copied from the install directory.
		if (customServiceDirectorySource == null
				|| customServiceDirectorySource.length() == 0)
		{
			return;
		}
		
		
	
		File externalServicesSource = new File(customServiceDirectorySource);
		if (externalServicesSource.isDirectory())
		{
			// copy contents
			File fakeExternalServicesDirectory = new File(fakeInstallDirectory, "external-services");
			fakeExternalServicesDirectory.mkdirs();
			// A null filter copies every entry of the source directory.
			FileUtils.copyDirectory(externalServicesSource, fakeExternalServicesDirectory, null);
		}
		else
		{
			logger.warn("Unable to copy contents of " + customServiceDirectorySource + " to external-services directory, as it is not a directory");
		}
	}

	public int getNumberOfAgents()
	{
		int returnVal = 0;
		if (mapOfAgents != null)
		{
			returnVal = mapOfAgents.size();
		}
		return returnVal;
	}
	public boolean isEnabled()
	{
		return enabled;
	}
	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
		// Enabling starts agents only when no map exists; disabling shuts every agent down and
		// drops the map.
		if (mapOfAgents == null && enabled)
		{
			startNewAgents();
		}
		else if (!enabled)
		{
			shutdownAllAgents();
			mapOfAgents = null;
		}
	}
	public String deleteAgent(String agentKeyString)
	{
		String returnString;
		try
		{
			AgentProxyUniqueKey key = AgentProxyUniqueKey.createKey(agentKeyString);
			AgentNode toDelete;
			if (mapOfAgents != null
				&& (toDelete = mapOfAgents.remove(key)) != null)
			{
				toDelete.shutdown();
				returnString = "successfully deleted agent " + agentKeyString;
			}
			else
			{
				returnString = "Agent " + agentKeyString + " does not exist";
			}
		}
		catch (Exception e)
		{
			logger.error(e.toString(), e);
			returnString = e.toString();
		}
		return returnString;
	}
	public String getAgentNames()
	{
		StringBuilder sb = new StringBuilder();
		if (mapOfAgents != null)
		{
			for (AgentNode nextAgent : mapOfAgents.values())
			{
				// Keys are joined with ";", for example "k1;k2"; the result is empty when there
				// are no agents.
				if (sb.length() > 0)
				{
					sb.append(";");
				}
				sb.append(nextAgent.getKey().toString());
			}
		}
		return sb.toString();
		
	}
	
    private void parseAppDriverClassPath( String classPathAsString)
        throws URISyntaxException, IOException
    {
	    // record the driver class path
	    driverClassPath = classPathAsString;
	
	    // Splits on colon or semicolon, so "/x/a.jar;/x/b.jar" gives two entries.
	    String[] parsedClassPathAsString = classPathAsString.split("[:;]");
	    List<URL> listOfURLs = new ArrayList<URL>(parsedClassPathAsString.length);
	    for ( String nextFileName : parsedClassPathAsString )
	    {
	        File nextFile = new File( nextFileName );
	        // must exist and must be file (not directory)
	        if ( nextFile.exists() && !nextFile.isDirectory() )
	        {
	            listOfURLs.add( nextFile.toURI().toURL() );
	        }
	    }
	    // If no entry is left, appDriverClassPath and driverClassName keep their earlier values.
	    if ( listOfURLs.size() > 0 )
	    {
	        appDriverClassPath = listOfURLs.toArray( new URL[listOfURLs.size()] );
	        getDriverClassName();
	    }
    }

    private void getDriverClassName() throws URISyntaxException, IOException
    {
        // Each jar that has a manifest overwrites driverClassName, and the loop stops at the first
        // one holding app-driver-class; if none holds it, the name ends up null.
        for ( URL nextClassPathEntry : appDriverClassPath )
        {
            File nextClassPathFile = new File( nextClassPathEntry.toURI() );
            JarFile jarFile = new JarFile( nextClassPathFile );
            Manifest manifest = jarFile.getManifest();
            if ( manifest != null )
            {
                Attributes attrs = manifest.getMainAttributes();
                if ( attrs != null )
                {
                    driverClassName = attrs.getValue( "app-driver-class" );
                    if ( driverClassName != null )
                        break;
                }
            }
        }
    }
	
    private void shutdownAllAgents()
    {
    	if (mapOfAgents != null)
    	{
    		for (AgentNode nextAgent : mapOfAgents.values())
    		{
    			// The map itself is left in place; callers set it to null after this.
    			nextAgent.shutdown();
    		}
    	}
    }

	public void setNumberOfAgents(int numAgents)
	{
		// Only stored; it takes effect on the next startNewAgents.
		this.numAgentsToStart = numAgents;
	}

	public String getDriverClassPath()
	{
		return driverClassPath;
	}

	public void setDriverClassPath(String newClassPath)
	{
		try
		{
			this.parseAppDriverClassPath(newClassPath);
		}
		catch (Exception e)
		{
			logger.error(e.toString(), e);
		}
	}

	public String startCustomAgent(Properties startProps)
	{
		String returnString = null;
		// While disabled, the properties are turned into the queued string form and started at the
		// next enable.
		if (enabled)
		{
			try
			{
				AgentProxyUniqueKey key = startAgent(startProps);
				returnString = key.toString();
			}
			catch (Exception e)
			{
				returnString = "Unable to start new custom agent: " + e.toString();
				logger.error(returnString, e);
			}
		}
		else
		{
			createInitialCustomStartAgent(createString(startProps));
			returnString = "Request to create custom agent deferred; service is not enabled";
		}
		return returnString;
	}
	
	/**
	 * create the startString format that can be received by createInitialCustomStartAgent
	 * @param props
	 */
	protected String createString(Properties props) {
		// Produces "k1=v1,k2=v2"; keys and values must be Strings or the casts throw.
		StringBuilder sb = new StringBuilder();
		Iterator<Map.Entry<Object, Object>> iter = props.entrySet().iterator();
		while (iter.hasNext())
		{
			Map.Entry<Object, Object> nextEntry = iter.next();
			String key = (String) nextEntry.getKey();
			String value = (String) nextEntry.getValue();
			if (sb.length() > 0)
			{
				sb.append(',');
			}
			
			sb.append(key).append("=").append(value);
		}
		return sb.toString();
	}

	public String startCustomAgent(String tierName, String nodeName, String appName, String controllerHostName, int controllerPortNumber)
	{
		Properties initProps = new Properties();
		// Null or empty arguments and a port of zero or less are left out, so AgentNode uses its
		// defaults for them.
		if (tierName != null &&
			tierName.length() > 0)
		{
			initProps.setProperty( "tier.name", tierName );
		}
		if (nodeName != null &&
				nodeName.length() > 0)
			{
				initProps.setProperty( "node.name", nodeName );
			}
		if (appName != null &&
				appName.length() > 0)
			{
				initProps.setProperty( "app.name", appName );
			}
		if (controllerHostName != null &&
				controllerHostName.length() > 0)
			{
				initProps.setProperty( "controller.host.name", controllerHostName );
			}
		if (controllerPortNumber > 0)
		{
			initProps.setProperty( "controller.port", Integer.toString(controllerPortNumber) );
		}
		
		return startCustomAgent(initProps);
		
	}

	public void setReplaceAgentConfigXMLFile(String fileName)
	{
		// fileName must not be null; the file is recopied at once only when the environment
		// exists, otherwise it is applied when the environment is built.
		if (!fileName.equals(replaceAgentConfigXMLFileName))
		{
			replaceAgentConfigXMLFileName = fileName;
			if (environmentCreated)
			{
				try
				{
					copyAgentConfigXMLFileToInstallDirectory();
				}
				catch (IOException e)
				{
					logger.error(e.toString(), e);
				}
			}
		}
	}

	public String getReplaceAgentConfigXMLFile()
	{
		return replaceAgentConfigXMLFileName;
	}

	public void setCustomServiceDirectorySource(
			String customServiceDirectorySource)
	{
		// The copy runs only when the value changes and the environment already exists.
		if (this.customServiceDirectorySource == null
			|| !this.customServiceDirectorySource.equals(customServiceDirectorySource))
		{
			this.customServiceDirectorySource = customServiceDirectorySource;
			if (environmentCreated)
			{
				try
				{
					copyCustomServiceDirectoryContents();
				}
				catch (IOException e)
				{
					logger.error(e.toString(), e);
				}
			}
		}
	}

	public String getCustomServiceDirectorySource()
	{
		return customServiceDirectorySource;
	}

	public void setAgentConfigXMLFileSubstitution(
			String agentXMLSubstitutionString)
	{
		// Only stored; it is used the next time the config file is copied.
		this.agentConfigXMLFileSubstitution = agentXMLSubstitutionString;
	}

	public String getAgentConfigXMLFileSubstitution()
	{
		return agentConfigXMLFileSubstitution;
	}

	public void registerAgentXMLEditor(IAgentXMLEditor newEditor)
	{
		if (listOfXMLEditors == null)
		{
			listOfXMLEditors = new ArrayList<IAgentXMLEditor>();
		}
		listOfXMLEditors.add(newEditor);
	}
	
	public void deregisterAgentXMLEditor(IAgentXMLEditor editor)
	{
		if (listOfXMLEditors != null)
		{
			listOfXMLEditors.remove(editor);
		}
	}

	private InputStream getEditedXMLInputStream(InputStream originalInputStream)
			throws IOException
	{
		// A null encoding means the platform default charset, which matches getBytes below; every
		// line is rewritten ending in '\n' whatever its original line ending.
		LineIterator li = IOUtils.lineIterator(originalInputStream, (String)null);
		ByteArrayOutputStream baos = null;
		try {
			baos = new ByteArrayOutputStream();
			while (li.hasNext())
			{
				String nextLine = li.nextLine();
				for (IAgentXMLEditor nextEditor : listOfXMLEditors)
				{
					nextLine = nextEditor.editXMLLine(nextLine);
				}
				
				baos.write(nextLine.getBytes());
				baos.write('\n');
			}
		}
		finally {
			if (baos != null)
			{
				baos.close();
			}
			
			li.close();
		}
		
		// toByteArray still works after close, because closing a ByteArrayOutputStream does not
		// discard its buffer.
		return new ByteArrayInputStream(baos.toByteArray());
	}

	/**
	 * initial custom agents are of the format tier.name=<tier-name>,node.name=<node-name>, app.name=<app-name>, controller.host.name=<controller-host-name>, controller.port=<controller-port>
	 * @param propValue
	 */
	protected void createInitialCustomStartAgent(String propValue)
	{
		if (listOfInitialAgentStartProps == null)
		{
			listOfInitialAgentStartProps = new ArrayList<String>();
		}
		// Strings are stored as given; duplicates queue duplicate agents.
		listOfInitialAgentStartProps.add(propValue);
	}

	/**
	 * start the queued initial custom agents and clear the queue
	 * @throws Exception if a queued property is not of the form key=value
	 */
	private void startInitialCustomAgents() throws Exception
	{
		if (listOfInitialAgentStartProps != null)
		{
			for (String nextInitialAgent : listOfInitialAgentStartProps)
			{
				// Example: "tier.name=T, node.name=N" yields tier.name=T and node.name=N; a part
				// with no '=' or with two throws, which stops the loop and skips the clearing
				// below.
				String[] parsedInitialAgentProps = nextInitialAgent.trim().split(",");
				Properties agentProps = new Properties();
				for (String nextProp : parsedInitialAgentProps)
				{
					String[] keyAndValue = nextProp.trim().split("=");
					if (keyAndValue.length != 2)
					{
						throw new Exception("Invalid initial customized agent property: " + nextProp);
					}
					agentProps.setProperty(keyAndValue[0].trim(), keyAndValue[1].trim());
				}
				
				startCustomAgent (agentProps);
			}
		}
		// Cleared so a later start or enable does not start the same custom agents again.
		listOfInitialAgentStartProps = null;
	}
	
    public boolean isShouldShareClassesWithHostAgent()
	{
		return shouldShareClassesWithHostAgent;
	}
	public void setShouldShareClassesWithHostAgent(
			boolean shouldShareClassesWithHostAgent)
	{
		// Only stored.
		this.shouldShareClassesWithHostAgent = shouldShareClassesWithHostAgent;
	}

}
