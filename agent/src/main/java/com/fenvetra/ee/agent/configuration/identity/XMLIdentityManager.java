/*
 * Loads the agent's controller connection and identity settings from one or more XML files, and
 * writes the identity back to the first of those files. configureInstance parses each listed file
 * in order, merges the results into one AgentIdentity, and stops early once it reports itself
 * complete. When run() executes, a fully specified result is kept in agentIdentity. If any field
 * is still missing, a string snapshot is kept in controllerInfoMemento instead, and the resolver
 * reports partial rather than full success. getControllerHostInfo only returns data after a run
 * has fully succeeded.
 */
package com.fenvetra.ee.agent.configuration.identity;

import com.appdynamics.javax.xml.parsers.ParserConfigurationException;
import com.appdynamics.org.w3c.dom.Document;
import com.appdynamics.org.w3c.dom.Element;
import com.fenvetra.ee.agent.configuration.impl.ConfigException;
import com.fenvetra.ee.agent.resolver.ControllerInfo;
import com.fenvetra.ee.agent.resolver.IControllerInfoResolver;
import com.fenvetra.ee.util.enums.EnumHelper;
import com.fenvetra.ee.util.httpclient.TrustManagerShouldDoDefaultValidation;
import com.fenvetra.ee.util.javaspecific.mutable.ADBoolean;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.xml.XMLParseException;
import com.fenvetra.ee.util.xml.XMLParseUtility;
import com.fenvetra.ee.util.xml.XMLWriteException;
import com.fenvetra.ee.util.xml.XMLWriter;

import java.io.File;
import java.io.InputStream;

public class XMLIdentityManager implements IIdentityManager, IControllerInfoResolver
{
    /**
     * Name of the identity config XML file
     */
    public static final String SYSTEM_IDENTITY_XML = "system-identity.xml";

    /**
     * Name of the controller info XML file
     */
    public static final String CONTROLLER_HOST_INFO_XML = "controller-info.xml";

    public static final String CONF = "conf";

    private final ILogger logger;

    /**
     * Ordered list of candidate identity files. run() reads from all of them, while
     * saveAgentIdentity writes only to the first entry.
     */
    private String[] identityConfigFilePath;

    /**
     * Holds the document most recently parsed by configureInstance or built by saveAgentIdentity,
     * so each call overwrites it.
     */
    private Document identityConfigXmlDoc;

    /**
     * Set only by run(), and kept only when resolution fully succeeded; otherwise it stays or
     * becomes null.
     */
    private AgentIdentity agentIdentity;

    /**
     * Non-null means the last configureInstance found at least one missing field. Nothing in this
     * class resets it to null, so once set it keeps resolutionSucceeded false for this instance.
     */
    private ControllerInfo.ControllerInfoMemento controllerInfoMemento = null;

    public XMLIdentityManager(final ILogger logger)
    {
        this.logger = logger;
    }


    /**
     * The given paths are what run() later passes to configureInstance.
     */
    public XMLIdentityManager(final ILogger logger, String... identityFilePath)
    {
        this(logger);
        this.identityConfigFilePath = identityFilePath;
    }

    /**
     * Parses each existing file in turn. The first parsed result becomes the base, and each later
     * result is merged into it with mergeNewAgentIdentity. For example, with two files, the second
     * is read only if the first alone did not make the identity complete. Throws ConfigException
     * if no file could be read or if any parse fails.
     */
    @Override
    public AgentIdentity configureInstance(String... xmlFile) throws ConfigException
    {
        AgentIdentity returnObject = null;

        // Replaces the stored paths, so a later saveAgentIdentity writes to the first file of this
        // call.
        identityConfigFilePath = xmlFile;

        for (String nextFile : xmlFile)
        {
            // Null entries and files rejected by the helper check are skipped silently. The loop
            // continues with the next candidate.
            if (nextFile != null && XMLIdentityManagerHelper.checkIfFileExistsOrDotNet(nextFile))
            {
                try
                {
                    identityConfigXmlDoc = XMLParseUtility.getXMLDocument(nextFile, "Agent Identity XML File", logger);
                } catch (XMLParseException e)
                {
                    logger.error("Error reading identity xml file", e);
                    throw new ConfigException("Error reading identity xml file", e);
                }

                // Each file is read in full, even if it supplies only a few tags. Tags that are
                // missing come back as missing values in the new object.
                AgentIdentity latestReturnObject =  getBootStrapInfo(identityConfigXmlDoc.getDocumentElement());
                if (returnObject == null)
                {
                    returnObject = latestReturnObject;
                }
                else
                {
                    returnObject.mergeNewAgentIdentity(latestReturnObject);
                }

                // Stops reading further files once the merged identity is complete, so later files
                // cannot override it.
                if (returnObject.isComplete()) {
                    break;
                }
            }
        }

        // Only reached as null when every entry was null or was skipped by the existence check.
        if (returnObject == null)
        {
            throw new ConfigException("Could not find identity xml file at:" + StringOperations.convertToCommaSeparateString(xmlFile));
        }
        // Even a usable host and port still produce a memento if, for instance, no keystore or
        // credential-store fields were given.
        if (isPartiallyResolved(returnObject)) {
            saveToMemento(returnObject);
        }
        
        return returnObject;
    }
	
