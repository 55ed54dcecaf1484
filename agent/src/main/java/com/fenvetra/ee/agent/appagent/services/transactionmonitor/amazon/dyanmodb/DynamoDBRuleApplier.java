/*
 * Instruments thirteen methods of the com.amazonaws DynamoDB client class so that their calls go
 * through DynamoDBInterceptor. The constructor wraps the engine service in a BCIRuleApplier.
 * applyRules then opens a new rule set, adds one TransformationRule per client method in three
 * groups (four reads, five table operations, four item writes) and closes the set.
 * bindInterceptors separately fetches the interceptor instance from the injector and registers it
 * with FastInterceptorClassRegistryBoot. The two public methods share no state.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.dyanmodb;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.BCIRuleApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.UnableToRetransformException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

public class DynamoDBRuleApplier 
{
	/**
	 * Also handed to BCIRuleApplier, so messages from the rule applier and from this class share
	 * this logger name.
	 */
	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.amazon.aws.DynamoDBRuleApplier");
	
	/**
	 * Created once per DynamoDBRuleApplier; every rule added by the helpers goes through this one
	 * applier.
	 */
	private final BCIRuleApplier ruleApplier;
	
	/**
	 * The engine service is used only to build the BCIRuleApplier; nothing is instrumented until
	 * applyRules runs.
	 */
	public DynamoDBRuleApplier(IBCIEngineService bciEngineService) 
	{
		this.ruleApplier = new BCIRuleApplier(logger, bciEngineService);
	}

	/**
	 * Touches no field of this class, so it behaves the same whether or not applyRules has already
	 * run.
	 */
	public void bindInterceptors()
	{
		ServiceComponent dagger = LifeCycleManager.getInjector();
		// When the injector is not available, nothing is bound, and this method neither logs nor
		// retries.
		if (dagger != null)
		{
			// Taking the instance from dagger.dynamoDBInterceptor() rather than calling new gives
			// the bound object its injected JDBCConfiguration.
			FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.dynamoDBInterceptor());
		}
	}

    public void applyRules()
    {
        try
        {
            // Opens the set that the three helper methods add to; finishApplyingNewSet below
            // closes it.
            ruleApplier.startApplyingNewSet();

            // The reading, table-management and item-modifying groups run in this order on the
            // shared ruleApplier, so a throw in an earlier group leaves every later group
            // unapplied.
            applyReadingDataMethods();
            applyManagingDataMethods();
            applyModifyingDataMethods();

            // Reached only if all thirteen applyInterceptor calls returned without throwing.
            ruleApplier.finishApplyingNewSet();
        }
        catch (UnableToRetransformException e)
        {
            // On failure the remaining rules and finishApplyingNewSet are skipped, and the
            // exception reports itself through this class's logger with the tag
            // "DynamoDBRuleApplier.applyRules()".
            e.sendError(logger, this.getClass().getSimpleName() + ".applyRules()");
        }
    }

    /**
     * Each client method is described by three strings: its name, the fully qualified result class
     * it returns and the single request class it takes. MethodInfo is built from exactly these
     * three.
     */
    private final static String GET_ITEM_METHOD = "getItem";
    /**
     * These are plain strings, not class references, so the agent needs no compile-time dependency
     * on the SDK, and a misspelled name is not caught by the compiler.
     */
    private final static String COM_AMAZONAWS_SERVICES_DYNAMODBV2_MODEL_GET_ITEM_RESULT = "com.amazonaws.services.dynamodbv2.model.GetItemResult";
    private final static String COM_AMAZONAWS_SERVICES_DYNAMODBV2_MODEL_GET_ITEM_REQUEST = "com.amazonaws.services.dynamodbv2.model.GetItemRequest";
    private final static String BATCH_GET_ITEM_METHOD = "batchGetItem";
    private final static String COM_AMAZONAWS_SERVICES_DYNAMODBV2_MODEL_BATCH_GET_ITEM_RESULT = "com.amazonaws.services.dynamodbv2.model.BatchGetItemResult";
    private final static String COM_AMAZONAWS_SERVICES_DYNAMODBV2_MODEL_BATCH_GET_ITEM_REQUEST = "com.amazonaws.services.dynamodbv2.model.BatchGetItemRequest";
    private final static String QUERY_METHOD = "query";
    private final static String COM_AMAZONAWS_SERVICES_DYNAMODBV2_MODEL_QUERY_RESULT = "com.amazonaws.services.dynamodbv2.model.QueryResult";
    private final static String COM_AMAZONAWS_SERVICES_DYNAMODBV2_MODEL_QUERY_REQUEST = "com.amazonaws.services.dynamodbv2.model.QueryRequest";
    private final static String COM_AMAZONAWS_SERVICES_DYNAMODBV2_MODEL_SCAN_RESULT = "com.amazonaws.services.dynamodbv2.model.ScanResult";
    private final static String COM_AMAZONAWS_SERVICES_DYNAMODBV2_MODEL_SCAN_REQUEST = "com.amazonaws.services.dynamodbv2.model.ScanRequest";
    private final static String COM_AMAZONAWS_SERVICES_DYNAMODBV2_MODEL_CREATE_TABLE_RESULT = "com.amazonaws.services.dynamodbv2.model.CreateTableResult";
    private final static String COM_AMAZONAWS_SERVICES_DYNAMODBV2_MODEL_CREATE_TABLE_REQUEST = "com.amazonaws.services.dynamodbv2.model.CreateTableRequest";
    private final static String COM_AMAZONAWS_SERVICES_DYNAMODBV2_MODEL_DESCRIBE_TABLE_RESULT = "com.amazonaws.services.dynamodbv2.model.DescribeTableResult";
    private final static String COM_AMAZONAWS_SERVICES_DYNAMODBV2_MODEL_DESCRIBE_TABLE_REQUEST = "com.amazonaws.services.dynamodbv2.model.DescribeTableRequest";
    private final static String DESCRIBE_TABLE_METHOD = "describeTable";
    private final static String CREATE_TABLE_METHOD = "createTable";
    private final static String SCAN_METHOD = "scan";
    private final static String UPDATE_TABLE_METHOD = "updateTable";
    private final static String COM_AMAZONAWS_SERVICES_DYNAMODBV2_MODEL_UPDATE_TABLE_RESULT = "com.amazonaws.services.dynamodbv2.model.UpdateTableResult";
    private final static String COM_AMAZONAWS_SERVICES_DYNAMODBV2_MODEL_UPDATE_TABLE_REQUEST = "com.amazonaws.services.dynamodbv2.model.UpdateTableRequest";
    private final static String LIST_TABLES_METHOD = "listTables";
    private final static String COM_AMAZONAWS_SERVICES_DYNAMODBV2_MODEL_LIST_TABLES_RESULT = "com.amazonaws.services.dynamodbv2.model.ListTablesResult";
    private final static String COM_AMAZONAWS_SERVICES_DYNAMODBV2_MODEL_LIST_TABLES_REQUEST = "com.amazonaws.services.dynamodbv2.model.ListTablesRequest";
    private final static String DELETE_TABLES_METHOD = "deleteTable";
    private final static String PUT_ITEM_METHOD = "putItem";
    private final static String UPDATE_ITEM_METHOD = "updateItem";
    private final static String DELETE_ITEM_METHOD = "deleteItem";
    private final static String BATCH_WRITE_ITEM_METHOD = "batchWriteItem";
    private final static String COM_AMAZONAWS_SERVICES_DYNAMODBV2_MODEL_BATCH_WRITE_ITEM_RESULT = "com.amazonaws.services.dynamodbv2.model.BatchWriteItemResult";
    private final static String COM_AMAZONAWS_SERVICES_DYNAMODBV2_MODEL_BATCH_WRITE_ITEM_REQUEST = "com.amazonaws.services.dynamodbv2.model.BatchWriteItemRequest";
    private final static String COM_AMAZONAWS_SERVICES_DYNAMODBV2_MODEL_DELETE_ITEM_RESULT = "com.amazonaws.services.dynamodbv2.model.DeleteItemResult";
    private final static String COM_AMAZONAWS_SERVICES_DYNAMODBV2_MODEL_DELETE_ITEM_REQUEST = "com.amazonaws.services.dynamodbv2.model.DeleteItemRequest";
    private final static String COM_AMAZONAWS_SERVICES_DYNAMODBV2_MODEL_UPDATE_ITEM_RESULT = "com.amazonaws.services.dynamodbv2.model.UpdateItemResult";
    private final static String COM_AMAZONAWS_SERVICES_DYNAMODBV2_MODEL_UPDATE_ITEM_REQUEST = "com.amazonaws.services.dynamodbv2.model.UpdateItemRequest";
    private final static String COM_AMAZONAWS_SERVICES_DYNAMODBV2_MODEL_PUT_ITEM_RESULT = "com.amazonaws.services.dynamodbv2.model.PutItemResult";
    private final static String COM_AMAZONAWS_SERVICES_DYNAMODBV2_MODEL_PUT_ITEM_REQUEST = "com.amazonaws.services.dynamodbv2.model.PutItemRequest";
    private final static String COM_AMAZONAWS_SERVICES_DYNAMODBV2_MODEL_DELETE_TABLE_RESULT = "com.amazonaws.services.dynamodbv2.model.DeleteTableResult";
    private final static String COM_AMAZONAWS_SERVICES_DYNAMODBV2_MODEL_DELETE_TABLE_REQUEST = "com.amazonaws.services.dynamodbv2.model.DeleteTableRequest";


    // Client class whose DynamoDB methods are instrumented
    public static final String DYNAMO_DB_CLIENT = "com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient";


    /**
     * Read operations getItem, batchGetItem, query and scan, each described by name, result type
     * and one request parameter type.
     */
    private void applyReadingDataMethods()
    {
        // Instrument getItem
        MethodInfo dynamoDBMethod1 = new MethodInfo(GET_ITEM_METHOD, COM_AMAZONAWS_SERVICES_DYNAMODBV2_MODEL_GET_ITEM_RESULT, new String[] { COM_AMAZONAWS_SERVICES_DYNAMODBV2_MODEL_GET_ITEM_REQUEST });
        // All thirteen filters name the same client class; only the MethodInfo differs between
        // them.
        MatchClassNameFilter filter1 = new MatchClassNameFilter(DYNAMO_DB_CLIENT, dynamoDBMethod1);
        // Every rule names DynamoDBInterceptor.class, so every instrumented call reaches the same
        // interceptor and its one snapshot-detail routine.
        TransformationRule rule1 = new TransformationRule(filter1, DynamoDBInterceptor.class);
        // A throw here propagates out to applyRules and skips all later rules.
        ruleApplier.applyInterceptor(rule1);

        // Instrument batchGetItem
        MethodInfo dynamoDBMethod2 = new MethodInfo(BATCH_GET_ITEM_METHOD, COM_AMAZONAWS_SERVICES_DYNAMODBV2_MODEL_BATCH_GET_ITEM_RESULT, new String[] { COM_AMAZONAWS_SERVICES_DYNAMODBV2_MODEL_BATCH_GET_ITEM_REQUEST });
        MatchClassNameFilter filter2 = new MatchClassNameFilter(DYNAMO_DB_CLIENT, dynamoDBMethod2);
        TransformationRule rule2 = new TransformationRule(filter2, DynamoDBInterceptor.class);
        ruleApplier.applyInterceptor(rule2);

        // Instrument query
        MethodInfo dynamoDBMethod3 = new MethodInfo(QUERY_METHOD, COM_AMAZONAWS_SERVICES_DYNAMODBV2_MODEL_QUERY_RESULT, new String[] { COM_AMAZONAWS_SERVICES_DYNAMODBV2_MODEL_QUERY_REQUEST });
        MatchClassNameFilter filter3 = new MatchClassNameFilter(DYNAMO_DB_CLIENT, dynamoDBMethod3);
        TransformationRule rule3 = new TransformationRule(filter3, DynamoDBInterceptor.class);
        ruleApplier.applyInterceptor(rule3);

        // Instrument scan
        MethodInfo dynamoDBMethod4 = new MethodInfo(SCAN_METHOD, COM_AMAZONAWS_SERVICES_DYNAMODBV2_MODEL_SCAN_RESULT, new String[] { COM_AMAZONAWS_SERVICES_DYNAMODBV2_MODEL_SCAN_REQUEST });
        MatchClassNameFilter filter4 = new MatchClassNameFilter(DYNAMO_DB_CLIENT, dynamoDBMethod4);
        TransformationRule rule4 = new TransformationRule(filter4, DynamoDBInterceptor.class);
        ruleApplier.applyInterceptor(rule4);
    }

    /**
     * Table-level operations createTable, describeTable, updateTable, listTables and deleteTable,
     * each set up in the same three steps with its own request and result class.
     */
    private void applyManagingDataMethods(){

        // Instrument createTable
        MethodInfo dynamoDBMethod1 = new MethodInfo( CREATE_TABLE_METHOD, COM_AMAZONAWS_SERVICES_DYNAMODBV2_MODEL_CREATE_TABLE_RESULT, new String[] { COM_AMAZONAWS_SERVICES_DYNAMODBV2_MODEL_CREATE_TABLE_REQUEST });
        MatchClassNameFilter filter1 = new MatchClassNameFilter(DYNAMO_DB_CLIENT, dynamoDBMethod1);
        TransformationRule rule1 = new TransformationRule(filter1, DynamoDBInterceptor.class);
        ruleApplier.applyInterceptor(rule1);

        // Instrument describeTable
        MethodInfo dynamoDBMethod2 = new MethodInfo( DESCRIBE_TABLE_METHOD, COM_AMAZONAWS_SERVICES_DYNAMODBV2_MODEL_DESCRIBE_TABLE_RESULT, new String[] { COM_AMAZONAWS_SERVICES_DYNAMODBV2_MODEL_DESCRIBE_TABLE_REQUEST });
        MatchClassNameFilter filter2 = new MatchClassNameFilter(DYNAMO_DB_CLIENT, dynamoDBMethod2);
        TransformationRule rule2 = new TransformationRule(filter2, DynamoDBInterceptor.class);
        ruleApplier.applyInterceptor(rule2);

        // Instrument updateTable
        MethodInfo dynamoDBMethod3 = new MethodInfo( UPDATE_TABLE_METHOD, COM_AMAZONAWS_SERVICES_DYNAMODBV2_MODEL_UPDATE_TABLE_RESULT, new String[] { COM_AMAZONAWS_SERVICES_DYNAMODBV2_MODEL_UPDATE_TABLE_REQUEST });
        MatchClassNameFilter filter3 = new MatchClassNameFilter(DYNAMO_DB_CLIENT, dynamoDBMethod3);
        TransformationRule rule3 = new TransformationRule(filter3, DynamoDBInterceptor.class);
        ruleApplier.applyInterceptor(rule3);

        // Instrument listTables
        MethodInfo dynamoDBMethod4 = new MethodInfo( LIST_TABLES_METHOD, COM_AMAZONAWS_SERVICES_DYNAMODBV2_MODEL_LIST_TABLES_RESULT, new String[] { COM_AMAZONAWS_SERVICES_DYNAMODBV2_MODEL_LIST_TABLES_REQUEST });
        MatchClassNameFilter filter4 = new MatchClassNameFilter(DYNAMO_DB_CLIENT, dynamoDBMethod4);
        TransformationRule rule4 = new TransformationRule(filter4, DynamoDBInterceptor.class);
        ruleApplier.applyInterceptor(rule4);

        // Instrument deleteTable
        MethodInfo dynamoDBMethod5 = new MethodInfo( DELETE_TABLES_METHOD, COM_AMAZONAWS_SERVICES_DYNAMODBV2_MODEL_DELETE_TABLE_RESULT, new String[] { COM_AMAZONAWS_SERVICES_DYNAMODBV2_MODEL_DELETE_TABLE_REQUEST });
        // DELETE_TABLES_METHOD holds "deleteTable" and is paired with DeleteTableRequest and
        // DeleteTableResult.
        MatchClassNameFilter filter5 = new MatchClassNameFilter(DYNAMO_DB_CLIENT, dynamoDBMethod5);
        TransformationRule rule5 = new TransformationRule(filter5, DynamoDBInterceptor.class);
        ruleApplier.applyInterceptor(rule5);

    }
    /**
     * Item writes putItem, updateItem, deleteItem and batchWriteItem, the last group applyRules
     * adds before closing the set.
     */
    private void applyModifyingDataMethods(){

        // Instrument putItem
        MethodInfo dynamoDBMethod1 = new MethodInfo( PUT_ITEM_METHOD, COM_AMAZONAWS_SERVICES_DYNAMODBV2_MODEL_PUT_ITEM_RESULT, new String[] { COM_AMAZONAWS_SERVICES_DYNAMODBV2_MODEL_PUT_ITEM_REQUEST });
        MatchClassNameFilter filter1 = new MatchClassNameFilter(DYNAMO_DB_CLIENT, dynamoDBMethod1);
        TransformationRule rule1 = new TransformationRule(filter1, DynamoDBInterceptor.class);
        ruleApplier.applyInterceptor(rule1);

        // Instrument updateItem
        MethodInfo dynamoDBMethod2 = new MethodInfo( UPDATE_ITEM_METHOD, COM_AMAZONAWS_SERVICES_DYNAMODBV2_MODEL_UPDATE_ITEM_RESULT, new String[] { COM_AMAZONAWS_SERVICES_DYNAMODBV2_MODEL_UPDATE_ITEM_REQUEST });
        MatchClassNameFilter filter2 = new MatchClassNameFilter(DYNAMO_DB_CLIENT, dynamoDBMethod2);
        TransformationRule rule2 = new TransformationRule(filter2, DynamoDBInterceptor.class);
        ruleApplier.applyInterceptor(rule2);

        // Instrument deleteItem
        MethodInfo dynamoDBMethod3 = new MethodInfo( DELETE_ITEM_METHOD, COM_AMAZONAWS_SERVICES_DYNAMODBV2_MODEL_DELETE_ITEM_RESULT, new String[] { COM_AMAZONAWS_SERVICES_DYNAMODBV2_MODEL_DELETE_ITEM_REQUEST });
        MatchClassNameFilter filter3 = new MatchClassNameFilter(DYNAMO_DB_CLIENT, dynamoDBMethod3);
        TransformationRule rule3 = new TransformationRule(filter3, DynamoDBInterceptor.class);
        ruleApplier.applyInterceptor(rule3);

        // Instrument batchWriteItem
        MethodInfo dynamoDBMethod4 = new MethodInfo( BATCH_WRITE_ITEM_METHOD, COM_AMAZONAWS_SERVICES_DYNAMODBV2_MODEL_BATCH_WRITE_ITEM_RESULT, new String[] { COM_AMAZONAWS_SERVICES_DYNAMODBV2_MODEL_BATCH_WRITE_ITEM_REQUEST });
        // This is the thirteenth and final rule added. A new client method needs a MethodInfo,
        // filter and rule like these, placed in one of the three helpers so that it falls between
        // startApplyingNewSet and finishApplyingNewSet.
        MatchClassNameFilter filter4 = new MatchClassNameFilter(DYNAMO_DB_CLIENT, dynamoDBMethod4);
        TransformationRule rule4 = new TransformationRule(filter4, DynamoDBInterceptor.class);
        ruleApplier.applyInterceptor(rule4);

    }

}
