/*
 * Runs once after the OpenTelemetry Java agent has configured its SDK: it finds a deployment jar,
 * unpacks it and hands control to an adaptor class named in that jar's properties. Resource
 * attributes are read first through the utility class, and an empty map stops the launch with a
 * logged error. The extension folder comes from a system property, then an environment variable.
 * When neither is set, the deployment jar and a system properties file are copied out of the agent
 * jar into a temporary folder, which is deleted after the adaptor returns. Every message goes to
 * the utility's in-memory buffer, which is flushed next to the agent jar at the end.
 */
package com.cisco.mtagent.adaptors;

import io.opentelemetry.javaagent.bootstrap.JavaagentFileHolder;
import io.opentelemetry.javaagent.extension.AgentListener;
import io.opentelemetry.sdk.autoconfigure.AutoConfiguredOpenTelemetrySdk;

import java.io.File;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarFile;

public class AgentOSSAgentExtension implements AgentListener {
    /**
     * Entry name of the properties file read from inside the deployment jar; it supplies the
     * deploy folder, component name, adaptor class, adaptor jar and implementation jar.
     */
    private final String EXTENSION_WRAPPER_PROPERTIES = "oss-agent-mtagent-extension-wrapper-config.properties";
    private final String EXTENSION_DEPLOYMENT_JAR = "oss-agent-mtagent-extension-deployment.jar";
    private final String EXTENSION_SYSTEM_PROPERTIES = "otel-extension-system.properties";
    private final String EXTENSION_FOLDER_PROPERTY = "otel.javaagent.extensions";
    private final String EXTENSION_FOLDER_VARIABLE = "OTEL_JAVAAGENT_EXTENSIONS";
   

    /**
     * A relative path, so the temporary folder is created under the process working directory.
     */
    private final String TEMP_CREATED_EXTENSION_FOLDER = "secureapp-tmp-extension-folder";
    