    /**
     * Reads a single identity from a stream with no merging and no memento. Any failure, including
     * parse errors, comes out wrapped in ConfigException.
     */
    @Override
    public AgentIdentity getAgentIdentity(InputStream inStream) throws ConfigException
    {
        try
        {
            Document xmlDoc = XMLParseUtility.getXMLDocument(inStream, "Config Bootstrap Input XML Stream", logger);

            if (logger.isDebugEnabled())
            {
                logger.debug("Config bootstrap doc generated:" + xmlDoc.getDocumentElement());
            }

            return getBootStrapInfo(xmlDoc.getDocumentElement());
        }
        catch (Exception e)
        {
            throw new ConfigException(e);
        }
    }

    /**
     * Reads every supported tag from the root element and copies the values into a new
     * AgentIdentity. Missing or invalid values are logged but never rejected here; whether the
     * result is usable is decided later by isPartiallyResolved and isComplete.
     */
    private AgentIdentity getBootStrapInfo(Element bootStrapElement)
    {
        String controllerHost = XMLParseUtility.getTextForTagForElement(bootStrapElement, "controller-host");
        logger.debug("Controller host read -" + controllerHost);
        // An empty host and a host starting with "$" both get the same warning.
        // isPartiallyResolved treats both cases as unresolved.
        if ((controllerHost == null) || ("".equals(controllerHost)))
        {
            logger.warn(getName() + " found invalid controller host information [" + controllerHost +"] in controller-info.xml; Please specify a valid value if it is not already set in system properties.");
        }
        else if (controllerHost.startsWith("$"))
        {
            logger.warn(getName() + " found invalid controller host information [" + controllerHost +"] in controller-info.xml; Please specify a valid value if it is not already set in system properties.");
        }
        else
        {
            logger.info(getName() + " found controller host [" + controllerHost + "]");
        }

        // A result of -1 is the invalid marker. When it occurs, the raw tag text is read again
        // only so the warning can show what was in the file.
        int controllerPort = XMLParseUtility.safeParseIntValue(bootStrapElement, "controller-port");
        
        if (controllerPort == -1)
        {
        	logger.warn(getName() + " found invalid controller port information [" + XMLParseUtility.getTextForTagForElement(bootStrapElement, "controller-port") 
        			+ "] in controller-info.xml; Please specify a valid value if it is not already set in system properties.");
        }
        else
        {
        	logger.info(getName() + " found controller port [" + controllerPort + "]");
        }
        
        String sslenabled = XMLParseUtility.getTextForTagForElement(bootStrapElement, "controller-ssl-enabled");
        String filename = XMLParseUtility.getTextForTagForElement(bootStrapElement, "controller-keystore-filename");
        String password = XMLParseUtility.getTextForTagForElement(bootStrapElement, "controller-keystore-password");
        String useEncryptedCredentials = XMLParseUtility.getTextForTagForElement(bootStrapElement, "use-encrypted-credentials");
        String credentialStoreFilename = XMLParseUtility.getTextForTagForElement(bootStrapElement, "credential-store-filename");
        String credentialStorePassword = XMLParseUtility.getTextForTagForElement(bootStrapElement, "credential-store-password");
        String useSslClientAuth = XMLParseUtility.getTextForTagForElement(bootStrapElement, "use-ssl-client-auth");
        String asymmetricKeysStoreFilename = XMLParseUtility.getTextForTagForElement(bootStrapElement, "asymmetric-keystore-filename");
        String asymmetricKeysStorePassword = XMLParseUtility.getTextForTagForElement(bootStrapElement, "asymmetric-keystore-password");
        String asymmetricKeyPassword = XMLParseUtility.getTextForTagForElement(bootStrapElement, "asymmetric-key-password");
        String asymmetricKeyAlias = XMLParseUtility.getTextForTagForElement(bootStrapElement, "asymmetric-key-alias");
        // Never null; an absent or unrecognised value becomes UNSPECIFIED.
        TrustManagerShouldDoDefaultValidation sslValidation = parseTrustManagerValidation(bootStrapElement);

        AgentIdentity bootStrapInfo = new AgentIdentity(controllerHost, controllerPort);
        bootStrapInfo.setControllerSSLEnabled(ADBoolean.parse(sslenabled));
        // The two Boolean flags are set only when their tag has text, so an absent tag leaves
        // whatever default AgentIdentity has. Any text other than "true" (ignoring case) gives
        // false.
        if (!StringOperations.isEmpty(useEncryptedCredentials)) {
            bootStrapInfo.setUseEncryptedCredentials(Boolean.valueOf(useEncryptedCredentials));
        }
        if (!StringOperations.isEmpty(useSslClientAuth)) {
            bootStrapInfo.setUseSslClientAuth(Boolean.valueOf(useSslClientAuth));
        }
        bootStrapInfo.setKeystoreFileName(filename);
        bootStrapInfo.setKeystorePassword(password);
        bootStrapInfo.setCredentialStoreFileName(credentialStoreFilename);
        bootStrapInfo.setCredentialStorePassword(credentialStorePassword);
        bootStrapInfo.setAsymmetricKeysStoreFilename(asymmetricKeysStoreFilename);
        bootStrapInfo.setAsymmetricKeysStorePassword(asymmetricKeysStorePassword);
        bootStrapInfo.setAsymmetricKeyPassword(asymmetricKeyPassword);
        bootStrapInfo.setAsymmetricKeyAlias(asymmetricKeyAlias);

        // Get optional parameters 
        String machineInstanceId = XMLParseUtility.getTextForTagForElement(bootStrapElement, "instance-id");
        // The optional ids are set only when non-empty. This keeps an empty tag from replacing an
        // id already held by the object.
        if ((machineInstanceId != null) && (machineInstanceId.length() > 0))
        {
            bootStrapInfo.setMachineInstanceID(machineInstanceId);
        }

        String nodeId = XMLParseUtility.getTextForTagForElement(bootStrapElement, "node-id");
        if ((nodeId != null) && (nodeId.length() > 0))
        {
            bootStrapInfo.setNodeID(nodeId);
        }

        String componentId = XMLParseUtility.getTextForTagForElement(bootStrapElement, "tier-id");
        if ((componentId != null) && (componentId.length() > 0))
        {
        	bootStrapInfo.setComponentID(componentId);
        }

        bootStrapInfo.setValidation(sslValidation);


        if (logger.isDebugEnabled())
        {
            logger.debug("Config bootstrap info read :" + bootStrapInfo);
        }

        return bootStrapInfo;
    }

