package com.fenvetra.ee.service.analytics.writer;

import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.service.analytics.common.Pool;
import com.fenvetra.ee.service.analytics.common.Util;
import com.fenvetra.ee.util.spi.IAgentAtomicLong;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.AbstractHttpMessage;
import org.apache.http.message.BasicStatusLine;
import org.apache.http.util.EntityUtils;

/**
 * An asynchronous HTTP-send task writing JSON event data to the events service, registering the event type first.
 */

public class EventsServiceSink extends Sink {

	/**
	 * Allows at most 2 messages per 600000 ms window; the retry pause notice goes through it so
	 * repeated retries do not flood the log.
	 */
	private static final IADLogger LOGGER = ADLoggerFactory.getLogger("com.fenvetra.analytics.EventsServiceSink");
	private static final IADLogger rateLimitLogger = ADLoggerFactory.getRateLimitLogger(LOGGER, 2, 600000L); // 10 min

	/**
	 * Appended only to the PATCH publish URI for business transaction events, giving getApiUri() +
	 * "/event" + these query parameters.
	 */
	private static final String QUERY_PARAMS = "?_idPath=requestGUID&_mergeFields=segments";
	private static final String EVENT_SUFFIX = "/event";

	private final static StatusLine NOT_ACCEPTABLE_STATUS = new BasicStatusLine(HttpVersion.HTTP_1_1, HttpStatus.SC_NOT_ACCEPTABLE, null);

	/** The connection-specific Analytics parameters. */
	private final SinkParameters sinkParameters;

	/**
	 * Counts messages discarded after a 400 response; the counter is shared with the caller, not
	 * owned here.
	 */
	private IAgentAtomicLong numDroppedMessages;

	/**
	 * The connection-specific events service client.
	 */
	private final EventServiceClient eventServiceClient;

	/**
	 * Register event.
	 */
	private final HttpEntityEnclosingRequestBase registerEventTypeRequest;

	/**
	 * Update event.
	 */
	private final HttpEntityEnclosingRequestBase updateEventTypeRequest;

	/**
	 * Publish events.
	 */
	private final HttpEntityEnclosingRequestBase publishEventsRequest;

	/**
	 * The reusable request body of the publish request.
	 */
	private final ReusableJsonEntity reusableJsonEntity;

	/**
	 * The user agent header value.
	 */
	private final String userAgentHeader;

	/**
	 * The authorization header value.
	 */
	private final String authorizationHeader;

	/**
	 * Set once a register or update call returns 200 or 202; after that satisfyCreators() does
	 * nothing and registration is never repeated.
	 */
	private boolean isRegistered;
	/**
	 * Set only when registration gets a 409 with random delay enabled, so the next attempt sends
	 * the PUT update instead of the POST register.
	 */
	private boolean isRegistrationAttempted;

	/**
	 * Constructor; prepares the register, update and publish requests.
	 *
	 * @param inputPollMillis
	 *            amount of time to wait for records to become available on the input queue
	 * @param pendingWriteByteBuffers
	 *            the input queue
	 * @param asyncTaskStopPoisonInput
	 *            signals shutdown
	 * @param pool
	 *            the pool to which this object should return connection buffers
	 * @param sinkParameters
	 *            parameters for the service to which data is being posted, including URL, access key and account name
	 * @param numDroppedMessages
	 *            counter of messages dropped after a permanent failure
	 */
	public EventsServiceSink(final long inputPollMillis, final BlockingQueue<ByteBuffer[]> pendingWriteByteBuffers, final ByteBuffer[] asyncTaskStopPoisonInput, final Pool<ByteBuffer[]> pool, final SinkParameters sinkParameters, IAgentAtomicLong numDroppedMessages) {
		super(inputPollMillis, pendingWriteByteBuffers, asyncTaskStopPoisonInput, pool, sinkParameters.getThroughputCollectionIntervalMillis(),
				sinkParameters.getThroughputCollectionIntervalClock());
		this.sinkParameters = sinkParameters;
		this.numDroppedMessages = numDroppedMessages;
		this.reusableJsonEntity = new ReusableJsonEntity(asyncTaskStopPoisonInput, pool);

		// Built once per sink; a changed account name or access key takes effect only through a
		// new sink.
		authorizationHeader = getStandardAuthHeader(sinkParameters.getAccountName(), sinkParameters.getAccessKey());

		// The agent instance and injector may be null; the header then gets empty values.
		userAgentHeader = String.format("Agentless Analytics / Java %s / Host %s", getJavaAgentVersion(JavaAgent.getInstance()),
				getUniqueHostId(LifeCycleManager.getInjector()));

		registerEventTypeRequest = createRegisterEventTypeRequest(sinkParameters, userAgentHeader, authorizationHeader);
		// The register and update requests carry the same event type body; only the HTTP method
		// differs (POST vs PUT).
		registerEventTypeRequest.setEntity(EventTypeConstants.getStringEntity(sinkParameters.getEventType()));

		updateEventTypeRequest = createUpdateEventTypeRequest(sinkParameters, userAgentHeader,
				authorizationHeader);
		updateEventTypeRequest.setEntity(EventTypeConstants.getStringEntity(sinkParameters.getEventType()));

		publishEventsRequest = createPublishEventsRequest(sinkParameters, userAgentHeader,
				authorizationHeader);
		// The publish request keeps this entity for its whole life; doWrite refills it through
		// reuse() before each send.
		publishEventsRequest.setEntity(reusableJsonEntity);

		eventServiceClient = new EventServiceClient(sinkParameters);
	}

