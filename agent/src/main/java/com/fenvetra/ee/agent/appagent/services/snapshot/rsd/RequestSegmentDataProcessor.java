/*
 * Builds the outgoing RequestSegmentData from a CurrentSegmentData. fillRSDFromCSD copies the
 * plain fields and thresholds, lets the segment's data gatherers add their data, and then reads
 * the error objects' ids to decide whether error information can be attached yet. Ids are fetched
 * through the ErrorProcessor the first time they are needed and written back onto the error
 * objects, so checking the state also registers ids. Complete errors take the registered path,
 * which adds stack traces and error ids. When a registration limit is hit, the limited path adds
 * details for unregistered errors as well.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.rsd;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentSegmentData;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRequestDataGatherer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorDetail;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorProcessor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.StackTraceErrorObject;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.IThrowableErrorObject;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedHashSet;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestSegmentData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.StackTrace;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Keeps no mutable fields of its own; apart from rsd, the only state it changes is the id stored
 * on each IErrorObject by getAddId.
 */
@Singleton
public class RequestSegmentDataProcessor {
	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.snapshot.RequestSegmentDataProcessor");
	/**
	 * Map key used in populateEventData when a non-throwable error returns no key for its event
	 * detail.
	 */
	protected static final String NULL_KEY="NULL_KEY";

	/**
	 * Result of getErrorReportState: ID_REGISTRATION_LIMIT_REACHED as soon as any error has id -3.
	 * Otherwise it is WAIT_FOR_PROCESS if some error is neither complete nor past its stack-trace
	 * limit. Otherwise it is PROCESS_FINISHED_AND_HAS_COMPLETED when at least one error is
	 * complete or the collection is null or empty, else STACKTRACE_LIMIT_REACHED.
	 */
	public enum ErrorCollectionState {
		PROCESS_FINISHED_AND_HAS_COMPLETED,
		ID_REGISTRATION_LIMIT_REACHED,
		STACKTRACE_LIMIT_REACHED,
		WAIT_FOR_PROCESS
	}

	/**
	 * Only asked whether the agent-wide registration limit is reached, which switches
	 * fillRSDFromCSD to limited error information even while errors are still waiting.
	 */
	private final ErrorRegistry errorRegistry;

	/**
	 * Source of ids for errors whose stored id is still -1; used only through getAddId.
	 */
	private final ErrorProcessor errorProcessor;

	@Inject
	public RequestSegmentDataProcessor(ErrorProcessor errorProcessor, ErrorRegistry errorRegistry) {
		this.errorProcessor = errorProcessor;
		this.errorRegistry = errorRegistry;
	}

	/**
	 * Returns true when no error information was attached, or when error information was attached
	 * and some exit call has a negative time taken. No error information is attached for
	 * WAIT_FOR_PROCESS or STACKTRACE_LIMIT_REACHED without the agent limit. Otherwise it returns
	 * false; it mutates rsd and the ids on csd's errors.
	 */
	public boolean fillRSDFromCSD(RequestSegmentData rsd, CurrentSegmentData csd) {
		rsd.setAsync(csd.isAsync());
		rsd.setSummary(csd.getSummary());
		rsd.setRequestGUID(csd.getRequestGUID());
		rsd.setThreadID(csd.getThreadID());
		rsd.setThreadName(csd.getThreadName());
		rsd.setLocalStartTime(csd.getLocalStartTime());
		// The conversion truncates, so 1,999,999 ns becomes 1 ms.
		rsd.setCpuTimeTakenInMilliSecs(TimeUnit.NANOSECONDS.toMillis(csd.getCpuTimeTakenNanos()));

		// Copied fields and thresholds are set before the gatherers run, so a gatherer that sets
		// the same fields on rsd overrides them.
		setThresholds(rsd, csd);

		// Fill with data from the Gatherers
		addDataFromGatherers(rsd, csd);
		// Computing the state calls isComplete, which may fetch and store ids that the limited and
		// registered paths below then read.
		ErrorCollectionState errorsState = getErrorReportState(csd.getErrors());
        if(logger.isDebugEnabled()) {
        	logger.debugParams("RSD id = [{}] error state [{}]", new Object[]{rsd.getRequestGUID(), errorsState});
        }

		if(errorsState == ErrorCollectionState.PROCESS_FINISHED_AND_HAS_COMPLETED) {
			addRegisteredErrorInformation(rsd, csd.getErrors());
		} else if(errorsState == ErrorCollectionState.ID_REGISTRATION_LIMIT_REACHED  || errorRegistry.isAgentErrorRegistrationLimitReached()){
			addLimitedErrorInformation(rsd, csd.getErrors());
		} else {
			// Nothing error-related goes into rsd here, and exit calls are not examined.
			return true;
		}
		return hasIncompleteAsyncExits(rsd.getSnapshotExitCalls());
	}

