package com.fenvetra.ee.controller.api.dto.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a data object whose fields (those with {@link FieldPosition}) make up a serialized message.
 * protoFile names the message file the type belongs to; a type can instead be carried as an
 * existing message (replacementMessage, defined in replacementDefiningProto). needsList asks for a
 * list wrapper message as well.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface GenProto {
    String protoFile() default "";

    /**
     * False unless set, so no list wrapper is asked for.
     */
    boolean needsList() default false;

    /**
     * Goes with replacementDefiningProto; set both to carry this type as an existing message.
     */
    String replacementMessage() default "";

    String replacementDefiningProto() default "";
}
