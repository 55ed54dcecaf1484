package com.fenvetra.ee.agent.appagent.services.bciengine.asm;

import com.fenvetra.asm.org.objectweb.asm.Opcodes;
import com.fenvetra.asm.org.objectweb.asm.Type;
import com.fenvetra.asm.org.objectweb.asm.tree.ClassNode;
import com.fenvetra.asm.org.objectweb.asm.tree.FieldNode;
import com.fenvetra.asm.org.objectweb.asm.tree.MethodNode;
import com.fenvetra.ee.agent.appagent.services.bciengine.IClassMetaData;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * The purpose of this class is to create the serialVersionUID field for classes that are transformed
 * via BCI and implement the Serializable interface.  This is done at class transformation time so that
 * the serialVersionUID is independent of the JDK used.
 */
class SerialVersionUIDFieldCreator {
    private final static String SERIAL_VERSION_UID_FIELD_NAME = "serialVersionUID";
    private final static String CONSTRUCTOR_METHOD_NAME = "<init>";
    private final static String STATIC_CONSTRUCTOR_METHOD_NAME = "<clinit>";

    private final ClassNode classNode;
    private final ClassLoader classLoader;

    /**
     * Not used in this class.
     */
    private static final int FIELD_ACCESS_FLAGS = 223;
    private static final int METHOD_MODIFIER_FLAGS = 3391;

    SerialVersionUIDFieldCreator(ClassNode classNode, ClassLoader classLoader) {
        this.classNode = classNode;
        this.classLoader = classLoader;
    }

    /**
     * Defines a serialVersionUID if the class is serializable and none is defined yet, and adds it to the
     * fields of the class node.
     */
    void defineSerialVersionUIDIfNecessary() throws RuntimeException {
        if (isSerializableClass()) {
            if (!isSerialVersionUIDDefined()) {
                try {
                    FieldNode serialVersionUIDField =
                            new FieldNode(Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC | Opcodes.ACC_FINAL, SERIAL_VERSION_UID_FIELD_NAME,
                            Type.LONG_TYPE.getDescriptor(), null, calculateSerialVersionUIDValue());

                    // The value is computed before the field is added, so the new field is never
                    // part of its own hash.
                    classNode.fields.add(serialVersionUIDField);

                } catch (Exception e) {
                    // Checked exceptions from the digest or stream are wrapped so callers only
                    // deal with RuntimeException.
                    throw new RuntimeException(e.toString(), e);
                }
            }
        }
    }

    /**
     * Checks whether the current class is serializable
     */
    private boolean isSerializableClass() throws RuntimeException {
        // Check whether the class is an interface
        if ((classNode.access & Opcodes.ACC_INTERFACE) != 0) {
            return false;
        }
        // Check whether java.io.Serializable is an assignable class
        IClassMetaData metaData = ClassMetaDataManager.getInstance()
                .getClassMetaData(classNode, classLoader);
        // Without metadata the Serializable check cannot be made, so this fails instead of
        // guessing.
        if (metaData == null) {
            throw new RuntimeException(
                    "Cannot obtain class meta data for class " + classNode.name);
        }
        return ClassMetaDataUtility.implementsInterface(metaData, "java.io.Serializable");
    }

    /**
     * Checks if serialVersionUID is defined correctly
     *
     * @return true if serialVersionUID is defined, false otherwise
     * @throws RuntimeException if serialVersionUID is defined incorrectly
     */
    boolean isSerialVersionUIDDefined() throws RuntimeException {
        boolean bReturn = false;
        List<FieldNode> listOfFields = classNode.fields;
        for (FieldNode nextField : listOfFields) {
            if (nextField.name.equals(SERIAL_VERSION_UID_FIELD_NAME)) {
                // Only static, final and long are checked; any access level is accepted.
                if ((nextField.access & Opcodes.ACC_STATIC) > 0 && (nextField.access & Opcodes.ACC_FINAL) > 0
                        && nextField.desc.equals(Type.LONG_TYPE.getDescriptor())) {
                    bReturn = true;
                } else {
                    throw new RuntimeException(
                            "serialVersionUID field for class " + classNode.name + " is defined incorrectly.  Must be static long");
                }
                // Only the first field with this name is looked at.
                break;
            }
        }
        return bReturn;
    }

