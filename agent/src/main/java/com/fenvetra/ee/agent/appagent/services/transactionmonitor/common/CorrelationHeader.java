package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.CorrelationHeaderOverSizedException;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.util.spi.IStringTokenizer;
import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.string.StringRegexOperations;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds one correlation header, either parsed from an inbound string into a map or built outbound
 * in a string builder. Each constructor sets up only one side, so the other side's accessors fail
 * with a null pointer.
 */
public class CorrelationHeader {
    public final static String CORRELATION_GLOBAL_HEADER = "singularityheader";
    private static final Object[] CORRELATION_HEADER_OBJECT_ARRAY = new Object[] {CORRELATION_GLOBAL_HEADER};

    public final static String MUST_TAKE_SNAPSHOT = "appdynamicssnapshotenabled";
    public final static String DEV_MODE_ENABLED = "devmodeenabled";
    public final static String APPLICATION_ID = "appId";
    public final static String BUSINESS_TRANSACTION_NAME_HEADER = "btname";
    public final static String BUSINESS_TRANSACTION_ID_HEADER = "btid";
    public final static String ENTRY_POINT_TYPE_HEADER = "bttype";
    public final static String ENTRY_POINT_TYPE_HEADER_STRING = "bttypestr";
    public final static String BT_COMPONENT_MAPPING_HEADER = "btcomp";
    public final static String SNAPSHOT_ENABLE_HEADER = "snapenable";
    public final static String REQUEST_GUID_HEADER = "guid";
    public final static String EXIT_POINT_GUID_HEADER = "exitguid";
    public final static String COMPONENT_ID_FROM_HEADER = "cidfrom";
    public final static String COMPONENT_ID_TO_HEADER = "cidto";
    public final static String EXIT_CALL_TYPE_ORDER = "etypeorder";
    public final static String EXIT_CALL_SUBTYPE = "esubtype";
    public final static String CID_IS_APPID_PREFIX = "A";
    public final static String CID_IS_FEDERATED_APPID_PREFIX = "Ex"; // Indicates that the header is from a federated app
    public final static String ASYNC_CALL = "async";
    public final static String UNRESOLVED_EXIT_ID_HEADER = "unresolvedexitid";
    public final static String MATCH_CRITERIA_TYPE_HEADER = "mctype";
    public final static String MATCH_CRITERIA_VALUE_HEADER = "mcvalue";
    public final static String ORIGIN_TIMESTAMP = "ts";
    public final static String DISABLE_TRANSACTION_DETECTION_HEADER = "notxdetect";
    /**
     * Pairs look like "btid=42*guid=abc". A value that itself contains "*" or "=" is split there
     * on parsing and comes back cut short.
     */
    public final static String HEADER_SEPARATOR = "*";
    public final static String ATTRIBUTE_VALUE_SEPARATOR = "=";
    public final static char VALUE_DELIMITER = ',';
    /**
     * A complete pair, "notxdetect=true", that can be appended as it stands.
     */
    public final static String DISABLING_HEADER = DISABLE_TRANSACTION_DETECTION_HEADER + ATTRIBUTE_VALUE_SEPARATOR +
                                                      "true";
    public final static String THREAD_CALL_CHAIN_FOR_OUT_OF_PROCESS = "tcop";
    public final static String THREAD_CALL_CHAIN_FOR_IN_PROCESS = "tcip";
    public final static String MATCH_CRITERIA_TYPE_DISCOVERED = "auto";
    public final static String MATCH_CRITERIA_TYPE_CUSTOM = "custom";

    public final static String DONOTRESOLVE = "donotresolve";
    /**
     * Starts with the separator, so it can only go after at least one existing pair.
     */
    public final static String APPEND_DONOTRESOLVE_TRUE = HEADER_SEPARATOR + DONOTRESOLVE + "=true";

    //Federation Headers
    public final static String ACCOUNT_GUID = "acctguid";
    public final static String CONTROLLER_GUID = "ctrlguid";
    public final static String NODE_ID = "nodeid";

    private final static int INITIAL_CAPACITY = 100;

    /**
     * A string builder to build a correlation header for outbound correlation
     */
    private StringBuilder stringBuilder;

    /**
     * A map of headers. These are derived from the propagated header
     */
    private Map<String, String> headers;

    /**
     * Separator between various key/value pairs.
     */
    protected String headerSeparator = HEADER_SEPARATOR;

    private final ITransactionMonitor txMonitor;

    /**
     * Constructor
     */
    public CorrelationHeader() {
        this.stringBuilder = new StringBuilder(INITIAL_CAPACITY);
        this.txMonitor = TransactionMonitoringService.getTransactionMonitor();
    }

    public CorrelationHeader(StringBuilder stringBuilder) {
        this.stringBuilder = stringBuilder;
        this.txMonitor = TransactionMonitoringService.getTransactionMonitor();
    }

    /**
     * Builds the parsing side only, so the add and getHeaderString methods cannot be used on this
     * instance.
     */
    public CorrelationHeader(String header) {
        this(header, TransactionMonitoringService.getTransactionMonitor());
    }

