package com.fenvetra.ee.agent.appagent.services.bciengine.asm.inline.template;

import com.fenvetra.asm.org.objectweb.asm.Label;
import com.fenvetra.asm.org.objectweb.asm.Opcodes;
import com.fenvetra.asm.org.objectweb.asm.Type;
import com.fenvetra.asm.org.objectweb.asm.tree.AbstractInsnNode;
import com.fenvetra.asm.org.objectweb.asm.tree.FieldInsnNode;
import com.fenvetra.asm.org.objectweb.asm.tree.IincInsnNode;
import com.fenvetra.asm.org.objectweb.asm.tree.InsnNode;
import com.fenvetra.asm.org.objectweb.asm.tree.IntInsnNode;
import com.fenvetra.asm.org.objectweb.asm.tree.JumpInsnNode;
import com.fenvetra.asm.org.objectweb.asm.tree.LabelNode;
import com.fenvetra.asm.org.objectweb.asm.tree.LdcInsnNode;
import com.fenvetra.asm.org.objectweb.asm.tree.LocalVariableNode;
import com.fenvetra.asm.org.objectweb.asm.tree.LookupSwitchInsnNode;
import com.fenvetra.asm.org.objectweb.asm.tree.MethodInsnNode;
import com.fenvetra.asm.org.objectweb.asm.tree.MethodNode;
import com.fenvetra.asm.org.objectweb.asm.tree.MultiANewArrayInsnNode;
import com.fenvetra.asm.org.objectweb.asm.tree.TableSwitchInsnNode;
import com.fenvetra.asm.org.objectweb.asm.tree.TryCatchBlockNode;
import com.fenvetra.asm.org.objectweb.asm.tree.TypeInsnNode;
import com.fenvetra.asm.org.objectweb.asm.tree.VarInsnNode;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm.inline.ASMInstruction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TemplateMethod implements Cloneable {

	private static final Type OBJ_TYPE = Type.getType(Object.class);

	/**
	 * <code>MethodType</code> holds the type of <code>TemplateMethod</code>. This is used for certain
	 * substitution logic.
	 *
	 */
	public static enum MethodType
	{
		methodEntry,
		normalMethodExit,
		exceptionMethodExit;
	};

	private final MethodType methodType;

	/**
	 * A reference to the <code>TemplateClass</code> that houses this <code>TemplateMethod</code>.
	 */
	private TemplateClass templateClass;

	/**
	 * All of the original <code>LabelNode</code>'s within the method that will be need to be mapped to a new label when
	 * injected.
	 */
	private Map<Label, LabelPlaceHolder> mapOfLabels;

	/**
	 * All of the local variables used within the method.
	 */
	private Map<Integer, LocalLocalVariable> mapOfLocalVars;

	/**
	 * The ASM generated from the template.
	 */
	private final MethodNode mn;

	/**
	 * Maintains what operation in the list of <code>AbstractInsnNode</code>'s is being processed. Used for 
	 * lookahead logic.
	 */
	private int instructionIdx;

	/**
	 * Injected from the perspective of the <code>IInlineInterceptorTransformer</code> that wants to instrument a method.
	 */
	private IInlineInterceptorTransformerFromTemplate inlineInterceptorTransformer;

	/**
	 * The argument <code>Type</code> that are in the method we wish to instrument.
	 */
	private Type[] methodArgs;

	private Set<Label> exceptionHandlerLabels;

	TemplateMethod(MethodNode mn, MethodType methodType, TemplateClass templateClass) {

		this.templateClass = templateClass;
		this.mn = mn;
		this.methodType = methodType;
		setMethodArgs();
	}

	private TemplateMethod(TemplateMethod copyFrom) {

		this.mn = copyFrom.mn;
		this.methodType = copyFrom.methodType;
		this.methodArgs = copyFrom.methodArgs;
	}

	/**
	 * The copy shares the MethodNode and argument types but has no template class.
	 * setTemplateClass must be called before getInstructions, which uses it to define try/catch
	 * blocks and allocate locals.
	 */
	@Override
	public TemplateMethod clone() {

		return new TemplateMethod(this);
	}

	private void setMethodArgs() {

		methodArgs = Type.getArgumentTypes(mn.desc);
	}

	// This is a package-level method so no encapsulation is required.
	void setTemplateClass(TemplateClass templateClass) {

		this.templateClass = templateClass;
	}

	ASMInstruction[] getInstructions(IInlineInterceptorTransformerFromTemplate inlineInterceptorTransformer) {

		return getInstructions(inlineInterceptorTransformer, 0);
	}

	/**
	 * Returns null only if no instruction list is produced. Not thread safe, because each call
	 * resets the per-call instance state.
	 */
	ASMInstruction[] getInstructions(IInlineInterceptorTransformerFromTemplate inlineInterceptorTransformer, int exitOpCode) {

		ASMInstruction[] returnObject = null;
		// Both maps are rebuilt on every call, so each injection gets its own fresh labels and
		// temporary local slots rather than sharing them with an earlier one.
		mapOfLocalVars = new HashMap<Integer, LocalLocalVariable>();
		mapOfLabels = new HashMap<Label, LabelPlaceHolder>();
		this.inlineInterceptorTransformer = inlineInterceptorTransformer;

		// Handler labels must be collected before the instructions are walked, because
		// generateLabel checks exceptionHandlerLabels to decide whether to restore the saved
		// return value.
		createTryCatchBlocks();

		List<ASMInstruction> asmInstructionList = getListOfInstructions(inlineInterceptorTransformer);

		// Create returnObject here...
		if (asmInstructionList != null) {
			returnObject = asmInstructionList.toArray(new ASMInstruction[asmInstructionList.size()]);
		}

		// Runs only after the whole list is built, so every temporary slot stays reserved while
		// any instruction of this template could still refer to it.
		returnTempLocVars();

		return returnObject;
	}

	private List<ASMInstruction> getListOfInstructions(IInlineInterceptorTransformerFromTemplate transformer) {

		List<ASMInstruction> returnList = new ArrayList<ASMInstruction>();

		// In exit templates the return value is saved before any template code, so the template
		// can use the stack freely. It is restored after the exception local is stored, as done in
		// generateLabel.
		if (methodType == MethodType.normalMethodExit || methodType == MethodType.exceptionMethodExit) {
			if (transformer.needsToSaveMethodReturnValue()) {
				returnList.add(ASMInstruction.generateSaveReturnValueInstruction());
			}
		}

		instructionIdx = 0;
		// instructionIdx is a field so helpers can look ahead and skip instructions the main loop
		// must not revisit.
		while (instructionIdx < mn.instructions.size()) {

			AbstractInsnNode nextInst = mn.instructions.get(instructionIdx);

			switch (nextInst.getType()) {

				case AbstractInsnNode.FIELD_INSN:
					generateFieldInsn((FieldInsnNode) nextInst, returnList);
					break;

				case AbstractInsnNode.IINC_INSN:
					generateIincInsn((IincInsnNode) nextInst, returnList);
					break;

				case AbstractInsnNode.INSN:
					generateSimpleInsn((InsnNode) nextInst, returnList);
					break;

				case AbstractInsnNode.INT_INSN:
					generateIntInsn((IntInsnNode) nextInst, returnList);
					break;

				case AbstractInsnNode.JUMP_INSN:
					generateJumpInsn((JumpInsnNode) nextInst, returnList);
					break;

				case AbstractInsnNode.LABEL:
					generateLabel((LabelNode) nextInst, returnList);
					break;

				case AbstractInsnNode.LDC_INSN:
					generateLdcInsn((LdcInsnNode) nextInst, returnList);
					break;

				case AbstractInsnNode.LOOKUPSWITCH_INSN:
					generateLookupSwitchInsn((LookupSwitchInsnNode) nextInst, returnList);
					break;

				case AbstractInsnNode.METHOD_INSN:
					generateMethodInsn((MethodInsnNode) nextInst, returnList, transformer);
					break;

				case AbstractInsnNode.MULTIANEWARRAY_INSN:
					generateMultiANewArrayInsn((MultiANewArrayInsnNode) nextInst, returnList);
					break;

				case AbstractInsnNode.TABLESWITCH_INSN:
					generateTableSwitchInsn((TableSwitchInsnNode) nextInst, returnList);
					break;

				case AbstractInsnNode.TYPE_INSN:
					generateTypeInsn((TypeInsnNode) nextInst, returnList);
					break;

				case AbstractInsnNode.VAR_INSN:
					generateVarInsn((VarInsnNode) nextInst, returnList);
					break;

				default:
					break;
			}
			instructionIdx++;
		}

		return returnList;
	}

	private void createTryCatchBlocks() {
	
		exceptionHandlerLabels = new HashSet<Label>();
	
		List<TryCatchBlockNode> tryCatchList = mn.tryCatchBlocks;
		for (TryCatchBlockNode nextTryCatch : tryCatchList) {
	
			Label start = getAssignedLabel(nextTryCatch.start);
			Label end = getAssignedLabel(nextTryCatch.end);
			Label handler = getAssignedLabel(nextTryCatch.handler);
	
			// Exception exit templates get their handlers defined as finally blocks. All other
			// templates get them as normal try/catch blocks.
			if (methodType != MethodType.exceptionMethodExit) {
				templateClass.defineNormalTryCatch(start, end, handler, nextTryCatch.type);
			} else {
				templateClass.defineFinallyTryCatch(start, end, handler, nextTryCatch.type);
			}
	
			exceptionHandlerLabels.add(handler);
		}
	}

	/**
	 * Look ahead in the list of <AbstractInsnNode>'s invoked on this method.
	 * @param num - the index relative to the current index to look into the list of <AbstractInsnNode>'s invoked on this
	 *            method
	 * @return - the instruction at that position, or null if it lies past the end of the method
	 */
	private AbstractInsnNode lookahead(int num) {

		if (instructionIdx + num < mn.instructions.size()) {
			return mn.instructions.get(instructionIdx + num);
		}

		return null;
	}

	private void skipNext() {

		skip(1);
	}

	private void skip(int instIndex) {

		instructionIdx += instIndex;
	}

	/**
	 * Every template label is replaced by its mapped label. In exit templates, an exception
	 * handler that starts with an ASTORE gets that store emitted first and the saved return value
	 * restored right after it. The handler's exception is then kept in its local before the return
	 * value is put back. The ASTORE is consumed here so the main loop does not emit it a second
	 * time.
	 */
	private void generateLabel(LabelNode ln, List<ASMInstruction> asmInstructionList) {

		Label newLabel = getAssignedLabel(ln);

		asmInstructionList.add(ASMInstruction.generateLabel(newLabel));

		if (methodType == MethodType.normalMethodExit || methodType == MethodType.exceptionMethodExit) {
			if (exceptionHandlerLabels.contains(newLabel)) {

				// If the next instruction is an ASTORE storing the exception object to a local var, emit it right
				// away and follow it with the restore of the return value.
				AbstractInsnNode nextInst = lookahead(1);
	
				if (nextInst.getOpcode() == Opcodes.ASTORE) {
					skipNext(); // SKIP THE ASTORE.

					generateVarInsn((VarInsnNode) nextInst, asmInstructionList);
					asmInstructionList.add(ASMInstruction.generateRestoreReturnValueInstruction());
				}
			}
		}
	}

	private void generateFieldInsn(FieldInsnNode fin, List<ASMInstruction> asmInstructionList) {
	
		asmInstructionList.add(ASMInstruction.generateFieldInsn(fin.getOpcode(), fin.owner, fin.name, fin.desc));
	}

	private void generateIincInsn(IincInsnNode iin, List<ASMInstruction> asmInstructionList) {
	
		asmInstructionList.add(ASMInstruction.generateIincInsn(iin.var, iin.incr));
	}

	private void generateIntInsn(IntInsnNode iin, List<ASMInstruction> asmInstructionList) {
	
		asmInstructionList.add(ASMInstruction.generateIntInsn(iin.getOpcode(), iin.operand));
	}

	private void generateJumpInsn(JumpInsnNode jin, List<ASMInstruction> asmInstructionList) {
	
		asmInstructionList.add(ASMInstruction.generateJumpInsn(jin.getOpcode(), getAssignedLabel(jin.label)));
	}

	private void generateLdcInsn(LdcInsnNode lin, List<ASMInstruction> asmInstructionList) {
	
		asmInstructionList.add(ASMInstruction.generateLdcInsn(lin.cst));
	}

	private void generateLookupSwitchInsn(LookupSwitchInsnNode lsin, List<ASMInstruction> asmInstructionList) {
	
		List<LabelNode> listOfLabels = lsin.labels;
	
		int idx = 0;
		int[] keys = new int[lsin.keys.size()];
		List<Integer> keyList = lsin.keys;
		for (Integer nextKey : keyList) {
			keys[idx++] = nextKey;
		}

		Object[] labels = new Object[listOfLabels.size()];
		idx = 0;
		for (LabelNode nextLabel : listOfLabels) {
			labels[idx++] = getAssignedLabel(nextLabel);
		}

		Label defaultLabel = getAssignedLabel(lsin.dflt);
	
		asmInstructionList.add(ASMInstruction.generateLookupSwitchInsn(defaultLabel, keys, labels));
	}

	private void generateMethodInsn(MethodInsnNode min, List<ASMInstruction> asmInstructionList,
									IInlineInterceptorTransformerFromTemplate transformer) {
	
		boolean instReplaced = false;
	
		// Only static calls to the template class itself can be substitutions. All other calls are
		// copied unchanged.
		if (min.getOpcode() == Opcodes.INVOKESTATIC) {
	
			// If this is a METHOD instruction and a STATIC method, then...
			String owningClass = min.owner.replace('/', '.');
	
			if (owningClass.equals(templateClass.getClassName())) {
				instReplaced = generateSubstituteMethodInvocationInstructions(min, asmInstructionList, transformer);
			}
		}

		if (!instReplaced) {
			asmInstructionList.add(ASMInstruction.generateMethodInsn(min.getOpcode(), min.owner, min.name, min.desc));
		}
	}

	/**
	 * A getter or setter named after a template variable is replaced by a load or store of that
	 * variable's assigned local. Special names are tried before global locals. Returns false when
	 * no substitution applies, and the call is then copied as is.
	 */
	private boolean generateSubstituteMethodInvocationInstructions(MethodInsnNode min, List<ASMInstruction> asmInstructionList,
																   IInlineInterceptorTransformerFromTemplate transformer) {
	
		boolean bReturn = false;
	
		String methodName = min.name;
	
		if (methodName.startsWith("get") || methodName.startsWith("set")) {
	
			// Special variables first, then global local variables...
			bReturn = generateSubstituteMethodInvocationInstructionsForSpecial(min, asmInstructionList, transformer);
	
			if (!bReturn) {
	
				String varName = TemplateClass.getVarNameFromGetterSetterMethod(methodName);
				GlobalLocalVariable global = templateClass.getGlobalLocal(varName);
	
				if (global != null) {
					ASMInstruction inst = methodName.startsWith("get") ? getLoadInstructionForGlobal(global)
						: getStoreInstructionForGlobal(global);
	
					if (inst != null) {
						asmInstructionList.add(inst);
						bReturn = true;
					}
				}
			}
		}

		return bReturn;
	}

	/**
	 * Handles only getters. Each special name also requires a matching declared return type, so a
	 * getter with another type is left as a normal call. Where the transformer has no such value,
	 * null is pushed instead.
	 */
	private boolean generateSubstituteMethodInvocationInstructionsForSpecial(MethodInsnNode min,
																			 List<ASMInstruction> asmInstructionList,
																			 IInlineInterceptorTransformerFromTemplate transformer) {
	
		boolean bReturn = false;
	
		if (min.name.startsWith("get")) {
	
			String varName = TemplateClass.getVarNameFromGetterSetterMethod(min.name);
			Type calledMethodReturnType = Type.getReturnType(min.desc);
	
			// If special variable... main logic
			if (varName.equalsIgnoreCase("originalArgs")) {
	
				if (calledMethodReturnType.getSort() == Type.ARRAY
					&& calledMethodReturnType.getElementType().getClassName().equals("java.lang.Object")) {
	
					// A negative index means the instrumented method has no argument array, so
					// null is pushed.
					int parmArrayIndex = inlineInterceptorTransformer.getParmArrayIndex();
					if (parmArrayIndex >= 0) {
						asmInstructionList.add(ASMInstruction.generateVarInsn(Opcodes.ALOAD, parmArrayIndex));
					} else {
						asmInstructionList.add(ASMInstruction.generateSimpleInsn(Opcodes.ACONST_NULL));
					}
	
					bReturn = true;
				}
			} else if (varName.equalsIgnoreCase("returnValue")) {
	
				if (calledMethodReturnType.getClassName().equals("java.lang.Object")) {
		
					// Push a load of the return value local variable onto the stack or null if non-existent.
					int returnValueIndex = inlineInterceptorTransformer.getReturnedObjectVar();
					if (returnValueIndex >= 0) {
						asmInstructionList.add(ASMInstruction.generateVarInsn(Opcodes.ALOAD, returnValueIndex));
					} else {
						asmInstructionList.add(ASMInstruction.generateSimpleInsn(Opcodes.ACONST_NULL));
					}
					bReturn = true;
				}
			} else if (varName.equalsIgnoreCase("thrownObject")) {
	
				if (calledMethodReturnType.getClassName().equals("java.lang.Throwable")) {

					// Push a load of the thrown object local variable onto the stack or null if non-existent.
					int thrownValueIndex = inlineInterceptorTransformer.getThrownObjectVar();
					if (thrownValueIndex >= 0) {
						asmInstructionList.add(ASMInstruction.generateVarInsn(Opcodes.ALOAD, thrownValueIndex));
					} else {
						asmInstructionList.add(ASMInstruction.generateSimpleInsn(Opcodes.ACONST_NULL));
					}
					bReturn = true;
				}
			} else if (varName.equalsIgnoreCase("this")) {

				// Push "this" onto the stack, or null for a static method...
				if ((inlineInterceptorTransformer.getMethodAccessFlags() & Opcodes.ACC_STATIC) == 0) {
					asmInstructionList.add(ASMInstruction.generateVarInsn(Opcodes.ALOAD, 0));
				} else {
					asmInstructionList.add(ASMInstruction.generateSimpleInsn(Opcodes.ACONST_NULL));
				}
				bReturn = true;
			} else if (varName.equalsIgnoreCase("returnValuePrimitive")) {
				// Duplicates the value already on the stack instead of loading a local. It applies
				// only in the normal exit template, where the value being returned is on the
				// stack.
				if (!calledMethodReturnType.equals(Type.VOID_TYPE)) {
					if (methodType == MethodType.normalMethodExit) {
						dupReturnValue(asmInstructionList, calledMethodReturnType);
						bReturn = true;
					}
				}
			} else if (varName.matches("arg[0-9]")) {

				int argNum = Integer.parseInt(varName.substring("arg".length()));
				Type[] methodArgTypes = transformer.getMethodArgumentTypes();
				int access = transformer.getMethodAccessFlags();
				
				// Determine that the arg exists in the current method we are instrumenting...
				if (methodArgTypes != null && argNum < methodArgTypes.length) {
					
					// Determine the local var index given the access for the method...
					int locVarNum = (access & Opcodes.ACC_STATIC) > 0 ? 0 : 1;
					
					// Determine the locVarNum by walking the entire arg list and summing up the LocVarIncrements...
					for (int i = 0; i < argNum; i++) {
						locVarNum += methodArgTypes[i].getSize();
					}
					
					// Push the value of the argNum onto the stack at the stack locvar slotnum...
					pushSpecificArgValue(asmInstructionList, methodArgTypes[argNum], locVarNum);
					bReturn = true;
				}
			}
		}

		return bReturn;
	}

	private void pushSpecificArgValue(List<ASMInstruction> asmInstructionList, Type typeToPush, int locVarNum) {

		int opCode;
		
		switch (typeToPush.getSort()) {

			case Type.LONG:
				opCode = Opcodes.LLOAD;
				break;
				
			case Type.INT:
			case Type.CHAR:
			case Type.BYTE:
			case Type.BOOLEAN:
			case Type.SHORT:
				opCode = Opcodes.ILOAD;
				break;
				
			case Type.FLOAT:
				opCode = Opcodes.FLOAD;
				break;
				
			case Type.DOUBLE:
				opCode = Opcodes.DLOAD;
				break;
				
			default:
				opCode = Opcodes.ALOAD;
				break;
		}
		
		asmInstructionList.add(ASMInstruction.generateVarInsn(opCode, locVarNum));
	}

	/**
	 * DUP2 is needed for long and double because they take two stack slots. DUP would copy only
	 * half of the value.
	 */
	private void dupReturnValue(List<ASMInstruction> asmInstructionList, Type returnValueType) {

		/* Emit the right dup command - one slot on the execution stack for
		* boolean, byte, char, short, int and float - two slots for long and double.
		*/
		int opCode;
		switch (returnValueType.getSort()) {

			case Type.LONG:
			case Type.DOUBLE:
				opCode = Opcodes.DUP2;
				break;
			default:
				opCode = Opcodes.DUP;
				break;
		}

		asmInstructionList.add(ASMInstruction.generateSimpleInsn(opCode));
	}

	private ASMInstruction getLoadInstructionForGlobal(GlobalLocalVariable global) {

		int opcode;
		switch (global.getType().getSort()) {

			case Type.LONG:
				opcode = Opcodes.LLOAD;
				break;
				
			case Type.INT:
			case Type.CHAR:
			case Type.BYTE:
			case Type.BOOLEAN:
			case Type.SHORT:
				opcode = Opcodes.ILOAD;
				break;
				
			case Type.FLOAT:
				opcode = Opcodes.FLOAD;
				break;
				
			case Type.DOUBLE:
				opcode = Opcodes.DLOAD;
				break;
				
			default:
				opcode = Opcodes.ALOAD;
				break;
		}

		return ASMInstruction.generateVarInsn(opcode, global.getAssignedLocVarNumber());
	}

	private ASMInstruction getStoreInstructionForGlobal(GlobalLocalVariable global) {

		int opcode;
		switch (global.getType().getSort()) {

			case Type.LONG:
				opcode = Opcodes.LSTORE;
				break;
				
			case Type.INT:
			case Type.CHAR:
			case Type.BYTE:
			case Type.BOOLEAN:
			case Type.SHORT:
				opcode = Opcodes.ISTORE;
				break;
				
			case Type.FLOAT:
				opcode = Opcodes.FSTORE;
				break;
				
			case Type.DOUBLE:
				opcode = Opcodes.DSTORE;
				break;
				
			default:
				opcode = Opcodes.ASTORE;
				break;
		}

		return ASMInstruction.generateVarInsn(opcode, global.getAssignedLocVarNumber());
	}

	private void generateMultiANewArrayInsn(MultiANewArrayInsnNode manain, List<ASMInstruction> asmInstructionList) {
	
		asmInstructionList.add(ASMInstruction.generateMultiANewArrayInsn(manain.desc, manain.dims));
	}

	/**
	 * A template "return null", meaning ACONST_NULL followed, possibly after labels, by ARETURN,
	 * is not copied. The labels in between are still emitted. A method exit instruction is added
	 * only when more instructions follow the ARETURN, so a return at the very end of the template
	 * simply falls through into the instrumented code.
	 */
	private void generateSimpleInsn(InsnNode in, List<ASMInstruction> asmInstructionList) {
	
		boolean generateSubstituteInsn = false;
	
		// An "aconst_null" may be the start of a "return null"
		if (in.getOpcode() == Opcodes.ACONST_NULL) {

			// ...determine if the next instruction is an ARETURN - possibly with "label" interventions...
			// lookahead until we find an instruction that is not a label.
			int lookaheadIndex = 1;
			AbstractInsnNode nextInst = null;
			while ((nextInst = lookahead(lookaheadIndex)) != null && nextInst instanceof LabelNode) {
				lookaheadIndex++;
			}

			// RETURN END LOGIC - if we have an aconst_null and the next instruction is an ARETURN
			if (nextInst instanceof InsnNode && nextInst.getOpcode() == Opcodes.ARETURN) {

				// Generate the labels between the aconst_null and the ARETURN.
				for (int i = 1; i < lookaheadIndex; i++) {
					generateLabel((LabelNode) lookahead(i), asmInstructionList);
				}

				for (int i = 1; i < lookaheadIndex; i++) {
					generateLabel((LabelNode) lookahead(i), asmInstructionList);
				}

				// ...now lookahead to see if there is anything after the ARETURN...
				int nextLookaheadIndex = lookaheadIndex + 1;
				while ((nextInst = lookahead(nextLookaheadIndex)) != null && nextInst instanceof LabelNode) {
					nextLookaheadIndex++;
				}

				// If there is stuff after the ARETURN, emit the method exit instruction.
				if (nextInst != null) {
					generateMethodExitInstructions(asmInstructionList);
				}

				// Skip the labels before the ARETURN and the ARETURN itself.
				skip(lookaheadIndex);

				generateSubstituteInsn = true;	// set the flag to skip the default logic
			}
		} 

		// RETURN BEGIN LOGIC - the RETURN of a method entry template is dropped.
		else if (in.getOpcode() == Opcodes.RETURN) {

			if (methodType == MethodType.methodEntry) {
				generateSubstituteInsn = true;
			}
		}

		// DEFAULT BEHAVIOR ==========================
		if (generateSubstituteInsn == false) {
			asmInstructionList.add(ASMInstruction.generateSimpleInsn(in.getOpcode()));
		}
	}

	private void generateMethodExitInstructions(List<ASMInstruction> asmInstructionList) {

		asmInstructionList.add(ASMInstruction.generateMethodExitReturnInstruction());
	}

	private void generateTableSwitchInsn(TableSwitchInsnNode twin, List<ASMInstruction> asmInstructionList) {
	
		Object[] labels = new Object[twin.labels.size()];
	
		int idx = 0;
		List<LabelNode> listOfLabels = twin.labels;
		for (LabelNode ln : listOfLabels) {
			labels[idx++] = getAssignedLabel(ln);
		}

		Label defaultLabel = getAssignedLabel(twin.dflt);
	
		asmInstructionList.add(ASMInstruction.generateTableSwitchInsn(twin.min, twin.max, defaultLabel, labels));
	}

	private void generateTypeInsn(TypeInsnNode tin, List<ASMInstruction> asmInstructionList) {
	
		asmInstructionList.add(ASMInstruction.generateTypeInsn(tin.getOpcode(), tin.desc));
	}

	/**
	 * Slots that hold template arguments are not copied. They are replaced by a constant the
	 * transformer supplies for that argument. Every other slot is moved into a temporary local
	 * taken from the template class pool.
	 */
	private void generateVarInsn(VarInsnNode vin, List<ASMInstruction> asmInstructionList) {
	
		Type type = null;
	
		int argNum = getArgNumber(vin.var);
		if (argNum < 0) { 
			
			switch (vin.getOpcode()) {
				
				case Opcodes.ALOAD:
				case Opcodes.ASTORE:
				case Opcodes.RET:
					type = OBJ_TYPE;
					break;
					
				case Opcodes.DLOAD:
				case Opcodes.DSTORE:
					type = Type.DOUBLE_TYPE;
					break;
					
				case Opcodes.FLOAD:
				case Opcodes.FSTORE:
					type = Type.FLOAT_TYPE;
					break;
					
				case Opcodes.ILOAD:
				case Opcodes.ISTORE:
					type = Type.INT_TYPE;
					break;
					
				case Opcodes.LLOAD:
				case Opcodes.LSTORE:
					type = Type.LONG_TYPE;
					break;
					
				default:
					break;
			}
			
			// Opcodes not listed above keep their original slot number, because no type is known
			// to allocate a pool slot with.
			int locVarNum = type != null ? getAssignedLocalVar(vin.var, type) : vin.var;
			asmInstructionList.add(ASMInstruction.generateVarInsn(vin.getOpcode(), locVarNum));
			
		} else {
			Object argValue = inlineInterceptorTransformer.getArgumentValue(argNum, getNameOfMethodArgument(argNum), methodType, methodArgs[argNum]);
			
			// Any Number is narrowed to an int constant, so 3.7 becomes 3. A Boolean becomes 1 or
			// 0.
			if (argValue instanceof Number) {
				asmInstructionList.add(ASMInstruction.generateLdcInsn(((Number) argValue).intValue()));
			} else if (argValue instanceof Boolean) {
				asmInstructionList.add(ASMInstruction.generateLdcInsn(((Boolean) argValue).booleanValue() ? 1 : 0));
			} else if (argValue instanceof String) {
				asmInstructionList.add(ASMInstruction.generateLdcInsn(argValue));
			} else if (methodArgs[argNum].getSort() != Type.ARRAY && methodArgs[argNum].getSort() != Type.OBJECT) {
				asmInstructionList.add(ASMInstruction.generateSimpleInsn(Opcodes.ICONST_0));
			} else {
				asmInstructionList.add(ASMInstruction.generateSimpleInsn(Opcodes.ACONST_NULL));
			}
		}
	}

	/**
	 * Searches the debug local variable table by slot index. Returns null when the table is absent
	 * or has no entry for that slot.
	 */
	private String getNameOfMethodArgument(int argNum) {

		String returnValue = null;
		List<LocalVariableNode> listOfLocalVars = mn.localVariables;

		if (listOfLocalVars != null) {
			for (LocalVariableNode nextLocVar : listOfLocalVars) {

				if (nextLocVar.index == argNum) {
					returnValue = nextLocVar.name;
					break;
				}
			}
		}

		return returnValue;
	}

	/**
	 * The first use of an original slot reserves a pool slot of the given type. Later uses of the
	 * same original slot reuse that number whatever their opcode.
	 */
	private int getAssignedLocalVar(int originalLocVar, Type type) {

		LocalLocalVariable locVar = mapOfLocalVars.get(originalLocVar);

		int returnValue;
		if (locVar == null) {
			returnValue = templateClass.getTempLocVar(type);
			locVar = new LocalLocalVariable(originalLocVar, type);
			locVar.setAssignedLocVarNumber(returnValue);
			mapOfLocalVars.put(originalLocVar, locVar);
		} else {
			returnValue = locVar.getAssignedLocVarNumber();
		}

		return returnValue;
	}

	private void returnTempLocVars() {
	
		// Return the local variables that were allocated from the template.
		for (LocalLocalVariable nextLocVar : mapOfLocalVars.values()) {
			templateClass.returnLocVarToPool(nextLocVar.getAssignedLocVarNumber(), nextLocVar.getType());
		}
	}

	/**
	 * @param originalLabelNode
	 * @return - The appropriated label that the parameter labelNode was switched to.
	 */
	private Label getAssignedLabel(LabelNode originalLabelNode) {
		
		Label originalLabel = originalLabelNode.getLabel();
	
		LabelPlaceHolder lph = mapOfLabels.get(originalLabel);
	
		Label returnLabel;
		if (lph == null) {
			lph = new LabelPlaceHolder(originalLabel);
			returnLabel = new Label();
			lph.setNewLabel(returnLabel);
			mapOfLabels.put(originalLabel, lph);
		} else {
			returnLabel = lph.getNewLabel();
		}

		return returnLabel;
	}

	/**
	 * Maps a local variable slot of the template to the index of the template argument stored
	 * there, or -1 when the slot lies past the arguments. For example, a non-static template with
	 * arguments (long, int) keeps the long in slots 1-2 and the int in slot 3. Slot 3 gives
	 * argument 1, and slot 4 gives -1.
	 */
	private int getArgNumber(int locVarNum) {

		int argNumber = -1;

		// Walk the listOfArguments. Once we reach a locVarNumber >= the parameter, figure out what argument we are on.
		if (methodArgs.length > 0) {

			int argIdx = 0;

			// Walk the methodArgs (declared by this method) and compensate for non-static methods with the arg "this" that
			// is at local var index 0
			int curLocVar = (mn.access & Opcodes.ACC_STATIC) > 0 ? 0 : 1;
			// Each argument takes getSize() slots: 2 for long and double, 1 for the rest.
			while (curLocVar < locVarNum && argIdx < methodArgs.length) {
				curLocVar += methodArgs[argIdx++].getSize();
			}

			if (argIdx < methodArgs.length) {
				argNumber = argIdx;
			}
		}

		return argNumber;
	}

	boolean shouldInjectTryCatch() {

		// Only the exception exit method gets a try/catch injected.
		return (methodType == MethodType.exceptionMethodExit);
	}

}
