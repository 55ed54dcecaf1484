/*
 * Holds the per-rule configuration for TurboPOJOIdentifier, parsed once from the rule's XML
 * element in the constructor. That configuration covers the snapshot frequency, the naming config
 * and an optional static name. needSnapshot counts calls on an atomic counter, so concurrent
 * callers share one sequence.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.transaction;

import com.appdynamics.org.w3c.dom.Element;
import com.fenvetra.ee.agent.appagent.services.bciengine.custom.interceptors.config.CustomRuleConfigurationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ATransformationRuleContext;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.transactiondefinition.config.xml.ParserUtilHelper;
import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.xml.XMLParseUtility;

import java.util.concurrent.atomic.AtomicLong;

public class TurboPOJOIdentifierContext extends ATransformationRuleContext {

    /**
     * Every snapFrequency-th call gets a snapshot; the default of 10000 applies when the XML gives
     * no usable value.
     */
    private int snapFrequency = 10 * 1000;

    /**
     * An AtomicLong, so concurrent calls to needSnapshot never lose or repeat a count.
     */
    private final AtomicLong snapCounter = new AtomicLong(0);

    private MethodInvocationDataGathererConfig namingConfig;

    private String staticName;

    /**
     * Set only while parsing: true when the naming config carries a non-empty user-defined name.
     */
    private boolean isStaticName;


    public TurboPOJOIdentifierContext(CustomRuleConfigurationContext transformationRuleContext) {
        process(transformationRuleContext.getConfigurationElement());
    }

    private void process(Element root) {
        // If the tag is missing or does not parse, the current default is kept. A value of 0 means
        // needSnapshot never returns true.
        snapFrequency = StringOperations.safeParseInteger(XMLParseUtility.getTextForTagForElement(root, "snapshot-frequency"), snapFrequency);
        // The first direct child named naming-config is parsed into the config used for dynamic
        // naming in TurboPOJOIdentifier.
        namingConfig = ParserUtilHelper.parseMIDGC(XMLParseUtility.getFirstDirectChildUnderWithName(root, "naming-config"));

        // With no naming config, staticName stays null and isStaticName stays false.
        if (namingConfig != null) {
            String userDefinedName = namingConfig.getObjectDataTransformer().getUserDefinedName();
            isStaticName = StringOperations.isNotEmpty(userDefinedName);
            if(isStaticName) {
                staticName = userDefinedName;
            }
        }
    }

    public String getStaticName() {
        return staticName;
    }

    public boolean isStaticName() {
        return isStaticName;
    }

    public boolean needSnapshot() {
        // Example: with snapFrequency 3, calls 3, 6 and 9 return true. The zero check comes first,
        // so the modulo never divides by zero.
        return snapFrequency != 0 && (snapCounter.incrementAndGet() % snapFrequency) == 0;
    }

    public MethodInvocationDataGathererConfig getNamingConfig() {
        return namingConfig;
    }

    /**
     * Replaces only the naming config; staticName and isStaticName keep the values parsed in the
     * constructor.
     */
    public void setNamingConfig(MethodInvocationDataGathererConfig namingConfig) {
        this.namingConfig = namingConfig;
    }

    /**
     * Combines, with the multiplier 31, the same four fields that _equals compares; isStaticName
     * is left out of both.
     */
    protected int _hashCode() {
        int result = staticName != null ? staticName.hashCode() : 0;
        result = 31 * result + snapFrequency;
        result = 31 * result + (snapCounter != null ? snapCounter.hashCode() : 0);
        result = 31 * result + (namingConfig != null ? namingConfig.hashCode() : 0);
        return result;
    }

    protected boolean _equals(ATransformationRuleContext other) {
        // The cast requires other to be a TurboPOJOIdentifierContext; any other type throws
        // ClassCastException.
        TurboPOJOIdentifierContext that = (TurboPOJOIdentifierContext) other;

        if (snapFrequency != that.snapFrequency) {
            return false;
        }

        if (namingConfig != null ? !namingConfig.equals(that.namingConfig) : that.namingConfig != null) {
            return false;
        }
        if (snapCounter != null ? !snapCounter.equals(that.snapCounter) : that.snapCounter != null) {
            return false;
        }
        if (staticName != null ? !staticName.equals(that.staticName) : that.staticName != null) {
            return false;
        }
        return true;
    }

    public String toString() {
        return "TurboPOJOIdentifierContext{" +
                "staticName='" + staticName + '\'' +
                ", snapFrequency=" + snapFrequency +
                ", snapCounter=" + snapCounter +
                ", namingConfig=" + namingConfig +
                '}';
    }
}