	/**
	 * Turns the identity into the string form used by the memento. A port of -1 becomes "-1", and
	 * a null SSL or client-auth flag becomes an empty string.
	 */
	private void saveToMemento(AgentIdentity agentIdentity) {
		controllerInfoMemento = new ControllerInfo.ControllerInfoMemento(
		        agentIdentity.getControllerHost(), 
		        Integer.toString(agentIdentity.getControllerPort()), 
		        agentIdentity.isControllerSSLEnabled() != null ? agentIdentity.isControllerSSLEnabled().toString() : "", 
		        agentIdentity.getKeystoreFileName(), 
		        agentIdentity.getKeystorePassword(), 
		        Boolean.toString(agentIdentity.getUseEncryptedCredentialsPrimitive()),
		        agentIdentity.getCredentialStoreFileName(), 
		        agentIdentity.getCredentialStorePassword(), 
		        agentIdentity.getUseSslClientAuth() != null ? agentIdentity.getUseSslClientAuth().toString() : "",
		        agentIdentity.getAsymmetricKeysStoreFilename(), 
		        agentIdentity.getAsymmetricKeysStorePassword(), 
		        agentIdentity.getAsymmetricKeyPassword(), 
		        agentIdentity.getAsymmetricKeyAlias(),
		        agentIdentity.getValidation()
		        );
	}
	
