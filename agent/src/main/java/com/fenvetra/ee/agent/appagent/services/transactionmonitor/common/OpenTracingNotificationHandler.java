/*
 * Turns off the agent's Play, Akka HTTP and Akka actor instrumentation rules when told which
 * frameworks an OpenTracing bootstrap affects. Each name in the set is mapped to FrameworkType by
 * exact, case-sensitive constant name, and the matching rule appliers are asked to unapply.
 * Per-framework flags make each unapply happen at most once per handler, so repeated notifications
 * do nothing more. The boolean result reports whether every name was recognised.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ning.NingAsyncHttpRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.ScalaRuleApplier;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class OpenTracingNotificationHandler {

    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.OpenTracingNotificationHandler");
    private final ScalaRuleApplier scalaRuleApplier;
    private final NingAsyncHttpRuleApplier ningAsyncHttpRuleApplier;

    /**
     * These start true and are cleared once that framework's rules are unapplied; nothing shown
     * sets them back.
     */
    private boolean isPlayEnabled = true;
    private boolean isAkkaHttpEnabled = true;
    private boolean isAkkaActorsEnabled = true;

    private enum FrameworkType { PLAY, AKKA_HTTP, AKKA_ACTOR};

    @Inject
    public OpenTracingNotificationHandler(final ScalaRuleApplier scalaRuleApplier,
                                          final NingAsyncHttpRuleApplier ningAsyncHttpRuleApplier) {
        this.scalaRuleApplier = scalaRuleApplier;
        this.ningAsyncHttpRuleApplier = ningAsyncHttpRuleApplier;
    }

    public boolean handleOpenTracingBootStrap(final Set<String> frameworksAffected) {
        return disableRulesForFrameworks(frameworksAffected);
    }

    /**
     * Null returns false, and an empty set returns true because the loop never runs. For example,
     * {"PLAY", "grpc"} disables the Play rules, logs grpc as unrecognised and returns false.
     */
    private boolean disableRulesForFrameworks(final Set<String> frameworksAffected) {
        if(frameworksAffected == null) {
            return false;
        }

        boolean allRulesDisabled = true;
        for(String framework: frameworksAffected) {
            try {
                // Every recognised framework is disabled even once the result is false,
                // and unrecognised names still get logged.
                allRulesDisabled =  disableRulesForFramework(FrameworkType.valueOf(framework)) && allRulesDisabled;
            } catch (Exception e) {
                // valueOf throws for a name that is not exactly a constant, and also for a null
                // element, so both cases end up here.
                logger.warn("unrecognised framework type = " + framework);
                allRulesDisabled = false;
            }
        }
        return allRulesDisabled;
    }

    private boolean disableRulesForFramework(final FrameworkType frameworkType) {
        switch (frameworkType) {
            case PLAY:
                disablePlayFrameworkRules();
                break;
            case AKKA_HTTP:
                disableAkkaHttpFrameworkRules();
                break;
            case AKKA_ACTOR:
                disableAkkaActorsFrameworkRules();
                break;
            default:
                logger.debugParams("disabling rules unsupported for framework type = {}", new Object[]{frameworkType.name()});
                return false;
        }
        return true;
    }

    private void disablePlayFrameworkRules() {
        if(isPlayEnabled) {
            // Play covers both the Scala Play rules and the Ning async HTTP rules.
            scalaRuleApplier.unapplyPlayRules();
            ningAsyncHttpRuleApplier.unapplyRules();
            isPlayEnabled = false;
            logger.debug("disabled play framework rules");
        }
    }

    private void disableAkkaActorsFrameworkRules() {
        if(isAkkaActorsEnabled) {
            scalaRuleApplier.unapplyAkkaActorRules();
            isAkkaActorsEnabled = false;
            logger.debug("disabled akka actor framework rules");
        }
    }

    private void disableAkkaHttpFrameworkRules() {
        if(isAkkaHttpEnabled) {
            scalaRuleApplier.unapplyAkkaHttpRules();
            isAkkaHttpEnabled = false;
            logger.debug("disabled akka http framework rules");
        }
    }
}
