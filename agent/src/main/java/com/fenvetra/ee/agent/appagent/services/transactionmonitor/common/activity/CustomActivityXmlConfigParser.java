/*
 * Turns an XML custom-activity configuration, read from a file, a stream or a string, into an
 * ActivitiesConfig holding naming rules, include and exclude filters, and producer and consumer
 * definitions. Each public entry point builds a DOM Document and passes it to parseDocument, which
 * reads the root element's direct children and hands each kind of element to its own parse method.
 * parseDataGathererConfig is the shared leaf parser used for identifiers, payload pointers, naming
 * rules and validator data matches, and it ends by filling in defaults from whatever subset of
 * tags was given. Bad structure is reported by throwing InvalidActivityXmlConfigException; the
 * entry points log what they catch and return null instead of a config.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity;

import com.appdynamics.org.w3c.dom.Document;
import com.appdynamics.org.w3c.dom.Element;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.CustomActivityCorrelationRulesConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.CustomActivityRulesConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.InstrumentationPointUtil;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.xml.AgentXMLParseUtility;
import com.fenvetra.ee.controller.api.dto.CustomExitPointDefinition;
import com.fenvetra.ee.controller.api.dto.InstrumentationPoint;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataMatchCondition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ObjectDataTransformer;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.ActivityProducerConsumerConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.ClassMatchCondition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.CorrelationConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.CustomActivityNamingRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.ValidatorConfig;
import com.fenvetra.ee.transactiondefinition.config.OOTBCustomExitPoints;
import com.fenvetra.ee.util.collections.ArrayUtils;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.string.StringRegexOperations;
import com.fenvetra.ee.util.xml.XMLParseUtility;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A parser for producing {@link ActivityProducerConsumerConfiguration} objects from XML.
 */
public class CustomActivityXmlConfigParser {
    /**
     * The logger category is a fixed string rather than one taken from this class, so log
     * filtering must target that string.
     */
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.correlation.customactivity.XmlConfigParser");

    /**
     * Canonical access-type values. parseAccessType returns one of these exact lowercase strings
     * whatever case the XML used, so downstream code can compare against these constants directly.
     */
    public static final String ACCESS_TYPE_METHOD   = "method";
    public static final String ACCESS_TYPE_FIELD    = "field";

    /**
     * Names of the XML elements and attributes this parser reads. Changing one changes the
     * accepted document format.
     */
    private static final String NAMING_CONFIG               = "naming-config";
    private static final String NAMING_RULE                 = "naming-rule";

    private static final String ENABLED                 = "enabled";
    private static final String PRIORITY                = "priority";
    private static final String NAME                    = "name";
    private static final String DATA_GATHERER_TYPE      = "data-gatherer-type";
    private static final String DATA_MATCH_CONFIG       = "data-match-config";
    private static final String USER_DEFINED_NAME       = "user-defined-name";
    private static final String GETTER_CHAIN            = "getter-chain";
    private static final String POSITION                = "position";
    private static final String MATCH_TYPE              = "match-type";
    private static final String INCLUDE_NAME            = "include-name";
    private static final String EXCLUDE_NAME            = "exclude-name";
    private static final String PRODUCER                = "producer";
    private static final String IN_PROCESS              = "in-process";
    private static final String ACTIVITY_TYPE           = "activity-type";
    private static final String INSTRUMENTATION         = "instrumentation";
    private static final String DO_NOT_RESOLVE          = "do-not-resolve";
    private static final String IDENTIFIER              = "identifier";
    private static final String IDENTIFIERS             = "identifiers";
    private static final String CORRELATION             = "correlation";
    private static final String PAYLOAD_POINTER         = "payload-pointer";
    private static final String PARAM_TYPES             = "param-types";
    private static final String ACCESS_METHOD           = "access-method";
    private static final String ACCESS_TYPE             = "access-type";
    private static final String PAYLOAD_OPERATION       = "payload-operation";
    private static final String CONSUMER                = "consumer";
    private static final String ACTIVITY_PROCESSED_IN_LOOP = "activity-processed-in-loop";
    private static final String TRANSFORMER_TYPE        = "transformer-type";

    private static final String DATA_GATHERER_CONFIG    = "data-gatherer-config";

    private static final String INCLUDE_PACKAGE         = "include-package";
    private static final String EXCLUDE_PACKAGE         = "exclude-package";
    private static final String MATCH_PATTERN           = "match-pattern";
    private static final String VALIDATOR_CONFIG        = "validator-config";
    private static final String VALIDATOR               = "validator";
    private static final String IDENTIFY_TRANSACTION    = "identify-transaction";
    private static final String ACTIVITY_DEMARCATOR     = "activity-demarcator";
    private static final String POINTER_TO_PAYLOADCOLLECTION = "pointer-to-payloadcollection";
    private static final String POJO_ENTRY              = "pojo-entry";
    private static final String SPLIT_EXIT              = "split-exit";
    private static final String FIELD_NAME              = "field-name";
    private static final String HEADER_KEY              = "header-key";
    private static final String CLASS_MATCH_TYPE        = "class-match-type";
    private static final String USE_PAYLOAD             = "use-payload";
    private static final String CRC_AUTOPURGE           = "crc-autopurge-timeout";

    /**
     * Fallback name given to a data gatherer whose element has no name attribute at all; a warning
     * is logged when it is used.
     */
    private static final String UNKNOWN_DATA_GATHERER_NAME = "unknown-data-gatherer-name";

    /**
     * Short transformer names accepted in transformer-type, matched case-insensitively.
     * parseDataGathererConfig maps each one to a longer internal transformer constant rather than
     * storing it as written.
     */
    private static final String TO_STRING_TRANSFORMER_TYPE = "TO_STRING";
    private static final String SIMPLE_CLASS_NAME_TRANSFORMER_TYPE = "SIMPLE_CLASS_NAME";
    private static final String GETTER_METHODS_TRANSFORMER_TYPE = "GETTER_METHODS";
    private static final String FIELD_NAME_TRANSFORMER_TYPE = "FIELD_NAME";
    private static final String USER_DEFINED_NAME_TRANSFORMER_TYPE = "USER_DEFINED_NAME";

