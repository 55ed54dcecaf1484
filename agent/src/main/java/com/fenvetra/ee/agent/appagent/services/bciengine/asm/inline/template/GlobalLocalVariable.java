package com.fenvetra.ee.agent.appagent.services.bciengine.asm.inline.template;

import com.fenvetra.asm.org.objectweb.asm.Type;

/**
 * A variable shared by all template methods of one template class, declared as a get/set method
 * pair on the template (getX / setX, typed by the getter's return type). When the templates are
 * inlined, it becomes one local variable of the target method; its sequence is its index among
 * the class's shared variables, and the slot it was given is set once the target method's locals
 * are defined.
 */
public class GlobalLocalVariable extends LocalVariable {

    private final String varName;

    /**
     * Index among the template class's shared variables; -1 until assigned.
     */
    private int sequence = -1;

    /**
     * Sequence starts at -1 and must be set through setSequence before it is read as an index.
     */
    GlobalLocalVariable(String varName, Type type) {
        super(type);
        this.varName = varName;
    }

    public String getVarName() {
        return varName;
    }

    int getSequence() {
        return sequence;
    }

    void setSequence(int sequence) {
        this.sequence = sequence;
    }

    /**
     * The copy keeps name and type; sequence and slot start unassigned, as for LocalLocalVariable.
     */
    @Override
    public GlobalLocalVariable clone() {
        return new GlobalLocalVariable(varName, getType());
    }

    @Override
    public String toString() {
        // Prints -1 for the sequence while it is unassigned.
        return "GlobalLocalVariable{" + varName + ":" + getType() + ", sequence=" + sequence + ", slot="
                + getAssignedLocVarNumber() + "}";
    }
}
