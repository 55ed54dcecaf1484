/*
 * Builds, once when the class loads, a rule set that marks eight request-taking methods of the AWS
 * SDK for Java S3 client class for instrumentation, and routes every one of them to
 * S3ExitInterceptor. The static createAmazonS3Rules assembles the rules into RULES_SET. Each
 * constructed S3RuleApplier wraps that shared set in its own RuleSetApplier for the engine it is
 * given. bind registers a fresh interceptor instance with the boot-level fast interceptor
 * registry, and apply passes the rules on through the applier. The SNS delegate in this package
 * group drives its own applier as bind, then apply.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.s3;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSetApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.HashSet;
import java.util.Set;

/**
 * Has no mutable state beyond its applier; the rule set is static, so every instance reuses the
 * same RULES_SET.
 */
public class S3RuleApplier {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.amazon.s3S3RuleApplier");

    /**
     * This runs before the String constants below are declared. That works because those constants
     * are compile-time constant expressions, which Java inlines, so createAmazonS3Rules never sees
     * a null name even though it runs in the first static initializer.
     */
    private static final RuleSet RULES_SET = createAmazonS3Rules();

    /**
     * Fully qualified name of the class the rules target; it is public, so other code can refer to
     * the same target name.
     */
    public static final String AMAZON_S3CLIENT = "com.amazonaws.services.s3.AmazonS3Client";
    /**
     * Each method name below pairs with one request class name further down, and each rule
     * combines one name with its matching request type.
     */
    private static final String GET_OBJECT_METADATA = "getObjectMetadata";
    private static final String DELETE_OBJECT = "deleteObject";
    private static final String GET_OBJECT = "getObject";
    private static final String PUT_OBJECT = "putObject";
    private static final String INITIATE_MULTIPART_UPLOAD = "initiateMultipartUpload";
    private static final String UPLOAD_PART = "uploadPart";
    private static final String COMPLETE_MULTIPART_UPLOAD = "completeMultipartUpload";
    private static final String ABORT_MULTIPART_UPLOAD = "abortMultipartUpload";

    /**
     * These are plain strings, so nothing here references the SDK model types, and this class does
     * not need them in order to load.
     */
    private static final String GET_OBJECT_METADATA_REQUEST = "com.amazonaws.services.s3.model.GetObjectMetadataRequest";
    private static final String DELETE_OBJECT_REQUEST = "com.amazonaws.services.s3.model.DeleteObjectRequest";
    private static final String GET_OBJECT_REQUEST = "com.amazonaws.services.s3.model.GetObjectRequest";
    private static final String PUT_OBJECT_REQUEST = "com.amazonaws.services.s3.model.PutObjectRequest";
    private static final String INITIATE_MULTIPART_UPLOAD_REQUEST = "com.amazonaws.services.s3.model.InitiateMultipartUploadRequest";
    private static final String UPLOAD_PART_REQUEST = "com.amazonaws.services.s3.model.UploadPartRequest";
    private static final String COMPLETE_MULTIPART_UPLOAD_REQUEST = "com.amazonaws.services.s3.model.CompleteMultipartUploadRequest";
    private static final String ABORT_MULTIPART_UPLOAD_REQUEST = "com.amazonaws.services.s3.model.AbortMultipartUploadRequest";

    /**
     * Per-instance wrapper that ties the shared RULES_SET to one engine service and this class's
     * logger.
     */
    private final RuleSetApplier ruleSetApplier;

    public S3RuleApplier(IBCIEngineService bciEngineService) {
        // Only builds the applier; no rules are handed over until apply is called.
        ruleSetApplier =  new RuleSetApplier(logger, bciEngineService, RULES_SET);
    }

    public void bind() {
        // A new S3ExitInterceptor is created on each call. The rules name only the interceptor
        // class, while this call supplies an instance to the registry.
        S3ExitInterceptor interceptor = new S3ExitInterceptor();
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(interceptor);
    }

    public void apply() {
        // Delegates to the RuleSetApplier built in the constructor, so the rules go to the engine
        // service given there.
        ruleSetApplier.applyRules();
    }