    /**
     * Used only to list the valid choices in the warning logged for an unrecognised
     * transformer-type.
     */
    private static final String[] TRANSFORMER_TYPES = new String[] {TO_STRING_TRANSFORMER_TYPE, SIMPLE_CLASS_NAME_TRANSFORMER_TYPE,
            GETTER_METHODS_TRANSFORMER_TYPE, FIELD_NAME_TRANSFORMER_TYPE, USER_DEFINED_NAME_TRANSFORMER_TYPE};

    /**
     * Short gatherer names accepted in data-gatherer-type, matched case-insensitively and mapped
     * to internal gatherer constants in parseDataGathererConfig.
     */
    private static final String INVOKED_DG_TYPE = "INVOKED";
    private static final String RETURN_DG_TYPE = "RETURN";
    private static final String POSITION_DG_TYPE = "POSITION";

    /**
     * Used only to list the valid choices in the error thrown for an unrecognised
     * data-gatherer-type.
     */
    private static final String[] DG_TYPES = new String[] {INVOKED_DG_TYPE, RETURN_DG_TYPE, POSITION_DG_TYPE};

    /**
     * A missing file is logged at info level as "no rules" and gives null. Anything else thrown
     * while reading or parsing, configuration validation errors included, is caught as Throwable,
     * logged as an error and also gives null. Callers must therefore treat null as "no usable
     * configuration".
     */
    public static ActivitiesConfig parseXmlFromFile(String fileName) {
        try {
            try {
                return parseDocument(XMLParseUtility.getXmlDocumentFromFile(new File(fileName)));
            } catch (FileNotFoundException fnf) {
                logger.info(fileName + " not found. No custom activity correlation rules will be applied.");
                return null;
            }
        }
        catch (Throwable e) {
            CustomActivityXmlConfigParser.logger.error("Error parsing file [" + fileName + "] ", e);
            return null;
        }
    }

    /**
     * Any Exception raised while building the document or parsing it is logged and turned into
     * null. sourceName appears only in the log message.
     */
    public static ActivitiesConfig parseXmlFromStream(InputStream is, String sourceName) {
        try {
            return parseDocument(XMLParseUtility.getXmlDocumentFromInputStream(is));
        }
        catch (Exception e) {
            CustomActivityXmlConfigParser.logger.error("Internal error: parsing stream from source named " + sourceName + ": ", e);
            return null;
        }
    }

    /**
     * Same contract as the stream variant, for XML held in memory. The log text still says
     * "stream", and sourceName again serves only the log.
     */
    public static ActivitiesConfig parseXmlFromString(String input, String sourceName) {
        try {
            return parseDocument(XMLParseUtility.getXmlDocumentFromString(input));
        }
        catch (Exception e) {
            CustomActivityXmlConfigParser.logger.error("Internal error: parsing stream from source named " + sourceName + ": ", e);
            return null;
        }
    }

    /**
     * Builds the result in a fixed order: naming rules from the first naming-config child, then
     * include and exclude filters, then every producer followed by every consumer. The combined
     * array therefore lists all producers first in document order, then all consumers, whatever
     * the interleaving in the XML.
     */
    private static ActivitiesConfig parseDocument(Document doc) {
        List<ActivityProducerConsumerConfiguration> producerConsumerConfigurationList = new ArrayList<ActivityProducerConsumerConfiguration>();

        Element activitiesElem = doc.getDocumentElement();
        // A document without a root element cannot be parsed further, so it is rejected outright
        // rather than producing an empty config.
        if (null == activitiesElem) {
            throw new InvalidActivityXmlConfigException("No activities element found.");
        }
        // Only the first naming-config directly under the root is read; any later naming-config
        // siblings are ignored.
        Element namingConfigElem = XMLParseUtility.getFirstDirectChildUnderWithName(activitiesElem, NAMING_CONFIG);

        CustomActivityNamingRule[] namingRules = parseNamingRules(namingConfigElem);

        // Every includes and every excludes child contributes to the same two flat lists, so
        // filters may be split across several elements.
        List<StringMatch> includes = parseIncludes(activitiesElem);
        List<StringMatch> excludes = parseExcludes(activitiesElem);

        CustomActivityRulesConfig rulesConfig = new CustomActivityCorrelationRulesConfig(includes, excludes);
        // The rules config built from the XML is always flagged as the default one.
        rulesConfig.setDefault(true);


        // Parse Producer/Consumer configs
        List<Element> producerElems = XMLParseUtility.getListOfDirectSiblingsUnderWithName(activitiesElem, PRODUCER);

        // Each producer element becomes one configuration. A validation failure inside any one of
        // them throws and aborts the whole document, not just that producer.
        if (null != producerElems) {
            for (Element producerElem : producerElems) {
                ActivityProducerConsumerConfiguration producerConfig = CustomActivityXmlConfigParser.parseProducerConfig(producerElem);
                if (null != producerConfig) {
                    producerConsumerConfigurationList.add(producerConfig);
                }
            }
        }
        // Consumers are appended after all producers, following the same one-element,
        // one-configuration pattern.
        List<Element> consumerElems = XMLParseUtility.getListOfDirectSiblingsUnderWithName(activitiesElem, CONSUMER);

        if (null != consumerElems) {
            for (Element consumerElem : consumerElems) {
                ActivityProducerConsumerConfiguration consumerConfig = CustomActivityXmlConfigParser.parseConsumerConfig(consumerElem);
                if (null != consumerConfig) {
                    producerConsumerConfigurationList.add(consumerConfig);
                }
            }
        }

        ActivitiesConfig activitiesConfig = new ActivitiesConfig();
        activitiesConfig.setNamingRules(namingRules);
        activitiesConfig.setRulesConfig(rulesConfig);

        // The producer and consumer array is set only when at least one was parsed; otherwise the
        // field keeps whatever ActivitiesConfig starts with.
        if (producerConsumerConfigurationList.size() > 0){
            activitiesConfig.setActivityProducerConsumerConfigurations(CollectionHelper.collectionToArray(
                    producerConsumerConfigurationList, new ActivityProducerConsumerConfiguration[producerConsumerConfigurationList.size()]));
        }

        return activitiesConfig;

    }

