/*
 * Sets and clears an end-to-end client identifier on an Oracle connection by calling
 * setEndToEndMetrics through reflection, and adds a schema entry to snapshot name-value pairs. The
 * identifier joins the request GUID, application ID and business transaction ID and fills one slot
 * of a four-element string array. Schema names come from a query on the connection and are cached
 * by connection URL, including a marker for URLs whose query found nothing. One static error
 * counter is shared by every path: it caps error logging and, once it reaches 30, switches off
 * GUID injection.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.dbcam;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BTStringConverter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.util.cache.LRUCache;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class DBCamIntegrationHelper
{
	private static final IADLogger logger = ADLoggerFactory
			.getLogger("com.fenvetra.tm.jdbc.DBCamIntegrationHelper");
	private static final String ORACLE_SET_METHOD = "setEndToEndMetrics";
	private static final Class[] ORACLE_SET_PARAM_TYPES = {String[].class, short.class};
	/**
	 * Volatile so a change through setOracleClientidIndex is seen by threads that inject
	 * afterwards; it must stay within 0 to 3 to fit the four-slot array.
	 */
	private static volatile int ORACLE_CLIENTID_INDEX = 1;
	private static final int ORACLE_ARRAY_SIZE = 4;
	private static final int MAX_STRING_LENGTH = 64;
	private static final AtomicInteger errorSafeguard = new AtomicInteger(0);
	private static final int THRESHOLD = 30;

	/**
	 * Keyed by the URL from the connection's DatabaseMetaData and bounded to 100 entries by the
	 * LRU cache.
	 */
	private final static Map<String, String> SCHEMA_CACHE = new LRUCache(100);
	/**
	 * Stored instead of a schema when the query gave no row, so later lookups for that URL return
	 * null without running the query again.
	 */
	private final static String SENTINEL_NOT_FOUND = "schema_not_found_abort";
	private final static String SCHEMA_QUERY = "select sys_context('userenv','instance_name') from dual";
	private final static String SCHEMA_KEY = "SCHEMA";
	/**
	 * Built once; every slot of its string array is null, so passing it sets the client ID slot
	 * back to null.
	 */
	private final Object[] EMPTY_E2E_METRIC_ARRAY;

	private static final DBCamIntegrationHelper _instance = new DBCamIntegrationHelper();

	public static DBCamIntegrationHelper getInstance()
	{
		return _instance;
	}

	public DBCamIntegrationHelper()
	{
		String[] endToEndMetricsArray = new String[ORACLE_ARRAY_SIZE];
		endToEndMetricsArray[ORACLE_CLIENTID_INDEX] = null;

		EMPTY_E2E_METRIC_ARRAY = new Object[]{endToEndMetricsArray, (short) 0};
	}

	public void removeGUIDFromOracleConnectionProps(Object connectionObject)
	{
		try
		{
			ReflectionUtility.invokeMethod(connectionObject, ORACLE_SET_METHOD, ORACLE_SET_PARAM_TYPES, EMPTY_E2E_METRIC_ARRAY);
			if (logger.isDebugEnabled())
			{
				logger.debug("Successfully removed GUID from connection");
			}
		}
		catch (ReflectionException re)
		{
			// Exceptions whose isCached() is true are neither counted nor logged; the others log
			// only while the raised count is below 30, which allows at most 29 such logs.
			if (!re.isCached() && errorSafeguard.incrementAndGet() < THRESHOLD)
			{
				logger.error("An exception occurred in DBCam integration", re);
			}
		}
	}

	/*
	 * Returns true if the GUID was indeed injected, false otherwise. We need to know if the GUID was
	 * injected in order to remove it.
	 */
	public boolean addGUIDToOracleConnectionProps(Object connectionObject, ICurrentTransactionContext context)
	{
		try
		{
			// Returning false here also keeps the interceptors from calling the removal method,
			// since they clear only when injection was reported.
			if (errorSafeguard.get() >= THRESHOLD)
			{
				// Disable feature if too many errors
				return false;
			}
			AgentBusinessTransaction transaction = context.getTransaction();
			if (transaction == null || !transaction.isRegistered())
			{
				return false;
			}

			// For a GUID "g1", application ID 7 and business transaction ID "42", the value is
			// "g1:7;42".
			StringBuilder sb = new StringBuilder(context.getRequestGUID());
			sb.append(':');
			sb.append(TransactionMonitoringService.getTransactionMonitor().getConfigChannel().getApplicationID());
			sb.append(';');
			sb.append(BTStringConverter.convertBT(transaction, BTStringConverter.ConversionType.ID));

			String dbMetrics = sb.toString();

			// Length checks.
			if (dbMetrics.length() > MAX_STRING_LENGTH)
			{
				// A 70-character value is cut to its first 63 characters.
				dbMetrics = dbMetrics.substring(0, MAX_STRING_LENGTH - 1);
			}

			String[] endToEndMetricsArray = new String[ORACLE_ARRAY_SIZE];
			endToEndMetricsArray[ORACLE_CLIENTID_INDEX] = dbMetrics;

			// A fresh array per call keeps concurrent injections on different connections from
			// sharing the same metrics array.
			Object[] params = {endToEndMetricsArray, (short) 0};

			ReflectionUtility.invokeMethod(connectionObject, ORACLE_SET_METHOD, ORACLE_SET_PARAM_TYPES, params);
			if (logger.isDebugEnabled())
			{
				logger.debug("Successfully added " + dbMetrics + " to connection properties.");
			}
			return true;
		}
		catch (ReflectionException re)
		{
			if (!re.isCached() && errorSafeguard.incrementAndGet() < THRESHOLD)
			{
				logger.error("An exception occurred in DBCam integration", re);
			}
		}
		return false;
	}

	static NameValuePair[] getNameValuePairsForSnapshot(NameValuePair[] existingPairs, Object connectionObject)
	{
		// Starts as the input so that on SQLException the caller gets the existing pairs back
		// without a schema entry.
		NameValuePair[] result = existingPairs;
		try
		{
			Connection sqlConn = (Connection) connectionObject;
			String schema = getSchema(sqlConn);
			result = new NameValuePair[existingPairs.length + 1];
			System.arraycopy(existingPairs, 0, result, 0, existingPairs.length);

			// The schema can be null when the URL carries the not-found marker; the pair then has
			// a null value.
			result[result.length - 1] = new NameValuePair(SCHEMA_KEY, schema);
		}
		catch (SQLException sqle)
		{
			// Tests the count before raising it, so SQL errors log while the earlier count is
			// below 30.
			if (errorSafeguard.getAndIncrement() < THRESHOLD)
			{
				logger.error("An exception occurred in DBCam integration", sqle);
			}
		}
		return result;
	}

	private static String getSchema(Connection connectionObject) throws SQLException
	{
		DatabaseMetaData metaData = connectionObject.getMetaData();
		String url = metaData.getURL();
		String schema = SCHEMA_CACHE.get(url);
		// Checked before the null test so a URL already known to have no schema never reaches the
		// query.
		if (SENTINEL_NOT_FOUND.equals(schema))
		{
			return null;
		}
		if (schema == null)
		{
			schema = getSchemaFromQuery(connectionObject);
			if (schema != null)
			{
				SCHEMA_CACHE.put(url, schema);
			}
			else
			{
				SCHEMA_CACHE.put(url, SENTINEL_NOT_FOUND);
			}
		}
		return schema;
	}

	private static String getSchemaFromQuery(Connection connection) throws SQLException
	{
		String result = null;
		Statement s = null;
		ResultSet rs = null;
		try
		{
			s = connection.createStatement();
			rs = s.executeQuery(SCHEMA_QUERY);
			// Only the first column of the first row is read; an empty result leaves the schema
			// null.
			if (rs != null && rs.next())
			{
				result = rs.getString(1);
			}
		}
		finally
		{
			if (s != null)
			{
				s.close();
			}
			if (rs != null)
			{
				rs.close();
			}
		}

		return result;
	}

	public static void setOracleClientidIndex(int oracleClientidIndex)
	{
		logger.info("Changing Oracle ClientID Index to:" + oracleClientidIndex);
		// Only later injections see the new index; the empty array built at construction needs no
		// change because all its slots are null.
		ORACLE_CLIENTID_INDEX = oracleClientidIndex;
	}
}
