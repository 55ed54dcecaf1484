/*
 * Records DynamoDB request details on snapshot exit calls for the client calls that the bytecode
 * rules route here. When the exit call is an AWSCurrentExitCall, the intercepted method's first
 * argument is turned into a string. That string is reduced by DynamoDBTokenizer unless the JDBC
 * configuration says bind variables are captured, then stored as the snapshot's property. The
 * getters give the registry this interceptor's id, name and description.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.dyanmodb;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.AAWSBaseInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.AWSCurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JDBCConfiguration;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.util.sql.DynamoDBTokenizer;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class DynamoDBInterceptor extends AAWSBaseInterceptor
{
	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.amazon.aws.DynamoDBInterceptor");

	private static final String NAME = "com.fenvetra.DynamoDBInterceptor";
	private static final String DESC = "exit.aws.DynamoDBInterceptor";
    /**
     * The ordinal of the registry's Id enum constant, so this value shifts if constants are
     * inserted or reordered ahead of DynamoDBInterceptor in that enum.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.DynamoDBInterceptor.ordinal();
    private static final String REQUEST_DETAILS = "Request Details";


    /**
     * Read on each snapshot rather than copied at construction, and only its bind-variable flag is
     * used here.
     */
    private final JDBCConfiguration jdbcConfiguration;


    @Inject
    public DynamoDBInterceptor(JDBCConfiguration jdbcConfiguration)
    {
        this.jdbcConfiguration = jdbcConfiguration;
    }

    /**
     * Only paramValues[0] is read; the invoked object, class and method names, the thrown
     * exception and the return value play no part in what is recorded.
     */
    @Override
    protected void addBackendCallDetailsForSnapshot(final CurrentExitCall cec,
                                                Object invokedObject,
                                                String className,
                                                String methodName,
                                                Object[] paramValues,
                                                Throwable thrownException,
                                                Object returnValue, SnapshotExitCall exitCallDetail) {

        if (cec instanceof AWSCurrentExitCall){
            // The first parameter of the instrumented method is the request object.

            if(paramValues[0] != null) {
                // The SDK request object's toString is the text that is masked and stored below.
                String request = paramValues[0].toString();
                // Strip the query from constants only if bind variables are not to be captured
                if (!jdbcConfiguration.areBindVariablesCaptured()) {
                    // The tokenizer strips the constants out of the DynamoDB payload
                    DynamoDBTokenizer tokenizer = new DynamoDBTokenizer(
                            request);
                    // From here on only the reduced form is used, so both the trace line and the
                    // stored property carry the masked text when capture is off.
                    request = tokenizer.getReducedString();
                    logger.traceParams("Masked DynamoDB request is : {} ", new Object[]{request});
                }
                // Sets a one-element property array; for a getItem call the single pair is
                // "Request Details" with the GetItemRequest's string form, and the detail string
                // set below becomes "GetItemRequest".
                exitCallDetail.setProperties(new NameValuePair[]{
                        new NameValuePair(REQUEST_DETAILS, request)
                });
                // The detail string is the request's class name
                exitCallDetail.setDetailString(paramValues[0].getClass().getSimpleName());
            }
            else{
                logger.debug("Request object (paramValue[0]) is null, so unable to add request details to snapshot!");
            }
        }
        else{
            // Any other exit-call type leaves exitCallDetail untouched apart from this debug line.
            logger.debug("Unable to add request details to snapshot!");
        }
    }

    @Override
    public int getInterceptorId()
    {
        return ID;
    }

    @Override
    public String getName()
    {
        return NAME;
    }

    @Override
    public String getDescription()
    {
        return DESC;
    }
}
