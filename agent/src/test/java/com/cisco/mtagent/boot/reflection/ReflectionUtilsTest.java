/*
 * Tests that ReflectionUtils keeps a field and a method of the same name apart, reading the
 * field's value and calling the method on one object.
 */
package com.cisco.mtagent.boot.reflection;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ReflectionUtilsTest {

	static class Counter {
		/**
		 * The field is 7 and the method returns 8, so the two results show which member was used.
		 */
		private int count = 7;

		int count() {
			return count + 1;
		}
	}

	@Test
	void fieldAndMethodOfOneNameAreCachedApart() throws Exception {
		ReflectionUtils reflectionUtils = new ReflectionUtils();
		Counter counter = new Counter();
		assertEquals(8, reflectionUtils.executeMethod("count", counter));
		assertEquals(7, reflectionUtils.getFieldValue("count", counter));
	}
}
