package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.instancecount;

import com.fenvetra.ee.agent.util.JavaVersionUtil;
import com.fenvetra.ee.agent.util.reflect.AgentReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.util.logging.ILogger;

import dagger.CustomImpl;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Helper class which handles the use of reflection to deal with attaching certain Java properties in Java 9 or higher.
 */
@CustomImpl
@Singleton
public class InstanceCountingManagerHelper {

    private static final String VM_CLASS_NAME = "jdk.internal.misc.VM";
    private static final String SAVED_PROPS_FIELD_NAME = "savedProps";
    private static final String ALLOW_ATTACH_SELF_PROP_NAME = "jdk.attach.allowAttachSelf";

    @Inject
    public InstanceCountingManagerHelper() {
    }

    /**
     * On Java 9 and higher, the "jdk.attach.allowAttachSelf" property has to be defined so that the JVM can attach
     * to itself.  This call uses reflection to add that property to the saved properties of jdk.internal.misc.VM
     * if it is not defined yet.
     *
     * @param logger a way to log both information and errors occurring during this call
     * @return whether we were able to define the proper properties if we are in Java 9 or higher.  This will always be true
     * for Java versions less than Java 9.
     */
    public boolean defineJava9AttachProperties(ILogger logger) {
        boolean bReturn = true;
        if (JavaVersionUtil.isJava9orHigher()) {
            // From here on, only the two successful outcomes below set the result to true; an
            // exception or a null savedProps leaves it false.
            bReturn = false;
            try {
                // This class exists only on Java 9 or higher, so the lookup stays behind the
                // version check.
                final Class<?> clazz = Class.forName(VM_CLASS_NAME);
                @SuppressWarnings("unchecked") final Map<String, String> savedPropsFromVM = (Map<String, String>)
                        AgentReflectionUtility.getFieldFromSpecifiedClassWithoutReporting(clazz, null, SAVED_PROPS_FIELD_NAME, false);
                if (savedPropsFromVM != null) {
                    final String allowAttachSelfValue = savedPropsFromVM.get(ALLOW_ATTACH_SELF_PROP_NAME);
                    if (allowAttachSelfValue != null) {
                        // An explicit value is respected and never overwritten; any value other
                        // than "true", ignoring case, counts as failure.
                        bReturn = (allowAttachSelfValue.equalsIgnoreCase("true"));
                        if (!bReturn) {
                            logger.warn("Unable to set \"jdk.attach.allowAttachSelf\" value in Java 9 environment.  Already set to \"false\"");
                        } else {
                            logger.info("\"jdk.attach.allowAttachSelf\" property is already set to \"true\"");
                        }
                    } else {
                        // The map is copied and swapped in rather than edited in place, and the
                        // replacement is made unmodifiable like the field it replaces.
                        Map<String, String> tempProps = new HashMap<>(savedPropsFromVM);
                        tempProps.put(ALLOW_ATTACH_SELF_PROP_NAME, "true");
                        Map<String, String> newSavedProps = Collections.unmodifiableMap(tempProps);
                        ReflectionUtility.setField(clazz, null, SAVED_PROPS_FIELD_NAME, newSavedProps, false);
                        logger.info("\"jdk.attach.allowAttachSelf\" property has been set to \"true\"");
                        bReturn = true;
                    }
                }
            } catch (Exception e) {
                logger.error(String.format("Unable to set \"jdk.attach.allowAttachSelf\" value in Java 9 environment. \"%s\"", e), e);
            }
        }
        return bReturn;
    }
}