    /**
     * Reads a comma-separated filter-value from each excludes element. For example, filter-value
     * "com.a, ,com.b" splits into "com.a", " " and "com.b"; values are trimmed and blanks dropped,
     * so it yields two StringMatch entries. An element with an empty or missing filter-value
     * contributes nothing.
     */
    private static List<StringMatch> parseExcludes(Element activitiesElem){

        List<StringMatch> returnExcludes = new ArrayList<StringMatch>();
        List<Element> excludesElements = XMLParseUtility.getListOfDirectSiblingsUnderWithName(activitiesElem, "excludes");
        for(Element excludesElement : excludesElements){
            Map<String, String> attributes = XMLParseUtility.getAttributeMapForElement(excludesElement);
            String filterValue = attributes.get("filter-value");

            if (StringOperations.isNotEmpty(filterValue)){
                String[] values = StringRegexOperations.split(filterValue, ",");
                if (null != values){
                    for (String value : values){
                        String trimmedValue = value.trim();
                        if (StringOperations.isNotEmpty(trimmedValue)){
                            // filter-type is read per element, so every value listed in one
                            // excludes element shares that element's match type.
                            returnExcludes.add(new StringMatch(AgentXMLParseUtility.parseStringMatchType(attributes.get("filter-type")), trimmedValue));
                        }
                    }
                }

            }

        }
        return returnExcludes;

    }

    /**
     * Mirror of parseExcludes for includes elements: comma-separated values are trimmed, blanks
     * are skipped, and each remaining value gets its element's filter-type.
     */
    private static List<StringMatch> parseIncludes(Element activitiesElem){
        List<StringMatch> returnIncludes = new ArrayList<StringMatch>();
        List<Element> includesElements = XMLParseUtility.getListOfDirectSiblingsUnderWithName(activitiesElem, "includes");
           for(Element includesElement : includesElements){
               Map<String, String> attributes = XMLParseUtility.getAttributeMapForElement(includesElement);
               String filterValue = attributes.get("filter-value");

               if (StringOperations.isNotEmpty(filterValue)){
                   String[] values = StringRegexOperations.split(filterValue, ",");
                   if (null != values){
                       for (String value : values){
                           String trimmedValue = value.trim();
                           if (StringOperations.isNotEmpty(trimmedValue)){
                               returnIncludes.add(new StringMatch(AgentXMLParseUtility.parseStringMatchType(attributes.get("filter-type")), trimmedValue));
                           }
                       }
                   }

               }

           }
        return returnIncludes;
    }

    /**
     * Builds one producer configuration. Attributes are read first, then the required
     * instrumentation and its optional validator, then optional correlation. Exit identifiers are
     * parsed only for producers that are not in-process, and the payload-collection pointer comes
     * last. Any missing required piece throws instead of returning a partial config.
     */
    private static ActivityProducerConsumerConfiguration parseProducerConfig(Element producerElem) {
        ActivityProducerConsumerConfiguration config = new ActivityProducerConsumerConfiguration();
        // Set before the attributes are parsed so the producer flag is fixed regardless of the
        // element's attributes.
        config.setActivityProducer(true);

        // Must run before the checks below, because the exit-configuration branch reads in-process
        // and split-exit from these attributes.
        parseAttributesOnProducerConsumerElem(producerElem, config);

        Element instrumentationElem = XMLParseUtility.getFirstDirectChildUnderWithName(producerElem, INSTRUMENTATION);
        // A producer without instrumentation has no method to attach to, so it is rejected.
        if (null == instrumentationElem) {
            throw new InvalidActivityXmlConfigException("<instrumentation> for producer cannot be null");
        }
        POJOMethodDefinition instrumentationConfig = CustomActivityXmlConfigParserHelper.parseInstrumentationConfig(instrumentationElem);
        config.setInstrumentationConfig(instrumentationConfig);

        // Parse validator config
        Element validatorConfigElem = XMLParseUtility.getFirstDirectChildUnderWithName(instrumentationElem, VALIDATOR_CONFIG);
        if (null != validatorConfigElem) {
            ValidatorConfig validatorConfig = parseValidatorConfig(validatorConfigElem);
            config.setInstrumentationPointValidatorConfig(validatorConfig);
        }

        // Parse correlation config
        Element correlationElem = XMLParseUtility.getFirstDirectChildUnderWithName(producerElem, CORRELATION);
        if (null != correlationElem) {
            // true selects the producer limit of at most two param types in
            // parseCorrelationConfiguration.
            config.setCorrelationConfiguration(parseCorrelationConfiguration(correlationElem, true));
        }

        // Parse exit configuration
        if (!config.isInProcess()) {
            Element identifiersElem = XMLParseUtility.getFirstDirectChildUnderWithName(producerElem, IDENTIFIERS);
            List<MethodInvocationDataGathererConfig> identifiersConfig = new ArrayList<MethodInvocationDataGathererConfig>();
            if (null != identifiersElem) {
                Map<String, String> attributes = XMLParseUtility.getAttributeMapForElement(identifiersElem);
                // use-payload is read only when an identifiers element exists and defaults to
                // false.
                config.setUsePayloadForExitCallNaming(StringOperations.safeParseBoolean(attributes.get(USE_PAYLOAD), false));

                List<Element> identifierElems = XMLParseUtility.getListOfDirectSiblingsUnderWithName(identifiersElem, IDENTIFIER);
                if (null != identifierElems) {
                    for (Element identifierElem : identifierElems) {
                        MethodInvocationDataGathererConfig identifierConfig = parseDataGathererConfig(identifierElem);
                        identifiersConfig.add(identifierConfig);
                    }
                }
            }

            // Split-exit producers keep their identifiers as plain exit identifiers; all other
            // out-of-process producers get a full CustomExitPointDefinition built from them.
            if (config.isSplitExit()) {
                if (identifiersConfig.isEmpty()) {
                    throw new InvalidActivityXmlConfigException("<" + IDENTIFIERS + "> cannot be empty when [splitExit=true]");
                }
                config.setExitIdentifiers(CollectionHelper.collectionToArray(identifiersConfig,
                        new MethodInvocationDataGathererConfig[identifiersConfig.size()]));
            } else {
                if (identifiersConfig.isEmpty()) {
                    throw new InvalidActivityXmlConfigException("<" + IDENTIFIERS + "> cannot be empty for a CustomExitPointDefinition");
                }
                CustomExitPointDefinition exitPointDefinition = createCustomExitPointDef(config, identifiersConfig);
                config.setExitPointDefinition(exitPointDefinition);
            }

        }
        // Checked outside the in-process branch, so a split-exit producer must supply
        // pointer-to-payloadcollection even when it is also in-process.
        Element pointerToPayloadCollectionElem = XMLParseUtility.getFirstDirectChildUnderWithName(producerElem, POINTER_TO_PAYLOADCOLLECTION);
        if (config.isSplitExit()) {
            if (null == pointerToPayloadCollectionElem) {
                throw new InvalidActivityXmlConfigException("<" + POINTER_TO_PAYLOADCOLLECTION + "> cannot be null when [splitExit=true]");
            }

        }

        if (null != pointerToPayloadCollectionElem) {
            MethodInvocationDataGathererConfig pointerToPayloadCollectionConfig = parseDataGathererConfig(pointerToPayloadCollectionElem);
            config.setPointerToPayloadCollection(pointerToPayloadCollectionConfig);
        }

        return config;
    }