    @Override
    public void afterAgent(AutoConfiguredOpenTelemetrySdk autoConfiguredSdk) {
		AgentOSSAgentExtensionUtil extensionUtils = new AgentOSSAgentExtensionUtil();
		
		Map<String, String> resourceAttributesMap = extensionUtils.convertResourceToMap();

		// The absolute path is used to open the agent jar, while the bare file name is passed on
		// to the adaptor.
		String ossAgentJarPath = JavaagentFileHolder.getJavaagentFile().getAbsolutePath();
		String ossAgentJarName = JavaagentFileHolder.getJavaagentFile().getName();
		extensionUtils.log("OSS Agent Jar: " + ossAgentJarPath);
		
		
		try {
			// A null destination makes the utility return the entry's bytes instead of writing a
			// file; a failure here is only logged, so the launch continues.
			byte[] manifestBytes = extensionUtils.extractFileFromJar(ossAgentJarPath, "META-INF/MANIFEST.MF", null);
			extensionUtils.log("OSS Agent manifest Entries: \n" + new String(manifestBytes));
		} catch (Exception e) {
			extensionUtils.log("Could not get OSS Agent Jar File Manifest: " + e );
		}
		extensionUtils.log("OSS Agent SDK version: " +  resourceAttributesMap.get("telemetry.sdk.version"));

		extensionUtils.log("OSS Agent launching extension: " + this);
		extensionUtils.log("Extension in class loader: " +  this.getClass().getClassLoader());
		// Turns the class name into a resource path, e.g. a.b.C becomes a/b/C.class, so the class
		// loader can report the jar or folder this class came from.
		String className = this.getClass().getName().replace(".", "/") + ".class";
		extensionUtils.log("Extension loaded from: " +  this.getClass().getClassLoader().getResource(className));
		
		extensionUtils.log("Resource Attribute Settings: " +  resourceAttributesMap);

        try {
        	
        	// An empty map means the environment resource could not be read by reflection, which
        	// the message treats as an older agent.
        	if (resourceAttributesMap.size() == 0) {
    			throw new Exception ("ERROR: Unsupported version of the OSS Agent, this extension requires version 1.28.0 or greater...");
        	}
            /*
             * Pick up the extension folder initially from the system property or from the environment variable.
             */
            String extensionFolder = System.getProperty(EXTENSION_FOLDER_PROPERTY);
            if (extensionFolder == null) {
                extensionFolder = System.getenv(EXTENSION_FOLDER_VARIABLE);
            }

            File extensionFolderF = null;
            boolean isFatJar = false;
            if (extensionFolder == null) {
            	/*
            	 * This is the fat jar option.
            	 */
            	isFatJar = true;
            	// findJarInFolder keeps this relative name as given because mkdirs has just made
            	// it exist under the working directory.
            	extensionFolder = TEMP_CREATED_EXTENSION_FOLDER;
            	extensionFolderF = new File(extensionFolder);
            	if (!extensionFolderF.exists()) {
            		extensionFolderF.mkdirs();
            	}
            	extensionUtils.log("Extension running as part of the OSS Agent Fat Jar...creating a" +
            			"temporary folder for deployment: " + extensionFolderF.getAbsolutePath());
            	// Both entries must exist in the agent jar; a missing one throws, so the adaptor
            	// is not launched and the deletion further down is never reached.
            	extensionUtils.extractFileFromJar(ossAgentJarPath, EXTENSION_DEPLOYMENT_JAR, 
            			extensionFolderF.getAbsolutePath() + File.separator + EXTENSION_DEPLOYMENT_JAR);
            	extensionUtils.extractFileFromJar(ossAgentJarPath, EXTENSION_SYSTEM_PROPERTIES, 
            			extensionFolderF.getAbsolutePath() + File.separator + EXTENSION_SYSTEM_PROPERTIES);
            	extensionUtils.log("Extension running as part of the OSS Agent Fat Jar..now using this temporary folder " +
            			"for deployment: " + extensionFolderF.getAbsolutePath());

            } else {
            	extensionFolderF = new File(extensionFolder);
            	extensionUtils.log("Extensions folder is set to: " + extensionFolder);
            }
            String extensionWrapperPropertyFile = EXTENSION_WRAPPER_PROPERTIES;

            /*
             * Get the location of the deployment jar packaged with this extension
             */
            String deploymentJar = extensionUtils.findJarInFolder(extensionFolder, EXTENSION_DEPLOYMENT_JAR,
                    JavaagentFileHolder.getJavaagentFile().getParentFile());
            extensionUtils.log("Location of the Launch or Deployment Jar is: " + deploymentJar);
            if (deploymentJar == null) {
                throw new Exception("Could not find the deployment jar in the Extension folder: " + extensionFolder);
            }
            // findJarInFolder can return a path it built without checking it, so existence is
            // tested here.
            File launchJarF = new File(deploymentJar);
            if (!launchJarF.exists()) {
            	throw new Exception ("Deployment jar " + launchJarF.getAbsolutePath() + " does not exist...");
            }
                
            JarFile launchJar = new JarFile(deploymentJar);
            extensionUtils.log(
                    "Extension loaded from otel.javaagent.extensions folder: " + extensionFolder + " , launch jar is: " + launchJar.getName());
            extensionUtils.log("Extension wrapper property location inside the launch jar is: " + extensionWrapperPropertyFile);
            // Throws if the wrapper properties entry is missing from the deployment jar.
            Properties extensionProps = extensionUtils.getPropertiesForExtension(launchJar, extensionWrapperPropertyFile);
            extensionUtils.log("Extension wrapper properties: " + extensionProps );
 
            /*
             * Obtain the component, deployment folder and adaptor to launch for this agent.
             */
            String deployFolder = extensionProps.getProperty("deploy.extension.files.to");
            String deployedComponent = extensionProps.getProperty("deploy.extension.name");
            String deploymentAdaptorClass = extensionProps.getProperty("deploy.extension.adaptor.class");
            String deploymentAdaptorJar = extensionProps.getProperty("deploy.extension.adaptor.jar");
            String deploymentComponentImplementationJarEntry = extensionProps
                    .getProperty("deploy.extension.component.implementation.jar");
            String deploymentComponentImplementationJar = new File(deploymentComponentImplementationJarEntry).getName();

            // Every file entry of the deployment jar, including the wrapper properties, is written
            // under deployFolder, relative to the working directory when deployFolder is relative;
            // existing files are overwritten.
            extensionUtils.extractFilesFromDeploymentFolder(launchJar, deployFolder);
            extensionUtils.log("Done extracting files from the deployment jar...");
			
            /*
             * Launch this component's adaptor
             */
            extensionUtils.launchAdaptor(deployFolder + "/" + deploymentAdaptorJar, deploymentAdaptorClass, deployedComponent, extensionFolder, resourceAttributesMap, isFatJar, ossAgentJarName);
            
            /*
             * Delete the temporary extension folder
             */
            if (isFatJar) {
            	// Reached only after a normal return from the adaptor; any exception jumps to the
            	// catch and the temporary folder stays.
            	extensionUtils.deleteFolder(extensionFolderF);
            }

        } catch (Throwable t) {
            // Catching Throwable keeps any failure, class loading errors included, from escaping
            // into agent startup; it is only recorded in the buffer.
            extensionUtils.log("Exception in " + getClass().getSimpleName() + ": " + t);
        }
        // Runs on success and on failure alike, writing the buffer to a timestamped file in the
        // agent jar's folder and echoing it to standard output.
        extensionUtils.flushLogBuffer(JavaagentFileHolder.getJavaagentFile().getParentFile());
    }

}
