/*
 * Keeps the most recent set of data gatherer configurations, split by kind into HTTP, POJO and SQL
 * maps keyed by ID. applyGatherers replaces all of them in one synchronized pass. During that pass
 * it records which SQL parameter positions any SQL gatherer asks for, cuts batch SQL queries down
 * to their bracketed statement text, and hands the POJO configs to the rule applier. Readers look
 * gatherers up by ID without locking. They do so either one at a time or through getGathererList,
 * which sorts a mixed ID array back into per-kind lists.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.config;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.diagnostics.userdata.pojo.POJODataGathererRuleApplier;
import com.fenvetra.ee.agent.util.collection.AgentCollectionHelper;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ADataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.HTTPRequestDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJODataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.SQLDataGathererConfig;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Holds the data gatherer configurations. Lookups are not cached here,
 * so they are kept as fast as possible.
 */
@Singleton
public class DataGathererConfiguration
{

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.CONFIG.DataGathererConfiguration");
    /**
     * Each of the three maps is cleared and refilled only inside applyGatherers, while the getters
     * below read them without taking the lock.
     */
    private ADConcurrentHashMap<Long, HTTPRequestDataGathererConfig> httpGathererConfiguration = new ADConcurrentHashMap<Long, HTTPRequestDataGathererConfig>();
    private ADConcurrentHashMap<Long, POJODataGathererConfig> pojoGathererConfiguration = new ADConcurrentHashMap<Long, POJODataGathererConfig>();
    private ADConcurrentHashMap<Long, SQLDataGathererConfig> sqlGathererConfiguration = new ADConcurrentHashMap<Long, SQLDataGathererConfig>();
    /**
     * Receives the POJO configs at the end of every applyGatherers call.
     */
    private POJODataGathererRuleApplier dataGathererRuleApplier  = null;
    /**
     * Only the first INDEX_LIMIT are recorded, just a finite
     * array to make things simple.
     */
    private static int INDEX_LIMIT = 51;

    /* Pattern to extract the real SQL payload from a prepared statement batch description */
    private static final Pattern BRACKETS_PATTERN = Pattern.compile("\\[.*$");
    
    /**
     * This is whether the N-th configuration
     * is applicable for an SQL query at this
     * configuration. If anything, this saves
     * useless lookups further up the stack.
     */
    private volatile boolean[] sqlParamIndices = new boolean[INDEX_LIMIT];

    @Inject
    public DataGathererConfiguration(POJODataGathererRuleApplier pojoDataGathererRuleApplier)
    {
    	this.dataGathererRuleApplier = pojoDataGathererRuleApplier;
	}
    