	protected ErrorCollectionState getErrorReportState(Collection<IErrorObject> errors) {
		boolean hasWaitForProcess = false;
		boolean hasCompleted = false;
		if(errors != null && errors.size() != 0) {
			for(IErrorObject error : errors) {
				// Returns at the first id of -3, so later errors are not looked up; this reads the
				// id before isComplete can fetch it.
				if(error.getId() == -3) {
					return ErrorCollectionState.ID_REGISTRATION_LIMIT_REACHED;
				}
				if(isComplete(error)) {
					hasCompleted = true;
					continue;
				}
				// An incomplete throwable past its stack-trace processing limit is not waited for.
				// Example: one complete error plus such a throwable gives
				// PROCESS_FINISHED_AND_HAS_COMPLETED; the throwable alone gives
				// STACKTRACE_LIMIT_REACHED.
				if(!isStackTrackLimitReached(error)){
					hasWaitForProcess = true;
				}

			}
			if(hasWaitForProcess) {
				return ErrorCollectionState.WAIT_FOR_PROCESS;
			} else {
				return hasCompleted ? ErrorCollectionState.PROCESS_FINISHED_AND_HAS_COMPLETED : ErrorCollectionState.STACKTRACE_LIMIT_REACHED;
			}
		} else {
			return ErrorCollectionState.PROCESS_FINISHED_AND_HAS_COMPLETED;
		}
	}

