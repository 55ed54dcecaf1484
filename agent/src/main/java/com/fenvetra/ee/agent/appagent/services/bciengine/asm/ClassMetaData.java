/*
 * Records one class's name, superclass name, interface names, access flags, visible annotation
 * names and declared method signatures. These come from an ASM parse of a class file through the
 * visitor callbacks, from a ClassNode, from a loaded Class object, or from explicit values.
 * Superclass and interface metadata are resolved lazily through the static shared
 * ClassMetaDataManager and held by weak references, so they can be collected and fetched again.
 * Hierarchy queries walk those links, with MAX_DEPTH limiting how far they go. The parsing
 * constructors call init, which runs visit, visitAnnotation and visitMethod, before setSticky
 * reads annotationNames.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm;

import com.fenvetra.asm.org.objectweb.asm.AnnotationVisitor;
import com.fenvetra.asm.org.objectweb.asm.ClassReader;
import com.fenvetra.asm.org.objectweb.asm.ClassVisitor;
import com.fenvetra.asm.org.objectweb.asm.MethodVisitor;
import com.fenvetra.asm.org.objectweb.asm.Opcodes;
import com.fenvetra.asm.org.objectweb.asm.Type;
import com.fenvetra.asm.org.objectweb.asm.tree.AnnotationNode;
import com.fenvetra.asm.org.objectweb.asm.tree.ClassNode;
import com.fenvetra.asm.org.objectweb.asm.tree.MethodNode;
import com.fenvetra.ee.agent.appagent.services.bciengine.ClassNameUtils;
import com.fenvetra.ee.agent.appagent.services.bciengine.IClassMetaData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.string.StringOperations;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Implements access to information about a particular Class via ASM.
 */
public class ClassMetaData extends ClassVisitor implements IClassMetaData {
	/**
	 * Key for the methods set, made of a method name and its descriptor; the hash is computed once
	 * as the XOR of the two string hashes, and both arguments must be non-null because hashCode is
	 * called on each.
	 */
	class MethodDefinition {
		private final String methodName;
		private final String methodSignature;
		private final int hashValue;
		
		MethodDefinition (String name, String signature) {
			this.methodName = name;
			this.methodSignature = signature;
			this.hashValue = name.hashCode() ^ signature.hashCode();
		}
		public int hashCode() {
			return hashValue;
		}
		
		public boolean equals(Object o) {
			boolean bReturn = this == o;
			if (!bReturn && o instanceof MethodDefinition) {
				MethodDefinition other = (MethodDefinition) o;
				// The cached hash is compared first as a cheap rejection; XOR makes swapped name
				// and signature values hash alike, so the field comparisons still decide equality.
				bReturn = (hashValue == other.hashValue &&
						StringOperations.eqOrNull(methodName, other.methodName) &&
						StringOperations.eqOrNull(methodSignature, other.methodSignature));
			}
			return bReturn;
		}
		
		String getMethodName() {
			return methodName;
		}
		
		String getMethodSignature() {
			return methodSignature;
		}
	}
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.ClassMetaData");
    private static final String[] EMPTY_STRING_ARRAY = new String[0];
    protected static final String OBJECT_CLASS_NAME = Object.class.getCanonicalName();

    /**
     * Bounds the superclass steps in doesThisClassExtend and the interface recursion in
     * doesThisClassImplement, so a cyclic chain of metadata cannot loop forever.
     */
    private static final int MAX_DEPTH = 50;

    /**
     * Held weakly so this metadata does not keep the loader alive; a null reference means the
     * bootstrap loader, as getDirectAnnotations assumes.
     */
    private final WeakReference<ClassLoader>  classLoaderRef;
    private String className;
    private String superName;
    /**
     * Cached superclass metadata; if the referent is cleared, getSuperClass looks it up again by
     * superName.
     */
    private volatile WeakReference<ClassMetaData> superClassRef;
    private int access;
    private String [] interfaceNames;
    /**
     * Parallel to interfaceNames, so entry i belongs to interfaceNames[i]; an entry stays null
     * until resolved or when the lookup found nothing.
     */
    private volatile WeakReference<ClassMetaData> [] interfaceRefs;
    /**
     * Once set, getSuperClass stops looking up the superclass; nothing resets it.
     */
    private volatile boolean errorGettingSuperClass;

