/*
 * An ASM class visitor that copies a class to the next visitor cv while deciding whether, and how,
 * its methods get instrumented. visit() records the superclass, interfaces and interface flag, and
 * class annotations are handed to AnnotationLister along with a shared list. At the first
 * visitMethod() this data feeds the rule engine's bytecode filters, which narrow matchedRules and
 * set classMatched. For a matched class, each ordinary method is routed through MethodTransformer,
 * an optional MidMethodTransformer and MethodAnalyzer, which report back through the
 * package-private setters into the shared ModifiedMethods and the unreachable-method set.
 * Separately, a missing EnclosingMethod attribute can be restored by forcing a visitOuterClass()
 * call.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm;

import com.fenvetra.asm.org.objectweb.asm.AnnotationVisitor;
import com.fenvetra.asm.org.objectweb.asm.Attribute;
import com.fenvetra.asm.org.objectweb.asm.ClassVisitor;
import com.fenvetra.asm.org.objectweb.asm.FieldVisitor;
import com.fenvetra.asm.org.objectweb.asm.MethodVisitor;
import com.fenvetra.asm.org.objectweb.asm.Opcodes;
import com.fenvetra.asm.org.objectweb.asm.commons.JSRInlinerAdapter;
import com.fenvetra.ee.agent.appagent.services.bciengine.ModifiedMethods;
import com.fenvetra.ee.agent.appagent.services.bciengine.TransformationInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.TransformationRuleEngine;
import com.fenvetra.ee.agent.appagent.services.bciengine.attributes.ClassAttribute;
import com.fenvetra.ee.agent.appagent.services.bciengine.attributes.EnclosingMethodAttribute;
import com.fenvetra.ee.agent.appagent.services.bciengine.log.BCTLoggerUtil;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassIdentificationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.AnnotationInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.BasicClassInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ByteCodeClassInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.RuntimeClassInfo;
import com.fenvetra.ee.agent.util.JavaVersionUtil;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import static java.lang.String.format;

public final class ClassTransformer extends ClassVisitor
{
	private final TransformationRuleEngine ruleEngine;
	private final BasicClassInfo basicClassInfo;
	private final RuntimeClassInfo runtimeClassInfo;
	/**
	 * Starts as the rules matched before parsing. It is replaced once, at the first visitMethod(),
	 * by the subset that passes the bytecode class filters.
	 */
	private      TransformationRule[] matchedRules;
	private final ClassIdentificationRule[] matchedIdentificationRules;
	private       String superClassName;
	private       String[] interfaces;
	/**
	 * Class-level annotations, given to AnnotationLister as each one is visited and copied into
	 * arrays when methods are visited. ASM visits class annotations before any method, so the list
	 * is final by the first visitMethod().
	 */
	private final List<AnnotationInfo> annotations;
	private boolean isInterface;
	/**
	 * Guards the filter step in visitMethod() so that it runs once per class, on the first method.
	 */
	private boolean checkedForBytecodeAndRuntimeClassFilters;
	/**
	 * True only when rules remain after filtering and the class is not an interface on a Java
	 * version below 8. While false, methods are copied untouched.
	 */
	private boolean classMatched;
	/**
	 * Never set inside this class; it is written through setClassModified() and read through
	 * isClassModified().
	 */
	private boolean classModified;

	/**
	 * Per-method record of modifications and injected instruction ranges, filled by the method
	 * transformers through the package-private setters below.
	 */
	private final ModifiedMethods modifiedMethods;
	private final boolean forceCompute;

	/**
	 * Set when an EnclosingMethod attribute must be restored. The first visitOuterClass() that
	 * passes through clears it, so the forced call happens at most once.
	 */
	private boolean forceVisitOuterClassMethodRequired;
	private final boolean enclosingMethodAttributeRequired;
	private EnclosingMethodAttribute enclosingMethodAttribute;

	// Used for tracing/debugging of BCI
	private boolean traceEnabledForClass;

	/**
	 * Passed unchanged to each MethodTransformer.
	 */
	private final IBCIEngineService.UnreachableThrowableTestAction unReachableThrowableTest;

	/**
	 * Created lazily by methodHasUnreachableInstructions(), so it stays null for a class where no
	 * method reports unreachable code.
	 */
	private Set<MethodContainingUnreachableInstructions> setOfUnreachableThrowMethods;

	/**
	 * Every event is forwarded to the next visitor cv. The other arguments configure rule
	 * filtering, frame handling and tracing, and missingClassAttributes may supply an
	 * EnclosingMethod attribute to restore.
	 */
	public ClassTransformer(
			ClassVisitor cv, 
			TransformationRuleEngine ruleEngine, 
			BasicClassInfo basicClassInfo,
			RuntimeClassInfo runtimeClassInfo,
			TransformationRule[] matchedRules,
			ClassIdentificationRule[] matchedIdentificationRules,
			boolean forceCompute,
			boolean enclosingMethodAttributeRequired,
			Collection<ClassAttribute> missingClassAttributes,
			boolean traceEnabledForClass,
			IBCIEngineService.UnreachableThrowableTestAction unReachableThrowableTest)
	{
		super(Opcodes.ASM9, cv);
		this.ruleEngine = ruleEngine;
		this.basicClassInfo = basicClassInfo;
		this.runtimeClassInfo = runtimeClassInfo;
		this.matchedRules = matchedRules;
		this.matchedIdentificationRules = matchedIdentificationRules;
		this.annotations = new ArrayList<AnnotationInfo>();
		this.forceCompute = forceCompute;
		this.unReachableThrowableTest = unReachableThrowableTest;
		this.enclosingMethodAttributeRequired = enclosingMethodAttributeRequired;
		this.modifiedMethods = new ModifiedMethods();
		this.setEnclosingMethodAttribute(missingClassAttributes);
		this.traceEnabledForClass = traceEnabledForClass;

		// Tracing only logs the incoming rule arrays; null or empty arrays print nothing.
		if ( traceEnabledForClass )
		{
			if ( matchedRules != null && matchedRules.length > 0 )
			{
				BCTLoggerUtil.println(format("The following matchedRules were passed to ClassTransformer for class %s", basicClassInfo.getClassName()));

				for ( TransformationRule rule : matchedRules )
				{
					BCTLoggerUtil.println(format("   %s", rule));
				}
			}

			if ( matchedIdentificationRules != null && matchedIdentificationRules.length > 0 )
			{
				BCTLoggerUtil.println(format("The following matchedIdentificationRules were passed to ClassTransformer for class %s", basicClassInfo.getClassName()));

				for ( ClassIdentificationRule rule : matchedIdentificationRules )
				{
					BCTLoggerUtil.println(format("   %s", rule));
				}
			}
		}
	}

	/**
	 * Takes the first EnclosingMethod entry from missingClassAttributes and arms the forced
	 * visitOuterClass(). It does nothing unless the attribute is required, ByteCodeTransformer
	 * judges the class name to be an inner class, the runtime Class is known and the collection is
	 * non-null.
	 */
	private void setEnclosingMethodAttribute (
			Collection<ClassAttribute> missingClassAttributes)
	{
		if ( !enclosingMethodAttributeRequired )
		{
			return;
		}

		if ( !ByteCodeTransformer.isInnerClass(basicClassInfo.getClassName())
				|| runtimeClassInfo == null || runtimeClassInfo.getRunTimeClass() == null) 
		{
			return;
		}

		if (missingClassAttributes == null )
		{
			return;
		}

		for ( ClassAttribute nextAttr : missingClassAttributes )
		{
			if ( nextAttr.getAttributeType() == ClassAttribute.AttributeType.EnclosingMethod )
			{
				enclosingMethodAttribute = (EnclosingMethodAttribute) nextAttr;
				forceVisitOuterClassMethodRequired = true;
				break;
			}
		}
	}

	public void visitOuterClass( String owner, String enclosingMethodName, String enclosingMethodDesc)
	{
		super.visitOuterClass(owner, enclosingMethodName, enclosingMethodDesc);
		// Once we actually see a visitOuterClass() pass it on successfully (whether we forced it or not) we mark
		// the EnclosingMethodAttribute as no longer required
		forceVisitOuterClassMethodRequired = false;
	}

	/**
	 * Called at the start of the attribute, inner-class, field, annotation and method callbacks.
	 * In ASM's visiting order these all come after visitOuterClass, so the forced call lands where
	 * the class file expects it. It goes through this class's own visitOuterClass(), which clears
	 * the flag.
	 */
	private void forceVisitOuterClassMethod()
	{
		if ( forceVisitOuterClassMethodRequired && enclosingMethodAttribute != null )
		{
			// Here we force the visitOuterClass() to be called right before we hit the annotation or anything else
			// like an InnerClass attribute that would have filled in the EnclosingMethodAttribute itself
			visitOuterClass(enclosingMethodAttribute.getEnclosingClass(), enclosingMethodAttribute.getEnclosingMethodName(), enclosingMethodAttribute.getEnclosingMethodDesc());
		}
	}

	public void visit(int version, int access, String name, String signature, String superName, String[] interfaces)
	{
		this.superClassName = superName;
		this.interfaces = interfaces;
		// visitMethod() uses this flag to leave interfaces unmatched below Java 8.
		this.isInterface = (access & Opcodes.ACC_INTERFACE) != 0;

		// superClassName and interfaces must be set before the first visitMethod() reads them.
		cv.visit(version, access, name, signature, superName, interfaces);

		if ( traceEnabledForClass )
		{
			if ( superName != null )
			{
				BCTLoggerUtil.println(format("Superclass of class %s is %s", name, superName));
			}

			if ( interfaces != null && interfaces.length > 0 )
			{
				String allInterfaces = StringOperations.convertToCommaSeparateString(interfaces);
				BCTLoggerUtil.println(format("Interfaces implement by class %s are %s", name, allInterfaces));
			}
		}
	}

	public void visitAttribute(Attribute attr)
	{
		forceVisitOuterClassMethod();
		super.visitAttribute(attr);
	}

	public void visitInnerClass(String name, String outerName, String innerName, int access)
	{
		forceVisitOuterClassMethod();
		super.visitInnerClass(name, outerName, innerName, access);
	}

	public FieldVisitor visitField(int access, String name, String desc, String signature, Object value)
	{
		forceVisitOuterClassMethod();
		return super.visitField(access, name, desc, signature, value);
	}

  /**
   * Wraps the downstream annotation visitor so that the annotation reaches AnnotationLister
   * together with the annotations list. When cv returns null there is nothing to wrap, and null is
   * returned.
   */
  public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
	forceVisitOuterClassMethod();
    AnnotationVisitor av = cv.visitAnnotation(desc, visible);
    if(av != null) {
      return new AnnotationLister(av, desc, visible, this.annotations);
    }
    return av;
  }

  public MethodVisitor visitMethod(
      int access,
      String name,
      String desc,
      String signature,
      String[] exceptions)
  {
	  forceVisitOuterClassMethod();
	  // The bytecode filters need the superclass, interfaces and class annotations. All of these
	  // are known only once the first method arrives.
	  if ( !checkedForBytecodeAndRuntimeClassFilters )
	  {
		  ByteCodeClassInfo byteCodeClassInfo = new ByteCodeClassInfo(
				  superClassName,
				  interfaces,
				  annotations.toArray(new AnnotationInfo[annotations.size()]),
				  runtimeClassInfo);

		  // NULL out any matchedRules that do not match byte code specific filters
		  if ( matchedRules.length > 0 )
		  {
			  // Returns the rules that still match once the parsed class data is considered. An
			  // empty result leaves the class unmatched below.
			  matchedRules = ruleEngine.checkByteCodeClassFilters(basicClassInfo, runtimeClassInfo, byteCodeClassInfo, matchedRules);

			  if ( traceEnabledForClass && matchedRules != null && matchedRules.length > 0 )
			  {
				  BCTLoggerUtil.println(format("The following matchedRules were returned from checkByteCodeClassFilters() for class %s method %s %s", basicClassInfo.getClassName(), name, desc));

				  for ( TransformationRule rule : matchedRules )
				  {
					  BCTLoggerUtil.println(format("   %s", rule));
				  }
			  }
		  }

		  if ( matchedIdentificationRules.length > 0 )
		  {
			  // Any result of this call is not used here.
			  ruleEngine.checkByteCodeClassIdentificationFilters(basicClassInfo, runtimeClassInfo, byteCodeClassInfo, matchedIdentificationRules);
		  }

		  this.checkedForBytecodeAndRuntimeClassFilters = true;
		  //If the class has any other matching rules left it is a 'matched' class,
		  //unless it is an Interface and we run on a Java version below 8
		  if ( matchedRules.length > 0 && (JavaVersionUtil.isJava8orHigher() || !this.isInterface) )
		  {
			  this.classMatched = true;
		  }
	  }

	  if ( traceEnabledForClass )
	  {
		  BCTLoggerUtil.println(format("Class %s is %s for method %s %s", basicClassInfo.getClassName(), classMatched ? "matched" : "not matched", name, desc));
	  }

	  // Unmatched classes get cv's own method visitor back, so the method is copied as is.
	  if ( !classMatched )
	  {
		  return cv.visitMethod(access, name, desc, signature, exceptions);
	  }

	  boolean isSynthetic = (access & Opcodes.ACC_SYNTHETIC) != 0;
	  boolean isStaticInitializer = name.equals("<clinit>");
	  boolean isStatic = (access & Opcodes.ACC_STATIC) != 0;

	  MethodVisitor mv = cv.visitMethod(access, name, desc, signature, exceptions);

	  // Synthetic methods and static initializers are never instrumented.
	  if ( isSynthetic || isStaticInitializer )
	  {
		  if ( forceCompute )
		  {
			  // JSRInlinerAdapter replaces JSR/RET subroutines with inlined code, which ASM's
			  // frame computation cannot handle otherwise.
			  mv = new JSRInlinerAdapter(mv, access, name, desc, signature, exceptions);
		  }

		  return mv;
	  }

	  // If there are any mid-method interceptors, use them
	  if ( this.ruleEngine.hasMidMethodInterceptors(basicClassInfo, (new MethodInfo(access, isStatic, name, desc, signature, exceptions, annotations.toArray(new AnnotationInfo[annotations.size()])))) )
	  {
		  mv = new MidMethodTransformer(
				  this,
				  mv,
				  access,
				  name,
				  desc,
				  exceptions,
				  signature,
				  basicClassInfo.getClassName(),
				  ruleEngine,
				  forceCompute,
				  traceEnabledForClass);
	  }

	  // Receives this ClassTransformer so that it can record modifications through the setters
	  // below, and also receives the filtered matchedRules.
	  MethodTransformer mt =
			  new MethodTransformer(
					  this,
					  mv,
					  access,
					  name,
					  desc,
					  exceptions,
					  signature,
					  basicClassInfo.getClassName(),
					  ruleEngine,
					  matchedRules,
					  forceCompute,
					  traceEnabledForClass, unReachableThrowableTest);

	  // Built on mt. The returned chain nests, outermost first: JSRInlinerAdapter when
	  // forceCompute is set, then MethodAnalyzer, MethodTransformer, the optional
	  // MidMethodTransformer and cv's method visitor.
	  MethodAnalyzer methodAnalyzer = new MethodAnalyzer(mt, mt, access, name, desc, signature, exceptions);

	  if ( forceCompute )
	  {
		  mv = new JSRInlinerAdapter(methodAnalyzer, access, name, desc, signature, exceptions);
	  }
	  else
	  {
		  mv = methodAnalyzer;
	  }

	  return mv;
  }

  /**
   * Meaningful only after the first visitMethod(); until then it stays false.
   */
  public boolean isClassMatched()
  {
    return this.classMatched;
  }

  public boolean isClassModified()
  {
    return this.classModified;
  }

  public void setClassModified(boolean classModified)
  {
    this.classModified = classModified;
  }

  ModifiedMethods getModifiedMethods()
  {
    return this.modifiedMethods;
  }

  /**
   * Package-private callbacks for the method transformers, which hold this instance. Each one
   * forwards to the shared ModifiedMethods, keyed by method name and descriptor.
   */
  void setMethodModified(String methodName, String methodDesc)
  {
    this.modifiedMethods.indicateMethodModified(methodName, methodDesc);
  }

  void setInsnRangeInjected(String methodName, String methodDesc, int firstInsn, int lastInsn)
  {
    this.modifiedMethods.defineInjectedInstructionRange(methodName, methodDesc, firstInsn, lastInsn);
  }

  void refreshRangeInjected(String methodName, String methodDesc, TreeMap<Integer,Integer> newInjectVsOffsetAmount)
  {
    this.modifiedMethods.refreshInjectedInstructionRange(methodName, methodDesc, newInjectVsOffsetAmount);
  }

  BasicClassInfo getBasicClassInfo()
  {
    return basicClassInfo;
  }

  void setMethodModifiedByTransformationInfos(
      String methodName,
      String methodDescriptor,
      TransformationInfo[] transformationInfos)
  {
    this.modifiedMethods.setMethodModifiedByTransformationInfos(
        methodName,
        methodDescriptor,
        transformationInfos);
  }

	/**
	 * Records a method reported as having unreachable instructions; the set is created on the
	 * first report.
	 */
	void methodHasUnreachableInstructions(String methodName, String desc)
	{
		if (setOfUnreachableThrowMethods==null)
		{
			setOfUnreachableThrowMethods = new HashSet<MethodContainingUnreachableInstructions>();
		}
		MethodContainingUnreachableInstructions newObject = new MethodContainingUnreachableInstructions(methodName, desc);
		setOfUnreachableThrowMethods.add( newObject );
	}

	/**
	 * Returns null when no method was reported, so callers must check for null.
	 */
	Set<MethodContainingUnreachableInstructions> getSetOfUnreachableThrowMethods()
	{
		return setOfUnreachableThrowMethods;
	}
}
