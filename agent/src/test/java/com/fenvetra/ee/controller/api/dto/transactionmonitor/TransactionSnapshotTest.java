/*
 * Writes a transaction property whose value contains a colon to its string form and parses it
 * back. It checks that the name and value come out whole.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fenvetra.ee.controller.api.dto.NameValuePair;

import org.junit.jupiter.api.Test;

class TransactionSnapshotTest {

	@Test
	void propertyValueWithAColonSurvivesTheRoundTrip() {
		TransactionSnapshot snapshot = new TransactionSnapshot();
		// The colon after http would split the value wrongly if parsing cut the text at every
		// colon.
		snapshot.setTransactionProperties(new NameValuePair[] {new NameValuePair("url", "http://shop/cart")});

		TransactionSnapshot parsed = new TransactionSnapshot();
		parsed.setTransactionPropertiesFromString(snapshot.getTransactionPropertiesAsString());

		assertEquals(1, parsed.getTransactionProperties().length);
		assertEquals("url", parsed.getTransactionProperties()[0].getName());
		assertEquals("http://shop/cart", parsed.getTransactionProperties()[0].getValue());
	}
}
