package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassIdentificationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IClassIdentificationListener;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.BasicClassInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ByteCodeClassInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.RuntimeClassInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.identification.MatchInterfaceIdentificationFilter;
import com.fenvetra.ee.agent.util.io.Console;

/**
 * DriverClassNameUtil will detect the JDBC driver classes present in the application and install rules to print those
 * classes out to the console
 *
 *
 */
public class DriverClassNameUtil implements JDBCRules {

    /**
     * The engine argument is not kept. Rules are installed through the static addDetectionRules
     * method.
     */
    public DriverClassNameUtil(IBCIEngineService bciEng){

    }

    /**
     * This method will add {@link ClassIdentificationRule}s that, when any classes implementing the JDBC
     * Statement, PreparedStatement, CallableStatement or Connection interfaces are identified, will print those
     * class names out to the console. The listeners used here only receive a call back when such a class is
     * identified; they do not change any class manipulation.
     *
     * @param bciEngine the engine to utilize to add the rules
     *
     */
    public static void addDetectionRules(IBCIEngineService bciEngine){
        /**
         * Class Identification for JDBC Statement Implementation Classes:
         */
        ClassFilter statementFilter = new MatchInterfaceIdentificationFilter("java.sql.Statement");
        // Each interface gets its own rule and listener, so the console line names which interface
        // matched. The Statement, PreparedStatement and CallableStatement rules each name a
        // different interface, so a class matching more than one can be printed once per rule.
        bciEngine.geTransformationRuleEngine().registerClassIdentificationRule(
                new ClassIdentificationRule(statementFilter, new StatementClassNameListener()));
        /**
         * Class Identification for PreparedStatement Implementation classes
         */
        ClassFilter preparedStatementFilter = new MatchInterfaceIdentificationFilter("java.sql.PreparedStatement");
        // This rule is separate from the Statement rule, so a class matched by both prints a line
        // from each listener.
        bciEngine.geTransformationRuleEngine().registerClassIdentificationRule(
                new ClassIdentificationRule(preparedStatementFilter, new PreparedStatementClassNameListener()));
        /**
         * Class Identification for CallableStatement implementation classes
         */
        ClassFilter callableStatementFilter = new MatchInterfaceIdentificationFilter("java.sql.CallableStatement");
        bciEngine.geTransformationRuleEngine().registerClassIdentificationRule(
                new ClassIdentificationRule(callableStatementFilter, new CallableStatementClassNameListener()));
        /**
         * Class Identification for Connection Implementation Classes
         *
         */
        ClassFilter connectionFilter = new MatchInterfaceIdentificationFilter("java.sql.Connection");
        // The Connection rule only prints. Registering connection classes into
        // DBConnectionClassCache happens elsewhere.
        bciEngine.geTransformationRuleEngine().registerClassIdentificationRule(
            new ClassIdentificationRule(connectionFilter, new ConnectionClassNameListener()));
    }

    /**
     * <code>IClassIdentificationListener</code> to print out the identified statement class names
     *
     *
     */
    private static class StatementClassNameListener implements IClassIdentificationListener {

        /**** IClassIdentificationListener ****/

        public void identifiedClass(BasicClassInfo basicInfo, ClassIdentificationRule identificationRule) {
            // The message goes to the agent console through Console.out, not to the logger, so
            // logging configuration does not suppress it.
            Console.out().println("Identified JDBC Statement Class Name [" + basicInfo.getClassName()+"]");

        }

        /**
         * This overload with runtime and bytecode info does nothing. Only the basic-info callback
         * prints.
         */
        public void identifiedClass(
                BasicClassInfo basicInfo,
                RuntimeClassInfo runtimeInfo,
                ByteCodeClassInfo byteCodeInfo, ClassIdentificationRule identificationRule) {
        }
    }

    /**
     * <code>IClassIdentificationListener</code> to print out the driver class names
     *
     *
     */
    private static class PreparedStatementClassNameListener implements IClassIdentificationListener {

        /**** IClassIdentificationListener ****/

        public void identifiedClass(BasicClassInfo basicInfo, ClassIdentificationRule identificationRule) {
                // Same behaviour as the Statement listener, with a different label so the two can
                // be told apart in output.
                Console.out().println("Identified Prepared Statement Class Name [" + basicInfo.getClassName()+"]");

        }

        /**
         * Intentionally empty, matching the other listeners.
         */
        public void identifiedClass(
                BasicClassInfo basicInfo,
                RuntimeClassInfo runtimeInfo,
                ByteCodeClassInfo byteCodeInfo, ClassIdentificationRule identificationRule) {
        }
    }

    /**
     * <code>IClassIdentificationListener</code> to print out the driver class names
     *
     *
     */
    private static class CallableStatementClassNameListener implements IClassIdentificationListener {

        /**** IClassIdentificationListener ****/

        public void identifiedClass(BasicClassInfo basicInfo, ClassIdentificationRule identificationRule) {
                // Same behaviour as the Statement listener, with a different label so the two can
                // be told apart in output.
                Console.out().println("Identified Callable Statement Class Name [" + basicInfo.getClassName()+"]");

        }

        public void identifiedClass(
                BasicClassInfo basicInfo,
                RuntimeClassInfo runtimeInfo,
                ByteCodeClassInfo byteCodeInfo, ClassIdentificationRule identificationRule) {
        }
    }

    /**
     * <code>IClassIdentificationListener</code> to print out the driver class names
     *
     *
     */
    private static class ConnectionClassNameListener implements IClassIdentificationListener {
        /**
         * Default Constructor
         */
        public ConnectionClassNameListener() {
        }

        /**
         * Called by the rule engine when a JDBC Connection implementation class is identified
         * @param basicInfo basic info about the identified class
         * @param identificationRule rule that is used to match the class
         */
        public void identifiedClass(BasicClassInfo basicInfo, ClassIdentificationRule identificationRule) {
                // Only the class name is printed. The identified class itself is neither loaded
                // nor changed here.
                Console.out().println("Identified JDBC Connection Class Name [" + basicInfo.getClassName()+"]");

        }

        /**
         * Called by the rule engine when a JDBC Connection implementation class is identified
         * @param basicInfo basic info about the identified class
         * @param runtimeInfo enhanced class info that includes reflective class instance
         * @param byteCodeInfo allows access to class bytecode
         * @param identificationRule rule that is used to match the class
         */
        public void identifiedClass(
                BasicClassInfo basicInfo,
                RuntimeClassInfo runtimeInfo,
                ByteCodeClassInfo byteCodeInfo, ClassIdentificationRule identificationRule) {
        }
    }
}
