/*
 * Sits in an ASM annotation visit chain: it passes every callback on to a wrapped visitor and
 * records the values it sees. Each constructor picks one role: top-level annotation, nested
 * annotation value, array value, or annotation inside an array. Nested values are handled by
 * spawning child listers that write into this lister's map or list. On visitEnd, each lister
 * places its finished AnnotationInfo or array into its parent container, so a parent is complete
 * only after all of its children have ended.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm;

import com.fenvetra.asm.org.objectweb.asm.AnnotationVisitor;
import com.fenvetra.asm.org.objectweb.asm.Opcodes;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.AnnotationInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.EnumAnnotationValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects annotation values into AnnotationInfo objects while forwarding
 * every visit to the wrapped visitor.
 */
public final class AnnotationLister extends AnnotationVisitor {
	
	/**
	 * Every callback is forwarded here first, so this must be non-null.
	 */
	private AnnotationVisitor av;

	private String name;

	private String desc;

	/**
	 * Only the top-level constructor sets this, so nested annotations always record false.
	 */
	private boolean visible;
	
	private boolean isArray;

	/**
	 * Used only in the array role; nameValuePairs stays null in that role.
	 */
	private List<Object> arrayList;
	
	private boolean isChildAnnotation;

	private boolean isChildAnnotationArray;
	
	private List<AnnotationInfo> parentAnnotationList;

	private Map<String, Object> parentNameValuePairs;

	private List<Object> parentArrayList;

	private Map<String, Object> nameValuePairs;

	/**
	 * Top-level annotation; the result is added to the parent annotation list.
	 */
	public AnnotationLister(
		final AnnotationVisitor av,
		final String desc,
		final boolean visible,
		final List<AnnotationInfo> parentAnnotationList 
		) {
		// ASM9 is the API level passed to the base AnnotationVisitor.
		super(Opcodes.ASM9);
		this.av = av;
		this.desc = desc;
		this.visible = visible;
		this.parentAnnotationList = parentAnnotationList;
		this.nameValuePairs = new HashMap<String, Object>();
	}

	/**
	 * Nested annotation value: the result is stored in the parent's map under name.
	 */
	public AnnotationLister(
			final AnnotationVisitor av,
			final String name,
			final String desc,
			final Map<String, Object> parentNameValuePairs
				) 
	{
		super(Opcodes.ASM9);
		isChildAnnotation = true;
		this.av = av;
		this.name = name;
		this.desc = desc;
		this.parentNameValuePairs = parentNameValuePairs;
		this.nameValuePairs = new HashMap<String, Object>();
	}

	/**
	 * Array value: elements are collected in order and stored as Object[] under name.
	 */
	public AnnotationLister(
			final AnnotationVisitor av,
			String name,
			Map<String, Object> parentNameValuePairs
			
			) 
	{
		super(Opcodes.ASM9);
		isArray = true;
		this.av= av;
		this.name = name;
		this.parentNameValuePairs = parentNameValuePairs;
		this.arrayList = new ArrayList<Object>();
	}

	/**
	 * Annotation element of an array: the result is appended to the parent's list.
	 */
	public AnnotationLister(
			final AnnotationVisitor av,
			final String name,
			final String desc,
			final List<Object> parentArrayList 
			) {
		super(Opcodes.ASM9);
		isChildAnnotationArray = true;
		this.av = av;
		this.name = name;
		this.desc = desc;
		this.parentArrayList = parentArrayList;
		this.nameValuePairs = new HashMap<String, Object>();
	}	
	
	@Override
	public void visit(final String name, final Object value) {
		this.av.visit(name, value);
		// Array elements are kept by position, in visit order.
		if (isArray) {
			arrayList.add(value);
		}
		else {
			nameValuePairs.put(name,value);
		}
	}

	public AnnotationVisitor visitAnnotation(String name, String desc) {
		if (this.isArray) {
			// Passing the List selects the annotation-inside-array constructor, while the Map
			// below selects the nested-value constructor.
			return new AnnotationLister(av.visitAnnotation(name, desc),
				name,
				desc,
				arrayList);
		}
		return new AnnotationLister(av.visitAnnotation(name, desc),
			name,
			desc,
			nameValuePairs);
	}
	
	public AnnotationVisitor visitArray(String name) {
		return new AnnotationLister(av.visitArray(name),
				name,
				nameValuePairs);
	}
	

	public void visitEnd() {
		this.av.visitEnd();
		if (isArray) {
			// The list is copied to Object[], so the stored value is an array rather than a List.
			parentNameValuePairs.put(name,arrayList.toArray());
		}
		else if (isChildAnnotation) {
			AnnotationInfo ai = new AnnotationInfo(
					desc,
					visible,
					nameValuePairs);				
			parentNameValuePairs.put(name,ai);
		}
		else if (isChildAnnotationArray) {
			AnnotationInfo ai = new AnnotationInfo(
					desc,
					visible,
					nameValuePairs);				
			parentArrayList.add(ai);
		}
		else {
			AnnotationInfo ai = new AnnotationInfo(
					desc,
					visible,
					nameValuePairs);				
			parentAnnotationList.add(ai);
		}
	}

	public void visitEnum(String name, String desc, String value) {
		this.av.visitEnum(name, desc, value);
		if (isArray) {
			// An enum constant is recorded as its type descriptor plus constant name, not as a
			// live enum value.
			arrayList.add(new EnumAnnotationValue(desc,value));
		}
		else {
			nameValuePairs.put(name,new EnumAnnotationValue(desc,value));
		}
	}

}