    /**
     * Calculates the serialVersionUID from the class name, modifiers, interfaces, fields, constructors and
     * methods, hashed with SHA as described in the Versioning of Serializable section of the
     * Object Serialization Specification.
     *
     * @throws Exception thrown when any error occurs on generating the serialVersionUID
     */
    long calculateSerialVersionUIDValue() throws Exception {
        // The hash input must keep this exact order: name, modifiers, interfaces, fields, clinit,
        // constructors, methods. Changing the order or any filter changes every computed UID.
        long serialUID = 0L;

        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bout);

        List<MethodNode> methods = classNode.methods;
        // Internal names use slashes, but the hash uses dotted names, e.g. java/lang/Foo becomes
        // java.lang.Foo.
        String className = classNode.name.replace("/", ".");

        // 1. The class name written using UTF encoding.
        out.writeUTF(className);

        // 2. The class modifiers written as a 32-bit integer.
        int classMods = classNode.access & (Opcodes.ACC_PUBLIC |
                Opcodes.ACC_FINAL |
                Opcodes.ACC_INTERFACE |
                Opcodes.ACC_ABSTRACT);
        out.writeInt(classMods);

        {
            // 3. The name of each interface sorted by name written using UTF encoding.
            List<String> interfaceNames = classNode.interfaces;
            if (interfaceNames != null) {
                String interfaces[] = new String[interfaceNames.size()];
                for (int i = 0; i < interfaces.length; i++) {
                    interfaces[i] = interfaceNames.get(i).replace("/", ".");
                }
                Arrays.sort(interfaces);
                for (int i = 0; i < interfaces.length; i++) {
                    out.writeUTF(interfaces[i]);
                }
            }
        }