    /**
     * Builds one rule per method in the same four steps: a MethodInfo of the name plus a
     * one-element parameter type array, a MatchClassNameFilter that limits it to AMAZON_S3CLIENT,
     * a TransformationRule that binds that filter to S3ExitInterceptor, and an add to the set.
     * Covering another method means adding a name constant, a request type constant and one more
     * such block.
     */
    private static RuleSet createAmazonS3Rules() {
        // A HashSet, so the order in which rules are added carries no meaning.
        Set<TransformationRule> rules = new HashSet<TransformationRule>();

        // com.amazonaws.services.s3.AmazonS3Client.getObjectMetadata()
        String getObjectMetadataMethodName = GET_OBJECT_METADATA;
        // A one-element array: the rule names a signature that takes exactly one
        // GetObjectMetadataRequest argument.
        String[] getObjectMetadataParamTypes = new String[] { GET_OBJECT_METADATA_REQUEST };
        MethodInfo getObjectMetadataMethodInfo = new MethodInfo(getObjectMetadataMethodName, getObjectMetadataParamTypes);
        MatchClassNameFilter getObjectMetadataClassNameFilter = new MatchClassNameFilter(AMAZON_S3CLIENT, getObjectMetadataMethodInfo);
        TransformationRule getObjectMetadataRule = new TransformationRule(getObjectMetadataClassNameFilter, S3ExitInterceptor.class);
        rules.add(getObjectMetadataRule);

        // com.amazonaws.services.s3.AmazonS3Client.deleteObject()
        String deleteObjectMethodName = DELETE_OBJECT;
        // Same pattern, for the signature that takes a single DeleteObjectRequest.
        String[] deleteObjectParamTypes = new String[] { DELETE_OBJECT_REQUEST };
        MethodInfo deleteObjectMethodInfo = new MethodInfo(deleteObjectMethodName, deleteObjectParamTypes);
        MatchClassNameFilter deleteObjectClassNameFilter = new MatchClassNameFilter(AMAZON_S3CLIENT, deleteObjectMethodInfo);
        TransformationRule deleteObjectRule = new TransformationRule(deleteObjectClassNameFilter, S3ExitInterceptor.class);
        rules.add(deleteObjectRule);

        // com.amazonaws.services.s3.AmazonS3Client.getObject()
        String getObjectMethodName = GET_OBJECT;
        // Same pattern, for the signature that takes a single GetObjectRequest.
        String[] getObjectParamTypes = new String[] { GET_OBJECT_REQUEST };
        MethodInfo getObjectMethodInfo = new MethodInfo(getObjectMethodName, getObjectParamTypes);
        MatchClassNameFilter getObjectClassNameFilter = new MatchClassNameFilter(AMAZON_S3CLIENT, getObjectMethodInfo);
        TransformationRule getObjectRule = new TransformationRule(getObjectClassNameFilter, S3ExitInterceptor.class);
        rules.add(getObjectRule);

        // com.amazonaws.services.s3.AmazonS3Client.putObject()
        String putObjectMethodName = PUT_OBJECT;
        // Same pattern, for the signature that takes a single PutObjectRequest.
        String[] putObjectParamTypes = new String[] { PUT_OBJECT_REQUEST };
        MethodInfo putObjectMethodInfo = new MethodInfo(putObjectMethodName, putObjectParamTypes);
        MatchClassNameFilter putObjectClassNameFilter = new MatchClassNameFilter(AMAZON_S3CLIENT, putObjectMethodInfo);
        TransformationRule putObjectRule = new TransformationRule(putObjectClassNameFilter, S3ExitInterceptor.class);
        rules.add(putObjectRule);

        // com.amazonaws.services.s3.AmazonS3Client.initiateMultipartUpload()
        String initiateMultipartUploadMethodName = INITIATE_MULTIPART_UPLOAD;
        // Initiate, upload part, complete and abort each get their own rule, so each step of a
        // multipart upload is matched on its own rather than as one upload.
        String[] initiateMultipartUploadParamTypes = new String[] { INITIATE_MULTIPART_UPLOAD_REQUEST };
        MethodInfo initiateMultipartUploadMethodInfo = new MethodInfo(initiateMultipartUploadMethodName, initiateMultipartUploadParamTypes);
        MatchClassNameFilter initiateMultipartUploadClassNameFilter = new MatchClassNameFilter(AMAZON_S3CLIENT, initiateMultipartUploadMethodInfo);
        TransformationRule initiateMultipartUploadRule = new TransformationRule(initiateMultipartUploadClassNameFilter, S3ExitInterceptor.class);
        rules.add(initiateMultipartUploadRule);

        // com.amazonaws.services.s3.AmazonS3Client.uploadPart()
        String uploadPartMethodName = UPLOAD_PART;
        String[] uploadPartParamTypes = new String[] { UPLOAD_PART_REQUEST };
        MethodInfo uploadPartMethodInfo = new MethodInfo(uploadPartMethodName, uploadPartParamTypes);
        MatchClassNameFilter uploadPartClassNameFilter = new MatchClassNameFilter(AMAZON_S3CLIENT, uploadPartMethodInfo);
        TransformationRule uploadPartRule = new TransformationRule(uploadPartClassNameFilter, S3ExitInterceptor.class);
        rules.add(uploadPartRule);

        // com.amazonaws.services.s3.AmazonS3Client.completeMultipartUpload()
        String completeMultipartUploadMethodName = COMPLETE_MULTIPART_UPLOAD;
        String[] completeMultipartUploadParamTypes = new String[] { COMPLETE_MULTIPART_UPLOAD_REQUEST };
        MethodInfo completeMultipartUploadMethodInfo = new MethodInfo(completeMultipartUploadMethodName, completeMultipartUploadParamTypes);
        MatchClassNameFilter completeMultipartUploadClassNameFilter = new MatchClassNameFilter(AMAZON_S3CLIENT, completeMultipartUploadMethodInfo);
        TransformationRule completeMultipartUploadRule = new TransformationRule(completeMultipartUploadClassNameFilter, S3ExitInterceptor.class);
        rules.add(completeMultipartUploadRule);

        // com.amazonaws.services.s3.AmazonS3Client.abortMultipartUpload()
        String abortMultipartUploadMethodName = ABORT_MULTIPART_UPLOAD;
        String[] abortMultipartUploadParamTypes = new String[] { ABORT_MULTIPART_UPLOAD_REQUEST };
        MethodInfo abortMultipartUploadMethodInfo = new MethodInfo(abortMultipartUploadMethodName, abortMultipartUploadParamTypes);
        MatchClassNameFilter abortMultipartUploadClassNameFilter = new MatchClassNameFilter(AMAZON_S3CLIENT, abortMultipartUploadMethodInfo);
        TransformationRule abortMultipartUploadRule = new TransformationRule(abortMultipartUploadClassNameFilter, S3ExitInterceptor.class);
        rules.add(abortMultipartUploadRule);

        // Eight blocks above add to this set, which is labelled "Amazon S3 Rules".
        return new RuleSet("Amazon S3 Rules", rules);
    }
}
