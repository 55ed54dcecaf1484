/*
 * Forwards a method's bytecode while gathering selected instructions into batches for a custom
 * instrumentation handler built from the matched rules. Before a variable, constant, method, type
 * or field instruction is forwarded, it is recorded if the handler's require answers true for that
 * visit name. At each label the pending batch goes to the handler with the class name, method name
 * and latest source line, and is then released. A method call may instead be taken over by the
 * handler, and isMatched reports whether the handler injected code or took over a call.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm;

import com.fenvetra.asm.org.objectweb.asm.Label;
import com.fenvetra.asm.org.objectweb.asm.MethodVisitor;
import com.fenvetra.ee.agent.appagent.services.bciengine.IMethodCodeTransformer;
import com.fenvetra.ee.agent.appagent.services.bciengine.TransformationRuleEngine;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm.custom.instrumentation.InstructionsHandlersWrapper;
import com.fenvetra.ee.agent.appagent.services.bciengine.custom.instrumentation.ICustomCodeInstrumentationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.custom.instrumentation.Instruction;
import com.fenvetra.ee.agent.appagent.services.bciengine.custom.instrumentation.InstructionsHandler;
import com.fenvetra.ee.agent.appagent.services.bciengine.log.BCTLoggerUtil;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;

import java.util.ArrayList;
import java.util.List;

public class MethodCodeTransformer extends MethodInstructionsLoggingAdapter implements IMethodCodeTransformer
{
	/**
	 * One shared wrapper built with a null list, used by every transformer whose rules supply no
	 * handler.
	 */
	private static final InstructionsHandlersWrapper DEFAULT_INSTRUMENTATION_CALLBACK = new InstructionsHandlersWrapper(null); 
	private final List<Instruction> instructions = new ArrayList<Instruction>();
	private final String mClassName;
	private final String mName;
	private final TransformationRuleEngine mRuleEngine;
	/**
	 * Chosen in the constructor: several handlers are wrapped together, a single handler is used
	 * directly, and none leaves the shared default.
	 */
	private InstructionsHandler codeInstrCallback = DEFAULT_INSTRUMENTATION_CALLBACK;
	/**
	 * Stays 0 until the first visitLineNumber, so a method compiled without line numbers reports 0
	 * throughout.
	 */
	private int lastKnownLineNumber;
	private boolean modified = false;
	
	protected MethodCodeTransformer(MethodVisitor mv,			
			int access, String className, String name, String desc, 
			TransformationRuleEngine ruleEngine,			
			TransformationRule[] matchedRules) 
	{
		// The rule engine decides per class and method whether the logging parent prints opcodes.
		super(mv,access,className,name,desc,ruleEngine.enableOpcodeDebug(className, name));
		mClassName = className;
		mName = name;
		mRuleEngine = ruleEngine;

		List<InstructionsHandler> instructionCallbacks = new ArrayList<InstructionsHandler>();
		for (int i = 0; i < matchedRules.length; i++)
		{
			TransformationRule matchedRule = matchedRules[i];
			if (matchedRule instanceof ICustomCodeInstrumentationRule)
			{
				InstructionsHandler callback = ((ICustomCodeInstrumentationRule) matchedRule).getInstructionsHandler();
				if (callback != null) instructionCallbacks.add(callback);
			}
		}
		if (instructionCallbacks.size() > 1)
			codeInstrCallback = new InstructionsHandlersWrapper(instructionCallbacks); 
		else if (instructionCallbacks.size() == 1)
			codeInstrCallback = instructionCallbacks.get(0);
	}	
	
	@Override
	public void visitLabel(Label label) 
	{
		// If instructions were collected, hand them to the handler and release them
		if (instructions.size() > 0)
		{
			// The handler runs before the label is forwarded, so anything it writes through this
			// transformer lands ahead of the label, and each batch covers only instructions since
			// the previous label.
			codeInstrCallback.visitInstructions(instructions, this, mClassName, mName, lastKnownLineNumber);
			Instruction.release(instructions);
		}
		
		super.visitLabel(label);
	}
	
	@Override
	public void visitVarInsn(int opcode, int var) 
	{
		if (codeInstrCallback.require("visitVarInsn"))
			instructions.add( Instruction.newInstruction( "visitVarInsn", opcode, var) );
		super.visitVarInsn(opcode, var);
	}

	@Override
	public void visitLdcInsn( Object cst )
	{
		if (codeInstrCallback.require("visitLdcInsn"))
			instructions.add( Instruction.newInstruction( "visitLdcInsn", Integer.MIN_VALUE, cst ) );
		super.visitLdcInsn(cst);
	}
	
	@Override
    public void visitMethodInsn(int opcode, String owner, String name, String desc)
    {
		// The call is recorded before the handler sees it, so the handler's list already ends with
		// this call. If the handler returns true, the original call is dropped and modified marks
		// the method as changed.
		if (codeInstrCallback.require("visitMethodInsn"))
			instructions.add( Instruction.newInstruction( "visitMethodInsn", opcode, owner, name, desc ) );
		// visit method insn with custom code instrumentation handler. true, if handled, false otherwise
		if (!codeInstrCallback.visitMethodInsn(opcode,owner,name,desc,this,instructions))
			super.visitMethodInsn(opcode, owner, name, desc);
		else
			modified = true;
    }
	
	@Override
    public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean intf)
    {
		// Same flow as the four-argument form, except that the interface flag is passed on when
		// the call is forwarded.
		if (codeInstrCallback.require("visitMethodInsn"))
			instructions.add( Instruction.newInstruction( "visitMethodInsn", opcode, owner, name, desc ) );
		// visit method insn with custom code instrumentation handler. true, if handled, false otherwise		
		if (!codeInstrCallback.visitMethodInsn(opcode,owner,name,desc,this,instructions))
			super.visitMethodInsn(opcode, owner, name, desc, intf);
		else
			modified = true;
    }
	
	@Override
	public void logCodeInterceptor(String name)
	{
		// Reports the latest known source line, which is 0 if no line number has been visited yet.
		BCTLoggerUtil.applyingCodeInterceptor(mClassName, mName, name, 0, lastKnownLineNumber);
	}
	
	@Override
	public void visitTypeInsn(int opcode, String type) 
	{
		if (codeInstrCallback.require("visitTypeInsn"))
			instructions.add( Instruction.newInstruction( "visitTypeInsn", opcode, type ) );
		super.visitTypeInsn(opcode, type);
	}
	
	@Override
    public void visitFieldInsn(int opcode, String owner, String name, String desc)
    {
		if (codeInstrCallback.require("visitFieldInsn"))
			instructions.add( Instruction.newInstruction( "visitFieldInsn", opcode, owner, name, desc ) );
		super.visitFieldInsn(opcode, owner, name, desc);
    }
	
	@Override
	public void visitLineNumber(int line, Label start) 
	{
		lastKnownLineNumber = line;
		super.visitLineNumber(line, start);
	}

    @Override
    public boolean isMatched() {
        /*
         * Method is considered matched (and transformed) if any instructions were injected
         * into bytecode.
         */
        
        return codeInstrCallback.isInjected() || modified;
    }
}
