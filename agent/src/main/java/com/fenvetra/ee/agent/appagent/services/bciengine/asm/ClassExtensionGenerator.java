package com.fenvetra.ee.agent.appagent.services.bciengine.asm;

import com.fenvetra.asm.org.objectweb.asm.ClassReader;
import com.fenvetra.asm.org.objectweb.asm.ClassWriter;
import com.fenvetra.asm.org.objectweb.asm.Opcodes;
import com.fenvetra.asm.org.objectweb.asm.Type;
import com.fenvetra.asm.org.objectweb.asm.tree.AnnotationNode;
import com.fenvetra.asm.org.objectweb.asm.tree.ClassNode;
import com.fenvetra.asm.org.objectweb.asm.tree.FieldNode;
import com.fenvetra.asm.org.objectweb.asm.tree.MethodNode;
import com.fenvetra.ee.agent.appagent.AgentEntryPoint;
import com.fenvetra.ee.agent.appagent.kernel.classloader.AgentClassLoaderReflector;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentEnvironment;
import com.fenvetra.ee.agent.appagent.services.bciengine.ClassLoaderReader;
import com.fenvetra.ee.agent.appagent.services.bciengine.IClassMetaData;
import com.fenvetra.ee.agent.appagent.services.bciengine.IClassMetaDataManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.log.BCTLoggerUtil;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.AnnotationInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.BasicClassInfo;
import com.fenvetra.ee.agent.util.JarFileUtilities;
import com.fenvetra.ee.agent.util.reflect.ClassLoaderUtil;
import com.fenvetra.ee.util.string.StringOperations;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ClassExtensionGenerator extends AMethodGenerator {
	
    /**
     * Class currently being instrumented
     */
    private final ClassNode classNode;
    
    /**
     * Flag: class being instrumented was loaded by Bootstrap class loader
     */
    private final boolean isLoadedFromBootClassLoader;

    /**
     * System property to enable injection of fields to class BEFORE injecting any methods.
     */
    private static final String ENABLE_FIELD_INJECTION = "appdynamics.enable.field.injection";
    
	/**
	 * Flag for checking if field injection is enabled.  Requests that need field injection
	 * are skipped unless this is set.
	 * <p>By default, this is disabled.</p>
	 */
	private final boolean enableFieldInjection = StringOperations.safeParseBoolean(System.getProperty(ENABLE_FIELD_INJECTION), false);
	
	/**
	 * Flags to be used by ASM class writer when generating bytecode from ASM objects.  Flags values are
	 * documented in the ClassWriter class of ASM API.
	 */
	private final int asmClassWriterFlags;
	
	/**
	 * Reference to the BCI engine. Required for searching interfaces and classes in class loaders
	 */
	private final IBCIEngineService bciEngine;
	
	/**
	 * Reference to the agent environment.  Required for looking up the "agent" class loader
	 * which will have access to all agent classes.
	 */
	private final IAgentEnvironment agentEnvironment;
    
    protected ClassExtensionGenerator(IBCIEngineService bciEngine,
    								  String nameOfClassBeingCreated,
    								  byte[] originalClassBytes,
    								  boolean isLoadedFromBootClassLoader,
    								  int classWriterFlags,
    								  IAgentEnvironment agentEnvironment) {
    	super(nameOfClassBeingCreated);
    	this.bciEngine = bciEngine;
    	this.isLoadedFromBootClassLoader = isLoadedFromBootClassLoader;
    	this.asmClassWriterFlags = classWriterFlags;
    	this.agentEnvironment = agentEnvironment;
    	
        ClassReader  reader = new ClassReader(originalClassBytes);
        this.classNode = new ClassNode();
        // Parsing with flag 0 keeps debug info and frames in the tree that later changes and
        // output work on.
        reader.accept(classNode, 0);
    }

    /**
     * Forces the class to implement methods from the interface specified.  Matching methods of the
     * template class are added to our class if the class or its superclasses do not define them already.
     * 
     * @param interfaceName - interface that our class must implement
     * @param templateClassName - class whose methods will be used to implement the interface.
     * @param basicClassInfo - class currently being instrumented.  Its loader is used to check the class
     * 							  hierarchy to ensure the class does not already define the methods being added.
     * @param classMetaDataManager
     * @param shouldInjectField a flag to indicate whether this class extension will inject a field to the class 
     *        as well as the methods.
     * 
     * @throws RuntimeException if the template or interface cannot be loaded, or the template class does not
     * 							contain a method corresponding to the interface.
     */
	public void forceClassToImplement(String interfaceName, String templateClassName, BasicClassInfo basicClassInfo, IClassMetaDataManager classMetaDataManager, boolean shouldInjectField) throws RuntimeException {
    	// Requests that need field injection are dropped silently unless the system property is
    	// set, so no methods or interface are added for them.
    	if (enableFieldInjection == false && shouldInjectField) {
    		return;
    	}
        // do not add methods to interface classes
        if ((classNode.access & Opcodes.ACC_INTERFACE) == Opcodes.ACC_INTERFACE) {
            return;
        }

        if (doesInterfaceExistInClassLoader(basicClassInfo.getLoader(), interfaceName)) {
            ClassNode interfaceToImplement;
            ClassNode templateClass;
            
            // Classes from the boot loader cannot see application loaders, so the interface is
            // read from the libraries added to the boot class path; the template falls back to the
            // agent loader when it is not there.
            if(this.isLoadedFromBootClassLoader) {
            	List<URL> libraryList = AgentEntryPoint.getLibrariesAddedToBootClassPath();
            	interfaceToImplement = createClassNode(interfaceName, libraryList);
            	
            	try {
		            templateClass = createClassNode(templateClassName, libraryList);
            	}
            	catch (RuntimeException e) {
            		if (logger.isDebugEnabled()) {
            			logger.debug(String.format(
            					"Unable to load template class %s from bootstrap class loader",
            					templateClassName), e);
            		}
            		ClassLoader agentClassLoader = agentEnvironment.getAgentClassLoader();
            		templateClass = createClassNode(templateClassName, agentClassLoader);
            	}
            }
            else {
            	interfaceToImplement = createClassNode(interfaceName, getClass().getClassLoader());
            	templateClass = createClassNode(templateClassName, getClass().getClassLoader());
            }

            // The template name is stored in internal form with '/' separators, so a dotted name
            // such as "a.b.Tmpl" becomes "a/b/Tmpl".
            this.templateClassName = templateClassName.replace(".", "/");
            
            // map of template field names to their type in the instrumented class,
            // used to update field access in cloned template methods
            Map<String, String> fieldToNewTypeMap = createFieldToNewTypeMap(templateClass);
            Map<TypeChangedMethod, TypeChangedMethod> mapOfTypeChangedMethods = this.createNewMethodMap(templateClass);

            List<MethodNode> interfaceMethods = interfaceToImplement.methods;
            List<MethodNode> bciClassMethods = classNode.methods;
            List<MethodNode> templateClassMethods = templateClass.methods;
            if (interfaceMethods != null) {
                MethodNode nextInterfaceMethod;

                int access;
                Type methodReturnType;
                Type[] methodArgumentTypes;
                
                // if field injection is enabled, inject field BEFORE inject any methods.
                if (shouldInjectField) {
                	// Fields go in before any method is cloned, because the cloned methods may
                	// access them; if injection fails the whole transformation stops and the
                	// interface is not added.
                	boolean fieldInjected = injectFieldToClass(classNode, templateClass);
                	if (!fieldInjected) {
                        BCTLoggerUtil.println("Field injection was enabled but failed for class "
                        		+ classNode.name + " trying to inject template class " + templateClassName
                        		+ ". Aborting transformation");
                        return;
                	}
                }
                for (Iterator i = interfaceMethods.iterator(); i.hasNext();) {
                    nextInterfaceMethod =  (MethodNode) i.next();

                    // Only the visibility bits are kept, so the abstract bit carried by interface
                    // methods does not stop a match against concrete methods.
                    access = nextInterfaceMethod.access & (Opcodes.ACC_PRIVATE |
                                                           Opcodes.ACC_PROTECTED |
                                                           Opcodes.ACC_PUBLIC);
                    methodReturnType = Type.getReturnType(nextInterfaceMethod.desc);
                    methodArgumentTypes = Type.getArgumentTypes(nextInterfaceMethod.desc);

                    // skip the method if the class or one of its superclasses already defines it
                    boolean methodAlreadyExists = doesMethodExistInClassOrSuperClass(bciClassMethods,
                                                                              nextInterfaceMethod.name,
                                                                              methodArgumentTypes,
                                                                              access, methodReturnType,
                                                                              classNode, basicClassInfo.getLoader(),
                                                                              classMetaDataManager);
                    if (methodAlreadyExists) {
                        BCTLoggerUtil.println("Method " + nextInterfaceMethod.name +
                        		              " with description " + nextInterfaceMethod.desc +
                        		              " is already defined in class " + classNode.name);
                        continue;
                    }

                    // find the matching method in the template class
                    MethodNode templateMethod = findMethod(templateClassMethods,
                                                           nextInterfaceMethod.name,
                                                           methodArgumentTypes,
                                                           access, methodReturnType
                                                           );
                    // A missing template method throws instead of skipping, so the class is never
                    // left declaring an interface it only partly implements.
                    if (templateMethod == null) {
                        throw new RuntimeException("Method " + nextInterfaceMethod.name +
                                                   " with description " + nextInterfaceMethod.desc +
                                                   " is not found in template class " + templateClassName);
                    }
                    // remove it  from the list of template methods so that we don't end up checking it again
                    templateClassMethods.remove(templateMethod);
                    
                    createNewMethodFromTemplate(bciClassMethods, templateMethod, fieldToNewTypeMap, mapOfTypeChangedMethods);

                    BCTLoggerUtil.println(String.format("Method %s added to class %s from template class %s", templateMethod.name, classNode.name, templateClassName));
                }
            }

            // if we reached here, as long as we implemented the methods, all good - we can add the interface
            addToImplementedInterfaceNames(interfaceName);
        }
        else {
        	BCTLoggerUtil.println(String.format("Cannot force class %s to implement interface %s - interface not defined in ClassLoader %s", basicClassInfo.getClassName(), interfaceName, basicClassInfo.getLoader()));
        	if(basicClassInfo.getLoader() != null && logger.isDebugEnabled()) {
        		logger.debug(
        			"ClassLoader delegation: " + ClassLoaderUtil.getHierarchMessage(basicClassInfo.getLoader(), logger));
        	}
        }
    }
    
	/**
	 * This method will inject the fields of the template class into the current class. This must be done
	 * BEFORE the injection of any methods of the template class.
	 * 
	 * @param bciClassNode the class that will have field injected to.
	 * @param templateClassNode the template class whose fields are injected.
	 * @return true if field injection is successfully, false otherwise.
	 */
	private boolean injectFieldToClass(ClassNode bciClassNode, ClassNode templateClassNode) {
		// Classes from the boot loader never receive fields, so any request that needs field
		// injection fails for them.
		if (this.isLoadedFromBootClassLoader) {
			logger.warn("boot class loader unable to transform at the moment");
			return false;
		}
		@SuppressWarnings("unchecked")
		List<FieldNode> templateClassFields = templateClassNode.fields;
		if (templateClassFields.size() > 1) {
			logger.debugParams("More than one field in template class. {} field injected", 
					templateClassFields.size());
		}
		// abort if any template field already exists in the class
		for (FieldNode fieldNode : templateClassFields) {
			// A single clash aborts before anything is added, so the class never gets only some of
			// the template fields.
			if (findField(bciClassNode.fields, fieldNode.name, Type.getType(fieldNode.desc)) != null) {
				BCTLoggerUtil.println(String.format("Field %s already exists! Aborting field injection for class %s",
					fieldNode.name, bciClassNode.name));
				return false;
			}
		}
		// All template fields are added, not just the first; the debug line above only reports
		// when there is more than one.
		bciClassNode.fields.addAll(templateClassFields);
		return true;
	}

    /**
     * Checks if the method exists in the list of methods specified or in any of the superclass hierarchy
     * 
     * @param listOfMethods methods to check
     * @param methodName method name to look for
     * @param argTypes method parameter types to look for
     * @param access method access modifiers to look for
     * @param returnType method return type to look for
     * @param classNode class being instrumented (used for getting list of superclass to look at).
     * @param classLoader loader for the class being instrumented 
     * @param classMetaDataManager meta data repository for the loader 
     * @return true if method exists, false otherwise
     */
    private boolean doesMethodExistInClassOrSuperClass(List<MethodNode> listOfMethods, String methodName, Type[] argTypes, int access, Type returnType, ClassNode classNode, ClassLoader classLoader, IClassMetaDataManager classMetaDataManager) {
        MethodNode methodNode = findMethod(listOfMethods, methodName, argTypes, access, returnType);
        boolean bReturn = methodNode != null;
        // The superclass chain is walked only when the class itself lacks the method and a
        // metadata manager is given; with a null manager only the class's own methods count.
        if (!bReturn && (classMetaDataManager != null)) {
            IClassMetaData classMetaData = classMetaDataManager.getClassMetaData(classNode, classLoader);
            if (classMetaData != null) {
                // The walk starts at the superclass, because the class's own methods were already
                // searched in the list above.
                classMetaData = classMetaData.getSuperClass();
                String methodDesc = Type.getMethodDescriptor(returnType, argTypes);
                while (classMetaData != null) {
                    // Superclass matches use only name and descriptor, so access modifiers are
                    // ignored there, unlike in the direct search.
                    bReturn = classMetaData.isMethodDefined(methodName, methodDesc);
                    if (bReturn) {
                        break;
                    }
                    classMetaData = classMetaData.getSuperClass();
                }
            }    
        }
        
        return bReturn;
    }
    
    private boolean doesInterfaceExistInClassLoader(ClassLoader classLoader, String interfaceName) {
        boolean exists = false;
        // Loaders look classes up by dotted name, so a name in internal form such as "a/b/I"
        // becomes "a.b.I" first.
        interfaceName = interfaceName.replace('/', '.');

        if (classLoader != null) {
            exists = doesInterfaceResourceExistInClassLoader(classLoader, 
                                                             interfaceName);
        }
        if (exists) {
            return exists;
        }

        // When no class file is found, a non-boot class with a loader checks for an interface
        // defined at runtime; boot classes, or a null loader, check the agent boot class path
        // instead.
        if (!this.isLoadedFromBootClassLoader && (classLoader != null)) {                
	        exists = isDynamicallyDefinedInterface(interfaceName, classLoader);
		}
	    else {
			exists = testAgentBootClassPathForClass(interfaceName);
			if (exists) {
				return true;
			}
		}
		return exists;
    }
    
    private boolean doesInterfaceResourceExistInClassLoader(ClassLoader classLoader, 
                                                            String interfaceName) {
        ClassLoaderReader classLoaderReader = new ClassLoaderReader(this.bciEngine, classLoader, logger);
        boolean bReturn = classLoaderReader.getInputStreamForClass(interfaceName, false) != null;
        if (!bReturn) {
            // check delegation parents
        	classLoader = classLoader.getParent();
            if (classLoader != null) {
                bReturn = doesInterfaceResourceExistInClassLoader(classLoader, interfaceName);
            }
        }
        return bReturn;
    }
    
    private boolean isDynamicallyDefinedInterface(String interfaceName, ClassLoader classLoader) {
        if (this.isLoadedFromBootClassLoader || (classLoader == null)) {
            return false;
	    }
        boolean bReturn = false;
        ClassLoader classLoaderDefinedIn = AgentClassLoaderReflector.getClassLoaderDynamicallyDefinedIn(interfaceName);
        // if interface is defined by a different ClassLoader, check if it is delegation parent of the current loader
        if (classLoaderDefinedIn != null) {
            if (logger.isTraceEnabled()) {
                logger.trace(String.format("Interface %s was dynamically defined to ClassLoader %s", interfaceName, classLoaderDefinedIn));
            }
            ClassLoader currentClassLoader = classLoader;
            // The interface is usable only when the loader that defined it is the current loader
            // or one of its parents.
            do {
                if (currentClassLoader == classLoaderDefinedIn) {
                    bReturn = true;
                    break;
                }
                currentClassLoader = currentClassLoader.getParent();
            }
            while (currentClassLoader != null);
        }
        else {
            if (logger.isDebugEnabled()) {
                logger.debug(String.format("Interface %s was not dynamically defined to a ClassLoader", interfaceName));
            }
        }
      
        return bReturn;
    }
    
    private void addToImplementedInterfaceNames(String interfaceName) {
        // Interface names in the class file use internal form, so dots are turned into '/' before
        // the duplicate check.
        interfaceName = interfaceName.replace(".", "/");
        if (classNode.interfaces == null) {
            classNode.interfaces = new ArrayList<String>();
        }
        List<String> interfaceList = classNode.interfaces;
        // A name that is already listed is not added again, so calling this twice leaves one
        // entry.
        if (!interfaceList.contains(interfaceName)) {
            interfaceList.add(interfaceName);
            BCTLoggerUtil.println("Class " + classNode.name + " now implements interface " + interfaceName);
        } else {
            BCTLoggerUtil.println("Class " + classNode.name + " already implements interface " + interfaceName);
        }
    }

    private static boolean testAgentBootClassPathForClass(String className) {
    	List<URL> agentBootClassPath = AgentEntryPoint.getLibrariesAddedToBootClassPath();
    	
		// The class is looked up as a resource path, so "a.b.I" becomes "a/b/I.class".
		className = className.replace('.', '/') + ".class";
		
		// see if the class exists  
		return JarFileUtilities.getInputStreamFromURLCollection(className,
			agentBootClassPath,
			logger) != null;
	}
    
    /**
     * Defines a serialVersionUID field in the class if necessary.
     * 
     * @param basicClassInfo class being instrumented
     * @throws RuntimeException error generating or adding fields to class 
     */
    public void defineSerialVersionUIDIfNecessary(BasicClassInfo basicClassInfo) throws RuntimeException {
        SerialVersionUIDFieldCreator serialVersionUIDFieldCreator = new SerialVersionUIDFieldCreator(classNode, basicClassInfo.getLoader());
        serialVersionUIDFieldCreator.defineSerialVersionUIDIfNecessary();
    }
    
    
    /**
     * Gets list of annotations defined for this class
     * 
     * @return list of annotations
     */
    public List<AnnotationInfo> getAnnotationList() {
        List<AnnotationInfo> returnList = new ArrayList<AnnotationInfo>();
        
        // Runtime-visible annotations are listed before invisible ones, and each keeps its
        // visibility flag.
        if (classNode.visibleAnnotations != null) {
            for (AnnotationNode nextAnnotationNode : classNode.visibleAnnotations) {
            	AnnotationInfo annotationInfo = createAnnotationInfo(nextAnnotationNode, true);
                if (annotationInfo != null) {
                    returnList.add(annotationInfo);
                }
            }
        }
        
        if (classNode.invisibleAnnotations != null) {
            for (AnnotationNode nextAnnotationNode : classNode.invisibleAnnotations) {
            	AnnotationInfo annotationInfo = createAnnotationInfo(nextAnnotationNode, false);
                if (annotationInfo != null) {
                    returnList.add(annotationInfo);
                }
            }
        }
        
        return returnList;
    }
    
    /**
     * Wraps an ASM annotation node as an AnnotationInfo object.
     * 
     * @param annotationNode
     * @param visible
     */
    private AnnotationInfo createAnnotationInfo(AnnotationNode annotationNode, boolean visible) {
    	Map<String, Object> nameValuePairs = new HashMap<String, Object>();
    	if (annotationNode.values != null) {
	        Iterator<Object> nameValuePairIter = annotationNode.values.iterator();
	        while (nameValuePairIter.hasNext()) {
	        	// ASM stores annotation values as a flat list that alternates name and value, so
	        	// they are read in pairs.
	        	String name = (String)(nameValuePairIter.next());
	        	// A trailing name with no value is dropped rather than mapped to null.
	        	if (!nameValuePairIter.hasNext()) {
	        		break; // error
	        	}
	        	Object value = nameValuePairIter.next();
	        	nameValuePairs.put(name, value);
	        }
    	}
    	
    	return new AnnotationInfo(annotationNode.desc, visible, nameValuePairs);
    }
    
	/**
	 * <p>This will generate the bytes representing the class that's being instrumentated.</p>
	 * 
	 * <p>TODO: should this class implement <code>Runnable</code> instead so that the caller
	 * 	could choose to generate the bytes at time of their choosing?</p>
	 * 
	 * @return the bytes representing the class instrumented.
	 */
	public byte[] generateAndGetBytes() {
		// Frames and stack sizes are recomputed only if the flags given to the constructor ask for
		// it.
		ClassWriter cw = new ClassWriter(this.asmClassWriterFlags);
		// generate class
		this.classNode.accept(cw);
		// returns bytes of this class that's generated.
		return cw.toByteArray();
	}
	
	/**
	 * @return the super class of this class in the internal representation of ASM framework
	 * (e.g., there's '/' in between package names and the class).
	 */
	public String getSuperName() {
		return this.classNode.superName;
	}
	
	/**
	 * @return a list of interfaces of this class in the internal representation
	 * of ASM framework.
	 */
	public List<String> getInterfaces() {
		// This is the class node's own list, so changes made through it change the generated
		// class; it may be null.
		return this.classNode.interfaces;
	}
	
}
