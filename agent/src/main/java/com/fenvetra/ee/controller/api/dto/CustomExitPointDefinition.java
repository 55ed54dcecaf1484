/*
 * Configuration for a custom exit point: its instrumentation point, the identifiers gathered from
 * method invocations, an enabled flag, a type, and turbo-exit and naming flags. The fields
 * carrying FieldPosition are numbered 2 through 7, while the serial version, the definition id,
 * the attached entity and the agent type are marked IgnoreProtoGen. deepCopy fills a
 * caller-supplied target rather than creating one.
 */
package com.fenvetra.ee.controller.api.dto;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.ee.controller.api.dto.annotations.FieldPosition;
import com.fenvetra.ee.controller.api.dto.annotations.GenProto;
import com.fenvetra.ee.controller.api.dto.annotations.IgnoreProtoGen;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.util.collections.CollectionHelper;

import java.util.ArrayList;

@GenProto
@UiCodeGen
@TSCodeGen(exclude = true)
public class CustomExitPointDefinition extends AAppComponentConfigObject implements SingularitySerializable {

    @IgnoreProtoGen
    private static final long serialVersionUID = 1L;

    @FieldPosition(2)
    private InstrumentationPoint instrumentationPoint;

    @FieldPosition(3)
    private MethodInvocationDataGathererConfig[] exitPointIdentifiers;


    @FieldPosition(4)
    private boolean enabled;

    @FieldPosition(5)
    private String type;

    @FieldPosition(6)
    private boolean turboExit;

    @FieldPosition(7)
    private boolean useCustomExitNameAsIdentifier;

    @IgnoreProtoGen
    private transient String exitPointDefinitionId;

    @IgnoreProtoGen
    private EntityDefinition attachedEntity;

    @IgnoreProtoGen
    private AgentType agentType;

    /**
     * Fills dto from this object after the inherited copy. instrumentationPoint and
     * exitPointIdentifiers must be non-null or a NullPointerException is thrown. attachedEntity
     * and agentType are not copied to the target.
     */
    public void deepCopy(CustomExitPointDefinition dto) {
        super.deepCopy(dto);
        // Overrides whatever super.deepCopy set, so the target always ends with an application
        // component id of 0.
        dto.setApplicationComponentId(0L);
        dto.setInstrumentationPoint(instrumentationPoint.copy());

        // The target array holds the results of identifier.deepCopy() rather than this object's
        // elements; a null element throws NullPointerException.
        ArrayList<MethodInvocationDataGathererConfig> epIdentifiers = new ArrayList<>();
        for (MethodInvocationDataGathererConfig identifier : exitPointIdentifiers) {
            epIdentifiers.add(identifier.deepCopy());
        }
        dto.setExitPointIdentifiers(CollectionHelper.collectionToArray(epIdentifiers, new MethodInvocationDataGathererConfig[epIdentifiers.size()]));
        dto.setEnabled(enabled);
        dto.setType(type);
        dto.setTurboExit(turboExit);
        dto.setExitPointDefinitionId(this.exitPointDefinitionId);
        dto.setUseCustomExitNameAsIdentifier(useCustomExitNameAsIdentifier);
    }

    /**
     * Returns the same transient value that setExitPointDefinitionId stores, despite the different
     * name.
     */
    public String getExitPointIdInString() {
        return this.exitPointDefinitionId;
    }

    public void setExitPointDefinitionId(String exitPointDefinitionId) {
        this.exitPointDefinitionId = exitPointDefinitionId;
    }

    public InstrumentationPoint getInstrumentationPoint() {
        return instrumentationPoint;
    }

    public void setInstrumentationPoint(InstrumentationPoint instrumentationPoint) {
        this.instrumentationPoint = instrumentationPoint;
    }

    public MethodInvocationDataGathererConfig[] getExitPointIdentifiers() {
        return exitPointIdentifiers;
    }

    public void setExitPointIdentifiers(MethodInvocationDataGathererConfig[] exitPointIdentifiers) {
        this.exitPointIdentifiers = exitPointIdentifiers;
    }


    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public EntityDefinition getAttachedEntity() {
        return attachedEntity;
    }

    public void setAttachedEntity(EntityDefinition attachedEntity) {
        this.attachedEntity = attachedEntity;
    }

    public AgentType getAgentType() {
        return agentType;
    }

    public void setAgentType(AgentType agentType) {
        this.agentType = agentType;
    }

    public boolean isTurboExit() {
        return turboExit;
    }

    public void setTurboExit(boolean isTurboExit) {
        this.turboExit = isTurboExit;
    }

    public boolean isUseCustomExitNameAsIdentifier() {
        return useCustomExitNameAsIdentifier;
    }

    public void setUseCustomExitNameAsIdentifier(boolean useCustomExitNameAsIdentifier) {
        this.useCustomExitNameAsIdentifier = useCustomExitNameAsIdentifier;
    }
}