    // Digs into the parsed data to create a CustomExitPointDefinition
    private static CustomExitPointDefinition createCustomExitPointDef(ActivityProducerConsumerConfiguration config,
                                                                      List<MethodInvocationDataGathererConfig> identifiersConfig) {

        // The exit point's type is the producer's activity type, which defaults to
        // "Custom.Activity". The name is a fixed string shared by every definition built here.
        CustomExitPointDefinition exitPointDefinition = new CustomExitPointDefinition();
        exitPointDefinition.setType(config.getActivityType());
        exitPointDefinition.setName("Custom Exit Name Def");
        exitPointDefinition.setExitPointIdentifiers(CollectionHelper.collectionToArray(identifiersConfig,
                new MethodInvocationDataGathererConfig[identifiersConfig.size()]));
        InstrumentationPoint instrumentationPoint = new InstrumentationPoint();
        instrumentationPoint.setMethodDefinition(config.getInstrumentationConfig());
        // A new custom exit definition id is drawn on every call, so each qualifying producer gets
        // its own id and reparsing the same XML produces different ids.
        exitPointDefinition.setId(OOTBCustomExitPoints.getNewCustomExitDefId());
        exitPointDefinition.setInstrumentationPoint(instrumentationPoint);
        return exitPointDefinition;
    }

    /**
     * Builds one consumer configuration with the same attribute, instrumentation and validator
     * steps as a producer, but with no exit identifiers and no payload-collection pointer. It adds
     * checks that tie activity-demarcator and pojo-entry to correlation instrumentation.
     */
    private static ActivityProducerConsumerConfiguration parseConsumerConfig(Element consumerElem) {
        ActivityProducerConsumerConfiguration config = new ActivityProducerConsumerConfiguration();
        config.setActivityProducer(false);

        parseAttributesOnProducerConsumerElem(consumerElem, config);

        // Parse instrumentation
        Element instrumentationElem = XMLParseUtility.getFirstDirectChildUnderWithName(consumerElem, INSTRUMENTATION);
        if (null == instrumentationElem) {
            throw new InvalidActivityXmlConfigException("<instrumentation> cannot be empty");
        }
        POJOMethodDefinition instrumentationConfig = CustomActivityXmlConfigParserHelper.parseInstrumentationConfig(instrumentationElem);
        config.setInstrumentationConfig(instrumentationConfig);

        // Parse validator config
        Element validatorConfigElem = XMLParseUtility.getFirstDirectChildUnderWithName(instrumentationElem, VALIDATOR_CONFIG);
        if (null != validatorConfigElem) {
            ValidatorConfig validatorConfig = parseValidatorConfig(validatorConfigElem);
            config.setInstrumentationPointValidatorConfig(validatorConfig);
        }

        // Parse correlation config
        Element correlationElem = XMLParseUtility.getFirstDirectChildUnderWithName(consumerElem, CORRELATION);
        if (null != correlationElem) {
            // false selects the consumer limit of at most one param type.
            config.setCorrelationConfiguration(parseCorrelationConfiguration(correlationElem, false));
        }

        // Perform necessary consistency checks
        if (config.isActivityDemarcator() && (config.getCorrelationConfiguration().getInstrumentationConfig() == null)) {
            throw new InvalidActivityXmlConfigException("<" + INSTRUMENTATION + "> under <" + CORRELATION + "> cannot be null when " + ACTIVITY_DEMARCATOR + "=true");

        }
        if (config.isPojoEntry() && (config.getCorrelationConfiguration().getInstrumentationConfig() == null)) {
            throw new InvalidActivityXmlConfigException("<" + INSTRUMENTATION + "> under <" + CORRELATION + "> cannot be null when " + POJO_ENTRY + "=true");
        }

        return config;
    }

    /**
     * Defaults apply when an attribute is absent: enabled true, priority 1, activity-type
     * "Custom.Activity", and every other flag false. An empty activity-type also falls back to
     * "Custom.Activity".
     */
    private static void parseAttributesOnProducerConsumerElem(Element producerConsumerElem, ActivityProducerConsumerConfiguration config) {
        Map<String, String> attributes = XMLParseUtility.getAttributeMapForElement(producerConsumerElem);

        config.setEnabled(StringOperations.safeParseBoolean(attributes.get(ENABLED), true));
        config.setPriority(StringOperations.safeParseInteger(attributes.get(PRIORITY), 1));

        String activityType = attributes.get(ACTIVITY_TYPE);
        config.setActivityType(StringOperations.isNotEmpty(activityType) ? activityType : "Custom.Activity");
        config.setActivityProcessedInLoop(StringOperations.safeParseBoolean(attributes.get(ACTIVITY_PROCESSED_IN_LOOP), false));
        config.setInProcess(StringOperations.safeParseBoolean(attributes.get(IN_PROCESS), false));
        config.setDoNotResolve(StringOperations.safeParseBoolean(attributes.get(DO_NOT_RESOLVE), false));
        config.setActivityDemarcator(StringOperations.safeParseBoolean(attributes.get(ACTIVITY_DEMARCATOR), false));
        config.setPojoEntry(StringOperations.safeParseBoolean(attributes.get(POJO_ENTRY), false));
        config.setSplitExit(StringOperations.safeParseBoolean(attributes.get(SPLIT_EXIT), false));
        config.setIdentifyTransaction(StringOperations.safeParseBoolean(attributes.get(IDENTIFY_TRANSACTION), false));
    }

