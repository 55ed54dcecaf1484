package com.fenvetra.ee.service.analytics.writer;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.service.analytics.common.Pool;
import com.fenvetra.ee.service.analytics.common.Util;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.config.SocketConfig;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;

/**
 * An asynchronous HTTP-send task posting JSON data to the configured server URL.
 */

class HttpSink extends Sink {

	static final IADLogger LOGGER = ADLoggerFactory.getLogger(HttpSink.class.getName());
	static final String PROTOCOL_HTTP = "http";
	static final String PROTOCOL_HTTPS = "https";
	/**
	 * 1000 * 1000 = 1,000,000 ns per millisecond, used to turn nanoTime differences into
	 * milliseconds.
	 */
	static final int NANOS_PER_MILLISECOND = 1000 * 1000;

	/** The connection-specific Analytics parameters. */
	final SinkParameters sinkParameters;

	/**
	 * The connection-specific HTTP client.
	 */
	final CloseableHttpClient httpClient;

	/**
	 * The connection-specific HTTP POST method.
	 */
	final HttpPost reusableHttpPost;

	/**
	 * The connection-specific HTTP client context.
	 */
	final HttpClientContext reusableClientContext;

	/**
	 * Internal entity to receive the buffer components, dump them onto the output stream as they are, and return them to the pool.
	 */
	final ReusableJsonEntity reusableJsonEntity;

	/**
	 * Constructor; connections are made lazily, during a {@link #writeToOutput(List)} invocation.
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
	 */
	HttpSink(final long inputPollMillis, final BlockingQueue<ByteBuffer[]> pendingWriteByteBuffers, final ByteBuffer[] asyncTaskStopPoisonInput, final Pool<ByteBuffer[]> pool, final SinkParameters sinkParameters) {
		super(inputPollMillis, pendingWriteByteBuffers, asyncTaskStopPoisonInput, pool, sinkParameters.getThroughputCollectionIntervalMillis(), sinkParameters.getThroughputCollectionIntervalClock());
		this.sinkParameters = sinkParameters;

		// First prepare HTTP connection properties
		if (sinkParameters.isAuthenticationRequired()) {
			// With authentication, the account name becomes the final path segment and the access
			// key goes in a custom header rather than in the Authorization header.
			final String url = sinkParameters.getServerUrlHttp() + "/" + sinkParameters.getAccountName();
			this.reusableHttpPost = new HttpPost(url);
			this.reusableHttpPost.addHeader("X-Analytics-Agent-Access-Key", sinkParameters.getAccessKey());
		} else {
			this.reusableHttpPost = new HttpPost(sinkParameters.getServerUrlHttp());
		}

		this.reusableClientContext = HttpClientContext.create();
		this.reusableJsonEntity = new ReusableJsonEntity(asyncTaskStopPoisonInput, pool);
		this.reusableHttpPost.setEntity(this.reusableJsonEntity);

		// Configure HTTP client for single thread / route, disable retries
		// Apply client retry policy via agent this.sinkParameters
		final RegistryBuilder<ConnectionSocketFactory> registryBuilder = RegistryBuilder.create();
		final String normalizedServerUrl = sinkParameters.getServerUrlHttp().trim().toLowerCase(Locale.US);
		if (normalizedServerUrl.startsWith(PROTOCOL_HTTPS)) {
			registryBuilder.register(PROTOCOL_HTTPS, SSLConnectionSocketFactory.getSocketFactory());
		} else if (normalizedServerUrl.startsWith(PROTOCOL_HTTP)) {
			registryBuilder.register(PROTOCOL_HTTP, PlainConnectionSocketFactory.getSocketFactory());
		} else {
			throw new IllegalArgumentException(String.format("The specified scheme in the server URL [%s] is not supported", normalizedServerUrl));
		}

		final PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager(registryBuilder.build());
		// One connection in total and per route, matching the one reusable POST this sink sends
		// from a single thread.
		connectionManager.setMaxTotal(1);
		connectionManager.setDefaultMaxPerRoute(1);
		final RequestConfig requestConfig = RequestConfig.custom().
				setSocketTimeout(sinkParameters.getConnectionTimeoutMillis()).
				setConnectTimeout(sinkParameters.getConnectionTimeoutMillis()).build();
		this.httpClient = HttpClientBuilder.create().
				setDefaultSocketConfig(SocketConfig.custom().setSoReuseAddress(true).build()).
				setDefaultRequestConfig(requestConfig).
				setConnectionManager(connectionManager).
				disableAutomaticRetries().build();
	}

	/** Aborts and resets the request and clears the request body. */
	void reset() {
		this.reusableHttpPost.abort();
		this.reusableHttpPost.reset();
		this.reusableJsonEntity.clear(false);
	}

