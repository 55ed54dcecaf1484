/*
 * Turns a MongoDB driver command event, reached only by reflection, into a MongoDBExitCall that
 * carries the command name, host, port, database name and BSON text. createCurrentExitCall checks
 * the first argument and confirms it is a com.mongodb.event.CommandEvent. It then gets a
 * length-limited BSON string from extractBsonFromEvent, and only after that reads the connection
 * details through getter chains. generalizeQueryText masks literal values in that text for
 * reporting, keeping the insert placeholder and any truncation marker intact. The only state is
 * the injected configuration and masker, which are read on each call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JDBCConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.lexer.MongoMasker;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class CommandEventUtil implements MongoDBConstants
{

    /**
     * Used only to ask whether bind variables are captured; when they are, generalizeQueryText
     * skips masking.
     */
    private final JDBCConfiguration jdbcConfiguration;
    /**
     * Supplies the insert-BSON switch, the maximum BSON length used for truncation and the maximum
     * number length passed to the masker.
     */
    private final MongoDBConfiguration mongoDBConfiguration;
    private final MongoMasker mongoMasker;

    @Inject
    public CommandEventUtil(JDBCConfiguration jdbcConfiguration,
                            MongoDBConfiguration mongoDBConfiguration,
                            MongoMasker mongoMasker)
    {
        this.jdbcConfiguration = jdbcConfiguration;
        this.mongoDBConfiguration = mongoDBConfiguration;
        this.mongoMasker = mongoMasker;
    }

    /**
     * @param logger          IADLogger instance
     * @param exitInterceptor interceptor owning the exit call
     * @param paramValues     an array of 1 Mongo event object
     * @return {@code MongoDBExitCall} instance
     */
    public MongoDBExitCall createCurrentExitCall(IADLogger logger,
                                                 AFastTransactionExitPointInterceptor exitInterceptor,
                                                 Object[] paramValues)
    {
        // Only the first element is used; an array with more elements is accepted and the extra
        // values are ignored.
        if (paramValues == null || paramValues.length < 1)
        {
            logger.debug("Expecting exactly one parameter to 'commandStarted' method");
            return null;
        }

        Object event = paramValues[0];
        if (event == null)
        {
            logger.debug("Event is null!");
            return null;
        }

        // Stays null on every rejected or failed path, so callers get null instead of an
        // exception.
        MongoDBExitCall mongoDBExitCall = null;

        try
        {
            if (!isCommandEvent(logger, event))
            {
                logger.debugParams("Event class [{}] is not [{}]", new Object[]{event.getClass().getName(), "com.mongodb.event.CommandEvent"});
                return mongoDBExitCall;
            }

            // The BSON is extracted before any connection field is read, so an event without a
            // command name or command document costs no further reflection.
            String bson = extractBsonFromEvent(event, logger);
            if (bson == null)
            {
                logger.debug("Extracted bson is null!");
                return mongoDBExitCall;
            }
            String command = getCommandName(event);
            String host = getHost(event);
            int port = getPort(event);
            String databaseName = getDatabaseName(event);
            // The port is stored as text, so an unknown port ends up as "-1".
            mongoDBExitCall = new MongoDBExitCall(exitInterceptor, command, host, String.valueOf(port), databaseName, bson);
        }
        catch (Exception e)
        {
            logger.error("Error in constructing MongoDBExitCall", e);
        }

        return mongoDBExitCall;
    }

    /**
     * @param commandEvent com.mongodb.event.CommandEvent object
     * @return Port number for connection with MongoDB server, -1 if unknown
     */
    int getPort(Object commandEvent)
    {
        // Walks the dot-separated getter chain from the event down to the server address. A null
        // at the end becomes -1; for example, an address on port 27017 yields 27017.
        Integer port = (Integer) ReflectionUtility.invokeSimpleGetterRecursiveWithString(commandEvent, "getConnectionDescription.getConnectionId.getServerId.getAddress.getPort");
        return port != null ? port : -1;
    }

    /**
     * @param commandEvent com.mongodb.event.CommandEvent object
     * @return Host name of connection with MongoDB server
     */
    String getHost(Object commandEvent)
    {
        return (String) ReflectionUtility.invokeSimpleGetterRecursiveWithString(commandEvent, "getConnectionDescription.getConnectionId.getServerId.getAddress.getHost");
    }

    /**
     * @param commandEvent com.mongodb.event.CommandEvent object
     * @return MongoDB database name
     */
    String getDatabaseName(Object commandEvent)
    {
        return (String) ReflectionUtility.invokeSimpleGetterRecursiveWithString(commandEvent, "databaseName");
    }

    /**
     * @param commandStartedEvent com.mongodb.event.CommandStartedEvent object
     * @return will return the command name being executed as string
     * @throws ReflectionException
     */
    String getCommandName(Object commandStartedEvent) throws ReflectionException
    {
        // A ReflectionException is not handled here; it reaches the catch block in
        // createCurrentExitCall.
        return (String) ReflectionUtility.invokeMethod(commandStartedEvent, "getCommandName");
    }

    /**
     * Check if object is of type com.mongodb.event.CommandEvent
     *
     * @param logger
     * @param commandEvent
     * @return true if commandEvent is of type CommandEvent
     * @throws ClassNotFoundException
     */
    protected boolean isCommandEvent(IADLogger logger, Object commandEvent) throws ClassNotFoundException
    {
        // Compared by class name, so no driver class is referenced directly.
        if (!ReflectionUtility.isAssignableFrom("com.mongodb.event.CommandEvent", commandEvent))
        {
            logger.debug("commandEvent is not of expected type com.mongodb.event.CommandEvent");
            return false;
        }
        return true;
    }

    /**
     * Extract Bson as a string from event object
     *
     * @param event  com.mongodb.event.CommandEvent object
     * @param logger
     * @return Bson document
     */
    String extractBsonFromEvent(Object event, IADLogger logger)
    {
        String commandName = null;
        try
        {
            commandName = (String) ReflectionUtility.getField(event, "commandName", true);
        }
        catch (ReflectionException e)
        {
            if (!e.isCached())
            {
                logger.error("Error fetching commandName for MongoDB query", e);
            }
        }

        // Without a command name the insert check below cannot be made, so no BSON is produced.
        if (commandName == null)
        {
            logger.debug("commandName is null!");
            return null;
        }

        String bson = null;
        Object command = null;
        try
        {
            command = ReflectionUtility.getField(event, "command");
        }
        catch (ReflectionException e)
        {
            if (!e.isCached())
            {
                logger.error("Error in fetching BSON document for MongoDB query", e);
            }

        }

        if (command == null)
        {
            logger.debug("command is null");
            return bson;
        }

        // Insert commands return a fixed placeholder unless collection is switched on.
        // generalizeQueryText matches this exact text to leave it unmasked, so the two strings
        // must stay identical.
        if (commandName.equals("insert") && !mongoDBConfiguration.isInsertBSONCollectionEnabled())
        {
            bson = "Insert command. To enable BSON for 'insert' commands, enable node property \"mongodb-collect-insert-bson\".";
            return bson;
        }

        try
        {
            bson = command.toString();
        }
        catch (Exception e)
        {
            logger.debugParams("Exception \"{}\" trying to obtain Bson string", new Object[]{e});
        }

        // Example: with a limit of 10, a 25-character BSON keeps its first 10 characters plus
        // "...", giving 13 characters, so the result can exceed the limit by 3.
        // generalizeQueryText relies on that "..." suffix.
        if (bson.length() > mongoDBConfiguration.getMaxBsonLengthMongo())
        {
            bson = bson.substring(0, mongoDBConfiguration.getMaxBsonLengthMongo());
            bson += "...";
        }
        return bson;
    }

    protected String getCommandListenerClassName(String className)
    {
        // The match is case-sensitive: any class name containing "async" selects the async
        // listener class name, and every other name selects the sync one.
        if (className.contains("async"))
        {
            return "com.appdynamics.AppDynamicsMongoDBAsyncEventListener";
        }
        else
            return "com.fenvetra.AppDynamicsMongoDBEventListener";
    }

    /**
     * Masks the literal values in the provided BSON text unless bind variables are captured.
     * A trailing truncation marker is kept.
     *
     * @param queryText BSON text
     * @return masked BSON text
     */
    public String generalizeQueryText(String queryText)
    {
        // The insert placeholder is checked first, so it is returned as is even when masking would
        // apply.
        if ("Insert command. To enable BSON for 'insert' commands, enable node property \"mongodb-collect-insert-bson\".".equals(queryText))
        {
            return queryText;
        }

        if (jdbcConfiguration.areBindVariablesCaptured())
        {
            return queryText;
        }

        // Recorded before masking and re-appended afterwards, so a truncated text still ends with
        // "..." whatever the masker does to its tail.
        boolean isTruncatedBson = queryText.endsWith("...");

        queryText = mongoMasker.generalizeQueryText(queryText, mongoDBConfiguration.getMaxNumberLengthInBson());

        if (isTruncatedBson)
        {
            queryText += "...";
        }
        return queryText;
    }
}
