package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.methodfilters;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.AMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.DefaultMappings;

/**
 * {@link AMethodFilter} implementation that provides a mechanism for filtering methods based on the
 * annotation that is associated with it.
 */
public class HasSpecifiedAnnotationMethodFilter extends AMethodFilter {

    public static final String ANNOTATION_PREFIX = "@";

    private String annotationName;

    public HasSpecifiedAnnotationMethodFilter(String annotationName) {
        super();
        if (annotationName == null) {
            throw new IllegalArgumentException("Non-NULL arguments required.");
        }
        // Stored as a type descriptor because matchMethod compares it with annotation descriptors,
        // not dotted class names.
        this.annotationName = DefaultMappings.convertToTypeDescriptor(annotationName);
    }
    
    /**
     * {@inheritDoc}
     */
    public boolean matchMethod(MethodInfo methodInfo) {
        // A method with no annotations may report null here, which is treated as no match.
        if (methodInfo.getAnnotations() != null) {

            for (int i = 0; i < methodInfo.getAnnotations().length; i++) {
                // Exact descriptor comparison: the first annotation equal to annotationName
                // decides the match.
                if (annotationName.equals(methodInfo.getAnnotations()[i].getDesc())) {
                    return true;
                }
            }
        }

        return false;
    }

	public boolean equals(Object o) {
		if (o != null && o instanceof HasSpecifiedAnnotationMethodFilter) {
			HasSpecifiedAnnotationMethodFilter m = (HasSpecifiedAnnotationMethodFilter)o;
			return m.annotationName.equals(this.annotationName);
		}
		return false;
	}

    public int hashCode() {
        return annotationName.hashCode();
    }

    /**
     * Match is annotation or not.
     *
     * @param className Class name to check on
     * @return <code>true</code> if the class qualifies as an annotation, <code>false</code>
     *         otherwise.
     */
    public static boolean isAnnotationMatch(String className) {
        return className.startsWith(ANNOTATION_PREFIX);
    }

    /**
     * Get the qualified annotation class name from the class - removes everything up to and including
     * the first {@link #ANNOTATION_PREFIX}.
     *
     * @param className Requires the class name to be prefixed with {@link #ANNOTATION_PREFIX}
     * @return Name of the class that is an annotation
     */
    public static String getAnnotationClassName(String className) {
        // Drops everything up to and including the first "@". Without an "@", indexOf gives -1 and
        // the whole string is returned.
        return className.substring(className.indexOf("@") + 1, className.length());
    }
}
