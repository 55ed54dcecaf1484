package dagger;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class whose Dagger binding is written by hand in the component instead of being made
 * from its @Inject constructor. The generated code is already in the tree, so the annotation only
 * documents the class; it is kept at run time so the marking can be checked.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CustomImpl
{
}
