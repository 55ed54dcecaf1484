/*
 * Returns the given value unchanged, or throws a message-less NullPointerException when it is
 * null.
 */
package com.fenvetra.ee.util.nullable;

public class NullableTypeUtil {
	public static <T> T getNonNullableValue(T value) {
		if (value == null) {
			throw new NullPointerException();
		}
		return value;
	}
}