    /**
     * Parses one correlation element. Its instrumentation, payload-operation and validator-config
     * are optional, but payload-pointer is required. producer chooses how many payload-operation
     * param types are allowed.
     */
    private static CorrelationConfiguration parseCorrelationConfiguration(Element correlationElem, boolean producer) {
        CorrelationConfiguration config = new CorrelationConfiguration();

        // Parse correlation instrumentation
        Element instrumentationElem = XMLParseUtility.getFirstDirectChildUnderWithName(correlationElem, INSTRUMENTATION);
        if (null != instrumentationElem) {
            // The correlation instrumentation may carry its own validator-config, stored as the
            // instrumentation-point validator. It is kept separate from the correlation-point
            // validator read at the end.
            POJOMethodDefinition instrumentationConfig = CustomActivityXmlConfigParserHelper.parseInstrumentationConfig(instrumentationElem);
            config.setInstrumentationConfig(instrumentationConfig);

            // Parse validator config
            Element validatorConfigElem = XMLParseUtility.getFirstDirectChildUnderWithName(instrumentationElem, VALIDATOR_CONFIG);
            if (null != validatorConfigElem) {
                ValidatorConfig validatorConfig = parseValidatorConfig(validatorConfigElem);
                config.setInstrumentationPointValidatorConfig(validatorConfig);
            }
        }

        // Parse correlation payload pointer
        Element payloadPointerConfigElem = XMLParseUtility.getFirstDirectChildUnderWithName(correlationElem, PAYLOAD_POINTER);
        // Without a payload pointer there is nothing to read the correlation payload from, so the
        // element is rejected.
        if (null == payloadPointerConfigElem) {
            throw new InvalidActivityXmlConfigException("<" + PAYLOAD_POINTER + "> cannot be null");
        }
        MethodInvocationDataGathererConfig payloadPointerConfig = parseDataGathererConfig(payloadPointerConfigElem);
        config.setPayloadPointerConfig(payloadPointerConfig);

        // Parse correlation payload operation (instrumentation binding to instr. point for changing the state of the payload)
        Element payloadOperationElem = XMLParseUtility.getFirstDirectChildUnderWithName(correlationElem, PAYLOAD_OPERATION);
        if (null != payloadOperationElem) {
            // Once a payload-operation is present its access-type must be "method" or "field" in
            // any case; any other value throws in parseAccessType.
            String accessType = XMLParseUtility.getTextForTagForElement(payloadOperationElem, ACCESS_TYPE);
            config.setAccessType(parseAccessType(accessType));

            String accessMethod = XMLParseUtility.getTextForTagForElement(payloadOperationElem, ACCESS_METHOD);
            config.setAccessMethod(accessMethod);

            String fieldName = XMLParseUtility.getTextForTagForElement(payloadOperationElem, FIELD_NAME);
            config.setFieldName(fieldName);

            // Applied only when not negative. A negative result leaves the configuration's own
            // timeout untouched.
            long crcAutoPurge = XMLParseUtility.safeParseLongValue(payloadOperationElem, CRC_AUTOPURGE);
            if (crcAutoPurge >= 0) {
                config.setCrcAutoPurgeTimeout(crcAutoPurge);
            }

            String headerKey = XMLParseUtility.getTextForTagForElement(payloadOperationElem, HEADER_KEY);
            config.setHeaderKey(headerKey);

            String paramTypes = XMLParseUtility.getTextForTagForElement(payloadOperationElem, PARAM_TYPES);
            // The comma-separated type names are stored first, then resolved into param classes
            // from those stored types.
            config.setTypes(StringOperations.parseCommaSeparatedStringToArray(paramTypes));
            config.setParamClasses(InstrumentationPointUtil.getParamClasses(config.getTypes()));
            if (null != config.getParamClasses()) {
                // A producer may have at most two param classes and a consumer at most one. For
                // example, a consumer whose param-types resolve to two classes, such as
                // "java.lang.Object,java.lang.String", throws.
                if (producer && config.getParamClasses().length > 2) {
                    String msg = "<param-types> must contain atleast 1 and utmost 2 types for a producer. Ex: setCorrelationMetadata(java.lang.Object metaData). Found :  ";
                    throw new InvalidActivityXmlConfigException(msg + paramTypes);
                }
                if (!producer && config.getParamClasses().length > 1) {
                    String msg = "<param-types> must contain utmost 1 type for a consumer. Ex: getCorrelationMetadata(), ConcurrentHashMap.get(java.lang.Object). Found : ";
                    throw new InvalidActivityXmlConfigException(msg + paramTypes);
                }

            }

        }
        // Parse correlation validator config
        Element corrValidatorConfigElem = XMLParseUtility.getFirstDirectChildUnderWithName(correlationElem, VALIDATOR_CONFIG);
        // This validator sits directly under correlation and is stored as the correlation-point
        // validator.
        if (null != corrValidatorConfigElem) {
            ValidatorConfig validatorConfig = parseValidatorConfig(corrValidatorConfigElem);
            config.setCorrelationPointValidatorConfig(validatorConfig);
        }

        return config;
    }

