package com.fenvetra.ee.agent.appagent.services.bciengine.asm;

import com.fenvetra.asm.org.objectweb.asm.AnnotationVisitor;
import com.fenvetra.asm.org.objectweb.asm.Label;
import com.fenvetra.asm.org.objectweb.asm.MethodVisitor;
import com.fenvetra.asm.org.objectweb.asm.Opcodes;
import com.fenvetra.asm.org.objectweb.asm.Type;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastMethodInterceptorDelegatorBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IMethodInterceptorDelegator;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodInterceptorDelegatorBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.AInlineTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.IMethodAnalyzer;
import com.fenvetra.ee.agent.appagent.services.bciengine.IMethodInfoListener;
import com.fenvetra.ee.agent.appagent.services.bciengine.TransformationInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.TransformationRuleEngine;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm.inline.AInlineInterceptorTransformer;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm.inline.IInlineInterceptorTransformer;
import com.fenvetra.ee.agent.appagent.services.bciengine.inline.IInlineTransformer;
import com.fenvetra.ee.agent.appagent.services.bciengine.log.BCTLoggerUtil;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.AnnotationInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.MethodInfo;
import com.fenvetra.ee.agent.util.log4j.ADLevel;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * An instance handles one method: the name, descriptor and access it is built with feed a single
 * rule check in visitCode, and the mMatched flag set there decides what every later hook does.
 */
