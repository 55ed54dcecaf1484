package com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTPerformanceCounterType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.SEPPerformanceCounter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.boot.IMetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.IMetricReporterFactory;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricOverflowException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricReporterTypeMismatchException;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.nullable.NullableTypeUtil;

/**
 * Simple wrapper around a service endpoint.  When necessary, this class reports metrics
 * (ART, CPM, and EPM) for a {@link ServiceEndpoint}.
 */
public class ServiceEndPointADD {
    /**
     * The logger for {@code ServiceEndPointADD}s
     */
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.serviceendpoints.ServiceEndPointADD");

    /**
     * The actual service endpoint
     */
    private ServiceEndpoint serviceEndpoint;

    /**
     * The reporter (i.e. "owner") for all of the metric aggregators below
     */
    private IMetricReporterFactory reporterFactory;

    /**
     * The aggregator for reporting ART
     */
	private IMetricAggregator artAggregator;

    /**
     * The aggregator for reporting CPM
     */
    private IMetricAggregator cpmAggregator;

    /**
     * The aggregator for reporting EPM
     */
    private IMetricAggregator epmAggregator;

    /**
     * The time at which this (instrumentation) was started.  This value will be used to
     * calculate ART upon completion of this service endpoint
     */
	private long startTimeStamp;

	/**
	 * Whether or not an error has been reported.  So we don't report two determinately
	 * different (yet conceptually similar) errors. 
	 */
	private volatile boolean hasErrorObjectBeenReported = false;
	
    /**
     * Whether or not the aggregators have been initialized
     */
	private volatile boolean bAggregatorsInitialized = false;
	
	/**
	 * Constructor for a {@code ServiceEndPointADD}
	 * 
	 * @param serviceEndpoint The actual service endpoint to which this wrapper will become associated
	 * @param metricReporterFactory The reporter responsible for all the metric aggregations (i.e.
	 * CPM, ART, and EPM)
	 */
	public ServiceEndPointADD(ServiceEndpoint serviceEndpoint, IMetricReporterFactory metricReporterFactory) {
		// Taken at construction, so the ART reported at end covers the whole time from wrapper
		// creation to reportServiceEndPointEnd.
		this.startTimeStamp = ClockUtils.getCurrentTime();
		this.serviceEndpoint = serviceEndpoint;
		this.reporterFactory = metricReporterFactory;
	}
	
	/**
	 * Initializes all the necessary metric aggregators ({@code artAggregator}, 
	 * {@code cpmAggregator}, and {@code epmAggregator}).  These metrics are based on the 
	 * service endpoint ADD.
	 * 
	 * @throws MetricReporterTypeMismatchException
	 * @throws MetricOverflowException
	 */
	private void initAggregators() throws MetricReporterTypeMismatchException, MetricOverflowException {
	    // Aggregators are fetched lazily on first report, so an endpoint that never reports
	    // creates no metric series.
	    try {
	        // All three aggregators use the same ADD id and differ only in counter type; getAddID
	        // must be set by now.
	        this.artAggregator = this.reporterFactory.safeGetAggregator(new SEPPerformanceCounter(NullableTypeUtil.getNonNullableValue(this.serviceEndpoint.getAddID()), BTPerformanceCounterType.AVERAGE_RESPONSE_TIME).generateMetricIdentifier());
	        this.cpmAggregator = this.reporterFactory.safeGetAggregator(new SEPPerformanceCounter(NullableTypeUtil.getNonNullableValue(this.serviceEndpoint.getAddID()), BTPerformanceCounterType.CALLS_PER_MIN).generateMetricIdentifier());
	        this.epmAggregator = this.reporterFactory.safeGetAggregator(new SEPPerformanceCounter(NullableTypeUtil.getNonNullableValue(this.serviceEndpoint.getAddID()), BTPerformanceCounterType.ERRORS_PER_MIN).generateMetricIdentifier());
	    } catch (MetricReporterTypeMismatchException mrtme) {
	        logger.error("Failed to initialize aggregator for Service Endpoint ADD.  Metric Reporter Type Mismatched.", mrtme);
	        // Rethrown after logging so reportServiceEndpoint fails fast; bAggregatorsInitialized
	        // stays false and the next report tries again.
	        throw mrtme;
	    } catch (MetricOverflowException moe) {
	        logger.error("Failed to initialize aggregator for Service Endpoint ADD.  Metric Overflow.", moe);
	        throw moe;
	    }
	    
	    // Set only once all three aggregators are assigned, so a partial failure leaves the flag
	    // false.
	    bAggregatorsInitialized = true;
	}