    /**
     * Normalises case: "METHOD" returns the constant "method". Any value that matches neither
     * constant is rejected with an exception.
     */
    private static String parseAccessType(String accessType) {
        if (StringOperations.eqIgnoresCase(ACCESS_TYPE_METHOD, accessType)) {
            return ACCESS_TYPE_METHOD;
        } else if (StringOperations.eqIgnoresCase(ACCESS_TYPE_FIELD, accessType)) {
            return ACCESS_TYPE_FIELD;
        } else {
            throw new InvalidActivityXmlConfigException("Invalid access-type : " + accessType);
        }

    }

    /**
     * Sorts each validator element into one of two kinds. If match-type is present, the element
     * becomes a data match condition, even when class-match-type is also present. Otherwise a
     * present class-match-type makes it a class match condition. Either kind may carry a
     * data-match-config gatherer.
     */
    private static ValidatorConfig parseValidatorConfig(Element validatorConfigElem) {
        ValidatorConfig validatorConfig = new ValidatorConfig();

        List<ClassMatchCondition> classMatchConditions = new ArrayList<ClassMatchCondition>();
        List<MethodInvocationDataMatchCondition> dataMatchConditions = new ArrayList<MethodInvocationDataMatchCondition>();

        List<Element> validatorElems = XMLParseUtility.getListOfDirectSiblingsUnderWithName(validatorConfigElem, VALIDATOR);
        if (null != validatorElems) {

            for (Element validatorElem : validatorElems) {
                MethodInvocationDataMatchCondition matchCondition = new MethodInvocationDataMatchCondition();
                Map<String, String> attributes = XMLParseUtility.getAttributeMapForElement(validatorElem);
                String matchType = attributes.get(MATCH_TYPE);
                String classMatchType = attributes.get(CLASS_MATCH_TYPE);
                String matchPattern = attributes.get(MATCH_PATTERN);

                // A validator with neither match-type nor class-match-type falls through both
                // branches and is dropped without a warning.
                if (StringOperations.isNotEmpty(matchType)) {
                    matchCondition.setMatch(new StringMatch(AgentXMLParseUtility.parseStringMatchType(matchType), matchPattern));

                    // Set the invoked object gatherer config if any
                    Element dataMatchConfigElem = XMLParseUtility.getFirstDirectChildUnderWithName(validatorElem, DATA_MATCH_CONFIG);
                    if (null != dataMatchConfigElem) {
                        matchCondition.setMethodDataGathererConfig(parseDataGathererConfig(dataMatchConfigElem));
                    }
                    dataMatchConditions.add(matchCondition);

                } else if (StringOperations.isNotEmpty(classMatchType)) {
                    ClassMatchCondition classMatchCondition = new ClassMatchCondition(CustomActivityXmlConfigParserHelper.parsePOJOMatchType(classMatchType),
                            matchPattern);

                    Element dataMatchConfigElem = XMLParseUtility.getFirstDirectChildUnderWithName(validatorElem, DATA_MATCH_CONFIG);
                    if (null != dataMatchConfigElem) {
                        classMatchCondition.setDataGathererConfig(parseDataGathererConfig(dataMatchConfigElem));
                    }
                    classMatchConditions.add(classMatchCondition);
                }
            }
        }

        // Each array is set only when non-empty, so a validator-config with no usable validators
        // leaves both at the ValidatorConfig defaults.
        if (dataMatchConditions.size() > 0) {
            validatorConfig.setDataMatchConditions(CollectionHelper.collectionToArray(dataMatchConditions,
                    new MethodInvocationDataMatchCondition[dataMatchConditions.size()]));
        }

        if (classMatchConditions.size() > 0) {
            validatorConfig.setClassMatchConditions(CollectionHelper.collectionToArray(classMatchConditions,
                    new ClassMatchCondition[classMatchConditions.size()]));
        }

        return validatorConfig;
    }

    /**
     * Parses naming rules for custom activities from the parent "naming-config" element.
     * @param namingConfigElem the naming config
     * @return An array of all naming rules
     */
    private static CustomActivityNamingRule[] parseNamingRules(Element namingConfigElem) {
        // Each naming rule's priority defaults to 1. A naming rule without a data-gatherer-config
        // element is skipped with a warning.
        List<CustomActivityNamingRule> namingRules = new ArrayList<CustomActivityNamingRule>();
        // Each naming-rule directly under the naming-config is read in document order. Its include
        // and exclude package and name matches come from child elements via the shared
        // string-match parser.
        List<Element> namingRuleElems = XMLParseUtility.getListOfDirectSiblingsUnderWithName(namingConfigElem, NAMING_RULE);

        if (null != namingRuleElems) {
            for (Element namingRuleElem : namingRuleElems) {
                CustomActivityNamingRule namingRule = new CustomActivityNamingRule();
                Map<String, String> attrs = XMLParseUtility.getAttributeMapForElement(namingRuleElem);
                if (null != attrs){
                    namingRule.setPriority(StringOperations.safeParseInteger(attrs.get(PRIORITY), 1));
                }


                // Parse data gatherer configuration and set against naming rule
                Element dataGathererConfigElem = XMLParseUtility.getFirstDirectChildUnderWithName(namingRuleElem, DATA_GATHERER_CONFIG);
                if (null == dataGathererConfigElem) {
                    CustomActivityXmlConfigParser.logger.warn("<" + NAMING_RULE + "> has no <" + DATA_GATHERER_CONFIG + ">. Skipping it.");
                    continue;
                }
                MethodInvocationDataGathererConfig dataGathererConfig = parseDataGathererConfig(dataGathererConfigElem);

                namingRule.setPayloadPointerConfig(dataGathererConfig);

                // include packages
                 StringMatch[] includePackages = AgentXMLParseUtility.parseStringMatches(namingRuleElem, INCLUDE_PACKAGE);
                 namingRule.setIncludePackagesConfig(includePackages);

                 // exclude packages
                 StringMatch[] excludePackages = AgentXMLParseUtility.parseStringMatches(namingRuleElem, EXCLUDE_PACKAGE);
                 namingRule.setExcludePackagesConfig(excludePackages);

                 // parse names
                 StringMatch[] includeNames = AgentXMLParseUtility.parseStringMatches(namingRuleElem, INCLUDE_NAME);
                 namingRule.setIncludeNames(includeNames);

                 StringMatch[] excludeNames = AgentXMLParseUtility.parseStringMatches(namingRuleElem, EXCLUDE_NAME);
                 namingRule.setExcludeNames(excludeNames);

                 namingRules.add(namingRule);

            }
        }

        // If no naming-rule survives, for example because every one lacked a data-gatherer-config,
        // the single default rule is used, so the result is never empty.
        if (namingRules.isEmpty()){
            namingRules.add(defaultNamingRule());
        }
        return CollectionHelper.collectionToArray(namingRules, new CustomActivityNamingRule[namingRules.size()]);
    }

