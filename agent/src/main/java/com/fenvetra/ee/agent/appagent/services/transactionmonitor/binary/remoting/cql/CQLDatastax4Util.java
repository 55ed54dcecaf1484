/*
 * Turns a Cassandra driver request object into a query string for an exit call. The argument's
 * runtime class is matched against driver statement class names, and the query text is read by
 * reflection. For a batch, each child statement is unpacked in turn, up to a limit. The text is
 * masked by SQLTokenizer unless raw CQL capture is on, and it is stored in pairs under the name
 * "Query". The returned string becomes the exit call's detail string. The remaining public and
 * package constants name driver classes, methods and fields that other classes read by reflection,
 * such as the rack, data center and keyspace getters.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.cql;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.AgentReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.util.sql.CassandraConfig;
import com.fenvetra.ee.util.sql.SQLTokenizer;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class CQLDatastax4Util {

	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.thrift.cassandra.CQLDatastax4Util"); 
	/**
	 * Detail string used for a batch, because the batch's individual queries go into one combined
	 * "Query" pair instead.
	 */
	private static final String BATCH_STATEMENT_DETAIL = "CQL Batch Statement: See Exit Call Details";
	//properties related to query transformation
	private static final int BOUND_STATEMENT = 0;
	private static final int SIMPLE_STATEMENT = 1;
	private static final int STRING = 2;
	private static final int BATCH_STATEMENT = 3;
	private static final int PREPARED_STATEMENT = 4;

	private static final String BATCH_STATEMENT_CLASS = "com.datastax.oss.driver.api.core.cql.BatchStatement";
	private static final String SIMPLE_STATEMENT_CLASS ="com.datastax.oss.driver.api.core.cql.SimpleStatement";
	private static final String BOUND_STATEMENT_CLASS = "com.datastax.oss.driver.api.core.cql.BoundStatement";
	private static final String PREPARED_STATEMENT_CLASS = "com.datastax.oss.driver.api.core.cql.PreparedStatement";
	
	/**
	 * Applied in order: first the bound statement's prepared statement, then that prepared
	 * statement's query text.
	 */
	static final String[] BOUND_STMT_GETTERS = {"getPreparedStatement", "getQuery"};
	/**
	 * Chain from the metadata to the cluster name, then get() on what getClusterName returns.
	 */
	static final String[] CLUSTER_NAME_GETTER = {"getMetadata", "getClusterName", "get"};
	static final String GET_QUERY = "getQuery";
	static final String STATEMENTS_FIELD = "statements";
	static final String GET_KEYSPACE = "getKeyspace";
	static final String GET_RACK = "getRack";
	static final String GET_DATACENTER = "getDatacenter";
	
	public static final String CQL_PREPARE_HANDLER_CLASS = "com.datastax.oss.driver.internal.core.cql.CqlPrepareHandler";
	public static final String CQL_REQUEST_HANDLER_CLASS = "com.datastax.oss.driver.internal.core.cql.CqlRequestHandler";
	public static final String ON_THROTTLE_READY = "onThrottleReady";
	public static final String SET_FINAL_RESULT = "setFinalResult";
	public static final String SET_FINAL_ERROR = "setFinalError";
	
	public static final String STATEMENT_FIELD = "statement";
	public static final String THIS = "this";

	/**
	 * isBatch starts false, so a top-level non-batch statement adds its own "Query" pair inside
	 * unpackageStatement.
	 */
	public static void addQueryStringToPairs(Object statement, List<NameValuePair> pairs, CurrentExitCall currentExitCall, boolean captureRawCQL, int maxBatchStmt) {
		String detailString = unpackageStatement(statement, pairs, captureRawCQL, maxBatchStmt, false);
		currentExitCall.setDetailString(detailString);
	}
	
	/**
	 * Returns the query text, masked unless captureRawCQL is set, and appends it as a pair only
	 * when not inside a batch. A batch instead adds one combined pair and returns
	 * BATCH_STATEMENT_DETAIL. On a ReflectionException the result stays null, and with raw capture
	 * no pair is added.
	 */
	private static String unpackageStatement(Object statement, List<NameValuePair> pairs, boolean captureRawCQL, int maxBatchStmt, boolean isBatch) {
		String result = null;
		try {
			switch (getArgType(statement)) {
				//if it is a bound query
				case BOUND_STATEMENT:
					// A bound statement has no query of its own, so the text comes from its
					// prepared statement.
					result = (String) ReflectionUtility.invokeSimpleGetterRecursive(statement, BOUND_STMT_GETTERS);
					break;
				//Statement type can have subclasses
				case SIMPLE_STATEMENT:
					result = (String) ReflectionUtility.invokeMethod(statement, GET_QUERY);
					break;
				case STRING:
					result = (String) statement;
					break;
				//BatchStatement type can have subclasses
				case BATCH_STATEMENT:
					//TODO: what if it ends up nested or recursive?
					Object statements = ReflectionUtility.getField(statement, STATEMENTS_FIELD);
					StringBuilder queryDetail = new StringBuilder();
					// Set before recursing, so each child skips adding its own pair and only the
					// combined pair at the end is added.
					isBatch = true;
					int batchStmts = 0;
					if (statements instanceof Collection) {
			            for (Object batchStatement: (Collection<?>) statements) {
			        		// Each child is masked inside its own recursive call, so the joined
			        		// detail already holds reduced text. Example: children with queries A
			        		// and B give "[A] [B] ".
			        		String query = unpackageStatement(batchStatement, pairs, captureRawCQL, maxBatchStmt, isBatch);
			        		queryDetail.append("[").append(query).append("] ");
			        		// The count is taken after appending, so at most maxBatchStmt children
			        		// are recorded. With max 2 and five children, two are kept and then
			        		// the limit message. With exactly two children the message is still
			        		// added. A max of 0 or less keeps only the first child.
			        		if (++batchStmts >= maxBatchStmt) {
			        			String msg = "Batch Query limit reached: Maximum Batch query limit of [" + maxBatchStmt + "] reached.";
			        			logger.warn(msg);
			        			queryDetail.append("[").append(msg).append("] ");
			        			break;
			        		}
			            }
			        }
					// Added even when the statements field is not a Collection, in which case the
					// value is empty.
					pairs.add(new NameValuePair("Query", queryDetail.toString()));
					// Returning here skips the masking step below, so the batch detail string is
					// never tokenized.
					return BATCH_STATEMENT_DETAIL;
				case PREPARED_STATEMENT:
					result = (String) ReflectionUtility.invokeMethod(statement, GET_QUERY);
					break;
				default:
					// An unrecognised type still yields a readable label, which is then masked
					// like any query.
					result = "Unknown statement of type: " + statement.getClass().getName();
					break;
			}
		} catch (ReflectionException re) {
			if(!re.isCached()) {
				logger.error("A reflection exception occurred while examining the payload.  The error was caught and handled, but this payload will not be correlated.  Exception string: " + re);
				logger.debug("Error details:", re);
			}
		}
		
		if (!captureRawCQL) {
			SQLTokenizer tokenizer = new SQLTokenizer(result, new CassandraConfig());
			result = tokenizer.getReducedString();	
			logger.traceParams("Masked Cassandra query is : {} ", result);
		}					 
		// Inside a batch, the caller collects this result into its combined pair instead.
		if (result != null && isBatch == false)
			pairs.add(new NameValuePair("Query", result));
		return result;
	}

	//streamlined type detection
	private static int getArgType(Object exitPointArg) {
		int result = -1;
		// String is matched by exact class. The driver types are matched by name, so subclasses
		// and implementations also qualify. Batch is tested first.
		Class c = exitPointArg.getClass();
		if (c.equals(String.class)) {
			result = STRING; 
			
		} else if (AgentReflectionUtility.equalsOrIsAssignableFrom(c, BATCH_STATEMENT_CLASS)) {
			result = BATCH_STATEMENT; 
			
		} else if (AgentReflectionUtility.equalsOrIsAssignableFrom(c, SIMPLE_STATEMENT_CLASS)) {
			result = SIMPLE_STATEMENT; 
			
		} else if (AgentReflectionUtility.equalsOrIsAssignableFrom(c, BOUND_STATEMENT_CLASS)) {
			result = BOUND_STATEMENT; 
			
		} else if (AgentReflectionUtility.equalsOrIsAssignableFrom(c, PREPARED_STATEMENT_CLASS)) {
			result = PREPARED_STATEMENT; 
			
		}
		return result;
	}
	
}
