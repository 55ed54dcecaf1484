/*
 * Describes one annotation either as parsed from bytecode, with descriptor, visibility and element
 * values, or from a live Annotation object, where only the descriptor is filled in.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters;

import com.fenvetra.ee.agent.appagent.services.bciengine.ASMTypes;

import java.lang.annotation.Annotation;
import java.util.Map;

public class AnnotationInfo {
	
	/**
	 * Unique descriptor used to refer to the annotation.
	 */
	private String desc;

	/**
	 * Element names mapped to their values; stays null for objects built from a live Annotation.
	 */
	private Map<String, ?> nameValuePairs;
	
	private boolean visibleAtRuntime;
        /**
         * True only for the Annotation-based constructor; it makes the two getters below throw
         * instead of returning unset fields.
         */
        private boolean runtimeMethod;

	public AnnotationInfo(String desc, boolean visibleAtRuntime, Map<String, ?> nameValuePairs) {
		this.desc = desc;
		this.visibleAtRuntime = visibleAtRuntime;
		this.nameValuePairs = nameValuePairs;

	}

        /**
         * Takes just the descriptor of annotation.annotationType(); element values and visibility
         * are not read from the annotation.
         */
        public AnnotationInfo(Annotation annotation) {
                runtimeMethod = true;
                desc = ASMTypes.getInstance().getDescriptor(annotation.annotationType());
        }

	public String getDesc() {
		return desc;
	}

	/**
	 * Throws UnsupportedOperationException for Annotation-based objects, so callers must know
	 * which constructor built the object.
	 */
	public Map<String, ?> getNameValuePairs() {
                if (runtimeMethod) {
                    throw new UnsupportedOperationException();
                }
		return nameValuePairs;
	}
	
	public boolean isVisibleAtRuntime() {
                if (runtimeMethod) {
                    throw new UnsupportedOperationException();
                }
		return visibleAtRuntime;
	}
}