    /**
     * Naming rule that is applied in the absence of any other naming rules in place.
     * Basically names all parsed exit point identifiers as the simple class name of the object from which they were gathered.
     * The rule is flagged as the default rule.
     *
     * @return the default naming rule that will be applied if no other rules are defined in the configuration. I.e., the case where nothing but exit point identifiers are
     * configured in the configuration.
     */
    private static CustomActivityNamingRule defaultNamingRule(){
        CustomActivityNamingRule defaultNamingRule = new CustomActivityNamingRule();

        MethodInvocationDataGathererConfig midg = new MethodInvocationDataGathererConfig();
        // Built directly rather than through parseDataGathererConfig, so it has no name and
        // checkAndSetUpDefaultValues never runs on it.
        midg.setGathererType("INVOKED_OBJECT_GATHERER_TYPE");

         ObjectDataTransformer odt = new ObjectDataTransformer("SIMPLE_CLASS_NAME_OBJECT_DATA_TRANSFORMER_TYPE");
        midg.setObjectDataTransformer(odt);

        defaultNamingRule.setPayloadPointerConfig(midg);

        defaultNamingRule.setDefaultRule(true);

        return defaultNamingRule;

    }

    /**
     * Reads the name attribute and the data-gatherer-type, field-name, user-defined-name,
     * getter-chain, position and transformer-type child tags into a new gatherer config and its
     * transformer. checkAndSetUpDefaultValues then fills gaps based on which of these were given,
     * so it must remain the final step.
     */
    protected static MethodInvocationDataGathererConfig parseDataGathererConfig(Element dataGathererConfigElem) {
        MethodInvocationDataGathererConfig midg = new MethodInvocationDataGathererConfig();
        ObjectDataTransformer odt = new ObjectDataTransformer();
        midg.setObjectDataTransformer(odt);

        Map<String, String> attributes = XMLParseUtility.getAttributeMapForElement(dataGathererConfigElem);
        String name = attributes.get(NAME);
        // Only a missing attribute triggers the fallback; a name attribute that is present but
        // empty is kept as is.
        if (name == null) {
            String tagName = dataGathererConfigElem.getTagName();
            CustomActivityXmlConfigParser.logger.warn("'" + tagName + "/" + NAME + "' is not set. Will use '" + UNKNOWN_DATA_GATHERER_NAME + "' as a default");
            name = UNKNOWN_DATA_GATHERER_NAME;
        }
        midg.setName(name);

        String dataGathererType = XMLParseUtility.getTextForTagForElement(dataGathererConfigElem, DATA_GATHERER_TYPE);
        // The short names INVOKED, RETURN and POSITION are matched case-insensitively and mapped
        // to their internal gatherer constants.
        if (StringOperations.eqIgnoresCase(dataGathererType, INVOKED_DG_TYPE)) {
            midg.setGathererType("INVOKED_OBJECT_GATHERER_TYPE");
        } else if (StringOperations.eqIgnoresCase(dataGathererType, RETURN_DG_TYPE)) {
            midg.setGathererType("RETURN_VALUE_GATHERER_TYPE");
        } else if (StringOperations.eqIgnoresCase(dataGathererType, POSITION_DG_TYPE)) {
            midg.setGathererType("POSITION_GATHERER_TYPE");
        }

        // A non-empty data-gatherer-type that matched none of the three names leaves the gatherer
        // type empty and throws. An absent type is allowed and left for the defaults step.
        if (StringOperations.isNotEmpty(dataGathererType) && StringOperations.isEmpty(midg.getGathererType())) {
            throw new InvalidActivityXmlConfigException("Invalid '" + DATA_GATHERER_TYPE + "' = [" + dataGathererType + "]. Must be of type "
                    + ArrayUtils.arrayFriendlyToString(DG_TYPES));
        }


        String fieldName = XMLParseUtility.getTextForTagForElement(dataGathererConfigElem, FIELD_NAME);
        odt.setFieldName(fieldName);

        String userDefinedName = XMLParseUtility.getTextForTagForElement(dataGathererConfigElem, USER_DEFINED_NAME);
        odt.setUserDefinedName(userDefinedName);

        String getterChain = XMLParseUtility.getTextForTagForElement(dataGathererConfigElem, GETTER_CHAIN);
        // getter-chain is parsed only when non-empty. The defaults step uses "getter methods still
        // null" to detect that no getter-chain was given.
        if (StringOperations.isNotEmpty(getterChain)) {
            odt.setObjectStateGetterMethods(ReflectionUtility.parseGetterChainMethods(getterChain));
        }

        String position = XMLParseUtility.getTextForTagForElement(dataGathererConfigElem, POSITION);
        if (StringOperations.isNotEmpty(position)) {
            // Parsed with -1 as the fallback, so any result below zero, whether written as a
            // negative number or produced by the fallback, is rejected.
            int pos = StringOperations.safeParseInteger(position, -1);
            if (pos < 0) {
                throw new InvalidActivityXmlConfigException("Invalid <position> value : " + pos);
            }
            midg.setPosition(pos);
        }

        String transformerType = XMLParseUtility.getTextForTagForElement(dataGathererConfigElem, TRANSFORMER_TYPE);
        // Each accepted short transformer name maps to its longer internal constant. For example,
        // "simple_class_name" becomes the simple-class-name transformer type.
        if (StringOperations.isNotEmpty(transformerType)) {
            if (StringOperations.eqIgnoresCase(TO_STRING_TRANSFORMER_TYPE, transformerType)) {
                odt.setTransformerType("TO_STRING_OBJECT_DATA_TRANSFORMER_TYPE");
            } else if (StringOperations.eqIgnoresCase(SIMPLE_CLASS_NAME_TRANSFORMER_TYPE, transformerType)) {
                odt.setTransformerType("SIMPLE_CLASS_NAME_OBJECT_DATA_TRANSFORMER_TYPE");
            } else if (StringOperations.eqIgnoresCase(GETTER_METHODS_TRANSFORMER_TYPE, transformerType)) {
                odt.setTransformerType("GETTER_METHODS_OBJECT_DATA_TRANSFORMER_TYPE");
            } else if (StringOperations.eqIgnoresCase(FIELD_NAME_TRANSFORMER_TYPE, transformerType)) {
                odt.setTransformerType("FIELD_NAME_OBJECT_DATA_TRANSFORMER_TYPE");
            } else if (StringOperations.eqIgnoresCase(USER_DEFINED_NAME_TRANSFORMER_TYPE, transformerType)) {
                odt.setTransformerType("USER_DEFINED_NAME_OBJECT_DATA_TRANSFORMER_TYPE");
            } else {
                // An unknown transformer-type only logs a warning. The transformer type stays
                // unset, so the defaults step may still fill it.
                CustomActivityXmlConfigParser.logger.warn("Unknown 'transformer-type' = [" + transformerType + "]. Valid entries are "
                        + ArrayUtils.arrayFriendlyToString(TRANSFORMER_TYPES));
            }
        }

        // Fills in defaults from what the XML left unset; see checkAndSetUpDefaultValues.
        checkAndSetUpDefaultValues(midg);

        return midg;
    }

