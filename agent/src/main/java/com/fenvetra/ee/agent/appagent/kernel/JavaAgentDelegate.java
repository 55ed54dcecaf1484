/*
 * Installs the Java-side delegates that the transaction monitor uses for entry and exit points. It
 * also supplies Java-specific answers for overflow transactions, log archiving, hotspot counters
 * and thread ownership. The six-argument initDelegates first runs the five-argument one, which
 * runs the base version and registers named entry-point delegates. It then fills fixed exit-point
 * slots with new delegates and adds named generic exit-point delegates, including any declared by
 * annotation. The exit-point array is indexed by TransactionExitPointType ordinal, and each
 * override runs its superclass version first, so values placed here replace any the superclass set
 * under the same slot or key.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EntryPointDelegateContainer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointDelegateContainer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.s3.S3ExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.sns.SNSExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.sqs.SQSExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTPerformanceCounterType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.websockets.WebSocketExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.JMSExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq.RabbitMqExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IEntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.thrift.ThriftExitPointDelegate;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.GenericExitPointTypes;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.metrics.BusinessTransactionMetrics;
import com.fenvetra.ee.util.javaspecific.annotations.GenericExitPointType;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;
import com.fenvetra.ee.util.javaspecific.frameworks.GenericExitPointTypeUtils;
import com.fenvetra.ee.util.logcapture.LogCompressor;

import java.io.File;
import java.io.FileFilter;
import java.lang.reflect.Field;
import java.util.Map;

/**
 * This class is JavaSpecific. This class provides a way of overriding specific
 * base delegates
 * 
 * 
 */
public class JavaAgentDelegate extends AAppAgentDelegate {

	/*
	 * Initialize the logger
	 */
	private static IADLogger logger = ADLoggerFactory
			.getLogger("com.fenvetra.JavaAgentDelegate");

	@Override
	public void initDelegates(
			ADConcurrentHashMap<String, IEntryPointDelegate> entryPointDelegates,
			IExitPointDelegate[] exitPointDelegates, ADConcurrentHashMap<String, IExitPointDelegate> genericExitPointDelegates,
			ITransactionMonitor txMonitor,
			ExitPointDelegateContainer exitPointDelegateContainer,
			EntryPointDelegateContainer entryPointDelegateContainer) {

		// This dispatches to the five-argument overload below, or to a subclass override of it, so
		// everything it registers is in place before the container-backed slots are set; the slots
		// written here (RMI, web service, network, JDBC, MQ) do not overlap the ones the overload
		// fills.
		initDelegates(entryPointDelegates, exitPointDelegates, genericExitPointDelegates, txMonitor,
				entryPointDelegateContainer);
		// Slots are addressed by enum ordinal, so the array must be long enough for every constant
		// used here, or the assignment throws ArrayIndexOutOfBoundsException.
		exitPointDelegates[TransactionExitPointType.RMI
				.ordinal()] = exitPointDelegateContainer
				.getRMIExitPointDelegate();
		exitPointDelegates[TransactionExitPointType.WEB_SERVICE
				.ordinal()] = exitPointDelegateContainer
				.getWebServiceExitPointDelegate();
		exitPointDelegates[TransactionExitPointType.NETWORK
				.ordinal()] = exitPointDelegateContainer
				.getSocketExitPointDelegate();
		exitPointDelegates[TransactionExitPointType.JDBC
				.ordinal()] = exitPointDelegateContainer
				.getJdbcExitPointDelegate();
		exitPointDelegates[TransactionExitPointType.MQ
				.ordinal()] = exitPointDelegateContainer
				.getMqExitPointDelegate();

	}

	@Override
	public void initDelegates(
			ADConcurrentHashMap<String, IEntryPointDelegate> entryPointDelegates,
			IExitPointDelegate[] exitPointDelegates, ADConcurrentHashMap<String, IExitPointDelegate> genericExitPointDelegates,
			ITransactionMonitor txMonitor,
			EntryPointDelegateContainer entryPointDelegateContainer) {

		// The base class runs first so that the puts and slot assignments below replace any entry
		// it made under the same key or index.
		super.initDelegates(entryPointDelegates, exitPointDelegates, genericExitPointDelegates, txMonitor,
				entryPointDelegateContainer);

		// With no container the named entry points are skipped, but the exit-point slots and
		// generic delegates below are still set.
		if (entryPointDelegateContainer != null) {
			// "POJO" is also the name getOverflowEntryPointType returns, so the two must stay in
			// step.
			entryPointDelegates.put("POJO",
					entryPointDelegateContainer.getPojoEntryPointDelegate());

			entryPointDelegates.put("EJB",
					entryPointDelegateContainer.getEjbEntryPointDelegate());

			entryPointDelegates.put("SERVLET",
					entryPointDelegateContainer.getServletEntryPointDelegate());

			entryPointDelegates.put("STRUTS_ACTION",
					entryPointDelegateContainer.getStrutsEntryPointDelegate());

			entryPointDelegates.put("JMS",
					entryPointDelegateContainer.getJmsEntryPointDelegate());

			entryPointDelegates.put("WEB_SERVICE",
					entryPointDelegateContainer
							.getWebServiceEntryPointDelegate());

			entryPointDelegates.put("SPRING_BEAN",
					entryPointDelegateContainer
							.getSpringBeanEntryPointDelegate());

			entryPointDelegates.put("BINARY_REMOTING",
					entryPointDelegateContainer
							.getBinaryRemotingEntryPointDelegate());
		}
		// These five delegates are created fresh on each call rather than taken from a container.
		exitPointDelegates[TransactionExitPointType.JMS
				.ordinal()] = new JMSExitPointDelegate();
		exitPointDelegates[TransactionExitPointType.HTTP
				.ordinal()] = new HTTPExitPointDelegate();
		exitPointDelegates[TransactionExitPointType.THRIFT
				.ordinal()] = new ThriftExitPointDelegate();
		exitPointDelegates[TransactionExitPointType.RABBITMQ
		        .ordinal()] = new RabbitMqExitPointDelegate();
		exitPointDelegates[TransactionExitPointType.WEBSOCKET
                .ordinal()] = new WebSocketExitPointDelegate();
		// Hard-coded generic delegates go in before the annotation scan, so an annotated field
		// whose value equals one of these names replaces the delegate put here.
		genericExitPointDelegates.put("Amazon SQS", new SQSExitPointDelegate());
		genericExitPointDelegates.put("Amazon S3", new S3ExitPointDelegate());
		genericExitPointDelegates.put("Amazon SNS", new SNSExitPointDelegate());


		getGenericExitPointDelegatesFromAnnotation(genericExitPointDelegates);

	}