	/**
	 * Gets the service endpoint associated with this {@code ServiceEndpointADD}
	 * 
	 * @return serviceEndpoint The service endpoint
	 */
	public ServiceEndpoint getServiceEndpoint() {
	    return this.serviceEndpoint;
	}
	
    /**
     * Reports the completion of a service endpoint.
     * 
     * @param errorOccurred <tt>true</tt> if an error occurred
     * @throws MetricReporterTypeMismatchException
     * @throws MetricOverflowException
     */
    public void reportServiceEndPointEnd(boolean errorOccurred) throws MetricReporterTypeMismatchException, MetricOverflowException {
    	// Example: started at 1000 and ended at 1250 reports 250 as the response time.
    	long elapsedTime = ClockUtils.getCurrentTime() - this.startTimeStamp;
    	
    	reportServiceEndpoint(elapsedTime, errorOccurred);
    }

    /**
     * Each call adds one call to CPM, so calling this twice for one endpoint counts it twice.
     */
    public void reportServiceEndpoint(long timeToReport, boolean errorOccurred) throws MetricReporterTypeMismatchException, MetricOverflowException {
    	// The check and init are not synchronized; two threads racing here may both initialize,
    	// and each fetches the same three aggregators.
    	if (!bAggregatorsInitialized) { 
    		initAggregators();
    	}
    	
        this.artAggregator.report(timeToReport);
        this.cpmAggregator.report(1);
        
        if (errorOccurred) {
            // Adds one error per ended call, apart from the once-only error object path below.
            this.epmAggregator.report(1);
        }

        if (logger.isDebugEnabled()) {
            logger.debug(String.format("Reporting Service Endpoint...: serviceEndpointId=%d elapsedTime=%d (ct:%d - st:%d) " +
                    "errorOccurred=%b", this.serviceEndpoint.getAddID(), timeToReport, ClockUtils.getCurrentTime(), this.startTimeStamp, errorOccurred));
        }
    }

    /**
     * Reports a service endpoint error
     * 
     * @param errorObject The error object to report
     */
	public void reportServiceEndpointError(IErrorObject errorObject) {
		// errorObject must not be null; it is used here before any check.
		if (logger.isDebugEnabled()) {
			logger.debug("Reporting Service Endpoint Error -- " + errorObject.getDisplayName() + " : " + errorObject.getSummary());
		}
		
		//We do not want to report multiple "errors" of this "type" along with a service endpoint. So
		//return out if the error has already been reported.
		if (hasErrorObjectBeenReported) {
			return;
		} else { 
			// The flag is set before initialization, so if init fails the error is dropped and not
			// retried.
			hasErrorObjectBeenReported = true;
		}
		
    	//Initialize if necessary (no error was reported at the end of the service endpoint)
		if (!bAggregatorsInitialized) {
        	try {
				initAggregators();
			} catch (MetricReporterTypeMismatchException e) {
				logger.error("Error while reporting service endpoint error count -- ", e);
				return;
			} catch (MetricOverflowException e) {
				logger.error("Error while reporting service endpoint error count -- ", e);
				return;
			}
		}
		
		// Reports the error object's own count, not 1, so one error object can add several errors.
		epmAggregator.report(errorObject.getCount());
	}

	/**
	 * Simple <tt>toString()</tt> implementation with the minimum required 
	 * values for logging purposes
	 */
	public String toString() {
	    // Shows only the id to keep log lines short.
	    return String.format("serviceEndpointId=%d", this.serviceEndpoint.getAddID());
	}
}