	/**
	 * Returns true if any one of fifteen fields is missing or invalid, not just the host and port.
	 * An empty string counts as missing for the text fields.
	 */
	private boolean isPartiallyResolved(AgentIdentity agentIdentity) {
		boolean infoPartiallyResolved = false;
		// A host such as "${host}" counts as unresolved here, matching the warning given in
		// getBootStrapInfo.
		if (StringOperations.isEmpty(agentIdentity.getControllerHost())
				|| agentIdentity.getControllerHost().startsWith("$")
				|| agentIdentity.getControllerPort() == -1
                || StringOperations.isEmpty(agentIdentity.getKeystoreFileName())
				|| StringOperations.isEmpty(agentIdentity.getKeystorePassword())
				|| agentIdentity.getUseEncryptedCredentials() == null
                || StringOperations.isEmpty(agentIdentity.getCredentialStoreFileName())
				|| StringOperations.isEmpty(agentIdentity.getCredentialStorePassword())			
				|| agentIdentity.getUseSslClientAuth() == null
                || StringOperations.isEmpty(agentIdentity.getAsymmetricKeysStoreFilename())
				|| StringOperations.isEmpty(agentIdentity.getAsymmetricKeysStorePassword())
				|| StringOperations.isEmpty(agentIdentity.getAsymmetricKeyPassword())
				|| StringOperations.isEmpty(agentIdentity.getAsymmetricKeyAlias())
				|| agentIdentity.getControllerSSLEnabled() == null
				|| agentIdentity.getValidation() == TrustManagerShouldDoDefaultValidation.UNSPECIFIED			
				) {
		    infoPartiallyResolved = true;
        }
		return infoPartiallyResolved;
	}	
	
	/**
	 * <p> Helper method to parse TrustManagerShouldDoDefaultValidation from bootstrap XML
	 * </p>
	 * @param bootStrapElement
	 * @return TrustManagerShouldDoDefaultValidation, returns Unspecified if parsing fails
	 */
	private TrustManagerShouldDoDefaultValidation parseTrustManagerValidation(Element bootStrapElement)
	{
	    String sslValidationString = XMLParseUtility.getTextForTagForElement(bootStrapElement, "force-default-ssl-certificate-validation");
	    
	    TrustManagerShouldDoDefaultValidation sslValidation = null;
	    
	    try
	    {
            if ( ! StringOperations.isEmpty(sslValidationString))
            {
                // The tag text is uppercased before the enum lookup, so matching ignores case.
                // Lookup exceptions are caught and logged just below.
                sslValidation = EnumHelper.getEnum(TrustManagerShouldDoDefaultValidation.class, sslValidationString.toUpperCase());
            }
        }
	    catch (Exception e)
	    {
            logger.error(String.format("Invalid value for %s: %s.  Exception: %s",
                    "force-default-ssl-certificate-validation",
                    sslValidationString,
                    e), e);
	        sslValidation = null;
        }
	    
	    // If parsing failed, above, fall back on Unspecified
	    if(sslValidation == null)
	    {
	        sslValidation = TrustManagerShouldDoDefaultValidation.UNSPECIFIED;	                
	    }
	    
        return sslValidation;
    }

