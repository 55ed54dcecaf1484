/*
 * Builds new methods for a generated class by copying methods out of a template class read with
 * ASM, and renames every reference to the template class to the class being created. A subclass
 * sets templateClassName and loads the template with createClassNode. It builds the field and
 * method type-change maps from TemplateClassTypeChanger annotations with createFieldToNewTypeMap
 * and createNewMethodMap, then calls createNewMethodFromTemplate for each template method to copy.
 * Copying first maps every template label to a fresh label, then moves the instructions one by one
 * into the new method, rewriting owners, descriptors and jump targets, and finally remaps the
 * try-catch ranges. The template method's instruction list is emptied in the process, so a second
 * copy of the same template MethodNode would come out with no code.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm;

import com.fenvetra.asm.org.objectweb.asm.ClassReader;
import com.fenvetra.asm.org.objectweb.asm.Opcodes;
import com.fenvetra.asm.org.objectweb.asm.Type;
import com.fenvetra.asm.org.objectweb.asm.tree.AbstractInsnNode;
import com.fenvetra.asm.org.objectweb.asm.tree.AnnotationNode;
import com.fenvetra.asm.org.objectweb.asm.tree.ClassNode;
import com.fenvetra.asm.org.objectweb.asm.tree.FieldInsnNode;
import com.fenvetra.asm.org.objectweb.asm.tree.FieldNode;
import com.fenvetra.asm.org.objectweb.asm.tree.InsnList;
import com.fenvetra.asm.org.objectweb.asm.tree.JumpInsnNode;
import com.fenvetra.asm.org.objectweb.asm.tree.LabelNode;
import com.fenvetra.asm.org.objectweb.asm.tree.LookupSwitchInsnNode;
import com.fenvetra.asm.org.objectweb.asm.tree.MethodInsnNode;
import com.fenvetra.asm.org.objectweb.asm.tree.MethodNode;
import com.fenvetra.asm.org.objectweb.asm.tree.MultiANewArrayInsnNode;
import com.fenvetra.asm.org.objectweb.asm.tree.TableSwitchInsnNode;
import com.fenvetra.asm.org.objectweb.asm.tree.TryCatchBlockNode;
import com.fenvetra.asm.org.objectweb.asm.tree.TypeInsnNode;
import com.fenvetra.ee.agent.appagent.services.bciengine.templates.TemplateClassTypeChanger;
import com.fenvetra.ee.agent.util.JarFileUtilities;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

abstract class AMethodGenerator
{
    /**
     * Identifies a template method by name, return type and argument types, and holds the types that
     * replace them in the generated class.
     */
    static class TypeChangedMethod
    {
        private String methodName;

        private Type originalReturnType;

        /**
         * The original name, return type and argument types form the lookup key used by equals and
         * hashCode.
         */
        private final Type[] originalArgTypes;

        /**
         * Null leaves the declared return type in place.
         */
        private Type replacedReturnType;

        /**
         * One slot per argument; a null slot, or a null array, keeps the declared types.
         */
        private Type[] replaceArgTypes;

        /**
         * Computed once in the constructor from the key fields, which are not changed afterwards
         * in this class.
         */
        private int hashValue;

        TypeChangedMethod(String methodName, Type returnType, Type[] argTypes)
        {
            this.methodName = methodName;
            this.originalReturnType = returnType;
            this.originalArgTypes = argTypes;

            // XOR of the name hash and the hash of each type's string form. Argument order does
            // not change the hash, and two equal argument types cancel each other out, so equals
            // still compares arguments position by position.
            this.hashValue = methodName.hashCode() ^ returnType.toString().hashCode();
            for (Type argType : argTypes)
            {
                this.hashValue = this.hashValue ^ argType.toString().hashCode();
            }
        }

        @Override
        public int hashCode()
        {
            return this.hashValue;
        }

        @SuppressWarnings("FeatureEnvy")
        @Override
        public boolean equals(Object o)
        {
            boolean bReturn = this == o;

            if (!bReturn && o instanceof TypeChangedMethod)
            {
                TypeChangedMethod other = (TypeChangedMethod) o;
                // The stored hash is checked first as a cheap rejection before names and types are
                // compared.
                bReturn = this.hashValue == other.hashValue && this.methodName.equals(other.methodName)
                        && this.originalReturnType.equals(other.originalReturnType);
                if (bReturn)
                {
                    bReturn = this.originalArgTypes.length == other.originalArgTypes.length;
                    if (bReturn)
                    {
                        for (int i = 0; i < this.originalArgTypes.length && bReturn; i++)
                        {
                            bReturn = this.originalArgTypes[i].equals(other.originalArgTypes[i]);
                        }
                    }
                }
            }

            return bReturn;
        }

        void setReplacementReturnType(Type returnType)
        {
            this.replacedReturnType = returnType;
        }

        @SuppressWarnings("ReturnOfCollectionOrArrayField")
        void setReplacementArgTypes(Type[] argTypes)
        {
            this.replaceArgTypes = argTypes;
        }

        Type getReplacedReturnType()
        {
            return this.replacedReturnType;
        }

        @SuppressWarnings("ReturnOfCollectionOrArrayField")
        Type[] getReplaceArgTypes()
        {
            return this.replaceArgTypes;
        }
    }

    protected static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.AMethodGenerator");

    /**
     * Mask that keeps only the visibility bits, so findMethod ignores flags such as static, final
     * or synchronized when it compares access.
     */
    protected static final int SIGNIFICANT_ACCESS_BITS = Opcodes.ACC_PUBLIC | Opcodes.ACC_PROTECTED
            | Opcodes.ACC_PRIVATE;

    /**
     * Dotted class name of the annotation that marks fields and abstract methods whose types
     * change; it is compared with Type.getClassName(), which is also dotted.
     */
    private static final String TEMPLATE_CLASS_TYPE_CHANGER_CLASS_NAME = TemplateClassTypeChanger.class.getName();

    /**
     * Name of the generated class in dotted or slash form; every use converts dots to slashes
     * before the name goes into bytecode.
     */
    protected final String nameOfClassBeingCreated;

    /**
     * Internal (slash) name of the template. It must be set before any copy, because the
     * descriptor rewrites call indexOf and contains on it, and field and method owners are
     * compared with it unconverted.
     */
    @SuppressWarnings("WeakerAccess")
    protected String templateClassName;

   protected AMethodGenerator(String nameOfClassBeingCreated)
   {
       this.nameOfClassBeingCreated = nameOfClassBeingCreated;
   }

    /**
     * Loads the class file as a resource from the loader, turning a dotted name such as a.b.C into
     * a/b/C.class; throws RuntimeException when the loader has no such resource.
     */
    protected static ClassNode createClassNode(String className, ClassLoader classLoader) throws RuntimeException
    {
        String resourceName = className.replace(".", "/") + ".class";
        InputStream is = classLoader.getResourceAsStream(resourceName);
        if (is == null)
        {
            throw new RuntimeException("Unable to locate class " + className + " in ClassLoader "
                    + classLoader.toString());
        }
        return createClassNodeFrom(is);
    }

    /**
     * Same lookup as above, but searched through a list of library URLs; a miss throws
     * RuntimeException.
     */
    protected static ClassNode createClassNode(String className, List<URL> libraryList) throws RuntimeException
    {
        String resourceName = className.replace(".", "/") + ".class";
        InputStream inputStream = JarFileUtilities.getInputStreamFromURLCollection(resourceName, libraryList, logger);

        if (inputStream == null)
        {
            throw new RuntimeException("Unable to locate class " + className + " in boot class path ");
        }
        return createClassNodeFrom(inputStream);
    }

    /**
     * Parses the whole class with no ClassReader flags, so code, frames and debug information all
     * stay in the tree; any parse failure is rethrown as a RuntimeException with the cause
     * attached.
     */
    private static ClassNode createClassNodeFrom(InputStream inputStream)
    {
        try
        {
            ClassReader cr = new ClassReader(inputStream);
            ClassNode cn = new ClassNode();
            cr.accept(cn, 0);
            return cn;
        }
        catch (Exception e)
        {
            throw new RuntimeException(e.toString(), e);
        }
    }

    /**
     * Returns the first method with this name and these argument types, or null if there is none.
     * A name and argument match with a different return type or visibility throws rather than
     * being skipped. access must already be reduced to SIGNIFICANT_ACCESS_BITS, since only those
     * bits of the candidate are compared.
     */
    protected MethodNode findMethod(List<MethodNode> listOfMethods, String methodName, Type[] argTypes, int access,
            Type returnType) throws RuntimeException
    {
        MethodNode foundMethod = null;
        for (MethodNode nextMethod : listOfMethods)
        {
            if (nextMethod.name.equals(methodName))
            {
                Type[] nextMethodArgTypes = Type.getArgumentTypes(nextMethod.desc);
                if (sameTypes(argTypes, nextMethodArgTypes))
                {
                    Type nextMethodReturnType = Type.getReturnType(nextMethod.desc);
                    if (!returnType.equals(nextMethodReturnType))
                    {
                        throw new RuntimeException("Found method " + methodName
                                + " with identical argument list, but different return type");
                    }
                    int nextMethodAccess = nextMethod.access & SIGNIFICANT_ACCESS_BITS;
                    if (access != nextMethodAccess)
                    {
                        throw new RuntimeException("Found method " + methodName
                                + " with identical argument list and return type, but different access flags");
                    }
                    foundMethod = nextMethod;
                    break;
                }
            }
        }

        return foundMethod;
    }

    @SuppressWarnings("unused")
    protected FieldNode findField(List<FieldNode> fieldNodes, String name, Type type)
    {
        for (FieldNode fieldNode : fieldNodes)
        {
            if (fieldNode.name.equals(name) && type.equals(Type.getType(fieldNode.desc)))
            {
                return fieldNode;
            }
        }

        return null;
    }

    /**
     * Order-sensitive, so (I, J) and (J, I) differ; arrays of unequal length never match.
     */
    private boolean sameTypes(Type[] types1, Type[] types2)
    {
        boolean bReturn = types1.length == types2.length;

        if (bReturn)
        {
            for (int i = 0; i < types1.length; i++)
            {
                if (!types1[i].equals(types2[i]))
                {
                    bReturn = false;
                    break;
                }
            }
        }

        return bReturn;
    }

    /**
     * Builds a copy of templateMethod with the same access, name, generic signature and
     * exceptions, a descriptor rewritten to name the created class, and remapped code, then
     * appends it to listOfMethods. When fieldToNewTypeMap is null, field descriptors are only
     * renamed. When mapOfTypeChangedMethods is null, no call gets replacement types.
     */
    protected void createNewMethodFromTemplate(List<MethodNode> listOfMethods, MethodNode templateMethod,
            Map<String, String> fieldToNewTypeMap, Map<TypeChangedMethod, TypeChangedMethod> mapOfTypeChangedMethods)
    {
        // A method with no throws clause may have a null exceptions list; an empty array is passed
        // in that case.
        String[] exceptions = (templateMethod.exceptions != null) ?
                templateMethod.exceptions.toArray(new String[templateMethod.exceptions.size()]) : new String[0];

        MethodNode createdMethod = new MethodNode(templateMethod.access, templateMethod.name,
                getUpdatedMethodDescriptor(templateMethod.desc), templateMethod.signature, exceptions);

        // The label map is built before any instruction is copied, because jumps and switches can
        // target labels that appear later in the list and must get the same fresh label as the
        // copied LabelNode.
        Map<LabelNode, LabelNode> labelMap = createLabelMap(templateMethod.instructions);

        copyInstructions(templateMethod.instructions, createdMethod.instructions, labelMap, fieldToNewTypeMap,
                mapOfTypeChangedMethods);

        // Runs after the instruction copy so that start, end and handler resolve through the same
        // label map the instructions used.
        copyTryCatchBlocks(templateMethod, createdMethod, labelMap);

        listOfMethods.add(createdMethod);
    }

    /**
     * Create a map between the labels in the template method and new labels.  
     * 
     * @param insnList instruction collection in the template method
     * @return map from each template label to its new label
     */
    private Map<LabelNode, LabelNode> createLabelMap(InsnList insnList)
    {
        Map<LabelNode, LabelNode> returnMap = new HashMap<LabelNode, LabelNode>();

        ListIterator<? extends AbstractInsnNode> iter = insnList.iterator();
        while (iter.hasNext())
        {
            AbstractInsnNode nextNode = iter.next();
            if (nextNode instanceof LabelNode)
            {
                // Each template label gets exactly one new label; jumps, switches and try-catch
                // blocks all look up this same instance.
                returnMap.put((LabelNode) nextNode, new LabelNode());
            }
        }

        return returnMap;
    }

    private void copyTryCatchBlocks(MethodNode templateMethod, MethodNode newMethod,
            Map<LabelNode, LabelNode> labelMap)
    {
        @SuppressWarnings("unchecked")
        List<TryCatchBlockNode> listOfTemplateTryCatches = templateMethod.tryCatchBlocks;
        // A template with no handlers leaves the new method's try-catch list untouched.
        if (listOfTemplateTryCatches != null && listOfTemplateTryCatches.size() > 0)
        {
            List<TryCatchBlockNode> listOfTargetTryCatches = newMethod.tryCatchBlocks;
            if (listOfTargetTryCatches == null)
            {
                listOfTargetTryCatches = new ArrayList<TryCatchBlockNode>(listOfTemplateTryCatches.size());
                newMethod.tryCatchBlocks = listOfTargetTryCatches;
            }

            for (TryCatchBlockNode nextTryCatch : listOfTemplateTryCatches)
            {
                // Labels are looked up rather than created, so the handler range covers the same
                // copied instructions. type is null for a catch-all handler, and getUpdatedOwner
                // passes null through.
                TryCatchBlockNode newTryCatch = new TryCatchBlockNode(labelMap.get(nextTryCatch.start),
                        labelMap.get(nextTryCatch.end), labelMap.get(nextTryCatch.handler),
                        getUpdatedOwner(nextTryCatch.type));
                listOfTargetTryCatches.add(newTryCatch);
            }
        }
    }

    private void copyInstructions(InsnList fromList, InsnList toList, Map<LabelNode, LabelNode> labelMap,
            Map<String, String> fieldToNewTypeMap, Map<TypeChangedMethod, TypeChangedMethod> mapOfTypeChangedMethods)
    {
        ListIterator<? extends AbstractInsnNode> iter = fromList.iterator();
        while (iter.hasNext())
        {
            AbstractInsnNode nextNode = iter.next();
            // Each node is removed from the template list before it goes into the new one, because
            // an ASM instruction node can belong to only one InsnList at a time and several kinds
            // are moved rather than cloned.
            iter.remove();
            toList.add(copyInstruction(nextNode, labelMap, fieldToNewTypeMap, mapOfTypeChangedMethods));
        }
    }

    private AbstractInsnNode copyInstruction(AbstractInsnNode fromInsn, Map<LabelNode, LabelNode> labelMap,
            Map<String, String> fieldToNewTypeMap, Map<TypeChangedMethod, TypeChangedMethod> mapOfTypeChangedMethods)
    {
        // Chooses the copy by instruction kind. Nodes that name a type, field, method or label are
        // rebuilt with rewritten names and remapped labels. Int, local-variable, iinc, plain,
        // constant, frame and line-number nodes, and any kind not listed, are returned as the same
        // object.
        AbstractInsnNode returnInsn = null;
        switch (fromInsn.getType())
        {
        case AbstractInsnNode.INT_INSN:
        case AbstractInsnNode.VAR_INSN:
        case AbstractInsnNode.IINC_INSN:
        case AbstractInsnNode.INSN:
        case AbstractInsnNode.LDC_INSN:
        case AbstractInsnNode.FRAME:
        case AbstractInsnNode.LINE:
            returnInsn = fromInsn;
            break;

        case AbstractInsnNode.TYPE_INSN:
            returnInsn = copyTypeInsn((TypeInsnNode) fromInsn);
            break;

        case AbstractInsnNode.FIELD_INSN:
            returnInsn = copyFieldInsn((FieldInsnNode) fromInsn, fieldToNewTypeMap);
            break;

        case AbstractInsnNode.METHOD_INSN:
            returnInsn = copyMethodInsn((MethodInsnNode) fromInsn, mapOfTypeChangedMethods);
            break;

        case AbstractInsnNode.JUMP_INSN:
            returnInsn = copyJumpInsn((JumpInsnNode) fromInsn, labelMap);
            break;

        case AbstractInsnNode.LABEL:
            returnInsn = copyLabelInsn((LabelNode) fromInsn, labelMap);
            break;

        case AbstractInsnNode.TABLESWITCH_INSN:
            returnInsn = copyTableSwitchInsn((TableSwitchInsnNode) fromInsn, labelMap);
            break;

        case AbstractInsnNode.LOOKUPSWITCH_INSN:
            returnInsn = copyLookupSwitchInsn((LookupSwitchInsnNode) fromInsn, labelMap);
            break;

        case AbstractInsnNode.MULTIANEWARRAY_INSN:
            returnInsn = copyMultiANewArrayInsn((MultiANewArrayInsnNode) fromInsn);
            break;

        default:
            returnInsn = fromInsn;
            break;

        }

        return returnInsn;
    }

    private AbstractInsnNode copyLabelInsn(LabelNode labelNode, Map<LabelNode, LabelNode> labelMap)
    {
        // The result is the fresh label from the map; the template's LabelNode itself never enters
        // the new list.
        LabelNode newLabelNode = labelMap.get(labelNode);
        return newLabelNode;
    }

    private AbstractInsnNode copyFieldInsn(FieldInsnNode fieldNode, Map<String, String> fieldToNewTypeMap)
    {
        // The field descriptor first gets the annotated replacement type, and then any remaining
        // mention of the template class is renamed.
        String desc = (fieldToNewTypeMap != null) ? getReplacementFieldTypeDesc(fieldNode, fieldToNewTypeMap)
                : fieldNode.desc;
        FieldInsnNode newInsn = new FieldInsnNode(fieldNode.getOpcode(), getUpdatedOwner(fieldNode.owner),
                fieldNode.name, getUpdatedClassDescriptor(desc));
        return newInsn;
    }

    /**
     * Only instance gets and puts on the template's own fields are candidates, so static field
     * access keeps its declared type. Map values are dotted class names, so java.util.List becomes
     * Ljava/util/List;. A field that is not in the map keeps its descriptor.
     */
    private String getReplacementFieldTypeDesc(FieldInsnNode fieldInsnNode, Map<String, String> fieldToNewTypeMap)
    {
        String returnDesc = fieldInsnNode.desc;
        if (fieldInsnNode.owner.equals(templateClassName)
                && (fieldInsnNode.getOpcode() == Opcodes.PUTFIELD || fieldInsnNode.getOpcode() == Opcodes.GETFIELD))
        {
            String newClass = fieldToNewTypeMap.get(fieldInsnNode.name);
            if (newClass != null)
            {
                Type newClassType = Type.getObjectType(newClass.replace('.', '/'));
                returnDesc = newClassType.getDescriptor();
            }
        }
        return returnDesc;
    }

    private AbstractInsnNode copyJumpInsn(JumpInsnNode jumpNode, Map<LabelNode, LabelNode> labelMap)
    {
        // The target is swapped for the fresh label so the branch lands in the copied code.
        JumpInsnNode newInsn = new JumpInsnNode(jumpNode.getOpcode(), labelMap.get(jumpNode.label));
        return newInsn;
    }

    @SuppressWarnings("UnnecessaryBoxing")
    private AbstractInsnNode copyLookupSwitchInsn(LookupSwitchInsnNode lookupNode, Map<LabelNode, LabelNode> labelMap)
    {
        // Case labels keep the same order as the keys, so key i still goes to the copy of label i.
        LabelNode[] newInsnLabels = new LabelNode[lookupNode.labels.size()];
        for (int i = 0; i < newInsnLabels.length; i++)
        {
            newInsnLabels[i] = labelMap.get((LabelNode) lookupNode.labels.get(i));
        }
        int[] keys = new int[lookupNode.keys.size()];
        for (int i = 0; i < keys.length; i++)
        {
            // The tree node keeps its keys as boxed Integers, but the constructor takes an int
            // array.
            keys[i] = lookupNode.keys.get(i).intValue();
        }

        LookupSwitchInsnNode newInsn = new LookupSwitchInsnNode(labelMap.get(lookupNode.dflt), keys, newInsnLabels);
        return newInsn;
    }

    private AbstractInsnNode copyMethodInsn(MethodInsnNode methodNode,
            Map<TypeChangedMethod, TypeChangedMethod> mapOfTypeChangedMethods)
    {
        // The owner is renamed when it is the template, and the descriptor goes through both the
        // type-change map and the template renaming.
        MethodInsnNode newInsn = new MethodInsnNode(methodNode.getOpcode(), getUpdatedOwner(methodNode.owner),
                methodNode.name, getUpdatedMethodDescriptor(methodNode, mapOfTypeChangedMethods));
        return newInsn;
    }

    private AbstractInsnNode copyMultiANewArrayInsn(MultiANewArrayInsnNode multiANewArrayNode)
    {
        MultiANewArrayInsnNode newInsn = new MultiANewArrayInsnNode(getUpdatedOwner(multiANewArrayNode.desc),
                multiANewArrayNode.dims);
        return newInsn;
    }

    private AbstractInsnNode copyTableSwitchInsn(TableSwitchInsnNode tableSwitchNode, Map<LabelNode, LabelNode> labelMap)
    {
        // min, max and the label order are kept; only the targets are remapped to the fresh
        // labels.
        LabelNode[] newInsnLabelNodes = new LabelNode[tableSwitchNode.labels.size()];
        for (int i = 0; i < newInsnLabelNodes.length; i++)
        {
            newInsnLabelNodes[i] = labelMap.get((LabelNode) tableSwitchNode.labels.get(i));
        }
        TableSwitchInsnNode newInsn = new TableSwitchInsnNode(tableSwitchNode.min, tableSwitchNode.max,
                labelMap.get(tableSwitchNode.dflt), newInsnLabelNodes);
        return newInsn;
    }

    private AbstractInsnNode copyTypeInsn(TypeInsnNode typeNode)
    {
        // Covers NEW, CHECKCAST, INSTANCEOF and ANEWARRAY, whose operand is an internal class
        // name, so creating a template instance in the template becomes creating the generated
        // class.
        TypeInsnNode newInsn = new TypeInsnNode(typeNode.getOpcode(), getUpdatedOwner(typeNode.desc));
        return newInsn;
    }

    /**
     * Compares after turning dots into slashes, so either form of the template name matches; any
     * other owner, and null, is returned unchanged. Example: with template a/b/Tmpl and created
     * class x.y.Gen, both a.b.Tmpl and a/b/Tmpl become x/y/Gen.
     */
    private String getUpdatedOwner(String originalOwner)
    {
        String returnOwner = originalOwner;
        if (returnOwner != null && returnOwner.replace(".", "/").equals(templateClassName))
        {
            returnOwner = nameOfClassBeingCreated.replace(".", "/");
        }
        return returnOwner;
    }

    /**
     * Splices the created class's slash name in place of the first occurrence of the template
     * name. With a/b/Tmpl and x.y.Gen, La/b/Tmpl; becomes Lx/y/Gen; and [La/b/Tmpl; becomes
     * [Lx/y/Gen;. A descriptor without the template name is returned as is.
     */
    private String getUpdatedClassDescriptor(String originalDesc)
    {
        String returnDesc = originalDesc;

        int index = returnDesc.indexOf(this.templateClassName);
        if (index >= 0)
        {
            StringBuilder sb = new StringBuilder();
            if (index > 0)
            {
                sb.append(returnDesc.subSequence(0, index));
            }
            sb.append(this.nameOfClassBeingCreated.replace('.', '/'));
            sb.append(originalDesc.substring(index + this.templateClassName.length()));
            returnDesc = sb.toString();
        }
        return returnDesc;
    }

    /**
     * Used for the template method's own declared descriptor, where no call instruction or
     * type-change lookup applies.
     */
    private String getUpdatedMethodDescriptor(String methodDesc)
    {
        return getUpdatedMethodDescriptor(null, null, methodDesc);
    }

    /**
     * Used for call sites, where the descriptor comes from the instruction.
     */
    private String getUpdatedMethodDescriptor(MethodInsnNode methodInsnNode,
            Map<TypeChangedMethod, TypeChangedMethod> mapOfTypeChangedMethods)
    {
        return getUpdatedMethodDescriptor(methodInsnNode, mapOfTypeChangedMethods, null);
    }

    /**
     * The descriptor is rebuilt only when a step changed something; otherwise the input string is
     * returned untouched.
     */
    private String getUpdatedMethodDescriptor(MethodInsnNode methodInsnNode,
            Map<TypeChangedMethod, TypeChangedMethod> mapOfTypeChangedMethods, String methodDesc)
    {
        String returnDesc = (methodDesc != null) ? methodDesc : methodInsnNode.desc;
        Type returnType = Type.getReturnType(returnDesc);
        Type[] args = Type.getArgumentTypes(returnDesc);
        boolean changed = false;

        //
        //  Apply replacement types to virtual calls of type-changed template methods
        //
        if (mapOfTypeChangedMethods != null && methodInsnNode != null
                && methodInsnNode.getOpcode() == Opcodes.INVOKEVIRTUAL && methodInsnNode.owner.equals(templateClassName))
        {
            // Looks up with a throwaway key built from the call's name and declared types. equals
            // and hashCode on the original types find the entry made by createNewMethodMap, which
            // holds the replacements.
            TypeChangedMethod typeChangedMethod = mapOfTypeChangedMethods.get(new TypeChangedMethod(methodInsnNode.name,
                    returnType, args));

            if (typeChangedMethod != null)
            {
                Type changedReturnType = typeChangedMethod.getReplacedReturnType();
                Type[] changedArgTypes = typeChangedMethod.getReplaceArgTypes();

                if (changedReturnType != null)
                {
                    returnType = changedReturnType;
                }

                if (changedArgTypes != null)
                {
                    // A null slot keeps the declared argument type, so argTypes {"",
                    // "java/util/Map"} changes only the second argument.
                    for (int i = 0; i < changedArgTypes.length; i++)
                    {
                        if (changedArgTypes[i] != null)
                        {
                            args[i] = changedArgTypes[i];
                        }
                    }
                }

                changed = true;
            }
        }

        // Checks the original descriptor text, then renames each type separately so every argument
        // and the return type that name the template are rewritten. Example: (La/Tmpl;I)La/Tmpl;
        // becomes (Lb/Gen;I)Lb/Gen; for created class b.Gen.
        if (returnDesc.contains(this.templateClassName))
        {
            String returnTypeDesc = returnType.getDescriptor();
            returnTypeDesc = getUpdatedClassDescriptor(returnTypeDesc);
            returnType = Type.getType(returnTypeDesc);

            for (int i = 0; i < args.length; i++)
            {
                String argType = args[i].getDescriptor();
                argType = getUpdatedClassDescriptor(argType);
                args[i] = Type.getType(argType);
            }

            changed = true;
        }

        if (changed)
        {
            returnDesc = Type.getMethodDescriptor(returnType, args);
        }

        return returnDesc;
    }

    /**
     * Maps a field name to the dotted class name given as type in that field's
     * TemplateClassTypeChanger annotation. Only runtime-visible annotations are read. Fields
     * without the annotation, or with an empty type, are left out, and the result is empty rather
     * than null when nothing qualifies.
     */
    protected Map<String, String> createFieldToNewTypeMap(ClassNode cn)
    {
        Map<String, String> returnMap = new HashMap<String, String>();
        @SuppressWarnings("unchecked")
        List<FieldNode> fields = cn.fields;
        for (FieldNode nextField : fields)
        {
            @SuppressWarnings("unchecked")
            List<AnnotationNode> listOfAnnotations = nextField.visibleAnnotations;
            if (listOfAnnotations != null)
            {
                for (AnnotationNode nextAnnotation : listOfAnnotations)
                {
                    Type annotationType = Type.getType(nextAnnotation.desc);
                    if (annotationType.getClassName().equals(TEMPLATE_CLASS_TYPE_CHANGER_CLASS_NAME))
                    {
                        // ASM stores annotation values as a flat list that alternates element name
                        // and value, so entries are read in pairs; a trailing name without a value
                        // is ignored.
                        List listOfValuePairs = nextAnnotation.values;
                        Iterator iter = listOfValuePairs.iterator();
                        while (iter.hasNext())
                        {
                            Object key = iter.next();
                            if (iter.hasNext())
                            {
                                Object value = iter.next();
                                if (key instanceof String && value instanceof String && key.equals("type")
                                        && ((String) value).length() > 0)
                                {
                                    returnMap.put(nextField.name, (String) value);
                                    // Stops at the first usable type element of this annotation.
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }

        return returnMap;
    }

    /**
     * Collects annotated abstract template methods, keyed by their original name and types. Each
     * entry is stored as both key and value, so a lookup with any equal key returns the instance
     * that holds the replacement types.
     */
    protected Map<TypeChangedMethod, TypeChangedMethod> createNewMethodMap(ClassNode cn)
    {
        Map<TypeChangedMethod, TypeChangedMethod> returnMap = new HashMap<TypeChangedMethod, TypeChangedMethod>();
        @SuppressWarnings("unchecked")
        List<MethodNode> methods = cn.methods;
        for (MethodNode nextMethod : methods)
        {
            // Only abstract methods are considered; a concrete method carrying the annotation is
            // not entered.
            if ((nextMethod.access & Opcodes.ACC_ABSTRACT) > 0)
            {
                @SuppressWarnings("unchecked")
                List<AnnotationNode> listOfAnnotations = nextMethod.visibleAnnotations;
                if (listOfAnnotations != null)
                {
                    for (AnnotationNode nextAnnotation : listOfAnnotations)
                    {
                        Type annotationType = Type.getType(nextAnnotation.desc);
                        if (annotationType.getClassName().equals(TEMPLATE_CLASS_TYPE_CHANGER_CLASS_NAME))
                        {
                            TypeChangedMethod typeChangedMethod = createTypeChangedMethod(nextMethod, nextAnnotation);
                            if (typeChangedMethod != null)
                            {
                                returnMap.put(typeChangedMethod, typeChangedMethod);
                            }
                            // Only the first matching annotation on a method is used, even when it
                            // yields no entry.
                            break;
                        }
                    }
                }
            }
        }

        return returnMap;
    }

    /**
     * Reads returnType as an internal class name and argTypes as a list of internal names into a
     * TypeChangedMethod keyed by the method's declared types. Returns null when neither element is
     * present, and also when reading throws, after logging the exception.
     */
    private TypeChangedMethod createTypeChangedMethod(MethodNode method, AnnotationNode nextAnnotation)
    {
        TypeChangedMethod typeChangedMethod = null;

        try
        {
            List listOfValuePairs = nextAnnotation.values;
            Iterator iter = listOfValuePairs.iterator();
            Type replaceReturnType = null;
            Type[] replaceArgTypes = null;
            while (iter.hasNext())
            {
                Object key = iter.next();
                if (iter.hasNext())
                {
                    Object value = iter.next();
                    if (key instanceof String)
                    {
                        if (key.equals("returnType") && value instanceof String)
                        {
                            if (((String) value).length() > 0)
                            {
                                // An empty string means the return type stays as declared.
                                replaceReturnType = Type.getObjectType((String) value);
                            }
                        }
                        else if (key.equals("argTypes") && value instanceof List)
                        {
                            List<String> listOfArgTypes = (List<String>) value;
                            // The array has one slot per listed name; an empty or null name leaves
                            // its slot null so that argument stays as declared.
                            replaceArgTypes = new Type[listOfArgTypes.size()];

                            int typeIdx = 0;
                            for (String nextArgType : listOfArgTypes)
                            {
                                if (nextArgType != null && nextArgType.length() > 0)
                                {
                                    replaceArgTypes[typeIdx] = Type.getObjectType(nextArgType);
                                }
                                typeIdx++;
                            }
                        }
                    }
                }
            }

            if (replaceArgTypes != null || replaceReturnType != null)
            {
                Type returnType = Type.getReturnType(method.desc);
                Type[] argTypes = Type.getArgumentTypes(method.desc);
                typeChangedMethod = new TypeChangedMethod(method.name, returnType, argTypes);
                if (replaceArgTypes != null)
                {
                    typeChangedMethod.setReplacementArgTypes(replaceArgTypes);
                }
                if (replaceReturnType != null)
                {
                    typeChangedMethod.setReplacementReturnType(replaceReturnType);
                }
            }
        }
        catch (Exception e)
        {
            logger.error(String.format("%s caught in AMethodGenerator.createTypeChangedMethod", e), e);
            typeChangedMethod = null;
        }

        return typeChangedMethod;
    }
}
