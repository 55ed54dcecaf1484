/*
 * Checks that a pattern beginning with @ is matched as a regular expression whose $ anchors the
 * end of the class name, so a longer name with the same prefix fails.
 */
package com.cisco.mtagent.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MatchUtilsTest {

	@Test
	void regexMatchWithAnEndAnchor() {
		MatchUtils.MatchObject matchObject = new MatchUtils().getMatchObject("@.*Servlet$");
		assertTrue(matchObject.doesMatch("com.example.ItemsServlet"));
		assertFalse(matchObject.doesMatch("com.example.ItemsServletHelper"));
	}
}