    private static void checkAndSetUpDefaultValues(MethodInvocationDataGathererConfig midg) {
        // With field-name set and nothing else given, and position not negative, the gatherer
        // becomes INVOKED with the getter-methods transformer and getter chain "this". This branch
        // always returns, so when field-name is set none of the later defaults are considered.
        if (StringOperations.isNotEmpty(midg.getObjectDataTransformer().getFieldName())) {
            // Go with the defaults of invoked and this.
            if (StringOperations.isEmpty(midg.getGathererType())
                    && StringOperations.isEmpty(midg.getObjectDataTransformer().getTransformerType())
                    && StringOperations.isEmpty(midg.getObjectDataTransformer().getUserDefinedName())
                    && (midg.getObjectDataTransformer().getObjectStateGetterMethods() == null) && midg.getPosition() >= 0) {
                CustomActivityXmlConfigParser.logger.info("Found only "
                            + "<" + FIELD_NAME + "> set." + " Will default to '" + INVOKED_DG_TYPE + "' for gathererType"
                            + " and 'this' for " + GETTER_CHAIN);

                midg.setGathererType("INVOKED_OBJECT_GATHERER_TYPE");
                midg.getObjectDataTransformer().setTransformerType("GETTER_METHODS_OBJECT_DATA_TRANSFORMER_TYPE");
                midg.getObjectDataTransformer().setObjectStateGetterMethods("this");
            }
            return;
        }

        // Position given alone, with no gatherer type, transformer, user-defined name, getter
        // chain or field name, becomes a POSITION gatherer with the getter-methods transformer on
        // "this". For example, a lone position of 2 gathers argument 2 itself.
        if (midg.getPosition() >= 0) {
            // If <fieldname> <gettermethods> <transformer> <userdefined name> are not set
            if (StringOperations.isEmpty(midg.getGathererType())
                    && StringOperations.isEmpty(midg.getObjectDataTransformer().getTransformerType())
                    && StringOperations.isEmpty(midg.getObjectDataTransformer().getUserDefinedName())
                    && (midg.getObjectDataTransformer().getObjectStateGetterMethods() == null)
                    && StringOperations.isEmpty(midg.getObjectDataTransformer().getFieldName())) {

                midg.setGathererType("POSITION_GATHERER_TYPE");
                midg.getObjectDataTransformer().setTransformerType("GETTER_METHODS_OBJECT_DATA_TRANSFORMER_TYPE");
                midg.getObjectDataTransformer().setObjectStateGetterMethods("this");
            }
        }

        // A lone user-defined-name with position not negative defaults the same way as a lone
        // field-name: INVOKED gatherer, getter chain "this" and the getter-methods transformer.
        if (StringOperations.isNotEmpty(midg.getObjectDataTransformer().getUserDefinedName())) {
            if (StringOperations.isEmpty(midg.getGathererType())
                    && StringOperations.isEmpty(midg.getObjectDataTransformer().getTransformerType())
                    && (midg.getObjectDataTransformer().getObjectStateGetterMethods() == null)
                    && StringOperations.isEmpty(midg.getObjectDataTransformer().getFieldName())
                    && midg.getPosition() >= 0) {
                midg.setGathererType("INVOKED_OBJECT_GATHERER_TYPE");
                midg.getObjectDataTransformer().setObjectStateGetterMethods("this");
                midg.getObjectDataTransformer().setTransformerType("GETTER_METHODS_OBJECT_DATA_TRANSFORMER_TYPE");
            }
        }

        // A RETURN gatherer with no field name, transformer, user-defined name or getter chain,
        // and position not negative, gets getter chain "this" with the getter-methods transformer,
        // so the return value itself is gathered.
        if (StringOperations.eqIgnoresCase("RETURN_VALUE_GATHERER_TYPE", midg.getGathererType())
                && StringOperations.isEmpty(midg.getObjectDataTransformer().getFieldName())
                && StringOperations.isEmpty(midg.getObjectDataTransformer().getTransformerType())
                && StringOperations.isEmpty(midg.getObjectDataTransformer().getUserDefinedName())
                && (midg.getObjectDataTransformer().getObjectStateGetterMethods() == null) && midg.getPosition() >= 0) {
            midg.getObjectDataTransformer().setObjectStateGetterMethods("this");
            midg.getObjectDataTransformer().setTransformerType("GETTER_METHODS_OBJECT_DATA_TRANSFORMER_TYPE");
        }
    }

}
