/*
 * Publishes instrumentation counters of the agent as read-only JMX attributes. initHandlerJMX
 * builds twelve attribute descriptors and hands them with this object to the agent MBean, unless
 * JMX display is switched off. Each later attribute read comes back through getAttribute, which
 * fetches the current value from the configuration, class review, transform, method and entry-exit
 * components at that moment. No value is stored here, so readings follow the live state of those
 * components.
 */
package com.cisco.mtagent.instrumentation;

import com.cisco.mtagent.boot.Controller;
import com.cisco.mtagent.boot.instrumentation.MethodEntryAndExit;
import com.cisco.mtagent.boot.utils.JMXUtils;
import com.cisco.mtagent.config.AgentConfiguration;
import com.cisco.mtagent.jmx.AgentMBean;
import com.cisco.mtagent.utils.AnnotationUtils;
import com.cisco.mtagent.utils.GeneralUtils;
import com.cisco.mtagent.utils.MatchUtils;
import com.cisco.mtagent.utils.YAMLUtils;

import java.util.ArrayList;
import java.util.List;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanOperationInfo;

public class InstrumentationMetrics implements JMXUtils.MethodHandlerJMX, AgentMBean.AgentMBeanMetricCallback {
    private final GeneralUtils generalUtils;
    private final AgentMBean agentMBean;
    private final YAMLUtils yamlUtils;
    private final MatchUtils matchUtils;
    private final AnnotationUtils annotationUtils;
    private final AgentConfiguration agentConfiguration;
    private final InstrumentationBootstrap instrumentationBootstrap;
    private final InstrumentationTransforms instrumentationTransforms;
    private final InstrumentMethod instrumentMethod;
    private final InstrumentClassReview instrumentClassReview;
    private final MethodEntryAndExit methodEntryAndExit;
    private final Controller controller;

    /**
     * All collaborators are injected and only stored; nothing is read until an attribute is
     * requested.
     */
    public InstrumentationMetrics (GeneralUtils generalUtils,
                                   YAMLUtils yamlUtils,
                                   MatchUtils matchUtils,
                                   AgentMBean agentMBean,
                                   AnnotationUtils annotationUtils,
                                   AgentConfiguration agentConfiguration,
                                   InstrumentMethod instrumentMethod,
                                   InstrumentClassReview instrumentClassReview,
                                   InstrumentationBootstrap instrumentationBootstrap,
                                   InstrumentationTransforms instrumentationTransforms,
                                   MethodEntryAndExit methodEntryAndExit,
                                   Controller controller
                                    )
    {
        this.generalUtils = generalUtils;
        this.yamlUtils = yamlUtils;
        this.matchUtils = matchUtils;
        this.agentMBean = agentMBean;
        this.annotationUtils = annotationUtils;
        this.agentConfiguration = agentConfiguration;
        this.instrumentationBootstrap = instrumentationBootstrap;
        this.instrumentationTransforms = instrumentationTransforms;
        this.instrumentMethod = instrumentMethod;
        this.instrumentClassReview = instrumentClassReview;
        this.methodEntryAndExit = methodEntryAndExit;
        this.controller = controller;
    }

    public void initHandlerJMX() {
        JMXUtils jmxUtils = controller.getPicoInstance(JMXUtils.class);
        // When display is disabled no MBean is set up, so getAttribute is never reached through
        // it.
        if (!jmxUtils.isEnabledShowJMX()) {
            return;
        }
        // The descriptors are collected in this order and passed as one array; each name here must
        // match a branch in getAttribute to return a value.
        List<MBeanAttributeInfo> list = new ArrayList<>();
        agentMBean.addAttribute(list, "rules",
                "number of rules",
                "long");
        agentMBean.addAttribute(list, "classes",
                "number of classes reviewed",
                "long");
        agentMBean.addAttribute(list, "cycles",
                "number of times reviewing classes",
                "long");
        agentMBean.addAttribute(list, "instrumented",
                "number of methods instrumented",
                "long");
        agentMBean.addAttribute(list, "instrumentedmethods",
                "methods instrumented",
                "ArrayList");
        agentMBean.addAttribute(list, "transforms",
                "classe tranform calls",
                "int");
        agentMBean.addAttribute(list, "classtransforms",
                "class retransform class",
                "int");
        agentMBean.addAttribute(list, "cannotcompile",
                "cannot compile exceptions",
                "long");
        agentMBean.addAttribute(list, "entrycalls",
                "instrumentation entry calls",
                "long");
        agentMBean.addAttribute(list, "exitcalls",
                "instrumentation exit calls",
                "long");
        agentMBean.addAttribute(list, "handlerentrycalls",
                "handler entry calls",
                "long");
        agentMBean.addAttribute(list, "handlerexitcalls",
                "handler exit calls",
                "long");

        // No operations are exposed, only the attributes above; this object is passed in two
        // roles, matching the two interfaces it implements.
        agentMBean.init(false,
                "MultiTenant Agent Instrumentation",
                null,
                this,
                list.toArray(new MBeanAttributeInfo[] {}),
                new MBeanOperationInfo[] {},
                this);
    }

    /**
     * Names are matched exactly and case-sensitively through a chain of checks; the mbean argument
     * is not used, and each read recomputes its value.
     */
    @Override
    public Object getAttribute(String name, Object mbean) {
        if (name.equals("rules")) {
            // Counts the rules in the current configuration list at the time of reading.
            return agentConfiguration.getInstrumentationRuleList().size();
        }
        if (name.equals("classes")) {
            // Counts loaded classes the review has recorded so far.
            return instrumentClassReview.getReviewedLoadedClassHash().size();
        }
        if (name.equals("instrumented")) {
            // Counts distinct instrumented methods, one per key in the entry-exit method map.
            return methodEntryAndExit.getInstrumentedMethodHash().size();
        }
        if (name.equals("instrumentedmethods")) {
            // The keys are copied into a new list, so the caller gets a snapshot that later
            // instrumentation does not change.
            return new ArrayList<>(methodEntryAndExit.getInstrumentedMethodHash().keySet());
        }
        if (name.equals("cycles")) {
            // Number of review passes over loaded classes so far.
            return instrumentClassReview.getReviewLoadedClassCycles();
        }
        if (name.equals("transforms")) {
            // Both transform counts come from the transforms component and reflect all calls made
            // up to this read.
            return instrumentationTransforms.getTransforms();
        }
        if (name.equals("classtransforms")) {
            return instrumentationTransforms.getClassTransforms();
        }
        if (name.equals("cannotcompile")) {
            // Counter kept by the method instrumenter for classes it could not compile.
            return instrumentMethod.getCannotCompileClass();
        }
        if (name.equals("entrycalls")) {
            // The four call counters below are read directly from the entry-exit component.
            return methodEntryAndExit.getEntryCalls();
        }
        if (name.equals("exitcalls")) {
            return methodEntryAndExit.getExitCalls();
        }
        if (name.equals("handlerentrycalls")) {
            return methodEntryAndExit.getHandlerEntryCalls();
        }
        if (name.equals("handlerexitcalls")) {
            return methodEntryAndExit.getHandlerExitCalls();
        }
        // Any name not listed above returns null rather than failing.
        return null;
    }
}