	private static HttpEntityEnclosingRequestBase createRegisterEventTypeRequest(SinkParameters sinkParameters,
																				 String userAgentHeader,
																				 String authorizationHeader){
		HttpPost httpPost = new HttpPost(getApiUri(sinkParameters));
		addHeaders(httpPost, sinkParameters, userAgentHeader, authorizationHeader);
		return httpPost;
	}

	private static HttpEntityEnclosingRequestBase createUpdateEventTypeRequest(SinkParameters sinkParameters,
																			   String userAgentHeader,
																			   String authorizationHeader){
		HttpPut httpPut = new HttpPut(getApiUri(sinkParameters));
		addHeaders(httpPut, sinkParameters, userAgentHeader, authorizationHeader);
		return httpPut;
	}

	private static HttpEntityEnclosingRequestBase createPublishEventsRequest(SinkParameters sinkParameters,
																			 String userAgentHeader,
																			 String authorizationHeader){
		HttpEntityEnclosingRequestBase publishRequest;
		// Only the two event types below are supported; any other type makes construction fail
		// with IllegalArgumentException.
		if(sinkParameters.getEventType() == EventType.BIZ_TXN_EVENT) {
			publishRequest = new HttpPatch(getPatchUri(sinkParameters));
		} else if(sinkParameters.getEventType() == EventType.AUTO_DATA_EVENT) {
			publishRequest = new HttpPost(getEventsUri(sinkParameters));
		} else {
			throw new IllegalArgumentException(String.format("Unsupported event type [%s]. Suspect Sink Parameters: [%s]",
					sinkParameters.getEventType(), sinkParameters));
		}

		addHeaders(publishRequest, sinkParameters, userAgentHeader, authorizationHeader);
		return publishRequest;
	}

    private static String getPatchUri(SinkParameters sinkParameters) {
        return getEventsUri(sinkParameters) + QUERY_PARAMS;
    }

	private static String getEventsUri(SinkParameters sinkParameters) {
		return getApiUri(sinkParameters) + EVENT_SUFFIX;
	}

	private static String getApiUri(SinkParameters sinkParameters) {
		return sinkParameters.getEventServiceUrl() + EventTypeConstants.getApiPath(sinkParameters.getEventType());
	}

	private static void addHeaders(AbstractHttpMessage httpMessage,
								   SinkParameters sinkParameters,
								   String userAgentHeader,
								   String authorizationHeader){
		httpMessage.addHeader("Content-Type", "application/json");
		httpMessage.addHeader("Authorization", authorizationHeader);
		// setHeader replaces any existing User-Agent, while addHeader adds the others alongside
		// any present.
		httpMessage.setHeader("User-Agent", userAgentHeader);
	}

	private String getStandardAuthHeader(String accountName, String accessKey) {
		//<accountname>:<eventServiceKey>
		final String headerValue = accountName  + ':' +  accessKey;

		// getBytes() uses the platform default charset, so non-ASCII account names or keys encode
		// differently across hosts.
		final String base64encodedHeader = new String(Base64.encodeBase64(headerValue.getBytes()));
		return String.format("Basic %s", base64encodedHeader);
	}

