package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.asm.org.objectweb.asm.Type;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm.ASMType;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Exposes ASM sort codes, primitive types and descriptor helpers through IASMType and plain
 * strings. Callers share the single object returned by getInstance().
 */
public class ASMTypes {

   /**
    * The sort of the <tt>void</tt> type.
    */
   private static int asmVoidSort() {
       // The values 0 to 10 follow the order of ASM's Type sort constants, from void (0) to object
       // (10). Sorts read from an ASM Type match these fields only while the two stay in step.
       return 0;
   }

   /**
    * The sort of the <tt>boolean</tt> type.
    */
   private static int asmBooleanSort() {
       return 1;
   }

   /**
    * The sort of the <tt>char</tt> type.
    */
   private static int asmCharSort() {
       return 2;
   }

   /**
    * The sort of the <tt>byte</tt> type.
    */
   private static int asmByteSort() {
       return 3;
   }

   /**
    * The sort of the <tt>short</tt> type.
    */
   private static int asmShortSort() {
       return 4;
   }

   /**
    * The sort of the <tt>int</tt> type.
    */
   private static int asmIntSort() {
       return 5;
   }

   /**
    * The sort of the <tt>float</tt> type.
    */
   private static int asmFloatSort() {
       return 6;
   }

   /**
    * The sort of the <tt>long</tt> type.
    */
   private static int asmLongSort() {
       return 7;
   }

   /**
    * The sort of the <tt>double</tt> type.
    */
   private static int asmDoubleSort() {
       return 8;
   }

   /**
    * The sort of array reference types.
    */
   private static int asmArraySort() {
       return 9;
   }

   /**
    * The sort of object reference types.
    */
   private static  int asmObjectSort() {
       return 10;
   }
   
   private static IASMType asmVoidType() {
       return ASMType.VOID_TYPE;
   }

   /**
    * The <tt>boolean</tt> type.
    */
   private static IASMType asmBooleanType() {
       return ASMType.BOOLEAN_TYPE;
   }

   /**
    * The <tt>char</tt> type.
    */
   private static IASMType asmCharType() {
       return ASMType.CHAR_TYPE;
   }

   /**
    * The <tt>byte</tt> type.
    */
   private static IASMType asmByteType() {
       return ASMType.BYTE_TYPE;
   }

   /**
    * The <tt>short</tt> type.
    */
   private static IASMType asmShortType() {
       return ASMType.SHORT_TYPE;
   }

   /**
    * The <tt>int</tt> type.
    */
   private static IASMType asmIntType() {
       return ASMType.INT_TYPE;
   }

   /**
    * The <tt>float</tt> type.
    */
   private static IASMType asmFloatType() {
       return ASMType.FLOAT_TYPE;
   }

   /**
    * The <tt>long</tt> type.
    */
   private static IASMType asmLongType() {
       return ASMType.LONG_TYPE;
   }

   /**
    * The <tt>double</tt> type.
    */
   private static IASMType asmDoubleType() {
       return ASMType.DOUBLE_TYPE;
   }    
   
   /**
    * These are instance fields, not constants. Each object fills them from the methods above, so
    * every ASMTypes instance, including a subclass, carries the same values.
    */
   public final int voidSort = asmVoidSort();
   public final int booleanSort = asmBooleanSort();
   public final int charSort = asmCharSort();
   public final int byteSort = asmByteSort();
   public final int shortSort = asmShortSort();
   public final int intSort = asmIntSort();
   public final int floatSort = asmFloatSort();
   public final int longSort = asmLongSort();
   public final int doubleSort = asmDoubleSort();
   public final int arraySort = asmArraySort();
   public final int objectSort = asmObjectSort();
   
   /**
    * These hold the static ASMType constants, so every instance returns the very same objects.
    */
   public final IASMType voidType = asmVoidType();
   public final IASMType booleanType = asmBooleanType();
   public final IASMType charType = asmCharType();
   public final IASMType byteType = asmByteType();
   public final IASMType shortType = asmShortType();
   public final IASMType intType = asmIntType();
   public final IASMType floatType = asmFloatType();
   public final IASMType longType = asmLongType();
   public final IASMType doubleType = asmDoubleType();

