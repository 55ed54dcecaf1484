/*
 * Records CPU time of registered agent threads, plus process CPU, garbage collection and heap
 * figures, as rows of a CSV file in the agent logs directory. The constructor registers the
 * tracker as a thread listener and schedules AgentCPUTask on the global scheduler every minute
 * after a one-minute delay, then tries to open the file. Threads arrive through registerThread and
 * are all dropped by onShutdown. The task, holding the same lock on the shared thread list,
 * rewrites the header whenever the thread count changes and then appends one data row. Nothing is
 * written while the JMX agent resource setting is off.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.jvm;

import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.agent.appagent.management.cpu.CPUUsageProvider;
import com.fenvetra.ee.agent.appagent.services.jmxservice.JMXServiceConfig;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.ThreadMXMBeanProvider;
import com.fenvetra.ee.agent.appagent.services.management.memory.IMemoryUsageProvider;
import com.fenvetra.ee.agent.configuration.spi.AgentThreadListener;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;

import dagger.CustomImpl;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.ReflectionException;

@Singleton
@CustomImpl
public class AgentResourceTracker implements AgentThreadListener 
{
	private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.JMX.AgentResourceTracker");
	/**
	 * Divisor that turns nanosecond CPU times into whole seconds; for example, 2,500,000,000 ns
	 * prints as 2.
	 */
	private static final int CPU_TIME_FACTOR = 1000000000;
	private static final String AGENT_CPU_TIME_CSV = "agent-cpu-time.csv";
	/**
	 * One minute in milliseconds, used as both the initial delay and the fixed delay of the task.
	 */
	private static final int TASKTIME_IN_MILLIS = 1 * 60 * 1000;
            
    /**
     * Static, so it is shared by all instances; it is guarded by synchronizing on the list itself
     * in registerThread, onShutdown and the task.
     */
    private static final List<Thread> agentThreads = new ArrayList<Thread>(20);  
    
    private final ThreadMXBean threadMXBean;
    private PrintStream agentCPUTimeLogger;
    /**
     * Works with size: size is the thread count when the header was last written, and a different
     * count at the next run resets this flag.
     */
    private boolean headerLogged;
    private int size;
    /**
     * Per-name CPU totals for a single row, cleared at the start of each run, so threads sharing a
     * name are summed within one row.
     */
    private static Map<String, AtomicLong> threadTimeMap = new HashMap<String, AtomicLong>();
    private final String logsDir;
    private final JMXServiceConfig jmxServiceConfig;
    private final CPUUsageProvider cpuUsageProvider;
    
    private IMemoryUsageProvider memoryUsageProvider;
    
    
    @Inject
	public AgentResourceTracker(AgentKernel agentKernel, IAgentSchedulerManager schedulerManager, 
			ThreadMXMBeanProvider mxmBeanProvider, JMXServiceConfig jmxServiceConfig, IMemoryUsageProvider memoryUsageProvider, CPUUsageProvider cpuUsageProvider) {
        this.memoryUsageProvider = memoryUsageProvider;
		this.logsDir = agentKernel.getLogsDir();
        this.threadMXBean =  mxmBeanProvider.getThreadMXBean();
        this.jmxServiceConfig = jmxServiceConfig;
        this.cpuUsageProvider = cpuUsageProvider;
        schedulerManager.addThreadListener(this);
        IAgentScheduledExecutorService scheduler = schedulerManager.getAgentGlobalScheduler();
        scheduler.scheduleWithFixedDelay(new AgentCPUTask(), TASKTIME_IN_MILLIS, TASKTIME_IN_MILLIS, AgentTimeUnit.MILLISECONDS);
        
        
        // Opening the file is attempted after scheduling, and a failure is only logged; the task
        // retries initLogger while the stream is still null.
        try {
        	initLogger();
        } catch(Exception e) {
        	logger.error(e.getMessage(), e);
        }
    }
	
	/**
	 * Opening with FileOutputStream truncates any existing agent-cpu-time.csv. When the setting is
	 * off, nothing is opened and the stream stays null.
	 */
	private void initLogger() throws FileNotFoundException {
		if(JMXServiceConfig.isJmxAgentResourceEnabled()) {
			File f = new File(logsDir + File.separatorChar + AGENT_CPU_TIME_CSV);
			agentCPUTimeLogger = new PrintStream(new FileOutputStream(f));		
		}
	}
	
	public void registerThread(Thread t) {
		synchronized(AgentResourceTracker.agentThreads) {      				
			agentThreads.add(t);		
		}
	}
	@Override
	public void onShutdown() {
		synchronized(AgentResourceTracker.agentThreads) {      				
    		agentThreads.clear();
		}		
	}
	class AgentCPUTask implements IAgentRunnable {
		@Override
		public void run() {
			if(!JMXServiceConfig.isJmxAgentResourceEnabled()) {
				return;
			}
            synchronized(agentThreads) {
            	threadTimeMap.clear();
            	StringBuilder sb = null;
            	try {
            		// A changed thread count means the columns no longer match, so the header is
            		// written again before this row.
            		if(size != agentThreads.size()) {
            			headerLogged = false;
            		}
                	
                	if(agentCPUTimeLogger == null) {
                		initLogger();
                	}
                	// The header goes out before the data row, so a new file or a new thread set
                	// always starts with matching column names.
                	logHeader();
                	sb = new StringBuilder();
                	logData(sb);
                	agentCPUTimeLogger.println(sb);                	
            	}
            	catch(Throwable e) {
            		logger.error("Error in capturing Agent CPU Timer", e);
            	}
            }
		}
		private void logHeader() {
			
			if(headerLogged) {
				return;
			}
			// Names are de-duplicated so each distinct thread name gets one column, matching the
			// per-name sums in logData.
			Set<String> threadNameSet = new HashSet<String>();			
			StringBuilder sb = new StringBuilder();
			sb.append("Time, ");
			for(Thread agentThread: agentThreads) {
				
				if(threadNameSet.contains(agentThread.getName()))
					continue;
				threadNameSet.add(agentThread.getName());
				sb.append(agentThread.getName()).append(", ");;
			}
			sb.append("All Threads, ");
			// The Process column header is added only when isIBMJVM reports false.
			if(!JavaAgent.getInstance().isIBMJVM()) {			    
			    	sb.append("Process, ");
			    
			}			
			sb.append("Minor Collection Time, ").append("Minor Collection Count, ");
			sb.append("Major Collection Time, ").append("Major Collection Count, ");
			sb.append("Total Memory, ").append("Free Memory, ");
			agentCPUTimeLogger.println(sb); 
			headerLogged = true;
			size = agentThreads.size();
		}
		protected void logData(StringBuilder sb) throws MBeanException, AttributeNotFoundException, InstanceNotFoundException, ReflectionException {
				// Row layout: timestamp, one value per distinct thread name, their total, process
				// CPU, minor and major GC time and count, then total and free heap bytes.
				sb.append((new Date())).append(",");
				AtomicLong totalCPUTime = new AtomicLong();
				// The first pass sums CPU nanoseconds per thread name, and the second emits each
				// name once in list order. For example, two threads named W with 3e9 and 1.5e9 ns
				// give W = 4. Per ThreadMXBean, a thread that is no longer alive contributes -1.
				for(Thread agentThread: agentThreads) {
					AtomicLong counter = getThreadTimeCounter(agentThread.getName());
						counter.addAndGet(threadMXBean.getThreadCpuTime(agentThread.getId()));
				}
				long value;
                Set<String> threadNameSet = new HashSet<String>();
                for(Thread agentThread: agentThreads) {
                    if(threadNameSet.contains(agentThread.getName()))
                            continue;
                    threadNameSet.add(agentThread.getName());                        
                        value = threadTimeMap.get(agentThread.getName()).get();
                        sb.append(value/CPU_TIME_FACTOR).append(",");
                        totalCPUTime.addAndGet(value);
                } 
                // The total is summed in nanoseconds before dividing, so it can exceed the sum of
                // the rounded columns; for example, 1.6 s and 1.6 s print as 1 and 1 but total 3.
                sb.append(totalCPUTime.get()/CPU_TIME_FACTOR).append(",");
                long cpuBurn = 0;
                // Zero is written when the provider reports no CPU data.
                if(cpuUsageProvider.isCpuUsageDataAvailable()) {
                	cpuBurn = cpuUsageProvider.getCPUTimeinNanos();
				}	                
                sb.append(cpuBurn/CPU_TIME_FACTOR).append(", ");
		// When a GC bean is missing, two zeros take the place of its time and count.
		if(!memoryUsageProvider.isMinorGCBeanNull()) {
                	sb.append(memoryUsageProvider.getMinorGCTime()).append(", ").append(memoryUsageProvider.getMinorGCCount()).append(", "); 
		}
                else {
                	appendDefault(sb, 2);
                }
                if(!memoryUsageProvider.isMajorGCBeanNull()) {
                	sb.append(memoryUsageProvider.getMajorGCTime()).append(", ").append(memoryUsageProvider.getMajorGCCount()).append(", ");                	
                }
                else {
                	appendDefault(sb, 2);
                }
                sb.append(Runtime.getRuntime().totalMemory()).append(", ").append(Runtime.getRuntime().freeMemory()).append(",");
        }
		private void appendDefault(StringBuilder sb, int count) {
			for(int i=0; i<count; i++) {
				sb.append(0).append(",");
			}
		}
		/**
		 * Adds a zero counter for a name seen for the first time. It is not synchronized itself
		 * but is only reached while run holds the agentThreads lock.
		 */
		public AtomicLong getThreadTimeCounter(String name) {
			AtomicLong threadTimeCounter = threadTimeMap.get(name);
			if(threadTimeCounter == null) {
				threadTimeCounter = new AtomicLong(0);
				threadTimeMap.put(name, threadTimeCounter);
			}
			return threadTimeCounter;
		}		
	}	
}