	// Invoked by Agent to perform actual write.
	// This wrapper ensures event type registration and retry logic.
	/** {@inheritDoc} */
	@Override
	protected long writeToOutput(final List<ByteBuffer[]> sources) throws IOException {
		IOException exception = null;
		// If getSendAttemptMax() is zero or less the loop never runs and the null exception is
		// thrown, giving a NullPointerException.
		int remaining = sinkParameters.getSendAttemptMax();

		while (remaining > 0) {
			try {
				// Registration runs inside the retry loop, so a registration failure uses up a
				// send attempt the same way a publish failure does.
				satisfyCreators();
				return internalWriteToOutput(sources);
			} catch (IOException ioe) {
				exception = ioe;

				long pauseInterval = sinkParameters.getSendAttemptPauseMillis();
				if (ioe instanceof SinkWriterException) {
					// A SinkWriterException carries its own pause, for example the license limit
					// pause on 406 or a random delay on a registration conflict.
					pauseInterval = ((SinkWriterException) ioe).getPauseIntervalMillis();
				}

				final int toGo = remaining - 1;
				LOGGER.warn("Error occurred while attempting to send data to [" + sinkParameters.getEventServiceUrl() + "]. Retry attempts remaining [" + toGo + "]", ioe);
				// No pause after the last attempt; the loop ends and the last exception is
				// rethrown.
				if (remaining > 1) {
					try {
						rateLimitLogger.info("Thread will pause for [" + pauseInterval + "] millis before re-attempting");
						Thread.sleep(pauseInterval);
					} catch (InterruptedException ie) {
						LOGGER.warn("Thread was interrupted");
						Thread.currentThread().interrupt();
						// An interrupt ends retrying at once; the interrupt flag is restored and
						// the last exception is thrown.
						break;
					}
				}
				remaining--;
			}
		}

		throw exception;
	}

	private void satisfyCreators() throws IOException {
		if (isRegistered) {
			LOGGER.trace("Event type already registered.");
			return;
		}

		if (isRegistrationAttempted) {
			// After a conflicting registration the update is tried; if it does not return 200 or
			// 202, no exception is raised and publishing still goes ahead.
			updateEventType();
		} else {
			registerEventType();
		}
	}

	// This wrapper ensures that latency and throughput are computed and reset.
	private long internalWriteToOutput(final List<ByteBuffer[]> sources) throws IOException {
		final long startTimeNanos = System.nanoTime();
		final long writeResponse = doWrite(sources);
		final long timeDiff = System.nanoTime() - startTimeNanos;
		// Only a successful doWrite reaches here, so latency covers the final successful publish
		// alone, not earlier failed attempts or registration.
		latencyMillis.set(TimeUnit.NANOSECONDS.toMillis(timeDiff));
		computeThroughputAndReset();
		return writeResponse;
	}

	/**
	 * The meat of {@link #writeToOutput(List)}: publishes the buffered events once.
	 *
	 * @param sources
	 *            source buffers.
	 * @return number of source buffers before the write, or -1 if the request body could not be filled
	 * @throws IOException
	 *             on any error, or on an unexpected response status
	 */
	long doWrite(final List<ByteBuffer[]> sources) throws IOException {
		StatusLine statusLine = null;
		final int before = sources.size();

		final HttpRequestBase httpMessage = this.publishEventsRequest;

		// Attempt to fill HTTP request body buffer
		if (!this.reusableJsonEntity.reuse(sources)) {
			// When the body cannot be filled nothing is sent and no counters change; the caller
			// gets -1.
			return -1L;
		}

		final int currentMessageCount = sources.size();

		try {
			statusLine = execute(httpMessage, currentMessageCount);
		} finally {
			// Status 0 stands for no response at all, when execute threw before returning a status
			// line.
			final int status = statusLine == null ? 0 : statusLine.getStatusCode();
			final boolean success = (status == HttpStatus.SC_OK || status == HttpStatus.SC_ACCEPTED);

			if (!success) {
				this.numSendErrors.addAndGet(1);
			}
			// Resetting the shared request lets the same request object be reused on the next
			// attempt or batch.
			httpMessage.reset();

			// For HTTP 400 responses, prevent an infinite loop if the server finds the payload invalid and we endlessly retry
			final boolean permanentFailure = status == HttpStatus.SC_BAD_REQUEST;
			if (permanentFailure) {
				this.numDroppedMessages.addAndGet(currentMessageCount);

			}
			// On success or permanent failure the buffered messages are dropped
			final boolean shouldClear = success || permanentFailure;
			// Passing false keeps the buffered messages so a later attempt can resend them.
			this.reusableJsonEntity.clear(shouldClear);
		}

		// Returns the count taken before reuse(), which may have changed the size of sources.
		return before;
	}

