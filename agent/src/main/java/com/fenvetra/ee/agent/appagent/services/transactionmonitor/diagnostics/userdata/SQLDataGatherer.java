package com.fenvetra.ee.agent.appagent.services.transactionmonitor.diagnostics.userdata;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentSegmentData;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRequestDataGatherer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.RawSQLData;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.SQLNormalizer;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedArrayList;
import com.fenvetra.ee.controller.api.constants.SQLStatementType;
import com.fenvetra.ee.controller.api.dto.SQLStatementDetails;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestSegmentData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.SQLDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Gathers, at construction time, the SQL statements that match any configured gatherer; it adds
 * nothing to the request segment itself, and callers read the result through getGatheredQueries().
 */
public class SQLDataGatherer implements IRequestDataGatherer
{
    /**
     * Stores, in order, the matching SQL statements (bounded list).
     */
    private final ArrayList<SQLStatementDetails> gatheredQueries = new BoundedArrayList<SQLStatementDetails>(500,
                                                                                                             "TransactionMonitoringService",
                                                                                                             "SQLDataGatherer-gatheredQueries-limit");


    /**
     * Gathers the queries that match any of the given configurations.
     *
     * @param sqlQueries   the raw SQL queries to check
     * @param sqlGatherers the configuration for which queries to gather
     */
    public SQLDataGatherer(List<RawSQLData> sqlQueries,
                           Collection<SQLDataGathererConfig> sqlGatherers)
    {
        // All matching happens here, once, so the gathered list is fixed as soon as the
        // constructor returns.
        gatherQueries(sqlQueries, sqlGatherers);
    }

    @Override
    public void fillRsd(CurrentSegmentData csd, RequestSegmentData rsd)
    {
        // SQL results are handed out through getGatheredQueries() rather than written into the
        // segment data.
        return; //Nothing to do in this collector
    }

    private void gatherQueries(List<RawSQLData> sqlQueries,
                               Collection<SQLDataGathererConfig> sqlGatherers)
    {
        for (RawSQLData sqlQuery : sqlQueries)
        {
            // Normalizing once per query lets every gatherer be matched against the same
            // normalized text and category.
            SQLNormalizer.NormalizedQuery normalizedQuery = SQLNormalizer.getNormalizedQuery(
                    sqlQuery);
            for (SQLDataGathererConfig sqlGatherer : sqlGatherers)
            {
                if (matchQuery(normalizedQuery, sqlGatherer))
                {
                    SQLStatementDetails statementDetails = new SQLStatementDetails();
                    // The normalized text is stored, not the raw statement, so the details match
                    // what the gatherers were tested against.
                    statementDetails.setSqlStatement(normalizedQuery.getNormalizedQuery());
                    statementDetails.setStatementType(getType(
                            normalizedQuery.getQueryCategory()));
                    statementDetails.setExecutionTime(sqlQuery.getTimeTaken());
                    //Add this query to the list
                    gatheredQueries.add(statementDetails);
                    // Each query is recorded at most once, even when several gatherers match it;
                    // the first match in collection order wins.
                    break; // we found a matching gatherer. No need to go on.
                }
            }
        }
    }
    
    /**
     * Returns the gathered SQLStatementDetails, in the order the queries
     * were encountered.
     * 
     * @return	an ordered list of the gathered SQLStatementDetails
     */
    public List<SQLStatementDetails> getGatheredQueries()
    {
        // Returns the live bounded list, not a copy, so changes made by the caller show up here.
        return gatheredQueries;
    }

    /**
     * A gatherer with no match pattern and no configured type matches every query.
     */
    private boolean matchQuery(SQLNormalizer.NormalizedQuery normalizedQuery,
                               SQLDataGathererConfig sqlGatherer)
    {
        //In order to match we have to pass through all filters (rules)
        //See if we have to follow the match criteria.
        if ((sqlGatherer.getMatch() != null) &&
            !StringMatch.isEmptyPattern(sqlGatherer.getMatch().getMatchPattern()))
        {   //we have to match something
            //must pass this test
            if (!sqlGatherer.getMatch().matchString(normalizedQuery.getNormalizedQuery()))
            {
                // A null match or an empty pattern skips this test, so only a non-empty pattern
                // can reject a query.
                return false;
            }
        }
        //See if a query Type is configured.
        if (sqlGatherer.getExcludeType() != null)
        {
            //only queries of the configured type pass
            if (sqlGatherer.getExcludeType() != getType(normalizedQuery.getQueryCategory()))
            {
                // Despite the getter's name, a query passes only when its type equals the
                // configured type; any other type is rejected.
                return false;
            }
        }
        //We are at the end.
        return true;
    }

    /**
     * Unknown category strings fall back to QUERY, so, for example, "Select" and "Query" both map
     * to QUERY. A null typeString throws a NullPointerException.
     */
    private SQLStatementType getType(String typeString)
    {
        if (typeString.equals("Delete"))
        {
            return SQLStatementType.DELETE;
        }
        else if (typeString.equals("Insert"))
        {
            return SQLStatementType.INSERT;
        }
        else if (typeString.equals("Query"))
        {
            return SQLStatementType.QUERY;
        }
        else if (typeString.equals("Update"))
        {
            return SQLStatementType.UPDATE;
        }
        else if (typeString.equals("Stored Procedure"))
        {
            return SQLStatementType.CALLABLE;
        }
        return SQLStatementType.QUERY;
    }
}
