package com.cisco.mtagent.utils;

import com.cisco.mtagent.boot.logging.Logger;

import java.lang.annotation.Annotation;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Matches classes by their annotations for rules whose class name is "annotate:&lt;annotation&gt;".
 */
public class AnnotationUtils {

	private final Logger logger;
	// The annotation that made each method ("class.method signature") match an annotation rule
	private final Map<String, Annotation> annotationHash = new ConcurrentHashMap<String, Annotation>();

	public AnnotationUtils(Logger logger) {
		this.logger = logger;
	}

	/**
	 * True when the class carries an annotation whose type has this name, fully qualified or
	 * simple ("javax.ws.rs.Path" or "Path"). Annotations that cannot be read count as no match.
	 */
	public boolean matchedAnnotationName(Class<?> clazz, String annotationName) {
		if (clazz == null || annotationName == null) return false;
		// Trimmed so that a rule written as "annotate: Path" still matches.
		String name = annotationName.trim();
		try {
			// getAnnotations also returns annotations that are marked @Inherited and declared on
			// superclasses.
			for (Annotation annotation : clazz.getAnnotations()) {
				Class<?> type = annotation.annotationType();
				// Matching the simple name means "Path" matches any annotation type called Path,
				// whatever its package.
				if (type.getName().equals(name) || type.getSimpleName().equals(name)) {
					return true;
				}
			}
		} catch (Throwable t) {
			logger.log(false, "Could not read the annotations of class " + clazz.getName() + ": " + t);
		}
		return false;
	}

	public void setAnnotationHash(String className, String methodName, String signature, Annotation annotation) {
		// The signature keeps overloads apart. A second put for the same method replaces the first
		// annotation.
		annotationHash.put(className + "." + methodName + " " + signature, annotation);
	}

	/**
	 * The annotation recorded for this method when an annotation rule instrumented it, else null.
	 */
	public Annotation getAnnotation(String className, String methodName, String signature) {
		return annotationHash.get(className + "." + methodName + " " + signature);
	}
}