    /**
     * @param header    header to be parsed
     * @param txMonitor TransactionMonitor
     */
    public CorrelationHeader(String header, ITransactionMonitor txMonitor) {
        this.headers = new HashMap<String, String>();
        this.txMonitor = txMonitor;
        parseHeaders(header);
    }

    /**
     * Builds the outbound side only. getAllHeaders and getHeader return nothing useful here, since
     * the map is never created.
     */
    public CorrelationHeader(ITransactionMonitor txMonitor) {
        this.stringBuilder = new StringBuilder(INITIAL_CAPACITY);
        this.txMonitor = txMonitor;
    }

    /**
     * Every caller receives the same shared array, so writing into it changes what all other
     * callers see.
     */
    public static Object[] getCorrelationHeaderObjectArray() {
        return CORRELATION_HEADER_OBJECT_ARRAY;
    }

    /**
     * When an attribute repeats, the last occurrence wins. A pair with nothing after "=", or a
     * bare attribute, is stored with an empty string as its value.
     */
    private void parseHeaders(String aggregateHeader) {
        // do sanity
        aggregateHeader = sanitizeHeader(aggregateHeader);
        IStringTokenizer headerTokenizer = StringOperations.createStringTokenizer(aggregateHeader, HEADER_SEPARATOR);
        while (headerTokenizer.hasMoreTokens()) {
            //for each header either contains header and value delimited by "=" or just header
            String header = headerTokenizer.nextToken();
            IStringTokenizer valueTokenizer = StringOperations.createStringTokenizer(header, ATTRIBUTE_VALUE_SEPARATOR);

            // This assumes every token has an attribute part. The tokenizer's handling of empty
            // tokens decides what "**" or "=x" produce.
            String attribute = valueTokenizer.nextToken();
            if (valueTokenizer.hasMoreTokens()) {
                // Only the token directly after "=" is kept, so "a=b=c" is stored as a→b.
                headers.put(attribute, valueTokenizer.nextToken());
            } else {
                headers.put(attribute, "");
            }
        }
    }

    /**
     * Some transports join repeated header values with ", ". In that case only the last header in
     * the list is kept, so "btid=1, btid=2" parses as "btid=2".
     */
    private String sanitizeHeader(String aggregateHeader) {
        if (isCorrelationSplitDisabled()) {
            return aggregateHeader;
        }
        // This method will look at headers that have correlation header list
        // and returns the last one
        String[] headers = StringRegexOperations.split(aggregateHeader, ", ");
        if (headers != null) {
            aggregateHeader = headers[headers.length - 1];
        }
        return aggregateHeader;
    }

    protected boolean isCorrelationSplitDisabled() {
        return txMonitor.isCorrelationSplitDisabled();
    }

    /**
     * Returns all the available headers.
     *
     * @return Map&lt;String, String&gt; where the key is the header name, and the value is the header's value
     */
    public Map<String, String> getAllHeaders() {
        return headers;
    }

    /**
     * Given the header attribute, returns its value
     *
     * @param attribute key
     * @return value
     */
    public String getHeader(String attribute) {
        return headers.get(attribute);
    }

    /**
     * Appends a header to the outbound correlation header.
     * <p/>
     * This method will check if a given header exceeds the allowed correlation header size and will throw an
     * exception if it does.
     *
     * @param headerAttribute
     * @param headerValue
     * @throws CorrelationHeaderOverSizedException
     */
    public void addHeader(String headerAttribute, String headerValue)
            throws CorrelationHeaderOverSizedException {
        // The size is checked before anything is appended, so a rejected pair leaves the builder
        // unchanged.
        int previousLength = stringBuilder.length();
        int expectedSizeAfterAppend = previousLength
                                              // If there are no previous headers, then we don't have to include in
                                              // size of the header delimiter
                                              + ((previousLength != 0) ? headerSeparator.length() : 0)

                                              // Size of the new header name + value
                                              + headerAttribute.length() + ATTRIBUTE_VALUE_SEPARATOR.length()
                                              + headerValue.length();

        // The limit is inclusive, so a result exactly at the maximum is still accepted.
        if (expectedSizeAfterAppend > txMonitor.getMaxCorrelationHeaderSize()) {
            // The exception carries both the header built so far and the rejected pair, so callers
            // can report or keep what fit.
            throw new CorrelationHeaderOverSizedException(
                    stringBuilder.toString(),
                    headerAttribute + ATTRIBUTE_VALUE_SEPARATOR + headerValue);
        }
        if (previousLength != 0) {
            stringBuilder.append(headerSeparator);
        }
        stringBuilder.append(headerAttribute).append(ATTRIBUTE_VALUE_SEPARATOR).append(headerValue);
    }

    /**
     * Same as above but accepts a StringBuilder param.  See {@link #addHeader(String, String)}
     *
     * @param headerAttribute
     * @param headerValue
     * @throws CorrelationHeaderOverSizedException
     */
    public void addHeader(String headerAttribute, StringBuilder headerValue)
            throws CorrelationHeaderOverSizedException {
        addHeader(headerAttribute, headerValue.toString());
    }

    public String getHeaderString() {
        return stringBuilder.toString();
    }

}