    /**
     * Writes a new document with an instance root containing the ids, host, port and SSL flag
     * only. Keystore, credential and validation settings are not written. Nothing is saved when
     * the path list is empty.
     */
    @Override
    public void saveAgentIdentity(AgentIdentity instanceInfo) throws ConfigException
    {
        XMLWriter writer;

        try
        {
            writer = new XMLWriter();
        } catch (ParserConfigurationException e)
        {
            logger.error("Could not write agent identity to disk", e);
            throw new ConfigException("Could not write agent identity to disk", e);

        }
        // Replaces the document read by configureInstance, so identityConfigXmlDoc now reflects
        // only what was written.
        identityConfigXmlDoc = writer.getDocument();

        Element instanceElement = writer.getDocument().createElement("instance");

        identityConfigXmlDoc.appendChild(instanceElement);

        // The instance id is written unconditionally, unlike the node and tier ids below, which
        // are written only when non-null.
        writer.addTextNode(instanceElement, "instance-id", instanceInfo.getMachineInstanceID());
        if (instanceInfo.getNodeID() != null)
        {
            writer.addTextNode(instanceElement, "node-id", instanceInfo.getNodeID());
        }
        if (instanceInfo.getComponentID() != null)
        {
            writer.addTextNode(instanceElement, "tier-id", instanceInfo.getComponentID());
        }
        writer.addTextNode(instanceElement, "controller-host", instanceInfo.getControllerHost());
        // An unresolved port is written as "-1", so reading the file back gives -1 again and the
        // same invalid-port warning.
        writer.addTextNode(instanceElement, "controller-port", String.valueOf(instanceInfo.getControllerPort()));
        // A null SSL flag is written as an empty tag rather than left out.
        writer.addTextNode(instanceElement, "controller-ssl-enabled", instanceInfo.isControllerSSLEnabled() != null ? instanceInfo.isControllerSSLEnabled().toString() : "");
        try
        {
        	if (identityConfigFilePath.length > 0) {
                // The existing file is deleted before saving, so the new document replaces it
                // completely and none of its other tags are kept.
                if (new File(identityConfigFilePath[0]).exists()) {
                    new File(identityConfigFilePath[0]).delete();
                }
	            writer.saveToFile(identityConfigFilePath[0]);
        	}
        } catch (XMLWriteException e)
        {
            logger.error("Could not write agent identity to disk", e);
            throw new ConfigException("Could not write agent identity to disk", e);

        }
    }

	/**
	 * Builds a ControllerInfo only after full resolution. Partial results are available only
	 * through getControllerInfoMemento.
	 */
	@Override
	public ControllerInfo getControllerHostInfo() {
		if (resolutionSucceeded()) {
			return  new ControllerInfo(
					agentIdentity.getControllerHost(), 
					agentIdentity.getControllerPort(), 
					agentIdentity.isControllerSSLEnabled(),
					agentIdentity.getKeystoreFileName(),
					agentIdentity.getKeystorePassword(),
					agentIdentity.getUseEncryptedCredentialsPrimitive(),
					agentIdentity.getCredentialStoreFileName(), 
					agentIdentity.getCredentialStorePassword(), 
					agentIdentity.getUseSslClientAuth(),
					agentIdentity.getAsymmetricKeysStoreFilename(), 
					agentIdentity.getAsymmetricKeysStorePassword(), 
					agentIdentity.getAsymmetricKeyPassword(), 
					agentIdentity.getAsymmetricKeyAlias(),
					agentIdentity.getValidation());
		}
		return null;
	}


	@Override
	public ControllerInfo.ControllerInfoMemento getControllerInfoMemento() {
		return controllerInfoMemento;
	}
	
	@Override
	public String getName() {
		return "XML Controller Info Resolver";
	}


    @Override
    public boolean resolveAsync()
    {
        return false;
    }


    @Override
    public void cleanUpAfterRun()
    {
    }


    /**
     * Runs configureInstance on the stored paths. The outcome is reflected in agentIdentity and
     * controllerInfoMemento rather than thrown.
     */
    @Override
    public void run()
    {
        logger.debug(getName() + " is running");
        try
        {
            // On a partial result this assignment is undone just below, while the memento that
            // configureInstance saved remains in place.
            agentIdentity = configureInstance(identityConfigFilePath);
            if (resolutionSucceeded()) {
                logger.info(getName() + " found valid config [" + agentIdentity + "]");
            } else {
                // Clearing it keeps getControllerHostInfo from returning incomplete data, while
                // resolutionPartiallyCompleted still reports true through the memento.
                agentIdentity = null;
            }
        } catch (ConfigException e)
        {
            // On failure, agentIdentity keeps whatever value it had before this run.
            logger.warn("Error reading agent identity", e);
        }
        logger.debug(getName() + " finished running");
    }


    @Override
    public boolean resolutionSucceeded()
    {
        // Needs both a kept identity and no memento. A partial result therefore never counts as
        // success, even if agentIdentity is set.
        return agentIdentity != null && controllerInfoMemento == null;
    }


    /**
     * Depends only on the memento, so it can be true at the same time as agentIdentity is null.
     */
    @Override
    public boolean resolutionPartiallyCompleted()
    {
        return controllerInfoMemento != null;
    }


    @Override
    public void cancelResolution()
    {
    }
}