    /**
     * Replaces the whole configuration with the given collection. Configs of any other kind are
     * ignored, and a later config with an ID already stored for the same kind overwrites the
     * earlier one. An empty collection leaves every map empty and every parameter index false. The
     * method is synchronized so two rebuilds cannot interleave their clear and put steps.
     */
    public synchronized void applyGatherers(Collection<ADataGathererConfig> gatherers)
    {

        // Log levels are read once per call so the checks inside the loop stay cheap.
        boolean traceEnabled = logger.isTraceEnabled();
        boolean debugEnabled = logger.isDebugEnabled();

        httpGathererConfiguration.clear();
        pojoGathererConfiguration.clear();
        sqlGathererConfiguration.clear();
        /* Build into a new array, so that the instance variable is replaced in one write */
        boolean[] paramIndicesLocal = new boolean[INDEX_LIMIT];

        for (ADataGathererConfig gathererConfig : gatherers)
        {
            if (gathererConfig instanceof HTTPRequestDataGathererConfig)
            {
                httpGathererConfiguration.put(gathererConfig.getId(), (HTTPRequestDataGathererConfig) gathererConfig);
                if (debugEnabled)
                {
                    logger.debug("HTTP Gatherer received [" + gathererConfig.getId() + "], name:" + gathererConfig.getName());
                }
            }
            else if (gathererConfig instanceof POJODataGathererConfig)
            {
                POJODataGathererConfig pojoGathererConfig = (POJODataGathererConfig) gathererConfig;
                pojoGathererConfiguration.put(gathererConfig.getId(), pojoGathererConfig);
                if (debugEnabled)
                {
                    logger.debug("POJO Gatherer received [" + pojoGathererConfig.getId() + "], name:" + pojoGathererConfig.getName() + ", class:" + pojoGathererConfig.getDefinition().getClassName() + ", method:" + pojoGathererConfig.getDefinition().getMethodName());
                }
            }
            else if (gathererConfig instanceof SQLDataGathererConfig)
            {
                SQLDataGathererConfig sqlDataGathererConfig = (SQLDataGathererConfig) gathererConfig;
                // Trace logs the whole config object, while debug logs only the query text, and at
                // most one of the two is written.
                if (traceEnabled)
                {
                    logger.trace("SQL Gatherer received [" + gathererConfig.getId() + "], name:" + gathererConfig.getName() + ", config: " + sqlDataGathererConfig);
                }
                else if (debugEnabled)
                {
                    logger.debug("SQL Gatherer received [" + gathererConfig.getId() + "], name:" + gathererConfig.getName() + ", q: " + sqlDataGathererConfig.getSqlQuery());
                }
                sqlGathererConfiguration.put(gathererConfig.getId(), sqlDataGathererConfig);
                /* Now snoop out the parameter indices configured for this... */
                updateParamIndicesForSql(sqlDataGathererConfig, paramIndicesLocal);
                stripBatchSqlQuery(sqlDataGathererConfig);
            }
        }
        
        /* Update the instance variable */
        sqlParamIndices = paramIndicesLocal;

        // Runs after the loop so the applier receives exactly the POJO configs stored by this
        // call.
        dataGathererRuleApplier.applyRules(pojoGathererConfiguration.values());
    }

	/*
	 * Strip extra stuff that is not useful for the Enterprise Console user.
	 */
	private void stripBatchSqlQuery(SQLDataGathererConfig sqlDataGathererConfig) {
		// Only queries starting with the batch prefix are changed. Example: "PREPARED STATEMENT
		// BATCH [select * from t]" matches from the first '[' to the end, giving "[select * from
		// t]". Dropping its first and last character then stores "select * from t".
		String originalQuery = sqlDataGathererConfig.getSqlQuery();
			
		if(!originalQuery.startsWith("PREPARED STATEMENT BATCH")) {
			logger.debugParams("the SQL data gatherer config is a not a batch. No stripping occured, query: {}", new Object[]{originalQuery});
			return;
		}

        Matcher matcher = BRACKETS_PATTERN.matcher(originalQuery);
		// When the prefix is present but no '[' occurs, the query is left unchanged.
		if(!matcher.find()) {
            logger.debugParams("the SQL data gatherer config is not a malformed prepared statement, query: {}", new Object[]{originalQuery});
		} else {
            String realQuery = matcher.group(0);
            realQuery = realQuery.substring(1, realQuery.length() - 1); // drop the enclosing [ ]
            sqlDataGathererConfig.setSqlQuery(realQuery);
		}
	}

    /**
     * Marks each method position of this gatherer that is below INDEX_LIMIT in the array being
     * built, so the array ends up as the union over all SQL gatherers in the call. Example:
     * positions 2 and 60 set only index 2, since the array has 51 slots.
     */
    private void updateParamIndicesForSql(SQLDataGathererConfig sqlDataGathererConfig, boolean[] paramIndicesLocal)
    {
        for (MethodInvocationDataGathererConfig methodConfig : sqlDataGathererConfig.getMethodDataGathererConfigs())
        {
            if (methodConfig.getPosition() < INDEX_LIMIT)
            {
                paramIndicesLocal[methodConfig.getPosition()] = true;
            }
        }
    }

    /**
     * Each single-ID getter returns null when that ID is not in its kind's map.
     */
    public HTTPRequestDataGathererConfig getHTTPGatherer(long id)
    {
        return httpGathererConfiguration.get(id);
    }

