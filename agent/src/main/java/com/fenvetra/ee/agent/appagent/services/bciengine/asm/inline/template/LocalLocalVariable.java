/*
 * A local variable declared inside a template method, keeping its slot number there so references
 * to it can be moved to the slot assigned in the target method.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm.inline.template;

import com.fenvetra.asm.org.objectweb.asm.Type;

public class LocalLocalVariable extends LocalVariable {

    private final int locVarNumberInTemplateMethod;

    LocalLocalVariable(int locVarNumberInTemplateMethod, Type type) 
    {
        super(type);
        this.locVarNumberInTemplateMethod = locVarNumberInTemplateMethod;
    }

    public int getLocVarNumberInTemplateMethod() 
    {
        return locVarNumberInTemplateMethod;
    }

    /**
     * The copy keeps the template slot and type, but its assigned slot starts again at -1.
     */
    @Override
    public LocalLocalVariable clone() 
    {
        return new LocalLocalVariable(this.locVarNumberInTemplateMethod, getType());
    }
}