    private volatile Type type;
    private volatile String [] allInterfaceNames;
    /**
     * Null means not yet known, and getDirectAnnotations then loads the names from the class file.
     */
    private volatile String[] annotationNames;
    /**
     * Non-null only while init runs ClassReader.accept, collecting what visitAnnotation reports.
     */
    private List<Type> annotationList;

    private static volatile ClassMetaDataManager manager;
    private static IBCIEngineService bciEngine;
    private boolean sticky;
    /**
     * Null until filled by a constructor or visitMethod; isMethodDefined then falls back to
     * reflection over refToClass.
     */
    private Set<MethodDefinition> methods;
    private volatile boolean canBeAssignedToAnything;
    private WeakReference<Class<?>> refToClass;

    /**
     * Creates a {@link ClassMetaData} based on the class name, reading the class file from the given resource.
     */
    ClassMetaData(String className, ClassMetaDataManager.ClassFileResource classFileResource) {
        super(589824);
        // A null classFileResource.classLoaderFoundIn leaves the reference null, meaning the
        // bootstrap loader.
        this.classLoaderRef = classFileResource.classLoaderFoundIn != null ? new WeakReference<ClassLoader>(classFileResource.classLoaderFoundIn) : null;
        this.className = ClassNameUtils.convertClassNameToExternalFormat(className);
        if (logger.isTraceEnabled())
            logger.trace("Reading class file for class " + className);
        // superName, access, interface names, methods and annotation names all come from the
        // visitor callbacks driven here.
        init (classFileResource.is);

        // Must follow init, because stickiness depends on the annotation names the parse produced.
        setSticky();
    }

    /**
     * Creates a {@link ClassMetaData} from an already parsed {@link ClassNode}.
     *
     * @param classNode the {@link ClassNode} for this class
     * @param classLoader the ClassLoader that loaded this class
     */
    ClassMetaData(ClassNode classNode, ClassLoader classLoader) {
        super(589824);
        this.classLoaderRef = classLoader != null ? new WeakReference<ClassLoader>(classLoader) : null;
        this.className = ClassNameUtils.convertClassNameToExternalFormat(classNode.name);
        // Only java/lang/Object has no super name, which leaves superName null so getSuperClass
        // records the failure and returns null.
        if (classNode.superName != null) {
        	this.superName = ClassNameUtils.convertClassNameToExternalFormat(classNode.superName);
        }
        this.interfaceNames = externalizeNames(classNode.interfaces.toArray(new String[classNode.interfaces.size()]));
        this.access = classNode.access;
        List<AnnotationNode> annotationList = classNode.visibleAnnotations;
        if (annotationList != null) {
	        this.annotationNames = new String[annotationList.size()];
	        int index = 0;
	        for (AnnotationNode nextAnnotation : annotationList) {
	        	// A desc such as "Ljavax/jws/WebService;" becomes the dotted class name through
	        	// Type.
	        	this.annotationNames[index++] = ClassNameUtils.convertClassNameToExternalFormat(Type.getType(nextAnnotation.desc).getClassName());
	        }
        } else {
        	this.annotationNames = EMPTY_STRING_ARRAY;
        }
        this.methods = new HashSet<MethodDefinition>();
        if (classNode.methods != null) {
	        for (MethodNode methodNode : classNode.methods) {
	        	this.methods.add(new MethodDefinition(methodNode.name, methodNode.desc));
	        }        	
        }
        setSticky();
    }
    
    /**
     * Fills in nothing beyond the ClassLoader reference and an empty string array for annotations.
     */
    protected ClassMetaData (ClassLoader classLoader) {
    	// className, superName, interfaceNames and methods stay unset and setSticky is not called,
    	// so sticky stays false.
    	super(589824);
        this.classLoaderRef = classLoader != null ? new WeakReference<ClassLoader>(classLoader) : null;
		this.annotationNames = EMPTY_STRING_ARRAY;
    }

