/*
 * Wraps an ASM Type behind the IASMType interface so the rest of the engine can handle types
 * without touching ASM directly. Static helpers convert arrays between wrapped and raw form and
 * build descriptors and internal names from reflection objects. Instance methods pass straight
 * through to the wrapped Type, and equality and hashing follow it too.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm;

import com.fenvetra.asm.org.objectweb.asm.Type;
import com.fenvetra.ee.agent.appagent.services.bciengine.IASMType;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Wraps ASM type
 */
public class ASMType implements IASMType<Type> {

	/**
	 * May be null, since the constructor does not check it; equals and hashCode both allow for
	 * that.
	 */
	private final Type delegate;
	
	/**
	 * These mirror ASM's sort constants, so a getSort result can be compared against them without
	 * importing ASM.
	 */
	public static final int VOID = Type.VOID;
	public static final int BOOLEAN = Type.BOOLEAN;
	public static final int CHAR = Type.CHAR;
	public static final int BYTE = Type.BYTE;
	public static final int SHORT = Type.SHORT;
	public static final int INT = Type.INT;
	public static final int FLOAT = Type.FLOAT;
	public static final int LONG = Type.LONG;
	public static final int DOUBLE = Type.DOUBLE;
	public static final int ARRAY = Type.ARRAY;
	public static final int OBJECT = Type.OBJECT;
	public static final int METHOD = Type.METHOD;
	
	/**
	 * ASMType for void
	 */
	public static final ASMType VOID_TYPE = new ASMType(Type.VOID_TYPE);

	/**
	  * ASMType for boolean types.    
	 */
	public static final ASMType BOOLEAN_TYPE = new ASMType(Type.BOOLEAN_TYPE);
	
	/**
	  * ASMType for char types.    
	 */
	public static final ASMType CHAR_TYPE = new ASMType(Type.CHAR_TYPE);
	
	/**
	  * ASMType for byte types.    
	 */
	public static final ASMType BYTE_TYPE = new ASMType(Type.BYTE_TYPE);
	
	/**
     * ASMType for short types.    
     */
    public static final ASMType SHORT_TYPE = new ASMType(Type.SHORT_TYPE);
	
	/**
	  * ASMType for int types.    
	 */
	public static final ASMType INT_TYPE = new ASMType(Type.INT_TYPE);
	
	/**
	  * ASMType for float types.    
	 */
	public static final ASMType FLOAT_TYPE = new ASMType(Type.FLOAT_TYPE);
	
	/**
	  * ASMType for long types.    
	 */
	public static final ASMType LONG_TYPE = new ASMType(Type.LONG_TYPE);
	
	/**
	  * ASMType for double types.    
	 */
	public static final ASMType DOUBLE_TYPE = new ASMType(Type.DOUBLE_TYPE);
	
	/**
	 * Each element gets its own wrapper. A null array returns null, and a null element becomes a
	 * wrapper holding null.
	 */
	public static ASMType[]convertToWrappedArray(Type[] raw) {
		if(raw == null){
			return null;
		} else {
			ASMType[] ret = new ASMType[raw.length];
			for(int i=0;i<raw.length;i++){
				ret[i] = new ASMType(raw[i]);
			}
			return ret;
		}
	}
	
	/**
	 * This reverses convertToWrappedArray. Each element is dereferenced, so it must not be null,
	 * although a null array returns null.
	 */
	public static Type[] convertToRawArray(IASMType<Type>[] wrapped) {
		if(wrapped == null){
			return null;
		} else {
			Type[] ret = new Type[wrapped.length];
			for(int i=0;i<wrapped.length;i++){
				ret[i] = wrapped[i].getDelegate();
			}
			return ret;
		}
	}
	
	public static IASMType getType(Class classInstance){
		return new ASMType(Type.getType(classInstance));
	}

	public static IASMType getType(String typeDescriptor) {
		return new ASMType(Type.getType(typeDescriptor));
	}
	
	/**
	 * The varargs wrappers are unwrapped first; for example, INT_TYPE returned with LONG_TYPE and
	 * getType(String.class) as arguments gives "(JLjava/lang/String;)I".
	 */
	public static String getMethodDescriptor(IASMType<Type> returnType,IASMType<Type>... argumentTypes){
		return Type.getMethodDescriptor(returnType.getDelegate(),convertToRawArray(argumentTypes));
	}
	
	public static String getInternalName(Class c){
		return Type.getInternalName(c);
	}
	
	public static String getConstructorDescriptor(Constructor c){
		return Type.getConstructorDescriptor(c);
	}
	
	public static String getMethodDescriptor(Method m){
		return Type.getMethodDescriptor(m);
	}
	
	public static String getDescriptor(Class c){
		return Type.getDescriptor(c);
	}
	
	/**
	 * Gives the same result as getInternalName(Class), but goes through a Type instance; for
	 * example, String.class yields "java/lang/String".
	 */
	public static String getClassInternalName(Class c){
		return Type.getType(c).getInternalName();
	}
	
	
	
	public ASMType(Type delegate){
		this.delegate = delegate;
	}
	
	public Type getDelegate() {
		return delegate;
	}

	public int getSort() {
		return delegate.getSort();
	}

	public int getDimensions() {
		return delegate.getDimensions();
	}

	public String getClassName() {
		return delegate.getClassName();
	}

	public String getInternalName() {
		return delegate.getInternalName();
	}

	public String getDescriptor() {
		return delegate.getDescriptor();
	}

	/**
	 * The size in stack slots: 2 for long and double, 0 for void, and 1 for everything else.
	 */
	public int getSize() {
		return delegate.getSize();
	}

	/**
	 * ASM adapts a generic int opcode to this type; for example, IADD on LONG_TYPE returns LADD.
	 */
	public int getOpcode(int opcode) {
		return delegate.getOpcode(opcode);
	}

	@Override
	public boolean equals(Object o) {
		if(this == o)
			return true;
		// The classes must match exactly, so an instance of a subclass is never equal to a plain
		// ASMType.
		if(o == null || getClass() != o.getClass())
			return false;

		ASMType asmType = (ASMType) o;

		// Two wrappers around equal ASM types are equal, so a fresh getType result can stand in
		// for a shared constant such as INT_TYPE.
		if(delegate != null ? !delegate.equals(asmType.delegate) : asmType.delegate != null)
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		return delegate != null ? delegate.hashCode() : 0;
	}
}