        {
            // 4. For each field of the class sorted by field name: The name of the field in UTF encoding,
            // The modifiers of the field written as a 32-bit integer
            // The descriptor of the field in UTF encoding
            List<FieldNode> listOfFields = classNode.fields;
            FieldNode[] fieldNodes = listOfFields.toArray(new FieldNode[listOfFields.size()]);
            Arrays.sort(fieldNodes, new Comparator<FieldNode>() {
                public int compare(FieldNode o1, FieldNode o2) {
                    return o1.name.compareTo(o2.name);
                }
            });
            for (FieldNode nextField : fieldNodes) {
                // Skip private static and private transient fields
                int mods = nextField.access & (Opcodes.ACC_PUBLIC |
                        Opcodes.ACC_PRIVATE |
                        Opcodes.ACC_PROTECTED |
                        Opcodes.ACC_STATIC |
                        Opcodes.ACC_FINAL |
                        Opcodes.ACC_VOLATILE |
                        Opcodes.ACC_TRANSIENT);
                // A field is skipped only if it is private and also static or transient. Every
                // other field, private ones included, is written.
                if ((mods & Opcodes.ACC_PRIVATE) == 0 || (mods & (Opcodes.ACC_STATIC | Opcodes.ACC_TRANSIENT)) == 0) {
                    out.writeUTF(nextField.name);
                    out.writeInt(mods);
                    out.writeUTF(nextField.desc);
                }
            }

        }
        {
            // 5. If a class initializer exists, write out the following:
            //    The name of the method, <clinit>, in UTF encoding.
            //    The modifier of the method, java.lang.reflect.Modifier.STATIC, written as a 32-bit integer.
            //    The descriptor of the method, ()V, in UTF encoding.

            // 6. For each non-private constructor sorted by signature:
            //    The name of the method, <init>, in UTF encoding.
            //    The modifiers of the method written as a 32-bit integer.
            //    The descriptor of the method in UTF encoding.

            // 7. For each non-private method sorted by method name and signature:
            //    The name of the method in UTF encoding.
            //    The modifiers of the method written as a 32-bit integer.
            //    The descriptor of the method in UTF encoding.
            List<MethodNode> constructorList = new ArrayList<MethodNode>();
            List<MethodNode> regularMethodList = new ArrayList<MethodNode>();
            if (methods != null) {
                for (MethodNode nextMethod : methods) {
                    // The clinit entry is written as soon as it is found, before the constructors
                    // and methods are sorted, so it always comes ahead of them in the hash.
                    if (nextMethod.name.equals(STATIC_CONSTRUCTOR_METHOD_NAME)) {
                        out.writeUTF(STATIC_CONSTRUCTOR_METHOD_NAME);
                        out.writeInt(Opcodes.ACC_STATIC);
                        out.writeUTF("()V");
                    } else if (nextMethod.name.equals(CONSTRUCTOR_METHOD_NAME)) {
                        constructorList.add(nextMethod);
                    } else {
                        regularMethodList.add(nextMethod);
                    }
                }
                MethodNode[] constructors = constructorList.toArray(new MethodNode[constructorList.size()]);
                MethodNode[] regularMethods = regularMethodList.toArray(new MethodNode[regularMethodList.size()]);

                Arrays.sort(constructors, new Comparator<MethodNode>() {
                    public int compare(MethodNode o1, MethodNode o2) {
                        return o1.desc.compareTo(o2.desc);
                    }
                });
                for (MethodNode nextConstructor : constructors) {
                    // Skip methods marked private
                    int mods = nextConstructor.access & (Opcodes.ACC_PUBLIC |
                            Opcodes.ACC_PRIVATE |
                            Opcodes.ACC_PROTECTED |
                            Opcodes.ACC_STATIC |
                            Opcodes.ACC_FINAL |
                            Opcodes.ACC_SYNCHRONIZED |
                            Opcodes.ACC_NATIVE |
                            Opcodes.ACC_ABSTRACT |
                            Opcodes.ACC_STRICT);

                    if ((mods & Opcodes.ACC_PRIVATE) == 0) {
                        out.writeUTF(CONSTRUCTOR_METHOD_NAME);
                        out.writeInt(mods);
                        // Descriptors are written with dots, e.g. (Ljava/lang/String;)V becomes
                        // (Ljava.lang.String;)V.
                        out.writeUTF(nextConstructor.desc.replace('/', '.'));
                    }
                }
                Arrays.sort(regularMethods, new Comparator<MethodNode>() {
                    public int compare(MethodNode o1, MethodNode o2) {
                        int value = o1.name.compareTo(o2.name);
                        if (value == 0) {
                            value = o1.desc.compareTo(o2.desc);
                        }
                        return value;
                    }
                });
                for (MethodNode method : regularMethods) {
                    // Skip methods marked private
                    int mods = method.access & (Opcodes.ACC_PUBLIC |
                            Opcodes.ACC_PRIVATE |
                            Opcodes.ACC_PROTECTED |
                            Opcodes.ACC_STATIC |
                            Opcodes.ACC_FINAL |
                            Opcodes.ACC_SYNCHRONIZED |
                            Opcodes.ACC_NATIVE |
                            Opcodes.ACC_ABSTRACT |
                            Opcodes.ACC_STRICT);
                    if ((mods & Opcodes.ACC_PRIVATE) == 0) {
                        out.writeUTF(method.name);
                        out.writeInt(mods);
                        out.writeUTF(method.desc.replace('/', '.'));
                    }
                }

            }

        }
        out.flush();
        // "SHA" here is SHA-1, which gives 20 bytes. Only the first 8 are used.
        MessageDigest digest = MessageDigest.getInstance("SHA");
        byte digested[] = digest.digest(bout.toByteArray());
        // Builds the value little-endian from the first 8 bytes: digested[7] ends up as the
        // highest byte and digested[0] as the lowest. The mask with 255 stops sign extension of
        // negative bytes.
        for (int i = Math.min(digested.length, 8) - 1; i >= 0; i--) {
            serialUID = (serialUID << 8) | (digested[i] & 255);
        }
        return serialUID;
    }


}
