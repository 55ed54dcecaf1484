/*
 * Builds a text report of interceptor and method timers. When dumpToDataFile is set and
 * TimerDataOutputLogger loaded, it also records averages into that class's XML document. The
 * report has three parts in order: interceptor totals since start, per-method totals, then
 * interceptor figures for the current interval, which InterceptorTimer derives from the totals
 * map. Only the totals and the method data are written to XML; the current-interval block goes to
 * the text alone. Each XML record follows the init, meta, data, reset sequence, and save runs once
 * after each written block.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.timing;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.InterceptorTimer;
import com.fenvetra.ee.agent.appagent.services.bciengine.TransformationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.util.debug.MethodTimer;
import com.fenvetra.ee.agent.util.io.Console;

import java.util.Map;

public class TimerDumpLogger {
	StringBuilder sb;
	
        /**
         * Static, so one setting applies to every TimerDumpLogger instance.
         */
        private static boolean dumpToDataFile = false;
        
        public static void setDumpToDataFile(boolean flag) {
            Console.out().println("dumpToDataFile value passed is: "+ flag);
            dumpToDataFile = flag;
        }
        
        public static boolean getDumpToDataFile() {   
            return dumpToDataFile;
        }
        
	public String dumpTimerValues() {
		if (sb == null) {
			sb = new StringBuilder();
		}

		sb.setLength(0);
		//fill interceptor data
		Map<Integer, InterceptorTimer.Counter> totalInterceptorDataMap = InterceptorTimer.dumpInterceptorData();

		StringBuilder builder = new StringBuilder("\nTIMER DUMP\n");
		builder.append("==================\n");
			//fill data for the entire load interval
			builder.append("\nFrom App Start: " + "Interceptor timer data \n");
			fillInterceptorData(totalInterceptorDataMap, builder, true);
                
                
                
                //fill method data
		MethodTimer.Counter methodData =  MethodTimer.dumpMethodData();
                fillMethodData(methodData,builder);
			
                //fill interceptor data for the current interval
		Map<Integer, InterceptorTimer.Counter> currentInterceptorDataMap = InterceptorTimer.dumpInterceptorDataForCurrentInterval(totalInterceptorDataMap);
			builder.append("\n\n Current Interval: " + "Interceptor timer data \n");
			fillInterceptorData(currentInterceptorDataMap, builder, false);
		
		return builder.toString();
	}
        
        private void fillMethodData(MethodTimer.Counter methodData, StringBuilder builder) {
            if (methodData != null) {
                for (MethodTimer.Id id : MethodTimer.Id.values()) {
                    // count and totalTime are arrays indexed by the Id's ordinal.
                    long count = methodData.count[id.ordinal()].value;
                    builder.append("\n" + id.name() + " Count :" + count);
                    long callTime = methodData.totalTime[id.ordinal()].value;
                    //avg call time in microseconds
                    double avgTime = (count > 0 ? ((callTime * 1.0) / count / 1000) : 0);
                    builder.append("\n " + id.name() + " Time   - total (microseconds) : " + callTime/1000
                                        + ", count: " + count + ", avg (microseconds) :" + avgTime);
                    
                    //write out all this data to the data file
		    if (dumpToDataFile && TimerDataOutputLogger.initSuccess.get()) {
                        // Method records use an empty type, so Id NAME gets the identifier
                        // "NAME_". Meta params are added only the first time that identifier is
                        // written, and each dump adds one data element holding value, load and
                        // count.
                        TimerDataOutputLogger.init(id.name(),"");
                        if (!TimerDataOutputLogger.doesMetaExist()) {
                            TimerDataOutputLogger.addMetaParam("type", "");
                            TimerDataOutputLogger.addMetaParam("class", id.name());
                            TimerDataOutputLogger.addMetaParam("id", Integer.toString(id.ordinal()));
                            TimerDataOutputLogger.addMetaParam("proxy", Boolean.toString(false));
                            TimerDataOutputLogger.addMetaParam("unit", "MicroSeconds");
                        }                
                        TimerDataOutputLogger.addDataParam("value", Double.toString(avgTime));
                        TimerDataOutputLogger.addLoadDataParam();
                        TimerDataOutputLogger.addDataParam("count", Long.toString(count));
                        // reset clears the cursor, so the next record must start with init.
                        TimerDataOutputLogger.reset();
                    }
                }
                
                //write this total data to the file
                if (dumpToDataFile && TimerDataOutputLogger.initSuccess.get()) {
                    // One save after the loop writes all method records at once.
                    TimerDataOutputLogger.save();
                }
                
            } 
            
        }
        
        private void fillInterceptorData(Map<Integer, InterceptorTimer.Counter> interceptorDataMap, StringBuilder builder, boolean totalIntervalData) {
            if (interceptorDataMap != null) {

                for (InterceptorTimer.Counter counter : interceptorDataMap.values()) {
                    String interceptorClass = null;
                    boolean proxied = false;
                    // A transformationId of 0 has no rule to look up and is reported as "Unknown".
                    // Any other id is resolved through the transaction monitor's rule engine to
                    // the description of the first matching rule's interceptor.
                    if (counter.transformationId == 0) {
                        interceptorClass = "Unknown";
                    } else {
                        TransformationInfo info = TransactionMonitoringService.getTransactionMonitor().getBciEngine().geTransformationRuleEngine().getTransformationInfo(counter.transformationId);

                        interceptorClass = InterceptorClassRegistryBoot.getInterceptorDescription(info.getMatchingTransformationRules()[0].getInterceptor());	                    

                    }
                    builder.append("\n  Interceptor: " + interceptorClass + "id:" + counter.transformationId + (proxied ? "(proxy)" : ""));

                    // Same conversion as for methods: totalBeginTime 3,000 over 2 begins gives avg
                    // 1.5 and a printed total of 3.
                    double avgBegin = (counter.totalBeginCount > 0 ? ((counter.totalBeginTime * 1.0) / counter.totalBeginCount  / 1000) : 0);

                    builder.append("\n  BEGIN - total (microseconds) : " + counter.totalBeginTime/1000
                                    + ", count: " + counter.totalBeginCount+ ", avg (microseconds) : " + avgBegin);

                    double avgEnd = (counter.totalEndCount > 0 ? ((counter.totalEndTime * 1.0) / counter.totalEndCount  / 1000) : 0);

                    builder.append("\n  END   - total (microseconds) :" + counter.totalEndTime/1000
                                    + ", count: " + counter.totalEndCount + ", avg (microseconds) :" + avgEnd);

                    //write out all this data to data file
                    if (dumpToDataFile && TimerDataOutputLogger.initSuccess.get() ) {
                        
                        // Only the since-start pass writes XML. Each interceptor becomes two
                        // records, CLASS_onMethodBegin and CLASS_onMethodEnd, which share the
                        // transformation id in their meta.
                        if (totalIntervalData) {
                            int id = counter.transformationId;
                            TimerDataOutputLogger.init(interceptorClass ,"onMethodBegin");
                        if (!TimerDataOutputLogger.doesMetaExist()) {
                            TimerDataOutputLogger.addMetaParam("type", "onMethodBegin");
                            TimerDataOutputLogger.addMetaParam("class", interceptorClass);
                            TimerDataOutputLogger.addMetaParam("id", Integer.toString(id));
                            TimerDataOutputLogger.addMetaParam("proxy", Boolean.toString(proxied));
                            TimerDataOutputLogger.addMetaParam("unit", "MicroSeconds");
                        }                
                        TimerDataOutputLogger.addDataParam("value", Double.toString(avgBegin));
                        TimerDataOutputLogger.addLoadDataParam();
                        TimerDataOutputLogger.addDataParam("count", Long.toString(counter.totalBeginCount));
                        TimerDataOutputLogger.reset();

                        TimerDataOutputLogger.init(interceptorClass ,"onMethodEnd");
                        if (!TimerDataOutputLogger.doesMetaExist()) {
                            TimerDataOutputLogger.addMetaParam("type", "onMethodEnd");
                            TimerDataOutputLogger.addMetaParam("class", interceptorClass);
                            TimerDataOutputLogger.addMetaParam("id", Integer.toString(id));
                            TimerDataOutputLogger.addMetaParam("proxy", Boolean.toString(proxied));
                            TimerDataOutputLogger.addMetaParam("unit", "MicroSeconds");
                        }                
                        TimerDataOutputLogger.addDataParam("value", Double.toString(avgEnd));
                        TimerDataOutputLogger.addLoadDataParam();
                        TimerDataOutputLogger.addDataParam("count", Long.toString(counter.totalEndCount));
                        TimerDataOutputLogger.reset();
                        }
                    }
                }
                
                //write this total data to the file
                if (dumpToDataFile && TimerDataOutputLogger.initSuccess.get() && totalIntervalData) {
                    // Saved only after the totals pass, so the current-interval pass never
                    // rewrites the file.
                    TimerDataOutputLogger.save();
                }
            }
        }


	/**
	 * Drops the builder; dumpTimerValues allocates a new one on its next call.
	 */
	public void reset() {
		//reset the string builder
		sb = null;
	}
}