	private StatusLine execute(HttpRequestBase httpMessage, int currentMessageCount) throws IOException {
		final CloseableHttpResponse response = eventServiceClient.execute(httpMessage);
		final StatusLine statusLine = response.getStatusLine();

		final int status = statusLine.getStatusCode();

		try {
			switch (status) {
				case HttpStatus.SC_OK:
				case HttpStatus.SC_ACCEPTED:
					// The message count is the number of sources after the body was filled, not
					// the count before.
					this.numSentMessages.addAndGet(currentMessageCount);
					this.throughputMessageCount += currentMessageCount;
					consumeEntity(response);

					break;

				case HttpStatus.SC_BAD_REQUEST:
					// Data was invalid
				case HttpStatus.SC_CONFLICT:
					// Can be caused by an update race, which is resolved
					// later in the agent lifecycle, so it is only logged at debug level.
					final String entity = readErrorEntity(response);
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("Remote server at [" + sinkParameters.getEventServiceUrl()
								 + "] returned:\n  Status code: "
								 + statusLine.getStatusCode() + "\n  Reason: "
								 + statusLine.getReasonPhrase() + ' ' + entity);
					}
					break;

				case HttpStatus.SC_NOT_ACCEPTABLE:
					// License limit was exceeded; retry after the license limit pause
					final String entity406 = readErrorEntity(response);
					throw new SinkWriterException("Remote server at [" + sinkParameters.getEventServiceUrl()
							 + "] returned:\n  Status code: "
							 + statusLine.getStatusCode() + "\n  Reason: "
							 + statusLine.getReasonPhrase() + ' ' + entity406, sinkParameters.getLicenseLimitPauseMillis());

				case HttpStatus.SC_INTERNAL_SERVER_ERROR:

				default:
					final String entityError = readErrorEntity(response);

					throw new SinkWriterException("Remote server at [" + sinkParameters.getEventServiceUrl()
												  + "] returned:\n  Status code: "
												  + statusLine.getStatusCode() + "\n  Reason: "
												  + statusLine.getReasonPhrase() + ' ' + entityError, sinkParameters.getSendAttemptPauseMillis());
			}
		} finally {
			// Runs after every case, including the throwing ones, so the connection is released
			// whether or not the entity was read.
			IOUtils.closeQuietly(response);
		}