	/**
	 * A null array means no exit calls, so the result is false.
	 */
	private boolean hasIncompleteAsyncExits(SnapshotExitCall[] snapshotExitCalls) {
		if (snapshotExitCalls == null) return false;
		for (SnapshotExitCall snapshotExitCall : snapshotExitCalls) {
			if (snapshotExitCall.getTimeTakenInMillis() < 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A throwable counts as complete when both its own id and its stack-trace object's id differ
	 * from -1 after lookup, so -3 ids pass as well. A missing stack-trace object makes it
	 * incomplete. Other errors need an id above zero and are never looked up here.
	 */
	public boolean isComplete(IErrorObject errorObject) {
		if(errorObject instanceof IThrowableErrorObject) {
			if(getAddId(errorObject) != -1) {
				StackTraceErrorObject steo = ((IThrowableErrorObject)errorObject).getStackTraceErrorObject();
				if(steo != null && getAddId(steo) != -1) {
					return true;
				}
			}
			return false;
		} else {
			return errorObject.getId() > 0;
		}
	}

	/**
	 * Only throwable errors carry this flag; every other error yields false.
	 */
	private boolean isStackTrackLimitReached(IErrorObject errorObject) {
		return errorObject instanceof IThrowableErrorObject && ((IThrowableErrorObject)errorObject).isStackTraceProcessLimitReached();
	}

	/**
	 * Let data gatherers gather data and have a go at the data (if they
	 * want to), then set the business data from the user data.
	 */
	public void addDataFromGatherers(RequestSegmentData rsd, CurrentSegmentData csd) {

		// With no gatherer list, business data is left unset too.
		if(csd.getDataGatherers() == null) {
			return;
		}

		for (IRequestDataGatherer gatherer : csd.getDataGatherers()) {
			gatherer.fillRsd(csd, rsd);
		}

		// We always return something, an empty NameValuePair if necessary!
		Map<String, String> userData = csd.getUserData();
		// User data is read without a null check; an empty map gives the shared empty array rather
		// than null.
		if (userData.size() == 0) {
			rsd.setBusinessData(NameValuePair.EMPTY_NAME_VALUE_PAIR_ARRAY);
		} else {
			rsd.setBusinessData(NameValuePair.convertMap(userData));
		}

	}

	/**
	 * Asks the ErrorProcessor only while the stored id is -1 and writes the answer back, so later
	 * calls reuse it. If the lookup itself returns -1, the next call asks again.
	 */
	public long getAddId(IErrorObject errorObject) {
		long addId = errorObject.getId();
		// -1 means no id has been fetched yet
		if(addId == -1L) {
			addId = this.errorProcessor.getErrorId(errorObject);
			errorObject.setId(addId);
		}
		return addId;
	}


	/**
	 * Leaves rsd's thresholds untouched when there is no compare result or no current-minute
	 * thresholds.
	 */
	private void setThresholds(RequestSegmentData rsd, CurrentSegmentData csd) {
		/*
		 * Set the thresholds in the rsd object.
		 */
    	if (csd.getThresholdCompareResult() != null &&
    		csd.getThresholdCompareResult().getbtCurrentMinuteThresholds() != null) {
        	rsd.setWarningThreshold(csd.getThresholdCompareResult().getbtCurrentMinuteThresholds().getSlowThresholdForDisplay());
        	rsd.setCriticalThreshold(csd.getThresholdCompareResult().getbtCurrentMinuteThresholds().getVerySlowThresholdForDisplay());
		}

	}

	/**
	 * Includes errors without registered ids, and prefixes the existing summary; for example,
	 * "Slow" and "NPE " become "Slow - NPE ". Nothing changes when the collected errors map is
	 * empty.
	 */
	public void addLimitedErrorInformation(RequestSegmentData rsd, Collection<IErrorObject> errors) {
		ErrorDetail btErrorDetail = getErrorDetail(errors, true);

		if(btErrorDetail == null) {
			return;
		}

		if(btErrorDetail.getErrors() != null && !btErrorDetail.getErrors().isEmpty()) {
        	if (!StringOperations.isEmpty(rsd.getSummary())) {
        		String separator = " - ";
        		StringBuilder sb = new StringBuilder(rsd.getSummary().length() + separator.length() + btErrorDetail.getSummary().length());
        		sb.append(rsd.getSummary()).append(separator).append(btErrorDetail.getSummary());
        		rsd.setSummary(sb.toString());
        	} else {
        		rsd.setSummary(btErrorDetail.getSummary());
        	}
        	rsd.setErrorOccured(true);
        	Map<String, String> errorDetails = new HashMap<String, String>();
        	Map<String, String> errorMap = btErrorDetail.getErrors();
        	if(errorMap != null) {
        		errorDetails.putAll(errorMap);
        	} else {
        		int count = 1;
        		for(IErrorObject errorObject : errors) {
        			errorDetails.put(count + ". " + errorObject.getDisplayName(), errorObject.getEventSummary());
        			count++;
        		}
        	}
        	rsd.setErrorDetails(NameValuePair.convertMap(errorDetails));
        	// Round-tripping through a map keeps the existing properties and replaces any earlier
        	// value under the same key.
        	Map<String, String> newProperties = NameValuePair.convertNameValuePairsToMap(rsd.getTransactionProperties());
        	newProperties.put("Additional Error Info", "Error ADD registration limit exceeded, some error information may be omitted.");
        	rsd.setTransactionProperties(NameValuePair.convertMap(newProperties));

		}
	}

	/**
	 * Add the registered errors to the RSD.
	 */
	public void addRegisteredErrorInformation(RequestSegmentData rsd, Collection<IErrorObject> errors) {
		// Uses complete errors only; unlike the limited path, a non-null stack-trace collection
		// alone is enough to attach error data.
		ErrorDetail btErrorDetail = getErrorDetail(errors, false);

		if((btErrorDetail.getErrors() != null && !btErrorDetail.getErrors().isEmpty()) || btErrorDetail.getStackTraces() != null) {
        	if (!StringOperations.isEmpty(rsd.getSummary())) {
        		String separator = " - ";
        		StringBuilder sb = new StringBuilder(rsd.getSummary().length() + separator.length() + btErrorDetail.getSummary().length());
        		sb.append(rsd.getSummary()).append(separator).append(btErrorDetail.getSummary());
        		// Trimming drops the trailing space that getErrorDetail leaves after each event
        		// summary.
        		rsd.setSummary(sb.toString().trim());
        	} else {
        		rsd.setSummary(btErrorDetail.getSummary().trim());
        	}
        	rsd.setErrorOccured(true);

        	rsd.setErrorDetails(NameValuePair.convertMap(btErrorDetail.getErrors()));

        	if(btErrorDetail.getStackTraces() != null) {
        		StackTrace[] stacktraces = (StackTrace[]) CollectionHelper.collectionToArray(btErrorDetail.getStackTraces(),
            			new StackTrace[btErrorDetail.getStackTraces().size()]);
        		rsd.setStackTraces(stacktraces);
        	} else {
	        	Map<String, String> errorDetails = new HashMap<String, String>();
	        	Map<String, String> errorMap = btErrorDetail.getErrors();
	        	if(errorMap != null) {
	        		errorDetails.putAll(errorMap);
	        	} else {
	        		int count = 1;
	        		for(IErrorObject errorObject : errors) {
	        			errorDetails.put(count + ". " + errorObject.getDisplayName(), errorObject.getEventSummary());
	        			count++;
	        		}
	        	}
	        	rsd.setErrorDetails(NameValuePair.convertMap(errorDetails));
        	}

        	// save the error IDs included in this segment
        	int errorSize = btErrorDetail.getErrorIds().size();
        	int counter = 0;
        	long[] errorIDs = new long[errorSize];
        	for (Long errorID : btErrorDetail.getErrorIds()) {
        		errorIDs[counter++] = errorID;
        	}

        	rsd.setErrorIDs(errorIDs);
		}

	}
	/**
	 * Returns the shared empty detail for null input or when no error qualifies; incomplete errors
	 * qualify only when includeUnregistered is true. Each summary is followed by a space and limit
	 * notes go on new lines, so "A" and "B" with one id of -3 give "A B \n[Controller Error Limit
	 * Reached]".
	 */
	private ErrorDetail getErrorDetail(Collection<IErrorObject> errors, boolean includeUnregistered) {
		if(errors == null) {
			return ErrorDetail.EMPTY_BT_ERORR_DETAIL;
		} else {
			Map<String, String> errorMap = new HashMap<String, String>(errors.size());
			// Being a set, errors that share an id contribute one entry.
			Set<Long> errorIds = new BoundedHashSet(2, 40, "TransactionMonitoringService", "Tx-ErrorDetail-errorIds-limit");
			StringBuilder summary = new StringBuilder();
			ErrorDetail errorDetail = null;
			boolean addLimitReachedSummary = false;
			boolean addStackTraceLimitReachSummary = false;
			for(IErrorObject error : errors) {
				long id = error.getId();
				if(!isComplete(error) && !includeUnregistered) {
					continue;
				}
				if(id == -3L) {
					addLimitReachedSummary = true;
				}

				if(isStackTrackLimitReached(error)) {
					addStackTraceLimitReachSummary = true;
				}

				errorIds.add(id);

				// Created lazily so that input with no qualifying error returns the shared empty
				// instance.
				if(errorDetail == null) {
					errorDetail = new ErrorDetail();
				}

				populateEventData(errorMap, summary, error, errorDetail, includeUnregistered);
				summary.append(" ");
			}
			if(errorDetail == null || errorIds.size() == 0) {
				return ErrorDetail.EMPTY_BT_ERORR_DETAIL;
			} else {
				if(addLimitReachedSummary) {
					summary.append("\n[Controller Error Limit Reached]");
				}

				if(addStackTraceLimitReachSummary) {
					summary.append("\n[Stacktrace Processing Limit Reached]");
				}

				errorDetail.setSummary(summary.toString());
				errorDetail.setErrors(errorMap);
				errorDetail.setErrorIds(errorIds);

			}
			return errorDetail;
		}
	}

	/**
	 * Always appends the event summary; the detail then goes into errorMap, or becomes a stack
	 * trace when a throwable has a usable stack-trace id. A later error with the same key
	 * overwrites an earlier detail.
	 */
	protected void populateEventData(Map<String, String> errorMap, StringBuilder summaryBuilder, IErrorObject errorObject, ErrorDetail errorDetail, boolean includeUnregistered) {
		summaryBuilder.append(errorObject.getEventSummary());
		if(errorObject instanceof IThrowableErrorObject && errorObject.getType() == ErrorType.THROWABLE) {
			IThrowableErrorObject error = (IThrowableErrorObject) errorObject;
			StackTraceErrorObject steo = error.getStackTraceErrorObject();
			if(steo != null) {
				long addId = steo.getId();
				if(addId == -3) {
					// the registration of stack was not done. Write the exception message
					String detail = errorObject.getEventDetail();
					errorMap.put(errorObject.getKeyForEventDetail(), detail);
					return;
				}
				// Negative stack-trace ids other than -3 are dropped on the registered path but
				// stored as stack traces under that id on the limited path.
				if(addId < 0 && !includeUnregistered) {
					return;
				}

				String message = error.getMessagesForStackTrace();
				errorDetail.addStackTrace(addId, message);
			} else if(error.getId() == -3  || includeUnregistered) {
				String detail = errorObject.getEventDetail();
				errorMap.put(errorObject.getKeyForEventDetail(), detail);
			}
		} else {
			String detail = errorObject.getEventDetail();
			String keyString = errorObject.getKeyForEventDetail();
			// Only this branch replaces a null key; the throwable branches store under the key as
			// returned, which HashMap accepts even when null.
			keyString = keyString == null ? NULL_KEY : keyString;
			errorMap.put(keyString, detail);
		}
	}
}