	/**
	 * Reads the {@link GenericExitPointType} annotation of every generic exit
	 * point type field and populates the map with
	 * <ul>
	 * <li>Exit point name from the value of the field</li>
	 * <li>Exit point delegate instantiated from the class named in the annotation</li>
	 * </ul>
	 * 
	 * @param genericExitPointDelegates - Map of exit points from Generic Exit Point name
	 * to and instance of delegate.
	 */
	@SuppressWarnings("unchecked")
	private void getGenericExitPointDelegatesFromAnnotation(
			ADConcurrentHashMap<String, IExitPointDelegate> genericExitPointDelegates) {
		// A field with no annotation or with a null value is skipped; for the rest, the field's
		// value becomes the map key and the annotated class name becomes the delegate.
		for (Field field : GenericExitPointTypeUtils.getGenericExitPointTypeFields(GenericExitPointTypes.class)) {

			GenericExitPointType exitTypeAnnotation = field
					.getAnnotation(GenericExitPointType.class);
			Object value = null;
			try {
				// field.get(null) reads a static field; an instance field would throw
				// NullPointerException, which none of the catches below handle.
				value = field.get(null);
				if (null != exitTypeAnnotation) {
					if (null != value) {
						// newInstance needs an accessible no-argument constructor, and the cast
						// means a class that is not an AExitPointDelegate throws
						// ClassCastException, which is not caught here.
						Class<?> clazz = Class.forName(exitTypeAnnotation
								.delegateClassName());
						genericExitPointDelegates.put(value.toString(),
								(AExitPointDelegate) clazz.newInstance());
					}
				}

			} catch (IllegalAccessException e) {
				// Access failures abort the whole scan and propagate out of initDelegates, unlike
				// a missing class.
				throw new RuntimeException(
						"Could not access Exit Point Subtype name: "
								+ field.getName(), e);
			}
			catch (ClassNotFoundException e) {
				// A missing delegate class is only logged at debug level and the loop moves on,
				// leaving that exit-point name without a delegate.
				logger.debug("Could not find class: "+ exitTypeAnnotation.delegateClassName() 
						+ ". This usually happens if the agent is running against a higher version " +
						"of controller and agent does not have the relevant Delegate classes for the "
						+ "Backends that Controller supports ", e);
			}
			catch (InstantiationException e) {
				// Instantiation failures, like access failures, stop the scan and surface to the
				// caller of initDelegates.
				throw new RuntimeException(
						"Could not create exit point delegate: "
								+ exitTypeAnnotation.delegateClassName(), e);
			}
		}
	}

	/**
	 * The overflow business-transaction type and the overflow entry-point name both resolve to
	 * POJO, matching the "POJO" key registered in initDelegates.
	 */
	@Override
	public BusinessTransactionType getOverflowBTType() {
		return BusinessTransactionType.POJO;
	}

    @Override
    public String getOverflowEntryPointType() {
        return "POJO";
    }
	
	
	/**
	 * The Java specific code to archive log files
	 */
	@Override
	public void configureLogArchives(File[] files, LogCompressor compressor,
			File agentLogDir, FileFilter proxyLogFileFilter) {
		// Only the files array is used; agentLogDir and proxyLogFileFilter are not read, and the
		// number and the "agent" label are passed to the compressor unchanged.
		compressor.archiveFilesByEmbeddedFileNameDate(files, 131072000, "agent");

	}

	@Override
	public void setBTPerfCounters(
			Map<BTPerformanceCounterType, String> counters) {
		// Base counters are added first; the four hotspot counters are then put under their own
		// keys, replacing any value the base stored under the same key.
		super.setBTPerfCounters(counters);
		counters.put(BTPerformanceCounterType.HOTSPOT_CALLCOUNT,
				BusinessTransactionMetrics.HOTSPOT_CALLCOUNT_NAME);
		counters.put(BTPerformanceCounterType.HOTSPOT_SNAP_COUNT,
				BusinessTransactionMetrics.HOTSPOT_SNAP_COUNT_NAME);
		counters.put(BTPerformanceCounterType.HOTSPOT_SNAP_SENT_COUNT,
				BusinessTransactionMetrics.HOTSPOT_SNAP_SENT_COUNT_NAME);
		counters.put(BTPerformanceCounterType.HOTSPOT_SNAP_DROP_COUNT,
				BusinessTransactionMetrics.HOTSPOT_SNAP_DROP_COUNT_NAME);
	}

	@Override
	public Thread getOwnerThread(ICurrentTransactionContext currentContext) {
		// The owner thread comes straight from the context, so a null context throws
		// NullPointerException.
		return currentContext.getOwnerThread();
	}

	@Override
	public String getDefaultMessageForThread() {
		return "Not assigned to thread";
	}

}