    public POJODataGathererConfig getPOJOGatherer(long id)
    {
        return pojoGathererConfiguration.get(id);
    }

    public Collection<POJODataGathererConfig> getAllPOJOGatherers()
    {
        return CollectionHelper.getAllValues(pojoGathererConfiguration);
    }

    public Collection<SQLDataGathererConfig> getAllSQLGatherers()
    {
        return CollectionHelper.getAllValues(sqlGathererConfiguration);
    }

    /**
     * Answers from the array published by the last applyGatherers call. Any index of 51 or more
     * gives false, because such positions are never recorded. Example: a gatherer with a method at
     * position 4 makes this return true for 4.
     */
    public boolean isParamIndexConfigured(int index)
    {
        if (index < INDEX_LIMIT)
        {
            return sqlParamIndices[index];
        }
        return false;
    }

    public SQLDataGathererConfig getSQLGatherer(long id)
    {
        return sqlGathererConfiguration.get(id);
    }

    /**
     * We need this method, because internally gatherers are handled via
     * HTTP, SQL and POJO configurations, but externally this is one set.
     */
    public GathererList getGathererList(long[] gathererIDs)
    {
        // Each ID is checked against HTTP, then POJO, then SQL, and goes only to the first kind
        // that holds it. Unknown IDs are skipped, and a null array yields a list whose three
        // getters are all empty.
        GathererList gathererList = new GathererList();
        if (gathererIDs != null)
        {
            for (long gathererID : gathererIDs)
            {
                if (getHTTPGatherer(gathererID) != null)
                {
                    gathererList.addHTTPGatherer(getHTTPGatherer(gathererID));
                }
                else if (getPOJOGatherer(gathererID) != null)
                {
                    gathererList.addPOJOGatherer(getPOJOGatherer(gathererID));
                }
                else if (getSQLGatherer(gathererID) != null)
                {
                    gathererList.addSQLGatherer(getSQLGatherer(gathererID));
                }
            }
        }
        return gathererList;
    }

    public static class GathererList
    {
        /**
         * Each list is created on its first add. The getters return the list itself rather than a
         * copy, or an empty list when nothing of that kind was added.
         */
        private List<HTTPRequestDataGathererConfig> httpGatherers = null;
        private List<POJODataGathererConfig> pojoGatherers = null;
        private List<SQLDataGathererConfig> sqlGatherers = null;

        public void addHTTPGatherer(HTTPRequestDataGathererConfig httpGatherer)
        {
            if (httpGatherers == null)
            {
                httpGatherers = new ArrayList<HTTPRequestDataGathererConfig>();
            }
            httpGatherers.add(httpGatherer);
        }

        public void addPOJOGatherer(POJODataGathererConfig pojoGatherer)
        {
            if (pojoGatherers == null)
            {
                pojoGatherers = new ArrayList<POJODataGathererConfig>();
            }
            pojoGatherers.add(pojoGatherer);
        }


        public void addSQLGatherer(SQLDataGathererConfig sqlGatherer)
        {
            if (sqlGatherers == null)
            {
                sqlGatherers = new ArrayList<SQLDataGathererConfig>();
            }
            sqlGatherers.add(sqlGatherer);
        }

        /**
         * Get the HTTP gatherers on this list.
         * @return never returns null, only empty lists.
         */
        public List<HTTPRequestDataGathererConfig> getHttpGatherers()
        {
            if (httpGatherers == null)
            {
                return AgentCollectionHelper.emptyList();
            }
            else
            {
                return httpGatherers;
            }
        }

        public List<POJODataGathererConfig> getPojoGatherers()
        {
            if (pojoGatherers == null)
            {
                return AgentCollectionHelper.emptyList();
            }
            else
            {
                return pojoGatherers;
            }
        }

        public List<SQLDataGathererConfig> getSqlGatherers()
        {
            if (sqlGatherers == null)
            {
                return AgentCollectionHelper.emptyList();
            }
            else
            {
                return sqlGatherers;
            }
        }
    }

}
