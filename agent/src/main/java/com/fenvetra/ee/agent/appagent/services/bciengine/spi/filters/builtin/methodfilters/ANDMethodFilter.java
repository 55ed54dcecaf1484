/*
 * Method filter that combines two other filters and accepts a method only when both accept it.
 * Equality ignores the order of the two operands.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.methodfilters;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.AMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.MethodInfo;

public class ANDMethodFilter extends AMethodFilter {
	private AMethodFilter filter1;
	private AMethodFilter filter2;

	public ANDMethodFilter(AMethodFilter filter1, AMethodFilter filter2) {
		// Both operands are needed because matchMethod, equals and hashCode call them without null
		// checks.
		if (filter1 == null || filter2 == null) {
			throw new IllegalArgumentException("Non-NULL arguments required.");
		}
		this.filter1 = filter1;
		this.filter2 = filter2;
	}
	
	public boolean matchMethod(MethodInfo methodInfo) {
		// Short-circuits, so filter2 is never asked when filter1 rejects the method.
		return filter1.matchMethod(methodInfo) && filter2.matchMethod(methodInfo);
	}

	public boolean equals(Object o) {
		if (o != null && o instanceof ANDMethodFilter) {
			ANDMethodFilter m = (ANDMethodFilter) o;
			// The swapped comparison makes AND(a, b) equal AND(b, a).
			return (m.filter1.equals(this.filter1) && m.filter2.equals(this.filter2)) ||
						 (m.filter1.equals(this.filter2) && m.filter2.equals(this.filter1));
		}
		return false;
	}

	public int hashCode() {
		int result = 17;
		// Adding the two hashes is order-independent, so swapped operands give the same hash, as
		// equals requires.
		result = 37*result + filter1.hashCode() + filter2.hashCode();
		return result;
	}
}
