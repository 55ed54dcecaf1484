/*
 * Configuration for how backends of one exit point type and subtype are discovered and correlated.
 * It holds match conditions, identity options, enable flags and a priority. The six-argument
 * constructor delegates to the seven-argument one and reuses the type as the subtype. deepCopy
 * writes this object's state into a caller-supplied target and builds a fresh copy of each
 * condition and identity option, so source and target share no element objects. Fields carry
 * numbered FieldPosition annotations from 2 to 9, and serialVersionUID is marked IgnoreProtoGen.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.annotations.FieldPosition;
import com.fenvetra.ee.controller.api.dto.annotations.GenProto;
import com.fenvetra.ee.controller.api.dto.annotations.IgnoreProtoGen;
import com.fenvetra.ee.util.collections.CollectionHelper;

import java.util.ArrayList;

@GenProto(protoFile = "TransactionMonitor.proto")
@UiCodeGen
@TSCodeGen(exclude = true)
public class BackendDiscoveryConfig extends ASubHierarchicalConfigObject implements
    SingularitySerializable
{
    @IgnoreProtoGen
    private static final long serialVersionUID = 1L;
    @FieldPosition(2)
    private BackendDiscoveryCondition[] discoveryConditions;
    @FieldPosition(3)
    private BackendIdentityOption[] identityOptions;
    @FieldPosition(4)
    private boolean discoveryEnabled;
    @FieldPosition(5)
    private boolean correlationEnabled;
    @FieldPosition(6)
    private boolean supportsCorrelation;
    @FieldPosition(7)
    private int priority;
    @FieldPosition(8)
    private String exitPointType;
    @FieldPosition(9)
    private String exitPointSubType;

    /**
     * For example, exitPointType "HTTP" makes both the type and the subtype "HTTP".
     */
    public BackendDiscoveryConfig(final String name, final String exitPointType,
                                  final BackendIdentityOption[] identityOptions,
                                  final boolean discoveryEnabled, final boolean correlationEnabled, final boolean supportsCorrelation)
    {
        this(name, exitPointType, exitPointType, identityOptions, discoveryEnabled, correlationEnabled, supportsCorrelation);
    }

    /**
     * The identity options array is stored as passed, so later changes to the caller's array show
     * up here. Priority starts at 0.
     */
    public BackendDiscoveryConfig(final String name, final String exitPointType, final String exitPointSubType,
                                  final BackendIdentityOption[] identityOptions,
                                  final boolean discoveryEnabled, final boolean correlationEnabled, final boolean supportsCorrelation)
    {
        this.name = name;
        this.exitPointType = exitPointType;
        this.exitPointSubType = exitPointSubType;
        this.identityOptions = identityOptions;
        this.discoveryEnabled = discoveryEnabled;
        this.correlationEnabled = correlationEnabled;
        this.supportsCorrelation = supportsCorrelation;
        this.priority = 0;
        // Set to an empty array, not null. Objects built with the no-argument constructor and
        // never given conditions or identity options keep null arrays, which deepCopy copies as null.
        this.discoveryConditions = new BackendDiscoveryCondition[0];
    }
    /**
     * Leaves every field at its default: null arrays, false flags, priority 0 and null strings.
     */
    public BackendDiscoveryConfig()
    {   
    }

    /**
     * Copies from this object into dto, not the other way round. super.deepCopy runs first for the
     * inherited state. The name is then assigned again below, so it matches the source whatever
     * the superclass copies.
     */
    public void deepCopy(BackendDiscoveryConfig dto)
    {
        super.deepCopy(dto);
        ArrayList<BackendIdentityOption> options = new ArrayList<BackendIdentityOption>();
        // A null source array is skipped here, and the setter below receives null rather than an
        // empty array.
        if (this.identityOptions != null)
        for (BackendIdentityOption identityOption : this.identityOptions)
        {
            BackendIdentityOption copy = new BackendIdentityOption();
            // Each option copies itself into a new instance, so later edits to the target's
            // options leave the source untouched.
            identityOption.deepCopy(copy);
            options.add(copy);
        }
        ArrayList<BackendDiscoveryCondition> conditions = new ArrayList<BackendDiscoveryCondition>();
        if (this.discoveryConditions != null)
        for (BackendDiscoveryCondition discoveryCondition : this.discoveryConditions)
        {
            BackendDiscoveryCondition conditionCopy = new BackendDiscoveryCondition();
            discoveryCondition.deepCopy(conditionCopy);
            conditions.add(conditionCopy);
        }
        // Null stays null, and an empty array becomes a new empty array. For example, two source
        // options give a new array of two fresh copies in the same order.
        dto.setIdentityOptions(this.identityOptions == null ? null : (BackendIdentityOption[]) CollectionHelper.collectionToArray(options,new BackendIdentityOption[options.size()]));
        dto.setDiscoveryConditions(this.discoveryConditions == null ? null : (BackendDiscoveryCondition[]) CollectionHelper.collectionToArray(conditions, new BackendDiscoveryCondition[conditions.size()]));
        dto.setDiscoveryEnabled(this.discoveryEnabled);
        dto.setCorrelationEnabled(this.correlationEnabled);
        dto.setSupportsCorrelation(this.supportsCorrelation);
        // name is declared in the superclass; the constructor above assigns it directly.
        dto.setName(this.name);
        dto.setPriority(this.priority);
        dto.setExitPointType(this.exitPointType);
        dto.setExitPointSubType(this.exitPointSubType);
    }

    public BackendIdentityOption[] getIdentityOptions()
    {
        return identityOptions;
    }

    public void setIdentityOptions(final BackendIdentityOption[] identityOptions)
    {
        this.identityOptions = identityOptions;
    }

    public BackendDiscoveryCondition[] getDiscoveryConditions()
    {
        return discoveryConditions;
    }

    public void setDiscoveryConditions(final BackendDiscoveryCondition[] discoveryConditions)
    {
        this.discoveryConditions = discoveryConditions;
    }

    public boolean isDiscoveryEnabled()
    {
        return discoveryEnabled;
    }

    public void setDiscoveryEnabled(final boolean discoveryEnabled)
    {
        this.discoveryEnabled = discoveryEnabled;
    }

    public boolean isCorrelationEnabled()
    {
        return correlationEnabled;
    }

    public void setCorrelationEnabled(final boolean correlationEnabled)
    {
        this.correlationEnabled = correlationEnabled;
    }

    public boolean isSupportsCorrelation()
    {
        return supportsCorrelation;
    }

    public void setSupportsCorrelation(final boolean supportsCorrelation)
    {
        this.supportsCorrelation = supportsCorrelation;
    }

    public int getPriority()
    {
        return priority;
    }

    public void setPriority(final int priority)
    {
        this.priority = priority;
    }

    public String getExitPointType()
    {
        return exitPointType;
    }

    public void setExitPointType(String exitPointType)
    {
        this.exitPointType = exitPointType;
    }

    public String getExitPointSubType()
    {
        return exitPointSubType;
    }

    public void setExitPointSubType(String exitPointSubType)
    {
        this.exitPointSubType = exitPointSubType;
    }

    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder("BackendDiscoveryConfig{");
        sb.append("discoveryConditions=").append(CollectionHelper.arrayToString(discoveryConditions));
        sb.append(", identityOptions=").append(CollectionHelper.arrayToString(identityOptions));
        sb.append(", discoveryEnabled=").append(discoveryEnabled);
        sb.append(", correlationEnabled=").append(correlationEnabled);
        sb.append(", supportsCorrelation=").append(supportsCorrelation);
        sb.append(", priority=").append(priority);
        sb.append(", exitPointType='").append(exitPointType).append('\'');
        sb.append(", exitPointSubType='").append(exitPointSubType).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
