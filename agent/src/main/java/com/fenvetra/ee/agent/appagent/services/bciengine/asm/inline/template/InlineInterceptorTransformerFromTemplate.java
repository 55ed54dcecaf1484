/*
 * Chooses, for each instrumented method, between copying a template class's bytecode into the
 * method and emitting calls to the static InlineInterceptorDelegator. init makes that choice
 * through the InlineTemplateManager. When inlining, it loads the parsed template from a shared
 * cache and keeps a private clone; otherwise it registers an interceptor under the transformation
 * id. The later callbacks (entry and exit instructions, local variables, try/catch blocks) read
 * isInline and templateClass, so they depend on init having run first. A template that cannot be
 * read leaves templateClass null, and those callbacks then return null or empty results.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm.inline.template;

import com.fenvetra.asm.org.objectweb.asm.ClassReader;
import com.fenvetra.asm.org.objectweb.asm.Opcodes;
import com.fenvetra.asm.org.objectweb.asm.Type;
import com.fenvetra.asm.org.objectweb.asm.tree.ClassNode;
import com.fenvetra.ee.agent.appagent.AgentEntryPoint;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IInlineInterceptor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InlineInterceptorDelegator;
import com.fenvetra.ee.agent.appagent.services.bciengine.AInlineTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.TransformationInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm.IInlineStateVar;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm.MethodTransformer;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm.inline.AInlineInterceptorTransformer;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm.inline.ASMInstruction;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm.inline.ASMTryCatchBlock;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm.inline.InstructionList;
import com.fenvetra.ee.agent.appagent.services.bciengine.inline.template.InlineTemplateManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.log.BCTLoggerUtil;
import com.fenvetra.ee.agent.util.JarFileUtilities;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public abstract class InlineInterceptorTransformerFromTemplate extends AInlineInterceptorTransformer implements
		IInlineInterceptorTransformerFromTemplate
{

	/**
	 * JVM instructions name classes in internal form, with slashes in place of dots.
	 */
	private static final String INLINE_INTERCEPTOR_DELEGATOR_INTERNAL_CLASSNAME = InlineInterceptorDelegator.class
			.getName().replace('.', '/');

	/**
	 * Seven parameters: two ints, the receiver or null, class name, method name, parameter array,
	 * and one extra Object; generateNonInlineMethodEntryInstructions pushes exactly that sequence.
	 */
	private final static String SAFE_ON_METHOD_BEGIN_METHOD_DESC = Type.getMethodDescriptor(Type.VOID_TYPE, new Type[] {
			Type.INT_TYPE, Type.INT_TYPE, Type.getType(Object.class), Type.getType(String.class),
			Type.getType(String.class), Type.getType(Object[].class), Type.getType(Object.class) });

	/**
	 * Nine parameters: the seven entry parameters with a Throwable and the returned Object
	 * inserted before the trailing extra Object.
	 */
	private final static String SAFE_ON_METHOD_END_METHOD_DESC = Type.getMethodDescriptor(Type.VOID_TYPE, new Type[] {
			Type.INT_TYPE, Type.INT_TYPE, Type.getType(Object.class), Type.getType(String.class),
			Type.getType(String.class), Type.getType(Object[].class), Type.getType(Throwable.class),
			Type.getType(Object.class), Type.getType(Object.class) });

	private final String templateClassName;

	/**
	 * This transformer's own clone of the cached template; null when not inlining or when the
	 * template could not be read.
	 */
	private TemplateClass templateClass;

	protected boolean isInline;

	private IInlineInterceptor nonInlineInterceptor;

	/**
	 * Null means the interceptor is resolved through this class's own loader.
	 */
	private ClassLoader templateClassLoader;

	private final InlineTemplateManager inlineTemplateManager;

	protected InlineInterceptorTransformerFromTemplate(String className,
			AInlineTrackedMethodInterceptor inlineTrackedMethodInterceptor,
			InlineTemplateManager inlineTemplateManager)
	{
		this(className, inlineTrackedMethodInterceptor, null, inlineTemplateManager);
	}

	protected InlineInterceptorTransformerFromTemplate(String className,
			AInlineTrackedMethodInterceptor inlineTrackedMethodInterceptor, ClassLoader templateClassLoader,
			InlineTemplateManager inlineTemplateManager)
	{
		super(inlineTrackedMethodInterceptor);
		this.templateClassName = className;
		this.templateClassLoader = templateClassLoader;
		this.inlineTemplateManager = inlineTemplateManager;
	}

	/**
	 * The inline decision is made once per init call, and every later callback branches on
	 * isInline.
	 */
	@Override
	public void init(String className, String methodName, String methodDescriptor, int access,
			MethodTransformer methodTransformer, TransformationInfo tranformationInfo)
	{
		super.init(className, methodName, methodDescriptor, access, methodTransformer, tranformationInfo);
		if (shouldInline(tranformationInfo))
		{
			setTemplateClass();
			isInline = true;
		}
		else
		{
			setupNonInlineInterceptor();
			isInline = false;
		}
	}

	/**
	 * Only the instrumented class name is passed to the manager; the TransformationInfo argument
	 * is not consulted here.
	 */
	protected boolean shouldInline(TransformationInfo tranformationInfo)
	{
		return inlineTemplateManager.recordAndCheckShouldInline(this.className);
	}

	/**
	 * The cache holds one parsed TemplateClass per template name, shared across transformers, and
	 * a miss parses the class bytes.
	 */
	private void setTemplateClass()
	{
		TemplateClassCache cache = TemplateClassCache.getInstance();

		TemplateClass templateClass = cache.getTemplateClass(this.templateClassName);

		if (templateClass == null)
		{
			ClassNode cn = getClassNode();
			if (cn != null)
			{
				templateClass = new TemplateClass(cn);
				// another thread may have cached the same template first; use its instance
				TemplateClass dupTemplateClass = (TemplateClass) cache.putIfAbsent(templateClass, templateClass);
				if (dupTemplateClass != null)
				{
					templateClass = dupTemplateClass;
				}
			}
		}

		// The shared instance is never handed out directly: each transformer works on a clone, so
		// per-method state set later (such as local slot numbers) stays separate.
		if (templateClass != null)
		{
			this.templateClass = templateClass.clone();
		}
	}

	/**
	 * A null templateClassLoader falls back to the loader of the concrete transformer class.
	 */
	private void setupNonInlineInterceptor()
	{
		nonInlineInterceptor = inlineTemplateManager.getInterceptor(this.templateClassName,
				templateClassLoader != null ? templateClassLoader : getClass().getClassLoader());

		if (interceptor != null)
		{
			InlineInterceptorDelegator.registerInterceptor(ti.getTransformationId(), nonInlineInterceptor);
		}
	}

	/**
	 * Reads the template's .class bytes as a resource, without stack map frames. Any Throwable is
	 * logged and turned into a null result; a missing resource yields a null stream, which
	 * ClassReader rejects with an IOException.
	 */
	private ClassNode getClassNode()
	{
		ClassNode cn = null;
		try
		{
			ClassLoader myClassLoader = getClass().getClassLoader();
			String resourceName = this.templateClassName.replace('.', '/') + ".class";
			// A null class loader means this class came from the bootstrap loader, which offers no
			// resource lookup here, so the jars the agent added to the boot class path are
			// searched instead.
			InputStream is = (myClassLoader != null) ? myClassLoader.getResourceAsStream(resourceName)
					: getResourceFromBootstrapClassLoader(resourceName);
			ClassReader cr = new ClassReader(is);
			cn = new ClassNode();
			cr.accept(cn, ClassReader.SKIP_FRAMES);
		}
		catch (Throwable t)
		{
			BCTLoggerUtil.printStackTrace(t);
			cn = null;
		}

		return cn;
	}

	/**
	 * Returns null when no boot class path libraries are recorded, which makes the ClassReader in
	 * getClassNode fail.
	 */
	private static InputStream getResourceFromBootstrapClassLoader(String resourceName)
	{
		InputStream returnInputStream = null;
		List<URL> urlList = AgentEntryPoint.getLibrariesAddedToBootClassPath();
		if (urlList != null)
		{
			returnInputStream = JarFileUtilities.getInputStreamFromURLCollection(resourceName, urlList, null);
		}

		return returnInputStream;
	}

	/**
	 * Returns the template's entry code when inlining, delegator call code when an interceptor
	 * exists, and null otherwise.
	 */
	@Override
	protected InstructionList getMethodEntryInstructions()
	{
		if (isInline)
		{
			if (templateClass != null)
			{
				return templateClass.getMethodEntryInstructions(this);
			}
			else
			{
				return null;
			}
		}
		else if (interceptor != null)
		{
			return generateNonInlineMethodEntryInstructions();
		}
		else
		{
			return null;
		}

	}

	/**
	 * Same three cases as entry; opcode is the instruction that leaves the method (a return or
	 * ATHROW), passed on so the exit code can tell which.
	 */
	@Override
	protected InstructionList getMethodExitInstructions(int opcode)
	{
		if (isInline)
		{
			if (templateClass != null)
			{
				return templateClass.getMethodExitInstructions(this, opcode);
			}
			else
			{
				return null;
			}
		}
		else if (interceptor != null)
		{
			return generateNonInlineMethodExitInstructions(opcode);
		}
		else
		{
			return null;
		}
	}

	/**
	 * Returns an empty array rather than null when nothing is inlined, so callers can iterate
	 * without a check.
	 */
	@Override
	public IInlineStateVar[] getLocalVarsToInitialize()
	{
		if (isInline && (templateClass != null))
		{
			return templateClass.getLocalVarsToInitialize(this);
		}
		else
		{
			return new IInlineStateVar[0];
		}
	}

	@Override
	public void localVariablesDefined(int[] locVarIndexes)
	{
		if (isInline && (templateClass != null))
		{
			templateClass.localVariablesDefined(locVarIndexes);
		}
	}

	/**
	 * Each template try/catch block is replayed onto the method transformer mt.
	 */
	@Override
	public void defineTryCatchBlocks()
	{
		if (isInline && (templateClass != null))
		{
			ASMTryCatchBlock[] tryCatchBlocks = templateClass.getTryCatchBlocks(this);
			if (tryCatchBlocks != null)
			{
				for (ASMTryCatchBlock nextTryCatch : tryCatchBlocks)
				{
					nextTryCatch.visit(mt);
				}
			}
		}
	}

	@Override
	public void defineFinallyTryCatchBlocks()
	{
		if (isInline && (templateClass != null))
		{
			ASMTryCatchBlock[] tryCatchBlocks = templateClass.getFinallyTryCatchBlocks(this);
			if (tryCatchBlocks != null)
			{
				for (ASMTryCatchBlock nextTryCatch : tryCatchBlocks)
				{
					nextTryCatch.visit(mt);
				}
			}
		}
	}

	/**
	 * These three flags steer the delegator call generators: no parameter array is passed (a null
	 * is pushed), while the thrown exception and the returned object are passed.
	 */
	@Override
	public boolean isParamArrayRequired()
	{
		return false;
	}

	@Override
	public boolean isThrownExceptionRequired()
	{
		return true;
	}

	@Override
	public boolean isReturnedObjectRequired()
	{
		return true;
	}

	/**
	 * Supplies no value for any template argument at this level.
	 */
	@Override
	public Object getArgumentValue(int argNum, String argName, TemplateMethod.MethodType methodType, Type argType)
	{
		return null;
	}

	/**
	 * Example for a static method: LDC fastInterceptorId, LDC transformationId, ACONST_NULL (no
	 * receiver), LDC className, LDC methodName, ACONST_NULL (parameter array off), then
	 * ACONST_NULL from the default extra-argument hook, and finally INVOKESTATIC
	 * safeOnMethodBegin. That is seven values for seven parameters.
	 */
	private InstructionList generateNonInlineMethodEntryInstructions()
	{
		List<ASMInstruction> listOfInstructions = new ArrayList<ASMInstruction>();
		listOfInstructions.add(ASMInstruction.generateLdcInsn(ti.getFastInterceptorId()));
		listOfInstructions.add(ASMInstruction.generateLdcInsn(ti.getTransformationId()));
		// ACC_STATIC is a single positive bit, so a nonzero masked value means static; instance
		// methods load this from slot 0 instead.
		if ((access & Opcodes.ACC_STATIC) > 0)
		{
			listOfInstructions.add(ASMInstruction.generateSimpleInsn(Opcodes.ACONST_NULL));
		}
		else
		{
			listOfInstructions.add(ASMInstruction.generateVarInsn(Opcodes.ALOAD, Integer.valueOf(0)));
		}
		listOfInstructions.add(ASMInstruction.generateLdcInsn(className));
		listOfInstructions.add(ASMInstruction.generateLdcInsn(methodName));
		if (isParamArrayRequired())
		{
			listOfInstructions.add(ASMInstruction.generateVarInsn(Opcodes.ALOAD,
					Integer.valueOf(mt.getParmsArrayLocVar())));
		}
		else
		{
			listOfInstructions.add(ASMInstruction.generateSimpleInsn(Opcodes.ACONST_NULL));
		}

		generateAdditionalArgumentInstructions(listOfInstructions);

		listOfInstructions.add(ASMInstruction.generateMethodInsn(Opcodes.INVOKESTATIC,
				INLINE_INTERCEPTOR_DELEGATOR_INTERNAL_CLASSNAME, "safeOnMethodBegin",
				SAFE_ON_METHOD_BEGIN_METHOD_DESC));

		ASMInstruction[] instArray = listOfInstructions.toArray(new ASMInstruction[listOfInstructions.size()]);
		return new InstructionList(instArray, null, this);
	}

	/**
	 * Pushes the same first six values as entry. On ATHROW it then pushes the saved thrown object
	 * and a null return value; on a normal return it pushes a null Throwable and the saved
	 * returned object. With the extra argument and the call, the delegator receives nine values.
	 */
	private InstructionList generateNonInlineMethodExitInstructions(int opcode)
	{
		List<ASMInstruction> listOfInstructions = new ArrayList<ASMInstruction>();
		listOfInstructions.add(ASMInstruction.generateLdcInsn(ti.getFastInterceptorId()));
		listOfInstructions.add(ASMInstruction.generateLdcInsn(ti.getTransformationId()));
		if ((access & Opcodes.ACC_STATIC) > 0)
		{
			listOfInstructions.add(ASMInstruction.generateSimpleInsn(Opcodes.ACONST_NULL));
		}
		else
		{
			listOfInstructions.add(ASMInstruction.generateVarInsn(Opcodes.ALOAD, Integer.valueOf(0)));
		}
		listOfInstructions.add(ASMInstruction.generateLdcInsn(className));
		listOfInstructions.add(ASMInstruction.generateLdcInsn(methodName));
		if (isParamArrayRequired())
		{
			listOfInstructions.add(ASMInstruction.generateVarInsn(Opcodes.ALOAD,
					Integer.valueOf(mt.getParmsArrayLocVar())));
		}
		else
		{
			listOfInstructions.add(ASMInstruction.generateSimpleInsn(Opcodes.ACONST_NULL));
		}
		// The two branches below are mutually exclusive on opcode, so exactly one of the throwable
		// and returned-object slots carries a real value.
		if ((opcode == Opcodes.ATHROW) && isThrownExceptionRequired())
		{
			listOfInstructions.add(ASMInstruction.generateVarInsn(Opcodes.ALOAD,
					Integer.valueOf(getThrownObjectVar())));
		}
		else
		{
			listOfInstructions.add(ASMInstruction.generateSimpleInsn(Opcodes.ACONST_NULL));
		}
		if ((opcode != Opcodes.ATHROW) && isReturnedObjectRequired())
		{
			listOfInstructions.add(ASMInstruction.generateVarInsn(Opcodes.ALOAD,
					Integer.valueOf(getReturnedObjectVar())));
		}
		else
		{
			listOfInstructions.add(ASMInstruction.generateSimpleInsn(Opcodes.ACONST_NULL));
		}

		generateAdditionalArgumentInstructions(listOfInstructions);

		listOfInstructions.add(ASMInstruction.generateMethodInsn(Opcodes.INVOKESTATIC,
				INLINE_INTERCEPTOR_DELEGATOR_INTERNAL_CLASSNAME, "safeOnMethodEnd", SAFE_ON_METHOD_END_METHOD_DESC));

		ASMInstruction[] instArray = listOfInstructions.toArray(new ASMInstruction[listOfInstructions.size()]);
		return new InstructionList(instArray, null, this);
	}

	/**
	 * Fills the final Object parameter of both delegator descriptors; an override must push
	 * exactly one reference, or the stack no longer matches the fixed descriptors.
	 */
	protected void generateAdditionalArgumentInstructions(List<ASMInstruction> listOfInstructions)
	{
		listOfInstructions.add(ASMInstruction.generateSimpleInsn(Opcodes.ACONST_NULL));
	}

	@Override
	public boolean needsToSaveMethodReturnValue()
	{
		return true;
	}

	@Override
	public boolean needToPreInitializeGlobalLocal(String varName)
	{
		return true;
	}

	@Override
	public boolean shouldInjectTryCatch()
	{
		// With no template loaded, no try/catch is injected.
		return templateClass != null ? templateClass.shouldInjectTryCatch() : false;
	}
}