	// Invoked by Agent to perform actual write.
	// This wrapper ensures that throughput is computed and reset, as well as retry logic.
	/** {@inheritDoc} */
	@Override
	protected long writeToOutput(final List<ByteBuffer[]> sources) throws IOException {
		IOException exception = null;
		long totalTimeNanos = 0;
		// The start time is taken once before the loop, so the recorded latency includes failed
		// attempts and the pauses between them.
		final long startTimeNanos = System.nanoTime();

		for (int attempt = 1; attempt <= sinkParameters.getSendAttemptMax(); attempt++) {
			// Manual retry loop
			try {
				final long writeResponse = doWrite(sources);
				totalTimeNanos = System.nanoTime() - startTimeNanos;
				// Floating-point division keeps fractions; e.g. 1,500,000 ns gives 1.5 ms.
				latencyMillis.set((double) totalTimeNanos / (double) NANOS_PER_MILLISECOND);
				computeThroughputAndReset();
				return writeResponse;

			} catch (RuntimeException e) {
				// Abort workflow and do not retry
				throw e;

			} catch (IOException e) {
				final int remaining = sinkParameters.getSendAttemptMax() - attempt;
				exception = e;
				LOGGER.warn("Error occurred while attempting to send data to [" + sinkParameters.getServerUrlHttp() + "]. Retry attempts remaining [" + remaining + "]", e);
				if (remaining > 0) {
					try {
						LOGGER.info("Thread will pause for [" + sinkParameters.getSendAttemptPauseMillis() + "] millis before re-attempting");
						// Uses the fixed send attempt pause every time; unlike EventsServiceSink,
						// there is no per-exception or license limit pause here.
						Thread.sleep(sinkParameters.getSendAttemptPauseMillis());
					} catch (InterruptedException ie) {
						LOGGER.warn("Thread was interrupted");
						Thread.currentThread().interrupt();
						break;
					}
				}
			} // End try {} catch
		} // End for loop

		// All retries failed; rethrow the related exception
		assert exception != null;
		throw exception;
	}

	/**
	 * The meat of {@link #writeToOutput(List)}: posts the buffered data once.
	 *
	 * @param sources
	 *            source buffers.
	 * @return number of source buffers before the write, or -1 if the request body could not be filled
	 * @throws IOException
	 *             on any error, or when response status is neither 200 (OK) nor 202 (Accepted)
	 */
	long doWrite(final List<ByteBuffer[]> sources) throws IOException {
		final int before = sources.size();

		// Attempt to fill HTTP request body buffer
		if (!this.reusableJsonEntity.reuse(sources)) {
			// Nothing is sent and no counters change; the caller gets -1.
			return -1L;
		}
		final int currentMessageCount = sources.size();

		boolean success = false;
		// Execute POST
		CloseableHttpResponse response = null;
		try {
			response = this.httpClient.execute(this.reusableHttpPost, this.reusableClientContext);
			final StatusLine statusLine = response.getStatusLine();

			// Check response
			switch (statusLine.getStatusCode()) {
				case HttpStatus.SC_OK:
				case HttpStatus.SC_ACCEPTED:
					this.numSentMessages.addAndGet(currentMessageCount);
					this.throughputMessageCount += currentMessageCount;
					consumeEntity(response);
					success = true;
					break;
				default:
					// TODO check 406 specifically and throw new SinkException(...)
					final String entity = readErrorEntity(response);
					// Every status other than 200 or 202 ends up here and throws, so the caller's
					// retry loop keeps the buffered data and sends it again.
					throw new IOException("Remote server at [" + sinkParameters.getServerUrlHttp() + "] returned:\n"
							 + "  Status code: " + statusLine.getStatusCode() + "\n"
							 + "  Reason: " + statusLine.getReasonPhrase() + ' ' + entity);
			}
		} finally {
			// This also runs when execute itself threw, so a connection failure counts as one send
			// error.
			if (!success) {
				this.numSendErrors.addAndGet(1L);
			}

			// Clean up appropriately
			IOUtils.closeQuietly(response);
			this.reusableHttpPost.reset();
			// Buffers are dropped only after a success; on failure they stay for the next retry.
			this.reusableJsonEntity.clear(success);
		}

		return before;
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
			LOGGER.info("Error occurred while closing HTTP connection after a successful send", e);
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
			LOGGER.info("Error occurred while closing HTTP connection after an unsuccessful send", e);
			return "Unreadable entity";
		}
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * This method releases the httpClient.
	 */
	@Override
	public void close() {
		reset();
		// httpClient is final and set in the constructor, so this check passes whenever
		// construction completed.
		if (this.httpClient != null) {
			try {
				this.httpClient.close();
			} catch (IOException e) {
				LOGGER.warn("Error occurred while closing HTTP connection", e);
			}
		}
	}
}
