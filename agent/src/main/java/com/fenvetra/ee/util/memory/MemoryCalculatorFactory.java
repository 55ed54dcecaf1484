package com.fenvetra.ee.util.memory;

import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.memory.calc.AdvancedMemoryCalculator;

import java.lang.instrument.Instrumentation;

/**
 * Simple factory for creating {@link IMemoryCalculator} instances.
 *
 */
public class MemoryCalculatorFactory {

	/** An enum to identify the type of memory calculator to use. */
	public static enum CalculatorType {

		/** Advanced calculator. */
		ADVANCED,

		/** Standard calculator. */
		STANDARD,

		/** Depth-bound calculator. */
		DEPTH_BOUND,

		/** Reflection calculator. */
		REFLECTION,

		/** Null calculator. */
		NULL
	}

	/** Advanced calculator instance. */
	private IMemoryCalculator advancedCalculator;

	/** Standard calculator instance. */
	private IMemoryCalculator standardCalculator;

	/** Depth-bound calculator instance. */
	private IMemoryCalculator depthBoundCalculator;

	/** Reflection calculator instance. */
	private IMemoryCalculator reflectionCalculator;

	/** Null calculator instance. */
	private IMemoryCalculator nullCalculator;

	/** Currently active calculator instance. */
	private IMemoryCalculator calculator;

	/**
	 * Creates a new factory instance.
	 *
	 * @param instrumentation
	 * @param logger
	 * @param type
	 */
	public MemoryCalculatorFactory(Instrumentation instrumentation, ILogger logger, CalculatorType type ) {
		initCalculators(instrumentation, logger);
		setCalculatorType(type);
	}

	/**
	 * Creates a new factory instance.
	 *
	 * @param instrumentation
	 * @param logger
	 * @param type
	 * @param contentLogger
	 * @param summaryLogger
	 */
	public MemoryCalculatorFactory(Instrumentation instrumentation, ILogger logger, CalculatorType type, IObjectContentLogger contentLogger, IObjectSummaryLogger summaryLogger ) {
		// Runs initCalculators and setCalculatorType first, so calculator is already chosen when
		// the loggers are attached.
		this(instrumentation, logger, type);
		// Only ADVANCED has an instance; any other type leaves calculator null and these calls
		// throw NullPointerException.
		calculator.setContentLogger(contentLogger);
		calculator.setSummaryLogger(summaryLogger);
	}

	/**
	 * Initializes the calculator instances. Only the advanced calculator is created.
	 *
	 * @param instrumentation
	 * @param logger
	 */
	private void initCalculators(Instrumentation instrumentation, ILogger logger) {
		// The standard, depth-bound, reflection and null fields stay null, so selecting those
		// types makes getCalculator return null.
		advancedCalculator = new AdvancedMemoryCalculator(instrumentation, logger);
	}

	/**
	 * Sets the active calculator to the instance of the given type.
	 *
	 * @param type
	 */
	public void setCalculatorType(CalculatorType type) {
		// A null type throws NullPointerException; switching keeps loggers and limits set on the
		// previous calculator with that instance only.
		switch (type) {
			case ADVANCED: {
				calculator = advancedCalculator;
				break;
			}
			case STANDARD: {
				calculator = standardCalculator;
				break;
			}
			case DEPTH_BOUND: {
				calculator = depthBoundCalculator;
				break;
			}
			case REFLECTION: {
				calculator = reflectionCalculator;
				break;
			}
			case NULL: {
				calculator = nullCalculator;
				break;
			}
		}
	}

	/**
	 * Gets the active calculator.
	 *
	 * @return see description.
	 */
	public IMemoryCalculator getCalculator() {
		// May be null for any type other than ADVANCED.
		return calculator;
	}

}