		return statusLine;
	}

	/**
	 * Extracts the javaagent version following a 'v' prefix. Ex: From the string "Java Agent built on build-host.example v4.1.0.0 AGENT_DIR=/opt/agent", the method will return "4.1.0.0".
	 *
	 * @param javaAgent {@link JavaAgent}
	 * @return the java agent version, or an empty string if none is found.
	 */
	static String getJavaAgentVersion(JavaAgent javaAgent) {
		String javaAgentVersion = "";
		if (javaAgent != null) {
			final String agentVersion = javaAgent.getAgentVersion();

			for (String s : agentVersion.split(" ")) {
				if (s.startsWith("v")) {
					javaAgentVersion = s.substring(1);
					break;
				}
			}
		}
		return javaAgentVersion;
	}

	/**
	 * The method returns the unique host id from the config channel's unique host information.
	 * 
	 * @param serviceComponent {@link ServiceComponent}
	 * @return the unique host id, or an empty string if no service component is given.
	 */
	static String getUniqueHostId(final ServiceComponent serviceComponent) {
		String uniqueHostId = "";

		if (serviceComponent != null) {
			// Assumes the config manager and config channel are both present once the injector is
			// not null.
			uniqueHostId = serviceComponent.getConfigManager().getIConfigChannel().getUniqueHostInformation();
		}
		
		return uniqueHostId;
	}

	/**
	 * Attempts to consume the response's entity to release the connection.
	 *
	 * @param response
	 *            response
	 */
	private static void consumeEntity(final CloseableHttpResponse response) {
		final HttpEntity responseEntity = response.getEntity();
		try {
			EntityUtils.consume(responseEntity);
		} catch (IOException e) {
			LOGGER.error("Error occurred while closing HTTP connection after a successful send", e);
		}
	}

	/**
	 * Attempts to read the error response's entity to release the connection. Typically should only be used for error responses with non-null readable entities in error.
	 *
	 * @param response response
	 */
	private static String readErrorEntity(final CloseableHttpResponse response) {
		final HttpEntity responseEntity = response.getEntity();
		try {
			return EntityUtils.toString(responseEntity, Util.CHARSET_UTF_8);
		} catch (IOException e) {
			LOGGER.error("Error occurred while closing HTTP connection after an unsuccessful send", e);
			return "Unreadable entity";
		}
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * This method releases the events service client.
	 */
	@Override
	public void close() {
		reset();
		// Requests are aborted before the client is closed, so a send still in progress is cut off
		// first.
		eventServiceClient.close();
	}

	/** Aborts and resets all requests and clears the request body. */
	private void reset() {
		this.registerEventTypeRequest.abort();
		this.registerEventTypeRequest.reset();
		this.updateEventTypeRequest.abort();
		this.updateEventTypeRequest.reset();
		this.publishEventsRequest.abort();
		this.publishEventsRequest.reset();

		this.reusableJsonEntity.clear(false);
	}

	private void registerEventType() throws IOException {
		StatusLine statusLine = sendEventTypeMessage(this.registerEventTypeRequest);
		int status = statusLine.getStatusCode();

		if (status == HttpStatus.SC_OK || status == HttpStatus.SC_ACCEPTED) {
			LOGGER.debug("Event type registered.");
			this.isRegistered = true;

		} else if (status == HttpStatus.SC_CONFLICT) {
			// With random delay enabled the conflict is thrown back to writeToOutput, which waits
			// the random delay and then sends an update; otherwise the update is sent immediately.
			if (sinkParameters.isEnableRandomRegistrationDelay()) {
				// The event type presumably already exists. Throw so the
				// next attempt, after a random delay, updates it instead.
				this.isRegistrationAttempted = true;

				throw new SinkWriterException("Analytics event registration conflict, will retry after a random delay\n  Status code: "
						+ status + "\n  Reason: "
						+ statusLine.getReasonPhrase(), SinkUtil.getRandomRetryDelayMillis());
			} else {
				updateEventType();
			}
		} else {
			// A 400 here also throws, unlike in publishing, where a 400 drops the batch without
			// throwing.
			long pauseInterval = sinkParameters.getSendAttemptPauseMillis();
			if (status == HttpStatus.SC_NOT_ACCEPTABLE) {
				pauseInterval = sinkParameters.getLicenseLimitPauseMillis();
			}
			throw new SinkWriterException("Remote server at [" + sinkParameters.getEventServiceUrl()
					+ "] returned for updating event type:\n" + "  Status code: "
					+ status + "\n  Reason: " + statusLine.getReasonPhrase(), pauseInterval);
		}
	}

	private void updateEventType() throws IOException {
		StatusLine statusLine = sendEventTypeMessage(this.updateEventTypeRequest);
		int status = statusLine.getStatusCode();

		if (status == HttpStatus.SC_OK || status == HttpStatus.SC_ACCEPTED) {
			LOGGER.debug("Event type updated.");
			this.isRegistered = true;
		}
	}

	private StatusLine sendEventTypeMessage(HttpRequestBase httpMessage) throws IOException {
		StatusLine statusLine = null;

		try {
			statusLine = execute(httpMessage, 1);
		} finally {
			// A conflict is not counted as a send error
			final int status = statusLine == null ? 0 : statusLine.getStatusCode();
			final boolean success = (status == HttpStatus.SC_OK || status == HttpStatus.SC_ACCEPTED);
			final boolean conflict = (status == HttpStatus.SC_CONFLICT);

			// A conflict is expected when another sender registered the type first, so it is left
			// out of the error count.
			if (!success && !conflict) {
				this.numSendErrors.addAndGet(1L);
			}

			httpMessage.reset();
		}
		return statusLine;
	}
}
