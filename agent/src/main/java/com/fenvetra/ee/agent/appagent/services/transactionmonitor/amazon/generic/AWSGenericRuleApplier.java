package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.generic;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.BCIRuleApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.UnableToRetransformException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ABasicClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.AMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ARuntimeClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.BasicClassInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.basicclasssfilters.StringMatchClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.bytecodeclassfilters.ImmediateSubclassOfSpecifiedClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.runtimeclassfilters.ALLRuntimeClassFilter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.dyanmodb.DynamoDBInterceptor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.util.dtoconvert.StringMatchConverter;
import com.fenvetra.ee.util.string.StringOperations;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p>This class configures the generic interceptor for the Amazon clients listed in the
 * node property, so that their requests are captured as exit calls.</p>
 */
@NodePropertyListener(id="AWSGenericRuleApplier")
public class AWSGenericRuleApplier
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.amazon.aws.AWSGenericRuleApplier");
    public static final String COM_AMAZONAWS_SERVICE_PREFIX = "com/amazonaws/services/";

    public static final String AWS_SERVICES = "instrumented-aws-services";

    public static final String AMAZONAWS_WS_CLIENT = "com.amazonaws.AmazonWebServiceClient";
    private static final String CLIENT = "Client";


    private final BCIRuleApplier ruleApplier;


    /**
     * Registering here means every later change of the instrumented-aws-services property reaches
     * updateAmazonConfig on this instance.
     */
    public AWSGenericRuleApplier(IBCIEngineService bciEngineService, IConfigManager configManager){
        ruleApplier = new BCIRuleApplier(logger, bciEngineService);
        configManager.registerConfigPropertyChangeListener(this);
    }


    /**
     * One transformation rule is built for each entry. All rules share the same runtime, subclass
     * and request-method filters and differ only in the class filter.
     */
    private void applyGenericAWSRules(List<String> amazonClients){
        // This filter is just here to make sure that the target class is loaded. We don't do
        // any extra checks with the metadata of the class being loaded.
        ARuntimeClassFilter awsClientFilter = new ALLRuntimeClassFilter();

        // Only immediate subclasses of com.amazonaws.AmazonWebServiceClient are instrumented
        ImmediateSubclassOfSpecifiedClassFilter filter = new ImmediateSubclassOfSpecifiedClassFilter(AMAZONAWS_WS_CLIENT);

        // Filter to identify methods which perform requests to Amazon
        AMethodFilter  methodFilter = new AmazonAWSRequestMethodFilter();

        for(String client : amazonClients){
            ABasicClassFilter classFilter;

            // The list has already been through sanitize, so "allClient" and "ALLClient" also
            // reach here as "all"/"ALL" and select the whole package.
            if (client.equalsIgnoreCase("all")){
                // Accept any class under the AWS services package
                classFilter = new StringMatchClassFilter(StringMatchConverter.convertToStringMatchBoot(new StringMatch(StringMatchType.STARTSWITH, COM_AMAZONAWS_SERVICE_PREFIX)));
            }
            else{
                // The filter appends "Client" again. For example, entry "Kinesis" matches classes
                // under the services package whose name ends with "KinesisClient".
                classFilter = new AmazonAWSGenericBasicClassFilter(client);
            }

            ClassMethodFilter classMethodFilter = new ClassMethodFilter(classFilter, awsClientFilter, filter, methodFilter);
            // Every generic client, whatever its service, is bound to DynamoDBInterceptor.
            final TransformationRule rule = new TransformationRule(classMethodFilter, DynamoDBInterceptor.class);
            ruleApplier.applyInterceptor(rule);
        }
    }


    @NodeProperty(key = AWS_SERVICES,
            description="Comma separated list of AWS Services we want to apply interceptors to",
            defaultValue="")
    public void updateAmazonConfig(String list) {
        List<String> services = sanitize(StringOperations.parseCommaSeparatedString(list));
        logger.info("Instrumented AWS Services: " + services);

        // startApplyingNewSet and finishApplyingNewSet bracket one complete rule set. If
        // UnableToRetransformException is thrown, finishApplyingNewSet is skipped and only a
        // warning is logged.
        try {
            ruleApplier.startApplyingNewSet();
            this.applyGenericAWSRules(services);
            ruleApplier.finishApplyingNewSet();
        }
        catch(UnableToRetransformException e){
            logger.warn("Unable to transform", e);
        }
    }


    /**
     * Filter out the "Client" part of the client name if it's part of the input and only
     * keep those clients whose prefix identify something.
     *
     * @param services list of services
     * @return filtered list of sanitized services
     */
    private List<String> sanitize(List<String> services) {
        // Order and duplicates are kept. Example: ["SNSClient", "Client", "Kinesis"] becomes
        // ["SNS", "Kinesis"], because "Client" shrinks to an empty name and is dropped. The suffix
        // check is case-sensitive, so "snsclient" stays as it is.
        ArrayList<String> sanitizedServices = new ArrayList<String>();
        String serviceName;
        for (String s : services) {
            serviceName = s;
            if (serviceName.endsWith(CLIENT)) {
                serviceName = serviceName.substring(0, serviceName.length() - CLIENT.length());
            }
            if (serviceName.length() > 0) {
                sanitizedServices.add(serviceName);
            }
        }
        return sanitizedServices;
    }


    /**
     * <p>Take <code>methodInfo</code> and return true if the method
     * is a public method whose first parameter type name ends with "Request".
     * Returns false otherwise.</p>
     */
    protected static class AmazonAWSRequestMethodFilter extends AMethodFilter {
        private Pattern pattern;

        public AmazonAWSRequestMethodFilter() {
            // The pattern is matched against the JVM method descriptor. The first parameter must
            // be an object type whose internal name ends in "Request". For example,
            // "(Lcom/amazonaws/model/PutRecordRequest;)V" matches, because 'L' is a word
            // character. Methods with no parameters, a primitive first parameter or an array first
            // parameter ('[' is not in the class) do not match.
            pattern = Pattern.compile("\\([/\\w\\d]*Request;.*");
        }


        public boolean matchMethod(MethodInfo methodInfo){
            // Non-public methods are rejected before the descriptor is examined.
            if (!Modifier.isPublic(methodInfo.getAccess())) {
                return false;
            }


            // A method with no descriptor is never treated as a request method.
            if (methodInfo.getDesc() != null) {
                Matcher m = pattern.matcher(methodInfo.getDesc());
                return m.matches();
            } else {
                return false;
            }
        }


        /**
         * The filter has no state, so all instances are interchangeable and compare equal.
         */
        public boolean equals(Object o) {
            // there should be only one such filter
            return ((o != null) && (o instanceof AmazonAWSRequestMethodFilter));
        }


        /**
         * A constant hash keeps hashCode consistent with equals, since every instance is equal.
         */
        public int hashCode() {
            return AmazonAWSRequestMethodFilter.class.getName().hashCode();
        }
    }

    /**
     * Matches AWS client classes whose name ends with the given client name,
     * excluding the clients that have native instrumentation.
     */
    protected static class AmazonAWSGenericBasicClassFilter extends ABasicClassFilter {
        // Clients with native instrumentation; generic interceptors are not applied to them.
        private static HashSet<String> supportedAWSClients = new HashSet<String>(
                Arrays.asList("com.amazonaws.services.s3.AmazonS3Client".replace('.', '/'),
                              "com.amazonaws.services.sns.AmazonSNSClient".replace('.', '/'),
                              "com.amazonaws.services.sqs.AmazonSQSClient".replace('.', '/'),
                              "com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient".replace('.', '/')
                ));

        /**
         * Holds the configured name with "Client" already appended.
         */
        private final String clientName;

        public AmazonAWSGenericBasicClassFilter(String clientName) {
            this.clientName = clientName + CLIENT;
        }


        /**
         * Class names arrive in internal slash form, which is why the prefix and the exclusion set
         * use '/'. With client "S3", "com/amazonaws/services/s3/AmazonS3Client" is refused because
         * it is in the exclusion set. The match is only a suffix match, so any class in the
         * package ending with "S3Client" is accepted.
         */
        @Override
        public boolean matchClass(BasicClassInfo basicClassInfo) {
            // Note we go slash (/) and not a dot (.)
            if (basicClassInfo.getClassName().startsWith(COM_AMAZONAWS_SERVICE_PREFIX)) {
                // aws clients starting with COM_AMAZONAWS_SERVICE_PREFIX are com.amazonaws client packages, but
                // they might not be AmazonClient
                return supportedAWSClients.contains(basicClassInfo.getClassName()) ?
                        false :
                        basicClassInfo.getClassName().endsWith(clientName);
            }
            // Classes outside com/amazonaws/services/ never match.
            return false;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            AmazonAWSGenericBasicClassFilter that = (AmazonAWSGenericBasicClassFilter) o;

            // Equality depends only on the suffixed name, so duplicate entries in the property
            // produce equal filters.
            return clientName.equals(that.clientName);
        }


        @Override
        public int hashCode() {
            return clientName.hashCode();
        }
    }

}
