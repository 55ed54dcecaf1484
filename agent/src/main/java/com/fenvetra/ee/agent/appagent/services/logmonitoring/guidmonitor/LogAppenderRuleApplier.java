/*
 * Registers bytecode transformation rules that attach an interceptor to the setup method of known
 * appender classes in Logback, Log4j and Log4j 2. The constructor wraps the engine in a
 * BCIRuleApplier. applyRules then opens a new set on it, adds every rule through applyInterceptor,
 * and finishes the set, so rules must be added only between those two calls. Each rule pairs an
 * exact class-name match and a method signature with the interceptor class to run: Logback classes
 * get LogbackAppenderInterceptor, Log4j classes get Log4jAppenderInterceptor, and Log4j 2 classes
 * get Log4j2AppenderInterceptor.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring.guidmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.BCIRuleApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.UnableToRetransformException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

/**
 * Applies bytecode instrumentation rules to log appenders.
 */
public class LogAppenderRuleApplier {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.error.logger.LogAppenderRuleApplier");
    private final IBCIEngineService bciEngine;
    private final BCIRuleApplier logAppenderApplier;

    public LogAppenderRuleApplier(IBCIEngineService bciEngine) {
        this.bciEngine = bciEngine;
        // The three private helpers all feed rules into this one applier instance.
        logAppenderApplier = new BCIRuleApplier(logger, bciEngine);
        // Only Log4jAppenderInterceptor is bound by name in the boot-time interceptor registry
        // here; the Logback and Log4j 2 interceptors get no such binding in this class.
        InterceptorClassRegistryBoot.bindClass(Log4jAppenderInterceptor.class.getName(), Log4jAppenderInterceptor.class);
    }

    /**
     * Each call starts a fresh set before adding the same eight rules: three for Logback, three
     * for Log4j and two for Log4j 2.
     */
    public void applyRules() {
        logAppenderApplier.startApplyingNewSet();

        applyLogbackRules();

        applyLog4jRules();

        applyLog4j2Rules();

        // Only finishing the set is declared to throw UnableToRetransformException. It is reported
        // through the exception's own sendError with the context
        // "LogAppenderRuleApplier.applyRules()", and applyRules then returns normally.
        try {
            logAppenderApplier.finishApplyingNewSet();
        } catch (UnableToRetransformException e) {
            e.sendError(logger, this.getClass().getSimpleName() + ".applyRules()");
        }
    }

    private void applyLogbackRules() {
        // StringMatchBootType.EQUALS matches the whole class name exactly, so a subclass with
        // another name is not picked up by this rule. The method is matched by the name start and
        // return type void.
        MatchClassNameFilter logbackFileAppenderFilter = new MatchClassNameFilter(new StringMatchBoot(StringMatchBootType.EQUALS, "ch.qos.logback.core.ConsoleAppender"), new MethodInfo("start", "void"));
        TransformationRule logbackAppenderRule = new TransformationRule(logbackFileAppenderFilter, LogbackAppenderInterceptor.class);
        logAppenderApplier.applyInterceptor(logbackAppenderRule);

        MatchClassNameFilter logbackFileAppenderFilter1 = new MatchClassNameFilter(new StringMatchBoot(StringMatchBootType.EQUALS, "ch.qos.logback.core.FileAppender"), new MethodInfo("start", "void"));
        TransformationRule logbackAppenderRule1 = new TransformationRule(logbackFileAppenderFilter1, LogbackAppenderInterceptor.class);
        logAppenderApplier.applyInterceptor(logbackAppenderRule1);

        MatchClassNameFilter logbackFileAppenderFilter2 = new MatchClassNameFilter(new StringMatchBoot(StringMatchBootType.EQUALS, "ch.qos.logback.classic.net.SyslogAppender"), new MethodInfo("start", "void"));
        TransformationRule logbackAppenderRule2 = new TransformationRule(logbackFileAppenderFilter2, LogbackAppenderInterceptor.class);
        logAppenderApplier.applyInterceptor(logbackAppenderRule2);
    }

    private void applyLog4jRules() {
        // Log4j appenders are hooked at activateOptions rather than at start.
        MatchClassNameFilter log4jFileAppenderFilter = new MatchClassNameFilter(new StringMatchBoot(StringMatchBootType.EQUALS, "org.apache.log4j.ConsoleAppender"), new MethodInfo("activateOptions", "void"));
        TransformationRule log4jAppenderRule = new TransformationRule(log4jFileAppenderFilter, Log4jAppenderInterceptor.class);
        logAppenderApplier.applyInterceptor(log4jAppenderRule);

        MatchClassNameFilter log4jFileAppenderFilter1 = new MatchClassNameFilter(new StringMatchBoot(StringMatchBootType.EQUALS, "org.apache.log4j.FileAppender"), new MethodInfo("activateOptions", "void"));
        TransformationRule log4jAppenderRule1 = new TransformationRule(log4jFileAppenderFilter1, Log4jAppenderInterceptor.class);
        logAppenderApplier.applyInterceptor(log4jAppenderRule1);

        // catch log4j's Syslog messages
        MatchClassNameFilter log4jSyslogFilter = new MatchClassNameFilter(new StringMatchBoot(StringMatchBootType.EQUALS, "org.apache.log4j.net.SyslogAppender"), new MethodInfo("activateOptions", "void"));
        TransformationRule log4jSyslogRule = new TransformationRule(log4jSyslogFilter, Log4jAppenderInterceptor.class);
        logAppenderApplier.applyInterceptor(log4jSyslogRule);
    }

    private void applyLog4j2Rules() {
        // Log4j 2 is matched on the base class AbstractOutputStreamAppender by its exact name, so
        // only that class's own start method is targeted, not same-named methods in subclasses.
        MatchClassNameFilter log4j2FileAppenderFilter = new MatchClassNameFilter(new StringMatchBoot(StringMatchBootType.EQUALS, "org.apache.logging.log4j.core.appender.AbstractOutputStreamAppender"), new MethodInfo("start", "void"));
        TransformationRule log4j2AppenderRule = new TransformationRule(log4j2FileAppenderFilter, Log4j2AppenderInterceptor.class);
        logAppenderApplier.applyInterceptor(log4j2AppenderRule);

        MatchClassNameFilter log4j2FileAppenderFilter1 = new MatchClassNameFilter(new StringMatchBoot(StringMatchBootType.EQUALS, "org.apache.logging.log4j.core.appender.FileAppender"), new MethodInfo("activateOptions", "void"));
        TransformationRule log4j2AppenderRule1 = new TransformationRule(log4j2FileAppenderFilter1, Log4j2AppenderInterceptor.class);
        logAppenderApplier.applyInterceptor(log4j2AppenderRule1);
    }
}