   /**
    * The constructor is protected so the class can be subclassed. The shared object comes from
    * getInstance().
    */
   protected ASMTypes() {
    }
   
    /**
     * Built once during class initialisation and never replaced.
     */
    private final static ASMTypes INSTANCE = new ASMTypes();

    public static ASMTypes getInstance() {
        return INSTANCE;
    }
       
   /**
    * Returns the method descriptor for the given argument and return types.
    */
   public final String getMethodDescriptor(IASMType returnType, IASMType ... argumentTypes) {
    // For example, an int return with a long and a String argument gives "(JLjava/lang/String;)I",
    // and a void return with no arguments gives "()V".
    return getASMMethodDescriptor(returnType, argumentTypes);
   }

   private final String getASMMethodDescriptor(IASMType returnType, IASMType ... argumentTypes) {
    return ASMType.getMethodDescriptor(returnType, argumentTypes);    
   }
       
   /**
    * Returns the Java type corresponding to the given class.
    * 
    * @param clazz
    *            a class.
    * @return the Java type corresponding to the given class.
    */
   public final IASMType getType(Class<?> clazz) {
        return getASMType(clazz);
   }

   private final IASMType getASMType(Class<?> clazz) {
    // Wraps a new ASMType on every call, so two calls for the same class give two distinct
    // objects.
    return new ASMType(Type.getType(clazz));
   }

   /**
    * Returns the internal name of the given class.
    * For example, the internal name of {java.lang.Object} is
    * {"java/lang/Object"}.
    * 
    * @param c
    *            a class.
    * @return the internal name of the given class.
    */
   public final String getInternalName (Class<?> c) {
    return getASMInternalName(c);
   }

   private final String getASMInternalName (Class<?> c) {
    return ASMType.getInternalName(c);
   }
   
   /**
    * Returns the descriptor of the given constructor.
    * 
    * @param c
    *            a {@link Constructor Constructor} object.
    * @return the descriptor of the given constructor.
    */
   public final String getConstructorDescriptor(Constructor c) {
    return getASMConstructorDescriptor(c);
   }

   private final String getASMConstructorDescriptor(Constructor c) {
    return ASMType.getConstructorDescriptor(c);
   }

   
   /**
    * Returns the descriptor of the given method.
    * 
    * @param m
    *            a {@link Method Method} object.
    * @return the descriptor of the given method.
    */
   public final String getMethodDescriptor(Method m) {
    return getASMMethodDescriptor(m);
   }

   private final String getASMMethodDescriptor(Method m) {
    return ASMType.getMethodDescriptor(m);
   }
   
   
   /**
    * Returns the descriptor corresponding to the given Java type.
    * 
    * @param c
    *            an object class, a primitive class or an array class.
    * @return the descriptor corresponding to the given class.
    */
        
   public final String getDescriptor(Class<?> c) {
    // For example, int.class gives "I", String.class gives "Ljava/lang/String;" and int[].class
    // gives "[I".
    return getASMDescriptor(c);
   }

   private final String getASMDescriptor(Class<?> c) {
    return ASMType.getDescriptor(c);
   }


   /**
    * Returns the internal name of a given class.
    */
   public final String getClassInternalName(Class<?> c) {
    return getASMClassInternalName(c);
   }
   
   private final String getASMClassInternalName(Class<?> c) {
    return ASMType.getClassInternalName(c);
   }
   
    /**
     * Returns the Java type corresponding to the given type descriptor.
     * 
     * @param typeDescriptor
     *            a type descriptor.
     * @return the Java type corresponding to the given type descriptor.
     */
   
    public final IASMType getType(String typeDescriptor) {
        return getASMType(typeDescriptor);
    }
    
    private final IASMType getASMType(String typeDescriptor) {
        // Unlike getType(Class), nothing is wrapped here; the result is whatever ASMType.getType
        // returns.
        return ASMType.getType(typeDescriptor);
    }
}