public final class MethodTransformer extends MethodCodeTransformer
		implements IMethodInfoListener
{

	private static final Type Type_MethodExecutionEnvironment = Type.getType(MethodExecutionEnvironment.class);
	private static final Type Type_MethodInterceptorDelegator_Intf = Type.getType(IMethodInterceptorDelegator.class);
	private static final Type Type_Object = Type.getType(Object.class);
	private static final Type Type_ObjectArray = Type.getType(Object[].class);

	private static final Type Type_Throwable = Type.getType(Throwable.class);

	/**
	 * Internal (slash-separated) names used as owners of the emitted NEW, INVOKE and ANEWARRAY
	 * instructions.
	 */
	private static final String InternalName_MethodExecutionEnvironment = Type
			.getInternalName(MethodExecutionEnvironment.class);
	private static final String InternalName_MethodInterceptorDelegator = Type
			.getInternalName(MethodInterceptorDelegatorBoot.class);
	private static final String InternalName_MethodInterceptorDelegator_Intf = Type
			.getInternalName(IMethodInterceptorDelegator.class);
	private static final String InternalName_FastMethodInterceptorDelegator = Type
			.getInternalName(FastMethodInterceptorDelegatorBoot.class);
	private static final String InternalName_Object = Type.getInternalName(Object.class);
	private static final String InternalName_Integer = Type.getInternalName(Integer.class);
	private static final String InternalName_Float = Type.getInternalName(Float.class);
	private static final String InternalName_Long = Type.getInternalName(Long.class);
	private static final String InternalName_Double = Type.getInternalName(Double.class);
	private static final String InternalName_Boolean = Type.getInternalName(Boolean.class);
	private static final String InternalName_Byte = Type.getInternalName(Byte.class);
	private static final String InternalName_Char = Type.getInternalName(Character.class);
	private static final String InternalName_Short = Type.getInternalName(Short.class);
	private static final String InternalName_String = Type.getInternalName(String.class);

	/**
	 * Descriptors of the static valueOf boxing methods used by callValueOf;
	 * MethodDesc_IntegerValueOf, for example, is (I)Ljava/lang/Integer;.
	 */
	private static final String MethodDesc_IntegerValueOf = Type.getMethodDescriptor(Type.getType(Integer.class),
			new Type[]
					{Type.INT_TYPE});
	private static final String MethodDesc_LongValueOf = Type.getMethodDescriptor(Type.getType(Long.class), new Type[]
	{ Type.LONG_TYPE });
	private static final String MethodDesc_FloatValueOf = Type.getMethodDescriptor(Type.getType(Float.class), new Type[]
	{ Type.FLOAT_TYPE });
	private static final String MethodDesc_DoubleValueOf = Type.getMethodDescriptor(Type.getType(Double.class),
			new Type[]
					{Type.DOUBLE_TYPE});
	private static final String MethodDesc_BooleanValueOf = Type.getMethodDescriptor(Type.getType(Boolean.class),
			new Type[]
					{Type.BOOLEAN_TYPE});
	private static final String MethodDesc_ByteValueOf = Type.getMethodDescriptor(Type.getType(Byte.class), new Type[]
	{ Type.BYTE_TYPE });
	private static final String MethodDesc_CharValueOf = Type.getMethodDescriptor(Type.getType(Character.class),
			new Type[]
					{Type.CHAR_TYPE});
	private static final String MethodDesc_ShortValueOf = Type.getMethodDescriptor(Type.getType(Short.class),
			new Type[]
					{Type.SHORT_TYPE});

	/**
	 * The regular delegator's begin and end callbacks take only the execution environment, which
	 * already carries this, the names, the parameters, the return value and the thrown exception.
	 */
	private static final String MethodDesc_MethodInterceptorDelegatorSafeOnMethodBegin = Type.getMethodDescriptor(
			Type.VOID_TYPE,
			new Type[]
					{Type_MethodExecutionEnvironment});

	/**
	 * Argument order matches the push order in insertMethodInterceptorDelegatorOnMethodBeginFast:
	 * fast interceptor id, transformation id, this or null, dotted class name, method name,
	 * parameter array or null; the returned Object is kept as that interceptor's state.
	 */
	private static final String MethodDesc_FastMethodInterceptorDelegatorSafeOnMethodBegin = Type.getMethodDescriptor(
			Type.getType(Object.class),
			new Type[]
					{Type.INT_TYPE, Type.INT_TYPE, Type.getType(Object.class), Type.getType(String.class),
							Type.getType(String.class), Type.getType(Object[].class)});

	private static final String MethodDesc_MethodInterceptorDelegatorSafeOnMethodEndNormal = Type.getMethodDescriptor(
			Type.VOID_TYPE,
			new Type[]
					{Type_MethodExecutionEnvironment});
	private static final String MethodDesc_MethodInterceptorDelegatorSafeOnMethodEndException = Type.getMethodDescriptor(
			Type.VOID_TYPE,
			new Type[]
					{Type_MethodExecutionEnvironment});

	/**
	 * The fast end callbacks take the begin arguments plus the state object that begin returned
	 * and a final value, which is the boxed return value on the normal path.
	 */
	private static final String MethodDesc_FastMethodInterceptorDelegatorSafeOnMethodEndNormal = Type
			.getMethodDescriptor(
					Type.VOID_TYPE,
					new Type[]
							{Type.INT_TYPE, Type.INT_TYPE, Type.getType(Object.class), Type.getType(String.class),
									Type.getType(String.class), Type.getType(Object[].class),
									Type.getType(Object.class), Type.getType(Object.class)});
	/**
	 * The exception variant passes the Throwable held in mThrownExceptionVar as its last argument
	 * instead of a return value.
	 */
	private static final String MethodDesc_FastMethodInterceptorDelegatorSafeOnMethodEndException = Type
			.getMethodDescriptor(
					Type.VOID_TYPE,
					new Type[]
							{Type.INT_TYPE, Type.INT_TYPE, Type.getType(Object.class), Type.getType(String.class),
									Type.getType(String.class), Type.getType(Object[].class),
									Type.getType(Object.class), Type.getType(Throwable.class)});

	private static final String MethodDesc_MethodExecutionEnvironmentSetThrownException = Type.getMethodDescriptor(
			Type.VOID_TYPE,
			new Type[]
					{Type.getType(Throwable.class)});

	private static final String MethodDesc_MethodExecutionEnvironmentSetReturnValue = Type.getMethodDescriptor(
			Type.VOID_TYPE,
			new Type[]
					{Type.getType(Object.class)});

	/**
	 * Constructor arguments for the environment: this or null, dotted class name, method name and
	 * the boxed parameter array.
	 */
	private static final String ConstructorDesc_MethodExecutionEnvironment = Type.getMethodDescriptor(Type.VOID_TYPE,
			new Type[]
					{Type.getType(Object.class), Type.getType(String.class), Type.getType(String.class),
							Type.getType(Object[].class)});

	private static final String ConstructorDesc_MethodInterceptorDelegator = Type.getMethodDescriptor(Type.VOID_TYPE,
			new Type[]
					{Type.getType(String[].class), Type.getType(int[].class)});

	/**
	 * Descriptor of the static factory createMethodDelegatorInterceptor, which takes interceptor
	 * class names and transformation ids and returns the delegator interface.
	 */
	private static final String createDesc_MethodInterceptorDelegator = Type.getMethodDescriptor(
			Type.getType(IMethodInterceptorDelegator.class),
			new Type[]
					{Type.getType(String[].class), Type.getType(int[].class)});

	private static final String constructor = "<init>";

	/**
	 * Shared sentinel that is seeded into both currentLabels and reachableLabels, so that code
	 * entered by falling in from the start of the method counts as reachable without having a real
	 * label.
	 */
	private static final Label DUMMY_LABEL = new Label();

	/**
	 * Regular (delegator-based) interceptors; it stays null until visitCode finds a match, so the
	 * hooks read it only when mMatched is set.
	 */
	private TransformationInfo[] mInterceptors;
	private final String mClassName;
	private String mClassNameWithDotAsSeparator;
	private final String mName;

	private final Type[] mMethodArgumentTypes;

	private final Type mReturnType;
	private final boolean mIsStatic;
	private final boolean mIsConstructor;
	/**
	 * Local slot of the delegator; visitCode sets it to -1 so that the first injection allocates
	 * it, and constructors allocate it earlier in initSlowVars.
	 */
	private int mInterceptorDelegatorVar;

	/**
	 * Local slot of the execution environment, with the same -1 convention as
	 * mInterceptorDelegatorVar.
	 */
	private int mEnvVar;
	private int mParamsArrayVar;

	/**
	 * One local per fast interceptor, indexed like mFastInterceptors, holding the Object its begin
	 * call returned so that the end call can receive it.
	 */
	private int[] mFastInterceptorStateVars;
	/**
	 * A non-null array means the inline state locals are already allocated, which makes
	 * insertMethodInterceptorDelegatorOnMethodBeginInline skip allocation.
	 */
	private int[] mInlineInterceptorStateVars;

	/**
	 * Overwritten at each exit point, because captureReturnValueAndThrownException allocates a
	 * fresh local every time it runs.
	 */
	private int mThrownExceptionVar;

	/**
	 * Boxed return value, or null for void returns and throws; a fresh local is allocated at each
	 * exit point, and only when return values are captured.
	 */
	private int mReturnValVar;
	private final int mSaveReturnValueVar = -1;

	/**
	 * Start of the catch-all region; constructors place it in onMethodEnter and other methods
	 * place it right after visitCode.
	 */
	private final Label mStartFinally = new Label();

	/**
	 * End of the catch-all region and also its handler entry, both visited in visitMaxs.
	 */
	private final Label mEndFinally = new Label();

	private final List<AnnotationInfo> mAnnotations;

	private final int mAccess;

	private final String mDesc;

	private final String[] mExceptions;

	private final String mSignature;

	private final TransformationRuleEngine mRuleEngine;

	/**
	 * Rules that matched at class level, passed back to the rule engine for the final per-method
	 * decision.
	 */
	private final TransformationRule[] mMatchedRules;

	/**
	 * True when visitCode kept at least one interceptor; when it is false, each hook simply
	 * delegates to the superclass.
	 */
	private boolean mMatched;

	/**
	 * Makes the rule check in visitCode run at most once per instance.
	 */
	private boolean mCheckedMethodRules;

	private final ClassTransformer classTransformer;

	private TransformationInfo[] mFastInterceptors;
	/**
	 * Inline transformers whose init reported that the method must be modified; enter code runs
	 * them last-to-first and exit code runs them first-to-last.
	 */
	private IInlineInterceptorTransformer[] inlineInterceptors;
	/**
	 * Start, end and handler labels of the original try-catch entries, collected only for
	 * constructors and used by shouldSupressConstructorTryCatch.
	 */
	private final List<Label[]> tryCatchBlocks;
	/**
	 * Set when any kept interceptor needs the boxed parameters; every regular interceptor forces
	 * it on.
	 */
	private boolean mCaptureParams;
	/**
	 * Set when any kept interceptor needs the return value at exit; every regular interceptor
	 * forces it on.
	 */
	private boolean mCaptureReturnVal;
	/**
	 * Guards against emitting the entry code twice, and tells visitLabel whether the entry point
	 * has been passed yet.
	 */
	private boolean mSeenMethodEnter;
	/**
	 * Labels of a constructor visited before onMethodEnter; a try-catch starting at one of them
	 * blocks the try-finally.
	 */
	private final Set<Label> labelsPriorToMethodEnter;
	/**
	 * Index of the last instruction emitted, counting both original and injected ones; -1 before
	 * the first.
	 */
	private int currentInsnNum = -1;
	/**
	 * Nesting depth of startInjection calls; only the outermost pair reports a range.
	 */
	private int startInjectionCount;
	private int firstInjectedInsn = -1;
	private final boolean forceCompute;
	private boolean objectClassConstructor;

	private IMethodAnalyzer methodAnalyzer;
	/**
	 * Local slot that holds a copy of this in constructors with fast interceptors; 0 means none
	 * was allocated, so the end callbacks fall back to slot 0.
	 */
	private int saveLocVarForThisArgument;

	/**
	 * Running estimate of the code length in bytes, including injected code, checked against
	 * MAX_METHOD_SIZE in visitMaxs.
	 */
	private int sizeOfMethodInBytes;
	/**
	 * 65535 is the JVM limit on a method's code length; setMaxMethodSize can replace it for all
	 * instances.
	 */
	private static int MAX_METHOD_SIZE = 65535;
	private final boolean traceEnabledForMethod;
	/**
	 * Labels seen since the last instruction after which control cannot fall through; an empty
	 * list means the current position can only be entered through a label that has not yet
	 * appeared.
	 */
	private List<Label> currentLabels;
	/**
	 * Labels that some jump, switch or exception handler targets, plus the sentinel; filled over
	 * the whole method and read in visitMaxs.
	 */
	private Set<Label> reachableLabels;
	/**
	 * For each ATHROW preceded by at least one label, a snapshot of those labels; the ATHROW is
	 * reachable if any of them ends up in reachableLabels.
	 */
	private List<List<Label>> labelsPreceedingATHROWs;

	private static final Set<Integer> OPCODES_WITH_UNREACHABLE_NEXT_INSTRUCTIONS = createOpcodeSetWithUnreachableNextInstruction();

	/**
	 * Chooses what happens when an unreachable ATHROW is found: report it to the class
	 * transformer, throw, or ignore it; IGNORE also turns tracking off in visitCode.
	 */
	private final IBCIEngineService.UnreachableThrowableTestAction unReachableThrowableTest;

	/**
	 * Returns, GOTO and ATHROW never fall through to the next instruction, so after any of them
	 * the label tracking starts over.
	 */
	private static Set<Integer> createOpcodeSetWithUnreachableNextInstruction()
	{
		Set<Integer> returnSet = new HashSet<Integer>();
		returnSet.add(Opcodes.RETURN);
		returnSet.add(Opcodes.ARETURN);
		returnSet.add(Opcodes.IRETURN);
		returnSet.add(Opcodes.FRETURN);
		returnSet.add(Opcodes.DRETURN);
		returnSet.add(Opcodes.LRETURN);
		returnSet.add(Opcodes.ATHROW);
		returnSet.add(Opcodes.GOTO);
		return returnSet;
	}

	/**
	 * Records the method's shape and precomputes its argument and return types; rule matching
	 * waits for visitCode, because the annotations it needs arrive only through visitAnnotation
	 * before the code.
	 */
	protected MethodTransformer(ClassTransformer ct, MethodVisitor mv, int access, String name, String desc,
			String[] exceptions, String signature, String className, TransformationRuleEngine ruleEngine,
			TransformationRule[] matchedRules, boolean forceCompute, boolean traceEnabledForMethod,
			IBCIEngineService.UnreachableThrowableTestAction unReachableThrowableTest)
	{
		super(mv, access, className, name, desc, ruleEngine, matchedRules);

		mAccess = access;
		classTransformer = ct;

		mDesc = desc;
		mExceptions = exceptions;
		mName = name;
		mSignature = signature;
		this.forceCompute = forceCompute;
		this.traceEnabledForMethod = traceEnabledForMethod;
		this.unReachableThrowableTest = unReachableThrowableTest;

		// ACC_STATIC decides whether slot 0 holds this, which shifts the parameter slots and
		// selects ALOAD 0 or ACONST_NULL in the emitted calls.
		mIsStatic = ((access & Opcodes.ACC_STATIC) != 0);

		mClassName = className;
		if (className != null)
		{
			// Callbacks receive the class name in dotted form, e.g. java/util/List becomes
			// java.util.List.
			mClassNameWithDotAsSeparator = className.replace('/', '.');
		}
		mMethodArgumentTypes = Type.getArgumentTypes(desc);
		mReturnType = Type.getReturnType(desc);

		mAnnotations = new ArrayList<AnnotationInfo>();
		mRuleEngine = ruleEngine;
		mMatchedRules = matchedRules;
		mParamsArrayVar = -1;

		// For Object's own constructor the superclass's constructor flag is cleared, and
		// objectClassConstructor keeps the constructor-only local initialization in visitCode and
		// initFastStateVars from running.
		if ((className.equals("java/lang/Object"))
				&& ((name.equals("<init>"))))
		{
			resetConstructorFlagInASM();
			objectClassConstructor = true;
		}

		// Constructors differ in where the try region starts, in the labels they track and in
		// whether the try-finally may be suppressed.
		mIsConstructor = name.equals("<init>");

		tryCatchBlocks = new ArrayList<Label[]>();
		labelsPriorToMethodEnter = new HashSet<Label>();
	}

	/**
	 * Boxes every argument into a new Object[] stored in mParamsArrayVar; for a static (int, long,
	 * String) method it emits ILOAD 0 with Integer.valueOf, LLOAD 1 with Long.valueOf, then ALOAD
	 * 3, because long and double occupy two slots.
	 */
	private void captureParamsArray()
	{
		if (!mCaptureParams)
		{
			return;
		}
		startInjection();
		_visitIntInsn(mMethodArgumentTypes.length);
		injectTypeInsn(Opcodes.ANEWARRAY, InternalName_Object);

		// Slot 0 holds this in instance methods, so the arguments start at slot 1 there and at
		// slot 0 in static methods.
		int varPos = mIsStatic ? 0 : 1;

		for (int i = 0; i < mMethodArgumentTypes.length; i++)
		{
			injectInsn(Opcodes.DUP);
			_visitIntInsn(i);

			// boolean, byte, char and short are loaded with ILOAD like int, and callValueOf then
			// boxes each one into its own wrapper type.
			if (mMethodArgumentTypes[i].equals(Type.INT_TYPE))
			{
				injectVarInsn(Opcodes.ILOAD, varPos);
				varPos += 1;
				callValueOf(mMethodArgumentTypes[i]);
			}
			else if (mMethodArgumentTypes[i].equals(Type.LONG_TYPE))
			{
				injectVarInsn(Opcodes.LLOAD, varPos);
				varPos += 2;
				callValueOf(mMethodArgumentTypes[i]);
			}
			else if (mMethodArgumentTypes[i].equals(Type.FLOAT_TYPE))
			{
				injectVarInsn(Opcodes.FLOAD, varPos);
				varPos += 1;
				callValueOf(mMethodArgumentTypes[i]);
			}
			else if (mMethodArgumentTypes[i].equals(Type.DOUBLE_TYPE))
			{
				injectVarInsn(Opcodes.DLOAD, varPos);
				varPos += 2;
				callValueOf(mMethodArgumentTypes[i]);
			}
			else if (mMethodArgumentTypes[i].equals(Type.BOOLEAN_TYPE))
			{
				injectVarInsn(Opcodes.ILOAD, varPos);
				varPos += 1;
				callValueOf(mMethodArgumentTypes[i]);
			}
			else if (mMethodArgumentTypes[i].equals(Type.BYTE_TYPE))
			{
				injectVarInsn(Opcodes.ILOAD, varPos);
				varPos += 1;
				callValueOf(mMethodArgumentTypes[i]);
			}
			else if (mMethodArgumentTypes[i].equals(Type.CHAR_TYPE))
			{
				injectVarInsn(Opcodes.ILOAD, varPos);
				varPos += 1;
				callValueOf(mMethodArgumentTypes[i]);
			}
			else if (mMethodArgumentTypes[i].equals(Type.SHORT_TYPE))
			{
				injectVarInsn(Opcodes.ILOAD, varPos);
				varPos += 1;
				callValueOf(mMethodArgumentTypes[i]);
			}
			else
			{
				// References and arrays are stored as they are, without boxing.
				injectVarInsn(Opcodes.ALOAD, varPos);
				varPos += 1;
			}
			injectInsn(Opcodes.AASTORE);
		}

		// Constructors may already have this slot from initFastStateVars, initInlineStateVars or
		// initSlowVars; in that case it is reused.
		if (mParamsArrayVar < 0)
		{
			mParamsArrayVar = newLocal(Type_ObjectArray);
		}
		// The next visitor in the chain is told which local holds the array, so its mid-method
		// code can read the parameters.
		if (mv instanceof SecondPassMethodTransformer)
		{
			((SecondPassMethodTransformer) mv).setParamArrayIndex(mParamsArrayVar);
		}
		injectVarInsn(Opcodes.ASTORE, mParamsArrayVar);

		endInjection();
	}

	/**
	 * Builds new MethodExecutionEnvironment(this or null, class, method, params) and stores it in
	 * mEnvVar; it relies on captureParamsArray having filled mParamsArrayVar, which regular
	 * interceptors guarantee by forcing mCaptureParams.
	 */
	private void insertMethodExecutionEnvironmentConstructor()
	{
		startInjection();

		injectTypeInsn(Opcodes.NEW, InternalName_MethodExecutionEnvironment);
		injectInsn(Opcodes.DUP);

		if (!mIsStatic)
		{
			injectVarInsn(Opcodes.ALOAD, 0);
		}
		else
		{
			injectInsn(Opcodes.ACONST_NULL);
		}
		injectLdcInsn(mClassNameWithDotAsSeparator);
		injectLdcInsn(mName);
		injectVarInsn(Opcodes.ALOAD, mParamsArrayVar);
		injectMethodInsn(Opcodes.INVOKESPECIAL, InternalName_MethodExecutionEnvironment, constructor,
				ConstructorDesc_MethodExecutionEnvironment);

		// Allocate a local variable for the local execution environment
		// variable.
		if (mEnvVar == -1)
		{
			mEnvVar = newLocal(Type_MethodExecutionEnvironment);
		}

		injectVarInsn(Opcodes.ASTORE, mEnvVar);
		endInjection();
	}

	/**
	 * Pushes an int constant in the shortest form that is checked here: 5 gives ICONST_5, 100
	 * gives BIPUSH, 1000 gives SIPUSH and 100000 gives LDC.
	 */
	private void _visitIntInsn(int i)
	{
		startInjection();
		switch (i)
		{
			case -1:
				injectInsn(Opcodes.ICONST_M1);
				break;
			case 0:
				injectInsn(Opcodes.ICONST_0);
				break;
			case 1:
				injectInsn(Opcodes.ICONST_1);
				break;
			case 2:
				injectInsn(Opcodes.ICONST_2);
				break;
			case 3:
				injectInsn(Opcodes.ICONST_3);
				break;
			case 4:
				injectInsn(Opcodes.ICONST_4);
				break;
			case 5:
				injectInsn(Opcodes.ICONST_5);
				break;
			default:
				if (i < Byte.MAX_VALUE && i >= Byte.MIN_VALUE)
				{
					injectIntInsn(Opcodes.BIPUSH, i);
				}
				else if (i < Short.MAX_VALUE && i >= Short.MIN_VALUE)
				{
					injectIntInsn(Opcodes.SIPUSH, i);
				}
				else
				{
					injectLdcInsn(i);
				}
				break;
		}
		endInjection();
	}

	/**
	 * With interceptors [A, B, C] the emitted arrays are {C, B, A} and {id(C), id(B), id(A)},
	 * which are passed to createMethodDelegatorInterceptor, and the result is stored in
	 * mInterceptorDelegatorVar.
	 */
	private void insertMethodInterceptorDelegatorConstructor()
	{
		startInjection();
		// Create a string array containing the interceptor names. These are in
		// the
		// reverse order of execution. The "safe" method
		// (safeMethodBegin/End) of the first interceptor will be invoked first.
		_visitIntInsn(mInterceptors.length);
		injectTypeInsn(Opcodes.ANEWARRAY, InternalName_String);

		for (int i = 0; i < mInterceptors.length; i++)
		{
			injectInsn(Opcodes.DUP);
			_visitIntInsn(i);
			injectLdcInsn(mInterceptors[mInterceptors.length - 1 - i].getInterceptorClassName());
			injectInsn(Opcodes.AASTORE);
		}

		// Create an int array containing the transform ids.
		_visitIntInsn(mInterceptors.length);
		// NEWARRAY with T_INT creates an int[] of the length pushed just before it.
		injectIntInsn(Opcodes.NEWARRAY, Opcodes.T_INT);

		// Populate it.
		for (int i = 0; i < mInterceptors.length; i++)
		{
			injectInsn(Opcodes.DUP);
			_visitIntInsn(i);
			_visitIntInsn(mInterceptors[mInterceptors.length - 1 - i].getTransformationId());
			injectInsn(Opcodes.IASTORE);
		}

		injectMethodInsn(Opcodes.INVOKESTATIC, InternalName_MethodInterceptorDelegator,
				"createMethodDelegatorInterceptor", createDesc_MethodInterceptorDelegator);

		if (mInterceptorDelegatorVar < 0)
		{
			mInterceptorDelegatorVar = newLocal(Type_MethodInterceptorDelegator_Intf);
		}

		injectVarInsn(Opcodes.ASTORE, mInterceptorDelegatorVar);

		endInjection();
	}

	/**
	 * Calls delegator.safeOnMethodBegin(env); the delegator and environment locals must both be
	 * stored before this, which onMethodEnter ensures by calling the two constructors first.
	 */
	private void insertMethodInterceptorDelegatorOnMethodBegin()
	{
		startInjection();
		injectVarInsn(Opcodes.ALOAD, mInterceptorDelegatorVar);
		injectVarInsn(Opcodes.ALOAD, mEnvVar);
		injectMethodInsn(Opcodes.INVOKEINTERFACE, InternalName_MethodInterceptorDelegator_Intf,
				"safeOnMethodBegin", MethodDesc_MethodInterceptorDelegatorSafeOnMethodBegin);
		endInjection();
	}

	/**
	 * Boxes the primitive on top of the stack according to type; for object and array types no
	 * branch matches and nothing is emitted.
	 */
	private void callValueOf(Type type)
	{
		startInjection();		
		if (type.equals(Type.BYTE_TYPE))
		{
			injectMethodInsn(Opcodes.INVOKESTATIC, InternalName_Byte, "valueOf", MethodDesc_ByteValueOf);
		}
		else if (type.equals(Type.SHORT_TYPE))
		{
			injectMethodInsn(Opcodes.INVOKESTATIC, InternalName_Short, "valueOf", MethodDesc_ShortValueOf);
		}
		else if (type.equals(Type.CHAR_TYPE))
		{
			injectMethodInsn(Opcodes.INVOKESTATIC, InternalName_Char, "valueOf", MethodDesc_CharValueOf);
		}
		else if (type.equals(Type.BOOLEAN_TYPE))
		{
			injectMethodInsn(Opcodes.INVOKESTATIC, InternalName_Boolean, "valueOf", MethodDesc_BooleanValueOf);
		}
		else if (type.equals(Type.INT_TYPE))
		{
			injectMethodInsn(Opcodes.INVOKESTATIC, InternalName_Integer, "valueOf", MethodDesc_IntegerValueOf);
		}
		else if (type.equals(Type.LONG_TYPE))
		{
			injectMethodInsn(Opcodes.INVOKESTATIC, InternalName_Long, "valueOf", MethodDesc_LongValueOf);
		}
		else if (type.equals(Type.FLOAT_TYPE))
		{
			injectMethodInsn(Opcodes.INVOKESTATIC, InternalName_Float, "valueOf", MethodDesc_FloatValueOf);
		}
		else if (type.equals(Type.DOUBLE_TYPE))
		{
			injectMethodInsn(Opcodes.INVOKESTATIC, InternalName_Double, "valueOf", MethodDesc_DoubleValueOf);
		}
		endInjection();
	}

	/**
	 * Copies the captured thrown exception and return value into the environment, so the end
	 * callbacks can read them from it; both locals must already be set by
	 * captureReturnValueAndThrownException for the same exit.
	 */
	private void insertMethodExecutionEnvironmentSetReturnValue(int opCode)
	{
		startInjection();
		// Call environment.setThrownException(thrownExceptionVar)
		injectVarInsn(Opcodes.ALOAD, mEnvVar);
		injectVarInsn(Opcodes.ALOAD, mThrownExceptionVar);
		injectMethodInsn(Opcodes.INVOKEVIRTUAL, InternalName_MethodExecutionEnvironment, "setThrownException",
				MethodDesc_MethodExecutionEnvironmentSetThrownException);

		// Call environment.setReturnValue(returnValVar)
		injectVarInsn(Opcodes.ALOAD, mEnvVar);
		injectVarInsn(Opcodes.ALOAD, mReturnValVar);
		injectMethodInsn(Opcodes.INVOKEVIRTUAL, InternalName_MethodExecutionEnvironment, "setReturnValue",
				MethodDesc_MethodExecutionEnvironmentSetReturnValue);

		endInjection();
	}

	/**
	 * A normal return calls safeOnMethodEndNormal, and the ATHROW path emitted in visitMaxs calls
	 * safeOnMethodEndException.
	 */
	private void insertMethodInterceptorDelegatorOnMethodEnd(int opCode)
	{
		startInjection();

		injectVarInsn(Opcodes.ALOAD, mInterceptorDelegatorVar);
		injectVarInsn(Opcodes.ALOAD, mEnvVar);

		if (opCode != Opcodes.ATHROW)
		{
			injectMethodInsn(Opcodes.INVOKEINTERFACE, InternalName_MethodInterceptorDelegator_Intf,
					"safeOnMethodEndNormal", MethodDesc_MethodInterceptorDelegatorSafeOnMethodEndNormal);
		}
		else
		{
			// Otherwise use onMethodEndException
			injectMethodInsn(Opcodes.INVOKEINTERFACE, InternalName_MethodInterceptorDelegator_Intf,
					"safeOnMethodEndException", MethodDesc_MethodInterceptorDelegatorSafeOnMethodEndException);
		}
		endInjection();
	}

	/**
	 * Emits one static begin call per fast interceptor and stores each returned state object; for
	 * constructors the state locals already exist from initFastStateVars and are reused rather
	 * than allocated again.
	 */
	private void insertMethodInterceptorDelegatorOnMethodBeginFast()
	{
		boolean stateVarsAlreadyInitialized = false;
		if (mFastInterceptorStateVars != null)
		{
			stateVarsAlreadyInitialized = true;
		}
		else
		{
			mFastInterceptorStateVars = new int[mFastInterceptors.length];
		}

		startInjection();

		boolean savedThisObject = false;
		for (int i = 0; i < mFastInterceptors.length; i++)
		{
			// Iterates from the last interceptor to the first, while the end calls go first to
			// last, so with two interceptors the begin calls run for [1] and then [0], and the end
			// calls for [0] and then [1].
			int idx = (mFastInterceptors.length - 1) - i;
			IFastMethodInterceptor interceptorInstance = FastInterceptorClassRegistryBoot
					.getFastInterceptorInstance(mFastInterceptors[idx].getFastInterceptorId());
			injectLdcInsn(mFastInterceptors[idx].getFastInterceptorId());
			injectLdcInsn(mFastInterceptors[idx].getTransformationId());

			if (!mIsStatic)
			{
				injectVarInsn(Opcodes.ALOAD, 0);
				// In constructors that have a saved-this slot, the first interceptor's reference
				// to this is duplicated into that slot once, for the end callbacks to reload.
				if (saveLocVarForThisArgument > 0 && !savedThisObject)
				{
					injectInsn(Opcodes.DUP);
					injectVarInsn(Opcodes.ASTORE, saveLocVarForThisArgument);
					savedThisObject = true;
				}
			}
			else
			{
				injectInsn(Opcodes.ACONST_NULL);
			}
			injectLdcInsn(mClassNameWithDotAsSeparator);
			injectLdcInsn(mName);

			// The parameter array is passed only to interceptors that ask for it; the others
			// receive null.
			if (interceptorInstance.shouldPassParamsToOnMethodBegin())
			{
				injectVarInsn(Opcodes.ALOAD, mParamsArrayVar);
			}
			else
			{
				injectInsn(Opcodes.ACONST_NULL);
			}

			// The interceptor instance chooses between the begin entry point that skips the
			// reentrancy check and the one that performs it.
			if (interceptorInstance.skipReentrantCheck())
			{
				injectMethodInsn(Opcodes.INVOKESTATIC, InternalName_FastMethodInterceptorDelegator,
						"safeOnMethodBeginNoReentrantCheck",
						MethodDesc_FastMethodInterceptorDelegatorSafeOnMethodBegin);
			}
			else
			{
				injectMethodInsn(Opcodes.INVOKESTATIC, InternalName_FastMethodInterceptorDelegator,
						"safeOnMethodBegin", MethodDesc_FastMethodInterceptorDelegatorSafeOnMethodBegin);
			}

			if (!stateVarsAlreadyInitialized)
			{
				mFastInterceptorStateVars[idx] = newLocal(Type_Object);
			}
			injectVarInsn(Opcodes.ASTORE, mFastInterceptorStateVars[idx]);
		}

		endInjection();
	}

	/**
	 * Inline interceptors emit their own entry code; this method only allocates their locals
	 * (unless already done) and hands over the parameter array slot, walking last-to-first.
	 */
	private void insertMethodInterceptorDelegatorOnMethodBeginInline()
	{
		boolean stateVarsAlreadyInitialized = false;
		if (mInlineInterceptorStateVars != null)
		{
			stateVarsAlreadyInitialized = true;
		}
		else
		{
			mInlineInterceptorStateVars = new int[inlineInterceptors.length];
		}

		for (int i = 0; i < inlineInterceptors.length; i++)
		{
			int idx = (inlineInterceptors.length - 1) - i;

			if (!stateVarsAlreadyInitialized)
			{
				initInlineStateVarsFor(inlineInterceptors[idx]);
			}
			/*
			 * setParmArrayIndex() will cause the parameters to be marshalled
			 * into an array. If this is not required avoid setting this
			 * argument as there is a cost associated with the capturing of
			 * parameters.
			 */
			if (inlineInterceptors[idx].isParamArrayRequired())
			{
				inlineInterceptors[idx].setParmArrayIndex(mParamsArrayVar);
			}
			inlineInterceptors[idx].doMethodEnterInstrumentation();
		}
	}

	/**
	 * Constructors only: allocates every fast state local and the saved-this slot and sets each to
	 * null before any original instruction, so that onMethodEnter and the exit code find slots
	 * that already exist.
	 */
	private void initFastStateVars()
	{
		mFastInterceptorStateVars = new int[mFastInterceptors.length];
		startInjection();

		for (int i = 0; i < mFastInterceptors.length; i++)
		{
			int idx = (mFastInterceptors.length - 1) - i;
			FastInterceptorClassRegistryBoot.getFastInterceptorInstance(mFastInterceptors[idx]
					.getFastInterceptorId());
			mFastInterceptorStateVars[idx] = newLocal(Type_Object);
			injectInsn(Opcodes.ACONST_NULL);
			injectVarInsn(Opcodes.ASTORE, mFastInterceptorStateVars[idx]);
		}

		if (mName.equals("<init>") && !objectClassConstructor)
		{
			saveLocVarForThisArgument = newLocal(Type_Object);
			injectInsn(Opcodes.ACONST_NULL);
			injectVarInsn(Opcodes.ASTORE, saveLocVarForThisArgument);
		}

		// Pre-allocates the parameter array slot with null, so captureParamsArray reuses it
		// instead of allocating another.
		if (mCaptureParams && mParamsArrayVar < 0)
		{
			mParamsArrayVar = newLocal(Type_Object);
			injectInsn(Opcodes.ACONST_NULL);
			injectVarInsn(Opcodes.ASTORE, mParamsArrayVar);
		}

		endInjection();
	}

	/**
	 * Constructors only: allocates each inline interceptor's locals up front; filling the array
	 * with -1 makes it non-null, which stops onMethodEnter from allocating them a second time.
	 */
	private void initInlineStateVars()
	{
		mInlineInterceptorStateVars = new int[inlineInterceptors.length];
		boolean paramArrayRequired = false;

		for (int i = 0; i < inlineInterceptors.length; i++)
		{
			int idx = (inlineInterceptors.length - 1) - i;
			initInlineStateVarsFor(inlineInterceptors[idx]);
			mInlineInterceptorStateVars[idx] = -1;

			if (inlineInterceptors[idx].isParamArrayRequired())
			{
				paramArrayRequired = true;
			}
		}

		if (paramArrayRequired && mParamsArrayVar < 0)
		{
			startInjection();
			mParamsArrayVar = newLocal(Type_Object);
			injectInsn(Opcodes.ACONST_NULL);
			injectVarInsn(Opcodes.ASTORE, mParamsArrayVar);
			endInjection();
		}
	}

	/**
	 * Asks the transformer which locals it needs, allocates each one and returns the slot numbers
	 * in the same order; a null or empty request allocates nothing and sends no callback.
	 */
	private void initInlineStateVarsFor(IInlineInterceptorTransformer inlineInterceptor)
	{
		IInlineStateVar[] locVarTypesRequired = inlineInterceptor.getLocalVarsToInitialize();
		if (locVarTypesRequired != null && locVarTypesRequired.length > 0)
		{
			int[] locVarsAllocated = new int[locVarTypesRequired.length];
			for (int j = 0; j < locVarTypesRequired.length; j++)
			{
				locVarsAllocated[j] = allocateLocVarForInline(locVarTypesRequired[j]);
			}
			inlineInterceptor.localVariablesDefined(locVarsAllocated);
		}
	}

	/**
	 * Allocates one local of the requested type and, when initialization is requested, stores the
	 * type's zero value (null, 0, 0L, 0.0f or 0.0d) in it; other sorts are allocated but left
	 * unset.
	 */
	private int allocateLocVarForInline(IInlineStateVar type)
	{
		int iReturn = newLocal(type.getType());
		if (type.initializationRequired())
		{
			switch (type.getType().getSort())
			{
				case Type.ARRAY:
				case Type.OBJECT:
					injectInsn(Opcodes.ACONST_NULL);
					injectVarInsn(Opcodes.ASTORE, iReturn);
					break;
				case Type.BOOLEAN:
				case Type.BYTE:
				case Type.CHAR:
				case Type.SHORT:
				case Type.INT:
					injectInsn(Opcodes.ICONST_0);
					injectVarInsn(Opcodes.ISTORE, iReturn);
					break;
				case Type.DOUBLE:
					injectInsn(Opcodes.DCONST_0);
					injectVarInsn(Opcodes.DSTORE, iReturn);
					break;
				case Type.FLOAT:
					injectInsn(Opcodes.FCONST_0);
					injectVarInsn(Opcodes.FSTORE, iReturn);
					break;
				case Type.LONG:
					injectInsn(Opcodes.LCONST_0);
					injectVarInsn(Opcodes.LSTORE, iReturn);
					break;
				default:
					break;
			}
		}
		return iReturn;
	}

	/**
	 * Constructors with regular interceptors: allocates the environment and delegator locals and
	 * nulls them, which also stops the -1 checks from allocating them again later.
	 */
	private void initSlowVars()
	{
		startInjection();

		// Initialize the execution environment var with null.
		mEnvVar = newLocal(Type_MethodExecutionEnvironment);
		injectInsn(Opcodes.ACONST_NULL);
		injectVarInsn(Opcodes.ASTORE, mEnvVar);

		// Allocate space for the method interceptor delegator.
		mInterceptorDelegatorVar = newLocal(Type_MethodInterceptorDelegator_Intf);
		injectInsn(Opcodes.ACONST_NULL);
		injectVarInsn(Opcodes.ASTORE, mInterceptorDelegatorVar);

		if (mCaptureParams && mParamsArrayVar < 0)
		{
			mParamsArrayVar = newLocal(Type_Object);
			injectInsn(Opcodes.ACONST_NULL);
			injectVarInsn(Opcodes.ASTORE, mParamsArrayVar);
		}
		endInjection();
	}

	/**
	 * Runs with the returning value or the thrown exception on top of the stack and leaves that
	 * value in place for the following return or throw; it stores the Throwable or null, then
	 * optionally the boxed return value.
	 */
	private void captureReturnValueAndThrownException(int opCode)
	{
		startInjection();
		try
		{
			// Capture the value on the top of the stack into the
			// "thrown exception" variable. For normal (non-exception) execution
			// completion, the
			// value on the top of the stack will be null.
			if (opCode == Opcodes.ATHROW)
			{
				injectInsn(Opcodes.DUP);
			}
			else
			{
				injectInsn(Opcodes.ACONST_NULL);
			}

			// A new local is allocated at every exit point, so each return site reads its own pair
			// of locals.
			mThrownExceptionVar = newLocal(Type_Throwable);
			injectVarInsn(Opcodes.ASTORE, mThrownExceptionVar);

			// When no interceptor needs the return value, only the exception local is written and
			// mReturnValVar is left as it was.
			if (!mCaptureReturnVal)
			{
				return;
			}
			switch (opCode)
			{
				// IRETURN also serves boolean, byte, char and short methods, so boxing follows the
				// declared return type; a boolean method uses Boolean.valueOf.
				case Opcodes.IRETURN:
				case Opcodes.FRETURN:
					injectInsn(Opcodes.DUP);
					callValueOf(mReturnType);
					break;
				// A long or double takes two stack slots: for a long 5 the stack goes [5L], then
				// DUP2 [5L,5L], then Long.valueOf [5L,Long], and the ASTORE leaves [5L] for the
				// LRETURN.
				case Opcodes.LRETURN:
				case Opcodes.DRETURN:
					injectInsn(Opcodes.DUP2);
					callValueOf(mReturnType);
					break;
				case Opcodes.ARETURN:
					injectInsn(Opcodes.DUP);
					break;
				// Void returns and throws record a null return value.
				case Opcodes.RETURN:
					injectInsn(Opcodes.ACONST_NULL);
					break;
				case Opcodes.ATHROW:
					injectInsn(Opcodes.ACONST_NULL);
					break;
			}

			// Store the top of stack into the mReturnValVar.
			mReturnValVar = newLocal(Type_Object);
			injectVarInsn(Opcodes.ASTORE, mReturnValVar);
		}
		finally
		{
			endInjection();
		}
	}

	/**
	 * Any regular interceptor needs an exit callback; otherwise inline interceptors decide through
	 * shouldInjectTryCatch on the ATHROW path or through shouldCallOnMethodEnd on normal returns,
	 * and fast interceptors decide through shouldCallOnMethodEnd.
	 */
	private boolean doAnyInjectorsRequireExitCallback(int opcode)
	{
		boolean bReturn = false;

		if (mInterceptors != null && mInterceptors.length > 0)
		{
			bReturn = true;
		}
		else if (inlineInterceptors != null)
		{
			for (IInlineInterceptorTransformer nextInlineInterceptor : inlineInterceptors)
			{
				if (opcode == Opcodes.ATHROW)
				{
					bReturn = nextInlineInterceptor.shouldInjectTryCatch();
				}
				else
				{
					AInlineTrackedMethodInterceptor inlineInterceptorInstance = nextInlineInterceptor.getInlineTrackedMethodInterceptor();
					bReturn = inlineInterceptorInstance.shouldCallOnMethodEnd();
				}
				if (bReturn)
				{
					break;
				}
			}

		}
		// Fast interceptors are checked only while no earlier group has already produced true.
		if (!bReturn && mFastInterceptors != null)
		{
			for (TransformationInfo nextTransformInfo : mFastInterceptors)
			{
				IFastMethodInterceptor interceptorInstance = FastInterceptorClassRegistryBoot
						.getFastInterceptorInstance(nextTransformInfo.getFastInterceptorId());
				if (interceptorInstance.shouldCallOnMethodEnd())
				{
					bReturn = true;
					break;
				}
			}
		}
		return bReturn;
	}

	/**
	 * Emits the end call of each fast interceptor that wants one, first to last, passing the state
	 * its begin call returned and either the thrown exception or, if requested, the boxed return
	 * value.
	 */
	private void insertMethodInterceptorDelegatorOnMethodEndFast(int opCode)
	{
		startInjection();

		for (int idx = 0; idx < mFastInterceptors.length; idx++)
		{
			IFastMethodInterceptor interceptorInstance = FastInterceptorClassRegistryBoot
					.getFastInterceptorInstance(mFastInterceptors[idx].getFastInterceptorId());
			if (interceptorInstance.shouldCallOnMethodEnd())
			{
				injectLdcInsn(mFastInterceptors[idx].getFastInterceptorId());
				injectLdcInsn(mFastInterceptors[idx].getTransformationId());
				if (!mIsStatic)
				{
					// In constructors this is read back from the copy saved at entry when one
					// exists; otherwise it is read from slot 0.
					int locVarNum = (saveLocVarForThisArgument > 0) ? saveLocVarForThisArgument : 0;
					injectVarInsn(Opcodes.ALOAD, locVarNum);
				}
				else
				{
					injectInsn(Opcodes.ACONST_NULL);
				}

				injectLdcInsn(mClassNameWithDotAsSeparator);
				injectLdcInsn(mName);
				// This also checks that the parameter slot exists, passing null when it was never
				// allocated.
				if (interceptorInstance.shouldPassParamsToOnMethodBegin() && mParamsArrayVar >= 0)
				{
					injectVarInsn(Opcodes.ALOAD, mParamsArrayVar);
				}
				else
				{
					injectInsn(Opcodes.ACONST_NULL);
				}
				// The state local was written by the begin call for the same index.
				injectVarInsn(Opcodes.ALOAD, mFastInterceptorStateVars[idx]);
				if (opCode == Opcodes.ATHROW)
				{
					injectVarInsn(Opcodes.ALOAD, mThrownExceptionVar);
				}
				else
				{
					if (interceptorInstance.shouldPassReturnValueToOnMethodEnd())
					{
						injectVarInsn(Opcodes.ALOAD, mReturnValVar);
					}
					else
					{
						injectInsn(Opcodes.ACONST_NULL);
					}
				}

				if (interceptorInstance.skipReentrantCheck())
				{
					if (opCode != Opcodes.ATHROW)
					{
						injectMethodInsn(Opcodes.INVOKESTATIC, InternalName_FastMethodInterceptorDelegator,
								"safeOnMethodEndNoReentrantCheckNormal",
								MethodDesc_FastMethodInterceptorDelegatorSafeOnMethodEndNormal);
					}
					else
					{
						injectMethodInsn(Opcodes.INVOKESTATIC, InternalName_FastMethodInterceptorDelegator,
								"safeOnMethodEndNoReentrantCheckException",
								MethodDesc_FastMethodInterceptorDelegatorSafeOnMethodEndException);
					}
				}
				else
				{
					if (opCode != Opcodes.ATHROW)
					{
						injectMethodInsn(Opcodes.INVOKESTATIC, InternalName_FastMethodInterceptorDelegator,
								"safeOnMethodEndNormal", MethodDesc_FastMethodInterceptorDelegatorSafeOnMethodEndNormal);
					}
					else
					{
						injectMethodInsn(Opcodes.INVOKESTATIC, InternalName_FastMethodInterceptorDelegator,
								"safeOnMethodEndException",
								MethodDesc_FastMethodInterceptorDelegatorSafeOnMethodEndException);
					}
				}
			}
		}
		endInjection();
	}

	/**
	 * Gives each inline transformer that wants end handling the slots of the captured return value
	 * and exception, as it requests them, and then lets it emit its own exit code for this opcode.
	 */
	private void insertMethodInterceptorDelegatorOnMethodEndInline(int opCode)
	{
		for (int idx = 0; idx < inlineInterceptors.length; idx++)
		{
			AInlineTrackedMethodInterceptor inlineInterceptorInstance = inlineInterceptors[idx]
					.getInlineTrackedMethodInterceptor();
			if (inlineInterceptorInstance.shouldCallOnMethodEnd())
			{
				if (inlineInterceptors[idx].isReturnedObjectRequired())
				{
					inlineInterceptors[idx].setReturnedObjectIndex(mReturnValVar);
				}
				if (inlineInterceptors[idx].isThrownExceptionRequired())
				{
					inlineInterceptors[idx].setThrownExceptionIndex(mThrownExceptionVar);
				}
				inlineInterceptors[idx].doMethodExitInstrumentation(opCode);
			}
		}
	}

	/**
	 * Emits the entry instrumentation once for a matched method, in a fixed order: try label
	 * (constructors only), parameter array, regular interceptors, fast interceptors, then inline
	 * interceptors.
	 */
	@Override
	protected void onMethodEnter()
	{
		boolean notFirstEnter = mSeenMethodEnter;
		mSeenMethodEnter = true;
		if (mMatched)
		{
			// Don't add instrumentation twice.
			if (notFirstEnter)
			{
				BCTLoggerUtil.printlnWithPrefix(
						"Duplicate onMethodEnter for " + mName + mDesc + " is ignored",
						ADLevel.WARN);
				return;
			}

			startInjection();
			// In a constructor the try region starts here, not in visitCode, and the original
			// try-catch entries found before this point can suppress the try-finally.
			if (mIsConstructor)
			{
				// Add a label for the start of the try-finally block
				mv.visitLabel(mStartFinally);
			}
			// The parameter array must be stored first, because the environment constructor and
			// the fast and inline begin code read mParamsArrayVar.
			captureParamsArray(); // when mCaptureParams is false this method
									// does nothing
			if (mInterceptors.length > 0)
			{
				insertMethodExecutionEnvironmentConstructor();

				insertMethodInterceptorDelegatorConstructor();

				insertMethodInterceptorDelegatorOnMethodBegin();
			}
			if (mFastInterceptors.length > 0)
			{
				insertMethodInterceptorDelegatorOnMethodBeginFast();
			}
			if (inlineInterceptors.length > 0)
			{
				insertMethodInterceptorDelegatorOnMethodBeginInline();
			}
			endInjection();
		}
		else
		{
			super.onMethodEnter();
		}
	}

	/**
	 * Emits the end callbacks for one exit point: it captures the values first and then calls the
	 * inline, fast and regular interceptors in that order; it emits nothing when no interceptor
	 * needs an exit callback.
	 */
	private void onFinally(int opCode)
	{
		if (doAnyInjectorsRequireExitCallback(opCode))
		{
			startInjection();
			captureReturnValueAndThrownException(opCode);

			if (inlineInterceptors.length > 0)
			{
				insertMethodInterceptorDelegatorOnMethodEndInline(opCode);
			}
			if (mFastInterceptors.length > 0)
			{
				insertMethodInterceptorDelegatorOnMethodEndFast(opCode);
			}
			if (mInterceptors.length > 0)
			{

				insertMethodExecutionEnvironmentSetReturnValue(opCode);

				insertMethodInterceptorDelegatorOnMethodEnd(opCode);
			}
			endInjection();

		}
	}

	/**
	 * Only returns are handled here; the exception path is covered once by the catch-all handler
	 * in visitMaxs, which calls onFinally with ATHROW.
	 */
	@Override
	protected void onMethodExit(int opCode)
	{
		if (mMatched)
		{
			startInjection();
			if (opCode != Opcodes.ATHROW)
			{
				onFinally(opCode);
			}
			endInjection();
		}
		else
		{
			super.onMethodExit(opCode);
		}
	}

	/**
	 * Final step for a matched method: it handles unreachable ATHROWs, adds the try-catch blocks
	 * of the inline interceptors and the catch-all handler, checks the size estimate, and records
	 * that the method was modified.
	 */
	@Override
	public void visitMaxs(int maxStack, int maxLocals)
	{
		if (mMatched || this.isMatched())
		{
			// The action chosen in the constructor is applied to ATHROWs that were still
			// unreachable once every label target was known.
			if (areThereUnreachableATHROWs())
			{
				switch (unReachableThrowableTest)
				{
					case CORRECT:
						classTransformer.methodHasUnreachableInstructions(mName, mDesc);
						break;
					case EXCEPTION:
						throw new RuntimeException(String.format(
								"Unreachable ATHROW instruction found in class %s and method %s", mClassName, mName));
					case IGNORE:
					default:
				}
			}
			startInjection();
			// The inline blocks are registered before the catch-all entry, and the JVM searches
			// the exception table in order, so they take precedence over it.
			if (inlineInterceptors.length > 0)
			{
				injectInlineInterceptorTryCatchBlocks();
			}
			// The catch-all entry is added after the method's own handlers, so those are searched
			// first; its type is null, so it catches any Throwable.
			if (shouldInjectTryCatch())
			{
				// Add the labels for the end of the try-finally block
				mv.visitTryCatchBlock(mStartFinally, mEndFinally, mEndFinally, null);
				// At the handler the caught exception is on the stack; onFinally duplicates it
				// into the exception local, runs the exception callbacks, and the final ATHROW
				// rethrows it.
				mv.visitLabel(mEndFinally);
				onFinally(Opcodes.ATHROW);
				if (inlineInterceptors.length > 0)
				{
					injectInlineInterceptorFinallyTryCatchBlocks();
				}
				injectInsn(Opcodes.ATHROW);
			}
			// The estimate now includes the exit code; a method that would exceed the limit is
			// logged and the transformation is aborted with an exception.
			if (sizeOfMethodInBytes > MAX_METHOD_SIZE)
			{
				String errorMessage = String
						.format("Cannot instrument method %s %s in class %s because resulting byte code size %d exceeds Java maximum",
								mName, mDesc, mClassName, sizeOfMethodInBytes);
				BCTLoggerUtil.printlnWithPrefix(
						errorMessage,
						ADLevel.WARN);
				throw new RuntimeException(errorMessage);
			}
			mv.visitMaxs(maxStack, maxLocals);
			classTransformer.setMethodModified(mName, mDesc);
			endInjection();
		}
		else
		{
			super.visitMaxs(maxStack, maxLocals);
			if (super.isMatched())
			{
				// Method was not matched for tracking, but was determined to be
				// modified
				// by other mv's in the pipeline.
				classTransformer.setMethodModified(mName, mDesc);
			}
		}

	}

	/**
	 * An ATHROW counts as unreachable when none of the labels before it was targeted by a jump,
	 * switch or handler; labels after an earlier GOTO, return or throw are not in its snapshot.
	 */
	private boolean areThereUnreachableATHROWs()
	{
		boolean bReturn = false;
		if (labelsPreceedingATHROWs != null)
		{
			for (List<Label> labelsPreceedingATHROW : labelsPreceedingATHROWs)
			{
				boolean reachableLabelFound = false;
				for (Label nextLabelPreceedingATHROW : labelsPreceedingATHROW)
				{
					if (reachableLabels.contains(nextLabelPreceedingATHROW))
					{
						reachableLabelFound = true;
						break;
					}
				}
				if (!reachableLabelFound)
				{
					bReturn = true;
					break;
				}
			}
		}
		return bReturn;
	}

	/**
	 * Each inline transformer registers its own try-catch entries, last to first.
	 */
	private void injectInlineInterceptorTryCatchBlocks()
	{
		// Inject the try catch blocks from last to first.
		for (int idx = inlineInterceptors.length - 1; idx >= 0; idx--)
		{
			inlineInterceptors[idx].defineTryCatchBlocks();
		}
	}

	/**
	 * Called inside the catch-all handler, after the exception callbacks, so the blocks these
	 * transformers add belong to the handler code.
	 */
	private void injectInlineInterceptorFinallyTryCatchBlocks()
	{
		// Inject the try catch blocks from last to first.
		for (int idx = inlineInterceptors.length - 1; idx >= 0; idx--)
		{
			inlineInterceptors[idx].defineFinallyTryCatchBlocks();
		}
	}

	/**
	 * Wraps the next visitor's annotation visitor so that each method annotation is recorded in
	 * mAnnotations for rule matching in visitCode; a null visitor is returned unchanged and
	 * nothing is recorded.
	 */
	@Override
	public AnnotationVisitor visitAnnotation(String desc, boolean visible)
	{
		AnnotationVisitor av = mv.visitAnnotation(desc, visible);
		if (av != null)
		{
			AnnotationLister lister = new AnnotationLister(av, desc, visible, mAnnotations);
			return lister;
		}
		return av;
	}

	/**
	 * Decides once whether to instrument the method, then prepares locals and the try region for a
	 * matched method.
	 */
	@Override
	public void visitCode()
	{
		// Annotations come before the code, so mAnnotations is complete when MethodInfo is built
		// here.
		if (!mCheckedMethodRules)
		{
			if (!mRuleEngine.excludeFromProcessing(mClassName, mName))
			{
				// Check to see whether we should instrument this method.
				MethodInfo methodInfo = new MethodInfo(mAccess, mIsStatic, mName, mDesc, mSignature, mExceptions,
						mAnnotations.toArray(new AnnotationInfo[mAnnotations.size()]));
				// The rule engine gives the final per-method list of transformations, using the
				// class's loader and the rules that matched at class level.
				TransformationInfo[] interceptors = mRuleEngine.checkUltimateMethodMatch(mClassName, 
						classTransformer.getBasicClassInfo().getLoader(), mMatchedRules, methodInfo, traceEnabledForMethod);
				if (traceEnabledForMethod && interceptors != null && interceptors.length > 0)
				{
					BCTLoggerUtil.println(String.format("The following TransformationInfo objects returned by mRuleEngine.checkUltimateMethodMatch() for class %s and method %s %s", mClassName, mName, mDesc));
					for (TransformationInfo ti : interceptors)
					{
						BCTLoggerUtil.println(String.format("    %s", ti));
					}
				}
				if (interceptors != null && interceptors.length > 0)
				{
					// The next visitor in the chain receives only the infos that carry mid-method
					// information, possibly an empty array.
					if (mv instanceof SecondPassMethodTransformer)
					{
						List<TransformationInfo> infosWithMidMethodInfo = new ArrayList<TransformationInfo>();
						for (TransformationInfo info : interceptors)
						{
							if (info.hasMidMethodInfo())
							{
								infosWithMidMethodInfo.add(info);
							}
						}

						((SecondPassMethodTransformer) mv).setTransformationInfo(infosWithMidMethodInfo
								.toArray(new TransformationInfo[infosWithMidMethodInfo.size()]));
					}

					// The class transformer records every returned transformation for this method,
					// including inline ones that are dropped below.
					classTransformer.setMethodModifiedByTransformationInfos(mName, mDesc, interceptors);

					// -1 means not allocated yet; initSlowVars or the first injection replaces it.
					mInterceptorDelegatorVar = -1;
					mEnvVar = -1;

					ArrayList<TransformationInfo> regularInterceptors = new ArrayList<TransformationInfo>();
					ArrayList<TransformationInfo> fastInterceptors = new ArrayList<TransformationInfo>();
					ArrayList<IInlineTransformer> inlineInterceptors = new ArrayList<IInlineTransformer>();
					for (TransformationInfo interceptor : interceptors)
					{
						// Inline interceptors are checked first, then fast ones, and all others
						// count as regular; an interceptor that reports both inline and fast use
						// is treated as inline.
						if (interceptor.usesInlineInterceptor())
						{
							AInlineTrackedMethodInterceptor inlineInterceptorInstance = (AInlineTrackedMethodInterceptor) FastInterceptorClassRegistryBoot
									.getFastInterceptorInstance(interceptor.getFastInterceptorId());
							AInlineInterceptorTransformer inlineTransformer = (AInlineInterceptorTransformer) inlineInterceptorInstance
									.getInlineTransformer();
							inlineTransformer.init(mClassName, mName, mDesc, mAccess, this, interceptor);
							// An inline transformer that needs no change is dropped, and its
							// capture flags are not set.
							if (inlineTransformer.isMethodModificationRequired())
							{
								inlineInterceptors.add(inlineTransformer);
								if (inlineTransformer.isParamArrayRequired())
								{
									mCaptureParams = true;
								}
								if (inlineInterceptorInstance.shouldCallOnMethodEnd()
										&& inlineTransformer.isReturnedObjectRequired())
								{
									mCaptureReturnVal = true;
								}
							}
						}
						else if (interceptor.isUseFastInterceptor())
						{
							// Parameters are captured only if the fast interceptor wants them at
							// begin; the return value is captured only if it both receives an end
							// call and wants the value.
							fastInterceptors.add(interceptor);
							IFastMethodInterceptor fastInterceptorInstance = FastInterceptorClassRegistryBoot
									.getFastInterceptorInstance(interceptor.getFastInterceptorId());
							if (fastInterceptorInstance.shouldPassParamsToOnMethodBegin())
							{
								mCaptureParams = true;
							}
							if (fastInterceptorInstance.shouldCallOnMethodEnd()
									&& fastInterceptorInstance.shouldPassReturnValueToOnMethodEnd())
							{
								mCaptureReturnVal = true;
							}
						}
						else
						{
							// Regular interceptors always get the environment, which needs the
							// parameters and the return value, so both captures are forced on.
							regularInterceptors.add(interceptor);
							mCaptureParams = true;
							mCaptureReturnVal = true;
						}
					}
					mInterceptors = regularInterceptors.toArray(new TransformationInfo[regularInterceptors.size()]);
					mFastInterceptors = fastInterceptors.toArray(new TransformationInfo[fastInterceptors.size()]);
					this.inlineInterceptors = inlineInterceptors.toArray(new AInlineInterceptorTransformer[inlineInterceptors
							.size()]);
					// When all returned infos were dropped inline transformers, the method stays
					// unmatched and gets none of this class's instrumentation.
					if (mInterceptors.length > 0 || mFastInterceptors.length > 0 || this.inlineInterceptors.length > 0)
					{
						mMatched = true;
						classTransformer.setClassModified(true);
					}
				}
			}
			else
			{
				BCTLoggerUtil.excludeMethod(mName + " " + mDesc);
			}
			mCheckedMethodRules = true;
		}

		if (traceEnabledForMethod)
		{
			BCTLoggerUtil.println(String.format("%s for class %s and method %s %s",
					mMatched ? "Is matched" : "Is not matched", mClassName, mName, mDesc));
		}
		// Only bother to instrument matched methods.
		if (mMatched)
		{
			startInjection();
			// The constructor locals are set up before super.visitCode, so their null stores come
			// ahead of every original instruction in the body.
			if (mName.equals("<init>") && !objectClassConstructor)
			{
				if (mInterceptors != null && mInterceptors.length > 0)
				{
					initSlowVars();
				}
				if (mFastInterceptors != null && mFastInterceptors.length > 0)
				{
					initFastStateVars();
				}
				if (inlineInterceptors != null && inlineInterceptors.length > 0)
				{
					initInlineStateVars();
				}
				endInjection();
			}
			super.visitCode();
			/*
			 * The label for the "try" block is placed after all the
			 * "local var initialization"
			 */
			if (!mIsConstructor)
			{
				mv.visitLabel(mStartFinally);
			}
			// Tracking starts with the sentinel in both sets: the first instruction is reachable
			// because the method begins there.
			if (unReachableThrowableTest != IBCIEngineService.UnreachableThrowableTestAction.IGNORE)
			{
				currentLabels = new ArrayList<Label>();
				currentLabels.add(DUMMY_LABEL);
				reachableLabels = new HashSet<Label>();
				reachableLabels.add(DUMMY_LABEL);
				labelsPreceedingATHROWs = new ArrayList<List<Label>>();
			}
			endInjection();
		}
		else
		{
			super.visitCode();
		}
	}

	@Override
	public boolean isMatched()
	{
		return mMatched;
	}

	/**
	 * Before onMethodEnter, a constructor records its labels; every label is also added to the run
	 * of labels leading to the next instruction.
	 */
	@Override
	public void visitLabel(Label label)
	{
		if (mIsConstructor && !mSeenMethodEnter)
		{
			labelsPriorToMethodEnter.add(label);
		}
		super.visitLabel(label);
		if (currentLabels != null)
		{
			currentLabels.add(label);
		}
	}

	/**
	 * Constructors get the try-finally only when no original try-catch begins before the entry
	 * point, and any method gets it only when some interceptor needs an exception-path callback.
	 */
	private boolean shouldInjectTryCatch()
	{

		boolean bReturn = !mIsConstructor || !shouldSupressConstructorTryCatch();
		bReturn = bReturn && doAnyInjectorsRequireExitCallback(Opcodes.ATHROW);
		return bReturn;
	}

	/**
	 * Each handler counts as a reachable label, so a throw inside a handler is not reported as
	 * unreachable.
	 */
	@Override
	public void visitTryCatchBlock(Label start, Label end, Label handler, String type)
	{
		if (mIsConstructor)
		{
			tryCatchBlocks.add(new Label[]
			{start, end, handler});
		}
		super.visitTryCatchBlock(start, end, handler, type);
		if (reachableLabels != null)
		{
			reachableLabels.add(handler);
		}
	}

	/**
	 * The check stops at the first conflicting entry and logs a warning.
	 */
	private boolean shouldSupressConstructorTryCatch()
	{
		boolean bReturn = false;
		if (mIsConstructor)
		{
			for (Label[] nextLabelSet : tryCatchBlocks)
			{
				bReturn = labelsPriorToMethodEnter.contains(nextLabelSet[0]);
				if (bReturn)
				{
					BCTLoggerUtil
							.warn("Unable to add try-finally to constructor for class "
									+ mClassName
									+ " because of conflicting try-catch definitions in method");
					break;
				}
			}
		}
		return bReturn;
	}

	/**
	 * On the outermost call it remembers the index the next instruction will get; nested calls
	 * only increase the depth.
	 */
	private void startInjection()
	{
		if (startInjectionCount++ == 0)
		{
			firstInjectedInsn = currentInsnNum + 1;
		}
	}

	/**
	 * On the outermost end it reports the range of instructions emitted since the start: if
	 * currentInsnNum was 9 at start and four instructions followed, the range 10..13 is reported,
	 * and nothing is reported if none were emitted; unbalanced ends reset the counter.
	 */
	private void endInjection()
	{
		if (--startInjectionCount == 0)
		{
			if (firstInjectedInsn >= 0 && firstInjectedInsn <= currentInsnNum)
			{
				classTransformer.setInsnRangeInjected(mName, mDesc, firstInjectedInsn, currentInsnNum);
			}
			firstInjectedInsn = -1;
		}
		else if (startInjectionCount < 0)
		{
			startInjectionCount = 0;
			firstInjectedInsn = -1;
		}
	}

	/**
	 * Original zero-operand instructions pass through here, and ATHROW is also checked for
	 * reachability.
	 */
	@Override
	public void visitInsn(int opcode)
	{
		if (opcode == Opcodes.ATHROW && labelsPreceedingATHROWs != null)
		{
			// An ATHROW right after a GOTO, return or throw with no label in between cannot be
			// reached, so the chosen action is applied at once.
			if (currentLabels.size() == 0)
			{
				switch (unReachableThrowableTest)
				{
					case CORRECT:
						classTransformer.methodHasUnreachableInstructions(mName, mDesc);
						break;
					case EXCEPTION:
						throw new RuntimeException(String.format(
								"Unreachable ATHROW instruction found in class %s and method %s", mClassName, mName));
					case IGNORE:
					default:
				}
			}
			else
			{
				// A copy is stored, because currentLabels is cleared and extended later.
				labelsPreceedingATHROWs.add(new ArrayList<Label>(currentLabels));
			}
		}
		// After a return, throw or GOTO the next instruction can only be reached through a label,
		// so the list starts empty.
		if (isNextInstructionUnreachable(opcode) && currentLabels != null)
		{
			currentLabels.clear();
		}
		// Original instructions are counted in the size estimate and in currentInsnNum just as
		// injected ones are.
		updateMethodSize(getSizeOfInsn());
		super.visitInsn(opcode);
		currentInsnNum++;
	}

	static boolean isNextInstructionUnreachable(int opcode)
	{
		return OPCODES_WITH_UNREACHABLE_NEXT_INSTRUCTIONS.contains(opcode);
	}

	@Override
	public void visitVarInsn(int opcode, int var)
	{
		updateMethodSize(getSizeOfVarInsn(var));
		super.visitVarInsn(opcode, var);
		currentInsnNum++;
	}

	@Override
	public void visitFieldInsn(int opcode, String owner, String name, String desc)
	{
		updateMethodSize(getSizeOfFieldInsn());
		super.visitFieldInsn(opcode, owner, name, desc);
		currentInsnNum++;
	}

	@Override
	public void visitIntInsn(int opcode, int operand)
	{
		updateMethodSize(getSizeOfIntInsn(opcode));
		super.visitIntInsn(opcode, operand);
		currentInsnNum++;
	}

	@Override
	public void visitLdcInsn(Object cst)
	{
		updateMethodSize(getSizeOfLdcInsn());
		super.visitLdcInsn(cst);
		currentInsnNum++;
	}

	@Override
	public void visitMultiANewArrayInsn(String desc, int dims)
	{
		updateMethodSize(getSizeOfMultiANewArrayInsn());
		super.visitMultiANewArrayInsn(desc, dims);
		currentInsnNum++;
	}

	@Override
	public void visitTypeInsn(int opcode, String type)
	{
		updateMethodSize(getSizeOfTypeInsn());
		super.visitTypeInsn(opcode, type);
		currentInsnNum++;
	}

	@Override
	public void visitIincInsn(int var, int increment)
	{
		updateMethodSize(getSizeOfIIncInsn(increment));
		super.visitIincInsn(var, increment);
		currentInsnNum++;
	}

	@Override
	public void visitMethodInsn(int opcode, String owner, String name, String desc)
	{
		updateMethodSize(getSizeOfMethodInsn(opcode));
		super.visitMethodInsn(opcode, owner, name, desc);
		currentInsnNum++;
	}

	@Override
	public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean intf)
	{
		updateMethodSize(getSizeOfMethodInsn(opcode));
		super.visitMethodInsn(opcode, owner, name, desc, intf);
		currentInsnNum++;
	}

	/**
	 * The jump target counts as reachable; only a GOTO, not a conditional jump, ends the
	 * fall-through run.
	 */
	@Override
	public void visitJumpInsn(int opcode, Label label)
	{
		updateMethodSize(getSizeOfJumpInsn());
		super.visitJumpInsn(opcode, label);
		currentInsnNum++;
		if (reachableLabels != null)
		{
			reachableLabels.add(label);
		}
		if (isNextInstructionUnreachable(opcode) && currentLabels != null)
		{
			currentLabels.clear();
		}
	}

	/**
	 * Every case target and the default target of a switch count as reachable.
	 */
	@Override
	public void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels)
	{
		updateMethodSize(getSizeOfLookupSwitchInsn(keys));
		super.visitLookupSwitchInsn(dflt, keys, labels);
		currentInsnNum++;
		if (reachableLabels != null)
		{
			if (labels != null)
			{
				for (Label nextLabel : labels)
				{
					reachableLabels.add(nextLabel);
				}
			}
			if (dflt != null)
			{
				reachableLabels.add(dflt);
			}
		}
	}

	@Override
	public void visitTableSwitchInsn(int min, int max, Label dflt, Label[] labels)
	{
		// Estimated as 16 bytes plus 4 per case label, so 5 labels count as 36 bytes.
		updateMethodSize(getSizeOfTableSwitchInsn(labels));
		super.visitTableSwitchInsn(min, max, dflt, labels);
		currentInsnNum++;
		if (reachableLabels != null)
		{
			if (labels != null)
			{
				for (Label nextLabel : labels)
				{
					reachableLabels.add(nextLabel);
				}
			}
			if (dflt != null)
			{
				reachableLabels.add(dflt);
			}
		}
	}

	/**
	 * The inject* methods write straight to the next visitor, skipping this class's visit
	 * overrides and label tracking, but they still add to the size estimate and to the instruction
	 * index.
	 */
	public void injectInsn(int opcode)
	{
		updateMethodSize(getSizeOfInsn());
		currentInsnNum++;
		mv.visitInsn(opcode);
	}

	public void injectVarInsn(int opcode, int var)
	{
		updateMethodSize(getSizeOfVarInsn(var));
		currentInsnNum++;
		mv.visitVarInsn(opcode, var);
	}

	public void injectFieldInsn(int opcode, String owner, String name, String desc)
	{
		updateMethodSize(getSizeOfFieldInsn());
		currentInsnNum++;
		mv.visitFieldInsn(opcode, owner, name, desc);
	}

	public void injectIntInsn(int opcode, int operand)
	{
		updateMethodSize(getSizeOfIntInsn(opcode));
		currentInsnNum++;
		mv.visitIntInsn(opcode, operand);
	}

	public void injectLdcInsn(Object cst)
	{
		updateMethodSize(getSizeOfLdcInsn());
		currentInsnNum++;
		mv.visitLdcInsn(cst);
	}

	public void injectMultiANewArrayInsn(String desc, int dims)
	{
		updateMethodSize(getSizeOfMultiANewArrayInsn());
		currentInsnNum++;
		mv.visitMultiANewArrayInsn(desc, dims);
	}

	public void injectTypeInsn(int opcode, String type)
	{
		updateMethodSize(getSizeOfTypeInsn());
		currentInsnNum++;
		mv.visitTypeInsn(opcode, type);
	}

	public void injectMethodInsn(int opcode, String owner, String name, String desc)
	{
		updateMethodSize(getSizeOfMethodInsn(opcode));
		currentInsnNum++;
		mv.visitMethodInsn(opcode, owner, name, desc);
	}

	public void injectJumpInsn(int opcode, Label label)
	{
		updateMethodSize(getSizeOfJumpInsn());
		currentInsnNum++;
		mv.visitJumpInsn(opcode, label);
	}

	public void injectLookupSwitchInsn(Label dflt, int[] keys, Label[] labels)
	{
		updateMethodSize(getSizeOfLookupSwitchInsn(keys));
		currentInsnNum++;
		mv.visitLookupSwitchInsn(dflt, keys, labels);
	}

	public void injectTableSwitchInsn(int min, int max, Label dflt, Label[] labels)
	{
		updateMethodSize(getSizeOfTableSwitchInsn(labels));
		currentInsnNum++;
		mv.visitTableSwitchInsn(min, max, dflt, labels);
	}

	public void injectIincInsn(int var, int increment)
	{
		updateMethodSize(getSizeOfIIncInsn(increment));
		currentInsnNum++;
		mv.visitIincInsn(var, increment);
	}

	/**
	 * Labels placed this way skip visitLabel, so they never join the constructor or reachability
	 * tracking.
	 */
	public void injectLabel(Label label)
	{
		mv.visitLabel(label);
	}

	/**
	 * Calls the superclass directly, skipping this class's override, so the block is not added to
	 * tryCatchBlocks and its handler is not counted as reachable.
	 */
	public void injectTryCatchBlock(Label start, Label end, Label handler, String type)
	{
		super.visitTryCatchBlock(start, end, handler, type);
	}

	/**
	 * These getters delegate to the analyzer set through setMethodAnalyzer and return false or 0
	 * when none was set.
	 */
	public boolean isTrivialMethod()
	{
		return (methodAnalyzer != null) ? methodAnalyzer.isMethodTrivial() : false;
	}

	public long getMethodRepresentation()
	{
		return (methodAnalyzer != null) ? methodAnalyzer.getMethodRepresentation() : 0;
	}

	public int getParmsArrayLocVar()
	{
		return mParamsArrayVar;
	}

	public long getMethodSignatureId()
	{
		return (methodAnalyzer != null) ? methodAnalyzer.getMethodSignatureId() : 0;
	}

	@Override
	public void setMethodAnalyzer(IMethodAnalyzer methodAnalyzer)
	{
		this.methodAnalyzer = methodAnalyzer;
	}

	private void updateMethodSize(int sizeOfNextInst)
	{
		sizeOfMethodInBytes += sizeOfNextInst;
	}

	private int getSizeOfInsn()
	{
		return 1;
	}

	/**
	 * Counts 2 bytes for slots up to 255 and 4 bytes above that, the size of the WIDE form.
	 */
	private int getSizeOfVarInsn(int var)
	{
		int iReturn = 0;
		if (var > 255)
		{
			iReturn = 4;
		}
		else
		{
			iReturn = 2;
		}
		return iReturn;
	}

	private int getSizeOfFieldInsn()
	{
		return 3;
	}

	/**
	 * BIPUSH and NEWARRAY count 2 bytes, SIPUSH 3, and any other opcode 0.
	 */
	private int getSizeOfIntInsn(int opcode)
	{
		int iReturn = 0;
		switch (opcode)
		{
			case Opcodes.BIPUSH:
			case Opcodes.NEWARRAY:
				iReturn = 2;
				break;
			case Opcodes.SIPUSH:
				iReturn = 3;
				break;
		}
		return iReturn;
	}

	private int getSizeOfLdcInsn()
	{
		return 3;
	}

	/**
	 * An increment outside -128..127 needs the WIDE IINC form, so it counts 6 bytes instead of 3.
	 */
	private int getSizeOfIIncInsn(int increment)
	{
		if (increment < -128 || increment > 127)
		{
			return 6;
		}
		else
		{
			return 3;
		}
	}

	private int getSizeOfMultiANewArrayInsn()
	{
		return 4;
	}

	private int getSizeOfTypeInsn()
	{
		return 3;
	}

	/**
	 * INVOKEINTERFACE carries two extra operand bytes (count and zero), giving 5 bytes; the other
	 * invokes count 3.
	 */
	private int getSizeOfMethodInsn(int opcode)
	{
		if (opcode == Opcodes.INVOKEINTERFACE) return 5;
		return 3;
	}

	private int getSizeOfJumpInsn()
	{
		return 3;
	}

	/**
	 * Estimated as 12 bytes plus 8 per key, so 3 keys count as 36 bytes.
	 */
	private int getSizeOfLookupSwitchInsn(int[] keys)
	{
		return 12 + (8 * keys.length);
	}

	private int getSizeOfTableSwitchInsn(Label[] labels)
	{
		return 16 + (4 * labels.length);
	}

	/**
	 * Static setter, so the new limit applies to every instance.
	 */
	public static void setMaxMethodSize(int MAX_METHOD_SIZE)
	{
		MethodTransformer.MAX_METHOD_SIZE = MAX_METHOD_SIZE;
	}

	/**
	 * Walks up the superclass chain to the first class whose name ends in AdviceAdapter and sets
	 * its private constructor field to false; if no such class exists nothing changes, and any
	 * reflection failure is only logged.
	 */
	private void resetConstructorFlagInASM()
	{
		/*
		 * AdviceAdapter keeps a private "constructor" flag that would lead to
		 * entry advice being added for constructors that are not transformed.
		 * The flag is cleared through reflection.
		 */
		try
		{
			Class<?> currentClass = getClass();
			while (!currentClass.getName().endsWith("AdviceAdapter"))
			{
				currentClass = currentClass.getSuperclass();
				if (currentClass == null)
				{
					break;
				}
			}
			if (currentClass != null)
			{
				Field constructorField = currentClass.getDeclaredField("constructor");
				constructorField.setAccessible(true);
				constructorField.setBoolean(this, false);
			}
		}
		catch (Throwable t)
		{
			BCTLoggerUtil.printStackTrace(t);
		}
	}

}
