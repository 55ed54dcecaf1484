package com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.pojo;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.IbmBpmUtils;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * BT naming  configuration for BPM system tasks transactions
 *
 * Configured using NodeProperty "ibmbpm-systemtask-bt-naming".
 * For example [ibmbpm-systemtask-bt-naming = project,bpd,task,implementation  ]
 * The order of BT naming tokens supplied will represent the naming scheme.
 *
 * The list of identifiers supplied for BT naming are  <code>project</code>, <code>bpd</code>, <code>task</code>, <code>implementation</code>.
 * Default configuration is applied as <b>project</b>:<b>bpd</b>:<b>task</b>:<b>implementation</b>
 *
 * Unrecognized tokens are skipped; if no token is recognized, the BT naming scheme is not updated.
 * Entire BT naming scheme is disabled by providing <code>none</code> as value of "ibmbpm-systemtask-bt-naming" Node Property.
 */
@Singleton
@NodePropertyListener(id = "IbmBpmSystemTaskBTNamingConfiguration")
public class IbmBpmSystemTaskBTNamingConfiguration {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ibmbpm.IbmBpmSystemTaskBTNamingConfiguration");
    private final IbmBpmUtils ibmBpmUtils;

    private static final String IBMBPM_SYSTEMTASK_BT_NAMING = "ibmbpm-systemtask-bt-naming";
    private static final String DEFAULT_BT_NAMING_SCHEME = "default";
    private static final String NONE_BT_NAMING_SCHEME = "none";
    /**
     * Holds the last applied scheme text, compared case-insensitively to skip reprocessing an
     * unchanged property value.
     */
    private volatile String currentBTNamingScheme = DEFAULT_BT_NAMING_SCHEME;

    // volatile as it is read by interceptors and changed by online config
    private volatile List<IbmBpmBtIdentifier> identifiers;

    private static final boolean DEFAULT_ENABLED_STATE = true;
    private volatile boolean enabled = DEFAULT_ENABLED_STATE;

    @Inject
    public IbmBpmSystemTaskBTNamingConfiguration(IConfigManager configManager, IbmBpmUtils ibmBpmUtils) {
        // Registers this before the identifier list is set and before ibmBpmUtils is assigned; a
        // change delivered during registration would see those fields unset.
        configManager.registerConfigPropertyChangeListener(this);
        setDefaultIdentifiers();
        this.ibmBpmUtils = ibmBpmUtils;
    }

    private void setDefaultIdentifiers() {
        List<IbmBpmBtIdentifier> identifiers = new ArrayList<>();
        identifiers.add(IbmBpmBtIdentifier.PROJECT_NAME_IDENTIFIER);
        identifiers.add(IbmBpmBtIdentifier.BPD_NAME_IDENTIFIER);
        identifiers.add(IbmBpmBtIdentifier.TASK_NAME_IDENTIFIER);
        identifiers.add(IbmBpmBtIdentifier.IMPLEMENTATION_NAME_IDENTIFIER);
        this.identifiers = identifiers;
        logger.info("IBM-BPM SystemTask BT Naming scheme has been set to default.");
    }

    @NodeProperty(key = IBMBPM_SYSTEMTASK_BT_NAMING, defaultValue = DEFAULT_BT_NAMING_SCHEME, description = "Decides BT naming scheme for IBM-BPM SystemTask BTs")
    public void changeProperty(String newPropertyValue) {
        if (newPropertyValue == null || newPropertyValue.equals("")) {
            logger.info("Invalid token(s) received; IBM-BPM SystemTask BT naming scheme has NOT been updated.");
            return;
        }
        // Removes every whitespace character, so " project , task " becomes "project,task" before
        // comparison and splitting.
        newPropertyValue = newPropertyValue.replaceAll("\\s", "");

        // avoid re-processing of new BT naming scheme if it is same as the previous one
        if (newPropertyValue.equalsIgnoreCase(currentBTNamingScheme)) {
            logger.info("IBM-BPM SystemTask BT Naming scheme is same as before.");
            return;
        }

        if (newPropertyValue.equalsIgnoreCase(DEFAULT_BT_NAMING_SCHEME)) {
            enabled = true;
            setDefaultIdentifiers();
            // Stored as "default" rather than the joined list, so setting
            // "project,bpd,task,implementation" afterward is processed again though the list is
            // equal.
            currentBTNamingScheme = DEFAULT_BT_NAMING_SCHEME;
            return;

        // Provided value is none; disabling BT naming for IBM-BPM
        } else if (newPropertyValue.equalsIgnoreCase(NONE_BT_NAMING_SCHEME)) {
            this.enabled = false;
            // Clears the current list in place; readers holding the list from getIdentifiers see
            // it become empty.
            this.identifiers.clear();
            logger.info("IBM-BPM SystemTask BT Naming scheme has been disabled.");
            currentBTNamingScheme = NONE_BT_NAMING_SCHEME;
            return;

        // Process each token provided as comma separated to create new identifier list.
        } else {
            List<IbmBpmBtIdentifier> identifiers = new ArrayList<>();
            // Duplicates are kept and unknown tokens dropped: "task,foo,task" yields [TASK, TASK],
            // stored as "task,task".
            String[] tokens = newPropertyValue.split(",");
            for (String token : tokens) {
                String id = token.trim();
                IbmBpmBtIdentifier btIdentifier = IbmBpmBtIdentifier.getEnumValue(id);
                if (btIdentifier != null) {
                    identifiers.add(btIdentifier);
                }
            }

            // If not a single recognized token identified; indicating the invalid input
            if (identifiers.isEmpty()) {
                logger.info("Invalid token(s) received; IBM-BPM SystemTask BT naming scheme has NOT been updated.");
                return;
            }

            // Valid input, enabling the IBM-BPM BT naming with the new scheme
            this.enabled = true;
            // A new list is assigned, never mutated, so a reader sees either the old or the new
            // list as a whole.
            this.identifiers = identifiers;
            currentBTNamingScheme = ibmBpmUtils.listJoin(identifiers, ",");
            logger.info("IBM-BPM SystemTask BT Naming scheme has been set to <" + currentBTNamingScheme + ">");
        }
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<IbmBpmBtIdentifier> getIdentifiers() {
        return identifiers;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getCurrentBTNamingScheme() {
        return currentBTNamingScheme;
    }
}
