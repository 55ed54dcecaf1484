/*
 * Holds three stages of class matching, a basic filter, a runtime filter and a bytecode filter,
 * each of which may be null when built through the no-argument constructor and setters. Equality
 * and hashing compare the three filters by value, so two ClassFilters built separately from equal
 * parts act as the same key. toString builds its text once and caches it.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters;

import java.util.Objects;

public class ClassFilter {
	private ABasicClassFilter basicClassFilter;

	private ARuntimeClassFilter runtimeClassFilter;

	private AByteCodeClassFilter byteCodeClassFilter;

	/**
	 * Cache for toString; null until the first call.
	 */
	private String toStringValue;

	/**
	 * Leaves all three filters null until the setters run. equals and hashCode treat a null
	 * filter as a value of its own.
	 */
	public ClassFilter() {
	}

	/**
	 * If any one filter is null, the constructor throws before assigning any field.
	 */
	public ClassFilter(final ABasicClassFilter basicClassFilter, final ARuntimeClassFilter runtimeClassFilter,
			final AByteCodeClassFilter byteCodeClassFilter) {
		// All three filters are required.
		if (basicClassFilter != null && runtimeClassFilter != null && byteCodeClassFilter != null) {
			this.basicClassFilter = basicClassFilter;
			this.runtimeClassFilter = runtimeClassFilter;
			this.byteCodeClassFilter = byteCodeClassFilter;
		} else {
			throw new IllegalArgumentException("Non-NULL arguments required.");
		}
	}

	/**
	 * Setters accept null, so unlike the three-argument constructor they can leave a stage unset.
	 */
	public void setBasicClassFilter(ABasicClassFilter basicClassFilter) {
		this.basicClassFilter = basicClassFilter;
	}

	public void setRuntimeClassFilter(ARuntimeClassFilter runtimeClassFilter) {
		this.runtimeClassFilter = runtimeClassFilter;
	}

	public void setByteCodeClassFilter(AByteCodeClassFilter byteCodeClassFilter) {
		this.byteCodeClassFilter = byteCodeClassFilter;
	}

	public ABasicClassFilter getBasicClassFilter() {
		return basicClassFilter;
	}

	public ARuntimeClassFilter getRuntimeClassFilter() {
		return runtimeClassFilter;
	}

	public AByteCodeClassFilter getByteCodeClassFilter() {
		return byteCodeClassFilter;
	}

	/**
	 * instanceof is already false for null, so the separate null check does not change the result.
	 */
	public boolean equals(final Object o) {
		if (o != null && o instanceof ClassFilter) {
			ClassFilter m = (ClassFilter) o;

			// Compares all three filters by value. A null filter equals only a null filter.
			return Objects.equals(m.basicClassFilter, basicClassFilter) && Objects.equals(m.runtimeClassFilter, runtimeClassFilter)
					&& Objects.equals(m.byteCodeClassFilter, byteCodeClassFilter);
		} else {
			return false;
		}
	}

	public int hashCode() {
		// Slot order matters: swapping two filters between slots gives a different hash because
		// each step multiplies by 37 before adding. With all filters null the result is
		// 17*37*37*37 = 861101.
		int result = 17;
		result = 37 * result + Objects.hashCode(basicClassFilter);
		result = 37 * result + Objects.hashCode(runtimeClassFilter);
		result = 37 * result + Objects.hashCode(byteCodeClassFilter);

		return result;
	}

	@Override
	public String toString() {
		// Text is built on the first call and stored; every later call returns the stored string,
		// including after a setter has run.
		if (toStringValue == null) {
			StringBuilder sb = new StringBuilder("ClassFilter[");
			// Commas go only between present filters; with only the bytecode filter set the output
			// is ClassFilter[byteCodeClassFilter=[...]], and with none it is ClassFilter[].
			boolean commaNeeded = false;

			if (basicClassFilter != null) {
				sb.append("basicClassFilter=[").append(basicClassFilter.toString()).append("]");
				commaNeeded = true;
			}

			if (runtimeClassFilter != null) {
				if (commaNeeded) {
					sb.append(',');
				}
				sb.append("runtimeClassFilter=[").append(runtimeClassFilter.toString()).append("]");
				commaNeeded = true;
			}

			if (byteCodeClassFilter != null) {
				if (commaNeeded) {
					sb.append(',');
				}
				sb.append("byteCodeClassFilter=[").append(byteCodeClassFilter.toString()).append("]");
			}

			sb.append("]");

			toStringValue = sb.toString();
		}
		return toStringValue;
	}
}
