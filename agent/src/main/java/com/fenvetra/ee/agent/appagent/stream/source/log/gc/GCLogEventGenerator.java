package com.fenvetra.ee.agent.appagent.stream.source.log.gc;

import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricHandler;
import com.fenvetra.ee.agent.appagent.parser.Expression;
import com.fenvetra.ee.agent.appagent.parser.rule.tree.VStatus;
import com.fenvetra.ee.agent.appagent.services.gcvisibility.GCEventPublisher;
import com.fenvetra.ee.agent.appagent.services.gcvisibility.GCUtility;
import com.fenvetra.ee.agent.appagent.services.gcvisibility.GarbageCollectorType;
import com.fenvetra.ee.agent.appagent.stream.EventGenerator;
import com.fenvetra.ee.agent.appagent.stream.filter.FilterNodeVisitor;
import com.fenvetra.ee.agent.appagent.stream.filter.FilterResponse;
import com.fenvetra.ee.agent.appagent.stream.filter.NopExpression;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.List;

/**
 * This class acts as a listener for the stream manager message notifications received for the GC log files.
 * On receiving every GC log message, the class will pass them to the filter and creates corresponding events, and pass the events
 * to the event trackers that update the MBean attributes.
 *
 */
public class GCLogEventGenerator implements EventGenerator<String> {

    private final static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.LogParser.GCLogEventGenerator");

    private Expression<FilterNodeVisitor> _youngCollectionfilter;
    private Expression<FilterNodeVisitor> _fullCollectionfilter;

    private FilterNodeVisitor _youngCollectionFiltervisitor;
    private FilterNodeVisitor _fullCollectionFiltervisitor;

    private final IMetricHandler metricHandler;

    /**
     * Constructor.
     *
     * @param gctype metadata for GC collection algorithm.
     * @param youngCollectionFilter an expression to filter log messages for young GC.
     * @param fullCollectionFilter an expression to filter log messages for full GC collection.
     * @param metricHandler a class that receive metrics and then pass it to controller.
     * @throws Exception in case of any error.
     */
    public GCLogEventGenerator(GarbageCollectorType gctype, Expression youngCollectionFilter,
                               Expression fullCollectionFilter, IMetricHandler metricHandler) throws Exception {
        // No-op defaults keep consume from hitting a null filter when the setters ignore a null
        // expression.
        _youngCollectionfilter = new NopExpression();
        _fullCollectionfilter = new NopExpression();
        this.metricHandler = metricHandler;
        // The metric handler must be assigned before this call because the publisher lookup uses
        // it.
        initialize(gctype, youngCollectionFilter, fullCollectionFilter);
    }

   private void initialize(GarbageCollectorType gctype, Expression youngCollectionFilter,
                           Expression fullCollectionFilter ) throws Exception {
        try {
            set_youngCollectionfilter(youngCollectionFilter);
            set_fullCollectionfilter(fullCollectionFilter);

            List<GCEventPublisher> youngCollectionMetricPublishers =
                GCUtility.getLogBasedGCEventPublisherByMBeanName("AYoungCollection", gctype, metricHandler);
            // With no publishers the visitor stays null and is still passed to accept in consume,
            // so a filter must tolerate a null visitor.
            if (youngCollectionMetricPublishers != null) {
                _youngCollectionFiltervisitor = new FilterNodeVisitor();
                _youngCollectionFiltervisitor.addNotificationListener(new LogBasedGCEventTracker(youngCollectionMetricPublishers));
            }

            List<GCEventPublisher> fullCollectionMetricPublishers = GCUtility.getLogBasedGCEventPublisherByMBeanName("AFullCollection", gctype, metricHandler);
            if (fullCollectionMetricPublishers != null) {
               _fullCollectionFiltervisitor = new FilterNodeVisitor();
                _fullCollectionFiltervisitor.addNotificationListener(new LogBasedGCEventTracker(fullCollectionMetricPublishers));
            }

        } catch (Exception e) {
          throw e;
        }
    }

    /**
     * A null filter is ignored, so a filter can be replaced but never cleared back to the no-op.
     */
    public void set_youngCollectionfilter(Expression<FilterNodeVisitor> filter) {
        if(filter != null){
            _youngCollectionfilter = filter;
        }
    }

    public void set_fullCollectionfilter(Expression<FilterNodeVisitor> filter) {
       if(filter != null){
            _fullCollectionfilter = filter;
        }
    }

    /**
     * accept the log message for event filtering
     *
     * @param input log message received
     * @return true if the event corresponding to the log message generated successfully.
     */
    @Override
    public boolean consume(String input) {
        try {
            // The young GC filter runs first; the full GC filter is tried only when the young one
            // reports FAIL, so a line counts as at most one kind of event.
            FilterResponse filterResponse = (FilterResponse) _youngCollectionfilter.accept(_youngCollectionFiltervisitor, input);
            if(filterResponse.getStatus() == VStatus.FAIL) {
               filterResponse = (FilterResponse) _fullCollectionfilter.accept(_fullCollectionFiltervisitor, input);
            }
            if(logger.isTraceEnabled()){
                logger.trace("Message received for GC event filtering = " + input+
                        " , isFiltered = " + filterResponse.getStatus() + " , regex= "+ _youngCollectionfilter);
            }
            // Any status other than SUCCESS, including one that is neither SUCCESS nor FAIL,
            // reports the line as not consumed.
            return filterResponse.getStatus() == VStatus.SUCCESS;
        } catch(Exception e) {
            // The error is logged only when debug is enabled, so failures are otherwise silent and
            // return false.
            if(logger.isDebugEnabled()) {
                logger.error("Exception encountered.Unable to initialize GCLogEventGenerator", e);
            }
            return false;
        }
    }
}