    /**
     * Creates a ClassMetaData for an already-loaded class.
     * @param clazz the Class object to use for the class metadata
     */
    ClassMetaData(Class<?> clazz) {
        this(clazz, (byte[])null);
    }

    /**
     * Creates a ClassMetaData for an already-loaded class.
     * @param clazz the Class object to use for the class metadata
     * @param bytes the bytes of the class (may be null)
     */
    ClassMetaData(Class<?> clazz, byte []bytes) {
        super(589824);
        // Class.getName already gives the dotted binary name, so no conversion is applied.
        this.className = clazz.getName();
        this.classLoaderRef = clazz.getClassLoader() != null ? new WeakReference<ClassLoader>(clazz.getClassLoader()) : null;
        this.access = clazz.getModifiers();
        refToClass = new WeakReference<Class<?>>(clazz);
        Class<?> superClass = clazz.getSuperclass();
        if (superClass != null) {
        	superName = superClass.getName();
        	// Superclass metadata is fetched now; if the manager returns null, getSuperClass
        	// retries later by name.
        	ClassMetaData superClassMetaData = getClassMetaDataManager().getClassMetaData(superClass);
        	if (superClassMetaData != null) {
        		superClassRef = new WeakReference<ClassMetaData>(superClassMetaData);
        	}
        }

        Class<?> []interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            this.interfaceNames = new String[interfaces.length];
            this.interfaceRefs = new WeakReference[interfaces.length];
            for (int i = 0; i < interfaces.length; i++) {
                interfaceNames[i] = interfaces[i].getName();
            	ClassMetaData interfaceMetaData = getClassMetaDataManager().getClassMetaData(interfaces[i]);
            	interfaceRefs[i] = interfaceMetaData != null ? new WeakReference<ClassMetaData>(interfaceMetaData) : null;
            }
        }
        // Without bytes, annotationNames stays null and getDirectAnnotations reads them later from
        // the class file resource, so sticky is false at construction.
        if (bytes != null) {
        	this.annotationNames = getAnnotationNames(bytes, clazz.getClassLoader());
        }
        setSticky();
    }

    /**
     * Creates a {@link ClassMetaData} based on the contents of the class file in byte form.
     * @param className the binary name of the class
     * @param classBytes the bytes of the class file
     * @param classLoader the ClassLoader, or null if the bootstrap loader
     */
    ClassMetaData(String className, byte[] classBytes, ClassLoader classLoader) {
        super(589824);
        this.className = ClassNameUtils.convertClassNameToExternalFormat(className);
        this.classLoaderRef = classLoader != null ? new WeakReference<ClassLoader>(classLoader) : null;
        ByteArrayInputStream bais = new ByteArrayInputStream (classBytes);
        init (bais);
        setSticky();
    }
    
    /**
     * className and superClassName are stored as given, but the interface names are converted to
     * external form.
     */
    ClassMetaData(String className, String superClassName, String[] interfaceNames, int access, Collection<MethodDefinition> methods, ClassLoader classLoader) {
        super(589824);
        this.className = className;
        this.superName = superClassName;
        this.interfaceNames = externalizeNames(interfaceNames);
        this.access = access;
        this.classLoaderRef = classLoader != null ? new WeakReference<ClassLoader>(classLoader) : null;
        this.annotationNames = EMPTY_STRING_ARRAY;
        this.methods = new HashSet<MethodDefinition>();
        if (methods != null) {
        	this.methods.addAll(methods);
        }
        setSticky();
    }
    
    /**
     * Converts each internal slash name to the external dotted form; a null array gives null.
     */
    private static String[] externalizeNames(String[] classNames) {
    	String [] returnNames = null;
    	if (classNames != null) {
    		returnNames = new String[ classNames.length ];
    		for (int i = 0; i < classNames.length; i++) {
    			returnNames[i] = ClassNameUtils.convertClassNameToExternalFormat(classNames[i]);
    		}
    	}
    	return returnNames;
    }

    /**
     * See {@link ClassVisitor#visit(int, int, String, String, String, String[])}.
     */
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        // The class file of java.lang.Object has no super name, which leaves superName unset.
        if (superName != null) {
        	this.superName = ClassNameUtils.convertClassNameToExternalFormat(superName);
        }
        this.access = access;
        // Replaces the empty default that init set before parsing.
        interfaceNames = externalizeNames(interfaces);
    }

    
    /**
     * See {@link ClassVisitor#visitAnnotation(String, boolean)}.
     */
    public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
        /**
         * may need to do more here to get annotation parameter values
         */
        if (visible) {
            // Only runtime-visible annotations are kept; this is reached only during init, while
            // annotationList exists.
            Type annotation = Type.getType(desc);
            annotationList.add(annotation);
        }
        // Returning null tells ASM to skip the annotation's element values.
        return null;
    }
    
    /*
     * See {@link ClassVisitor#visitMethod(int, String, String, String, String[])}.
     */
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    	// The ClassNode and explicit constructors fill methods beforehand; a parse creates the set
    	// on the first method.
    	if (methods == null) {
    		methods = new HashSet<MethodDefinition>();
    	}
    	methods.add(new MethodDefinition(name, desc));
    	// With no delegate visitor the superclass returns null, so ASM does not visit the method's
    	// contents.
    	return super.visitMethod(access, name, desc, signature, exceptions);
    }

    public String getName() {
        return className;
    }
    
    public String getSuperName() {
    	return superName;
    }

    public final ClassLoader getClassLoader() {
          // Null both for the bootstrap loader and once the loader has been garbage collected.
          return classLoaderRef != null ? classLoaderRef.get() : null;
    }

    /**
     * Reads the class file info from the given stream.
     *
     */
    private final void init(InputStream is) {
        BufferedInputStream bis = null;

        // Defaults in place first, so a failed parse leaves empty arrays instead of null; an empty
        // annotationNames also stops getDirectAnnotations from retrying.
        this.annotationNames = EMPTY_STRING_ARRAY;
        this.interfaceNames = EMPTY_STRING_ARRAY;

        try {
            bis = new BufferedInputStream(is);
			ClassReader classReader = new ClassReader (bis);
            annotationList = new ArrayList<Type>();
            // Only the class header, annotations and method declarations are needed, so code,
            // debug info and frames are skipped.
            classReader.accept(this, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
            annotationNames = new String[annotationList.size()];
            for (int i = 0; i < annotationNames.length; i++) {
            	annotationNames[i] = ClassNameUtils.convertClassNameToExternalFormat(annotationList.get(i).getClassName());
            }
            // The list is needed only while accept runs.
            annotationList = null;
        }
        catch (ArrayIndexOutOfBoundsException aioobe) {
            ClassLoader classLoader = getClassLoader();
            logger.info("Unable to parse class file for " + className + " from ClassLoader " + (classLoader != null ? classLoader.toString() : "boot" ) + " because of " + aioobe.toString() + ".  Annotations cannot be determined");
        }
        catch (Throwable t) {
            ClassLoader classLoader = getClassLoader();
            logger.error("Exception " + t.toString() + " caught trying to parse class file for " + className + " from ClassLoader " + (classLoader != null ? classLoader.toString() : "boot"), t);
        }
        finally {
        	try {
        		if (bis != null) {
        			// Closing the buffered stream also closes the caller's stream.
        			bis.close();
        		}
        	}
        	catch (Throwable t) {
        		logger.error("Failed to close ClassReader input stream", t);
        	}
        }
    }


    public boolean isInterface() {
        // access holds class file flags or Class.getModifiers; the interface and abstract bits
        // have the same values in both.
        return (access & Opcodes.ACC_INTERFACE) > 0;
    }
    
    public boolean isAbstract() {
    	return (access & Opcodes.ACC_ABSTRACT) > 0;
    }

    public boolean isEnum() {
        return (access & Opcodes.ACC_ENUM) > 0;
    }

    public boolean isAnnotation() {
        return (access & Opcodes.ACC_ANNOTATION) > 0;
    }

    public IClassMetaData getSuperClass() {
    	// Use the cached metadata if it is still reachable; otherwise ask the manager once, unless
    	// an earlier attempt failed.
    	ClassMetaData superClass = superClassRef != null ? superClassRef.get() : null;
        if (superClass == null && !errorGettingSuperClass) {
        	if (getSuperName() != null) {
        		superClass = getClassMetaDataManager().getClassMetaData(getSuperName(), getClassLoader());
        		superClassRef = superClass != null ? new WeakReference<ClassMetaData>(superClass) : null;
        		errorGettingSuperClass = (superClass == null);
        	} else {
        		errorGettingSuperClass = true;
        	}
        }
        return superClass;
    }

    ClassMetaData[] getInterfaces() {
    	// The result is parallel to interfaceNames, and an entry is null where the manager has no
    	// metadata for that interface.
    	ClassMetaData []interfaces = new ClassMetaData[interfaceNames.length];
    	if (interfaceRefs == null) {
    		// No big deal if two people both make a new WeakReference array
    		interfaceRefs = new WeakReference[interfaces.length];
    	}
    	for (int i = 0; i < interfaceNames.length; i++) {
    		ClassMetaData nextInterface = interfaceRefs[i] != null ? interfaceRefs[i].get() : null;
    		if (nextInterface == null) {
    			nextInterface = getClassMetaDataManager().getClassMetaData(interfaceNames[i], getClassLoader());
    			interfaceRefs[i] = nextInterface != null ? new WeakReference<ClassMetaData> (nextInterface) : null;
    		}
    		interfaces[i] = nextInterface;
    	}
    	return interfaces;
    }

    public boolean doesThisClassExtend(IClassMetaData other) {
    	// Every class extends java.lang.Object, so this returns true without any lookups.
    	if (other.getName().equals(OBJECT_CLASS_NAME))
    		return true;
    	return doesThisClassExtend(other, 0);
    }
    
    private boolean doesThisClassExtend(IClassMetaData other, int depth) {
        boolean bReturn = false;
        IClassMetaData superClass = getSuperClass ();
        // With depth starting at 0 the loop compares at most 50 superclasses; matching is by
        // equals, which compares names only.
        while (!bReturn && superClass != null && depth++ < MAX_DEPTH) {
            bReturn = other.equals (superClass);
            if (!bReturn)
                superClass = superClass.getSuperClass ();
        }
        return bReturn;
    }

    /**
     * Determines whether this class implements the given interface.
     *
     * @param intf the interface to test against
     * @return true if it does
     */
    public boolean doesThisClassImplement (IClassMetaData intf) {
    	return doesThisClassImplement(intf, 0);
    }
    
    private final boolean doesThisClassImplement(IClassMetaData intf, int depth) {
        boolean bReturn = false;
        // Direct interfaces are checked first and return at once on a match.
        ClassMetaData []interfaces = getInterfaces();
        for (int i = 0; i < interfaces.length; i++) {
        	if (intf.equals(interfaces[i])) {
                return true;
        	}
        }
        // depth limits recursion into superinterfaces through the depth+1 calls below.
        if (!bReturn && depth < MAX_DEPTH) {
          // See if our superclass implemented this interface
            IClassMetaData superClass = getSuperClass();
            if (superClass != null) {
            	// The public overload restarts the depth count at 0 for the superclass walk.
            	bReturn = superClass.doesThisClassImplement(intf);
            }
            if (!bReturn) {
            	for (int i = 0; i < interfaces.length && !bReturn; i++) {
            		if (interfaces[i] != null) {
            			// For each direct interface, first check its superclass chain, then its
            			// own declared superinterfaces, one level deeper.
            			bReturn = interfaces[i].doesThisClassExtend(intf, depth + 1);
            			if (!bReturn) {
            				bReturn = interfaces[i].doesThisClassImplement(intf, depth + 1);
            			}
            		}
            	}
            }
        }
        return bReturn;
    }

    /**
     * Determines whether the given class can be assigned to this class.
     *
     * @param other the class to test against
     * @return true if this class is assignable from the other class (i.e. this IClassMetaData is a class that other extends)
     */
    public boolean isAssignableFrom(IClassMetaData other) {
        // Anything is assignable to java.lang.Object.
        boolean bReturn = this.equals (other) || getName().equals("java.lang.Object");
        if (!bReturn) {
            // A class target is tested through the other class's superclass chain and an interface
            // target through its interfaces; for example this=java.util.List and
            // other=java.util.ArrayList calls other.doesThisClassImplement(List).
            if (!this.isInterface ())
                bReturn = other.doesThisClassExtend (this);
            else
                bReturn = other.doesThisClassImplement (this);
        }
        return bReturn;
    }

    public int getNumDimensions() {
        // Instances describe non-array classes only.
        return 0;		
    }

    public int hashCode() {
        // Identity is by name alone, so metadata for the same name from different loaders compare
        // equal.
        return getName().hashCode();
    }

    public boolean equals(Object o) {
        boolean bReturn = this == o;
        if (!bReturn && (o instanceof ClassMetaData)) {
            bReturn = this.getName().equals(((ClassMetaData)o).getName());
        }
        return bReturn;
    }

    /** This returns the Type object for this class.
     */
    public Type getType() {
        // Built on first use; two threads racing here both build an equal Type.
        if (type == null) {
            type = Type.getObjectType(ClassNameUtils.convertClassNameToInternalFormat(getName()));
        }
        return type;
    }

    public String [] getDirectAnnotations () {
    	if (annotationNames == null) {
    		ClassLoader classLoader;
    		// A null reference stands for the bootstrap loader, which cannot be collected.
    		if (classLoaderRef == null) { // bootstrap
    			classLoader = null;
    		} else {
    			classLoader = classLoaderRef.get();
    			// A collected loader cannot supply the class file, so an empty array is stored and
    			// no later call retries.
    			if (classLoader == null) {
    				// Class loader is gone - deny future attempts
    				annotationNames = EMPTY_STRING_ARRAY;
    			}
    		}
			if (annotationNames == null) {
				// Parses the class file again through a temporary ClassMetaData to get its
				// annotations.
				annotationNames = getAnnotationNames(null, classLoader);
			}
    	}
    	return annotationNames;
    }

    public String [] getAllInterfaceNames () {
    	if (allInterfaceNames == null) {
    		// A set drops names reached by several paths, for example Collection through List and
    		// again through the superclass; order is not kept.
    		Set<String> interfaceNames = new HashSet<String>();

    		ClassMetaData [] immediateInterfaces = getInterfaces();
    		for (ClassMetaData nextInterface : immediateInterfaces) {
    			// Interfaces whose metadata could not be found are skipped
    			if (nextInterface == null) {
    				// Interfaces with no metadata are skipped, so their own superinterfaces are
    				// missing from the result.
    				continue;
    			}
    			interfaceNames.add(nextInterface.getName());
    			// Recursion adds superinterfaces, each interface caching its own result.
    			String []indirectInterfaceNames = nextInterface.getAllInterfaceNames();
    			for (String indirectInterfaceName : indirectInterfaceNames) {
    				interfaceNames.add(indirectInterfaceName);
    			}
    		}
    		IClassMetaData superClass = getSuperClass();
    		if (superClass != null) {
        		String []superclassInterfaceNames = superClass.getAllInterfaceNames();
        		for (String superclassInterfaceName : superclassInterfaceNames) {
        			interfaceNames.add(superclassInterfaceName);
        		}
    		}
			// Cached once; later resolution of interfaces that failed here is not reflected.
			allInterfaceNames = interfaceNames.toArray(new String[interfaceNames.size()]);
    	}
    	return allInterfaceNames;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        ClassLoader classLoader = getClassLoader();
        sb.append ("ClassMetaData for " + getName() + (classLoader != null ? " from ClassLoader " + classLoader.toString () : ""));
        return sb.toString();
    }

    /**
     * Parses the given bytes or, when they are null, finds the ".class" resource through the
     * manager, and keeps only the annotation names of the temporary metadata; any failure gives
     * the empty array.
     */
    private String [] getAnnotationNames(byte []bytes, ClassLoader classLoader) {
        String []annotationNames = EMPTY_STRING_ARRAY;
    	try {
    		ClassMetaData metaDataFromClassFile = null;
    		if (bytes != null) {
    			metaDataFromClassFile = new ClassMetaData(className, bytes, classLoader);
    		} else {
    	        String resourceName = ClassNameUtils.convertClassNameToInternalFormat(className) + ".class";
    			ClassMetaDataManager.ClassFileResource classFileResource = getClassMetaDataManager().getClassFileResource(resourceName, classLoaderRef != null ? classLoaderRef.get() : null);
    			if (classFileResource != null) {
    				metaDataFromClassFile = new ClassMetaData(className, classFileResource);
    			}
    		}
    		if (metaDataFromClassFile != null) {
    			annotationNames = metaDataFromClassFile.annotationNames;
    		}
    	} catch (Throwable t) {
            logger.error("Exception: " + t.toString() + " trying to get annotation names for class " + className, t);
    	}
    	return annotationNames;
    }
    
    private void setSticky()
    {
        getBciEngine();
        // Sticky only when the engine reports Glassfish and the class has at least one visible
        // annotation; getBciEngine also fills the static bciEngine used here.
        sticky = bciEngine != null && bciEngine.isGlassfish() && annotationNames != null && annotationNames.length > 0;
    }

    private Set<MethodDefinition> getMethodsFromClassObject(Class<?> clazz) {
    	Set<MethodDefinition> returnSet = new HashSet<MethodDefinition>();
    	// getDeclaredMethods covers methods this class declares, not inherited ones or
    	// constructors, so unlike the ASM path "<init>" is not found here.
    	Method [] methodArray = clazz.getDeclaredMethods();
    	if (methodArray != null) {
    		for (Method nextMethod : methodArray) {
    			// Type.getMethodDescriptor gives the same descriptor form that ASM passes as desc,
    			// for example "(Ljava/lang/String;)V", so both paths produce matching keys.
    			final String name = nextMethod.getName(), desc = Type.getMethodDescriptor(nextMethod);
    			returnSet.add(new MethodDefinition(name, desc));
    		}
    	}
    	return returnSet;
    }
    
    boolean isSticky()
    {
        return sticky;
    }

    void setCanBeAssignedToAnything(boolean canBeAssignedToAnything)
    {
        this.canBeAssignedToAnything = canBeAssignedToAnything;
    }

    public boolean isCanBeAssignedToAnything()
    {
        return canBeAssignedToAnything;
    }    

    private static IBCIEngineService getBciEngine()
    {
    	// The manager lookup may yield null, leaving bciEngine null and sticky false.
    	if ((bciEngine == null) && (getClassMetaDataManager() != null))
        {
            bciEngine = manager.getBciEngine();
        }
        return bciEngine;
    }

    protected static ClassMetaDataManager getClassMetaDataManager() {
        if (manager == null) {
            manager = ClassMetaDataManager.getInstance();            
         }
        return manager;
    }

	public boolean isMethodDefined(String methodName, String methodDesc) {
		boolean bReturn = false;
		// When no method set exists, one is built by reflection from the loaded class, if it is
		// still reachable.
		if (methods == null) {
			Class<?> clazz = refToClass != null ? refToClass.get() : null;
			if (clazz != null) {
				try {
					methods = getMethodsFromClassObject(clazz);
				} catch (ClassCircularityError e) {
					logger.warn (String.format("Unable to obtain methods for class %s because of %s", clazz.getName(), e), e);
				}
			}
		}
		// Without any method set, every query returns false.
		if (methods != null) {
			MethodDefinition def = new MethodDefinition(methodName, methodDesc);
			bReturn = methods.contains(def);
		}
		return bReturn;
	}
}
