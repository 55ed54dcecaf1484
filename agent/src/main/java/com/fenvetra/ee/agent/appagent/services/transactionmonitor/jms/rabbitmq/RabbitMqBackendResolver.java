/*
 * Resolves the backend identity and display name for intercepted RabbitMQ calls whose first two
 * arguments are the exchange and routing key. It reads the channel's connection, port and host
 * through reflection. One lazily created resolver serves all callers, and host lookup goes through
 * a strategy object chosen the first time each connection class is seen and then reused. Display
 * names come from a cached connection string plus exchange and routing key when the default
 * discovery config is used as is, and otherwise from the inherited naming over the identifying
 * properties. Two property builders exist: one keys by lowercase names for discovery, the other by
 * capitalised names for the cache key and runtime option values.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.AgentBackendDiscoveryConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.AgentBackendDiscoveryConfigDefaults;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.BackendIdentityHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AFastBackendResolver;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedConcurrentReferenceHashMapBuilder;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.RabbitMQExitCallConstants;
import com.fenvetra.ee.util.collections.AdaptableConcurrentHashMap;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

public class RabbitMqBackendResolver extends AFastBackendResolver {
	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.jms.RabbitMqBackendResolver");

	private static final String RABBITMQ_DISPLAY_NAME_DELIMITER = "/";

	private static RabbitMqBackendResolver instance;
	
	/**
	 * Caches each connection's toString() result keyed by the connection object, so getUrl builds
	 * that text once per connection. The map's size is bounded by the limit property named in the
	 * builder.
	 */
	private final AdaptableConcurrentHashMap <Object, String> urls = new BoundedConcurrentReferenceHashMapBuilder()
	.withServiceName("TransactionMonitoringService")
	.withPropertyName("RabbitMqBackendResolver-urls-limit")
	.build();

    /**
     * Maps each exit-call constant to the lowercase key used in the identifying properties and in
     * orderedOptionList, e.g. ROUTING_KEY to "routing key". It must be initialized before
     * orderedOptionList, so it stays declared above it in static initialization order; otherwise
     * getPropertyName would read a null map.
     */
    private final static Map<RabbitMQExitCallConstants, String> propertyMap = initPropertyMap();

    private static Map<RabbitMQExitCallConstants, String> initPropertyMap() {
        Map<RabbitMQExitCallConstants, String> returnMap = new HashMap<RabbitMQExitCallConstants, String>(RabbitMQExitCallConstants.values().length);
        returnMap.put(RabbitMQExitCallConstants.HOST, "Host".toLowerCase());
        returnMap.put(RabbitMQExitCallConstants.PORT, "Port".toLowerCase());
        returnMap.put(RabbitMQExitCallConstants.ROUTING_KEY, "Routing Key".toLowerCase());
        returnMap.put(RabbitMQExitCallConstants.EXCHANGE, "Exchange".toLowerCase());

        return returnMap;
    }


    /**
     * The check is unsynchronized. Only callers that see instance still null take the lock in
     * getInstanceSync, which checks again so that only one resolver is created.
     */
    public static RabbitMqBackendResolver getInstance() {
		if(instance == null) {
			getInstanceSync();
		}
		return instance;
	}
	
	private static synchronized RabbitMqBackendResolver getInstanceSync() {
		if(instance == null) {
			instance = new RabbitMqBackendResolver();
		}
		return instance;
	}
	
	private RabbitMqBackendResolver() {
		super(AgentBackendDiscoveryConfigDefaults.getDEFAULT_RABBITMQ_CONFIG());
	}

	/**
	 * @see com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IBackendResolver#getOldFashionedCacheKey(com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall, java.lang.Object)
	 */
	@Override
	public String getOldFashionedCacheKey(CurrentExitCall exitCall, Object invokedObject) {
		// Assumes the exit call is a RabbitMqCurrentExitCall; any other type throws
		// ClassCastException before the try block.
		RabbitMqCurrentExitCall rabbitExitCall = (RabbitMqCurrentExitCall) exitCall;
		StringBuilder sb = new StringBuilder();
        try {
            Map<String, String> mapOfProperties = generateIdentifyingProperties(rabbitExitCall);
            sb.append(mapOfProperties.get("Host")).append(";");
            sb.append(mapOfProperties.get("Port")).append(";");
            sb.append(mapOfProperties.get("Routing Key")).append(";");
            sb.append(mapOfProperties.get("Exchange"));
        } catch (Exception e) {
			// Any exception yields a null key rather than a partial one.
			logger.error("Exception: " + e.toString() + " attempting to create old-fashioned cache key", e);
        	return null;
        }
        return sb.toString();		
	}

	@Override
	protected String generateDisplayName(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, CurrentExitCall exitCall, Map<String, String> identifyingProperties, Map<String, String> metaData) {
		try {
			// With the untouched default config, the name is the cached connection string followed
			// by the exchange and routing key, read from paramValues[0] and paramValues[1].
			if (fastDiscoveryConfigContainer.isDefaultConfigAsIs()) {
				return getUrl(invokedObject, paramValues[0], paramValues[1]);
			}

			String displayName;
			AgentBackendDiscoveryConfig config = exitCall.getMatchedConfig();
			// Custom configs name the backend from the identifying properties in orderedOptionList
			// order. When no properties were gathered, the matched config's own name is used.
			if(identifyingProperties != null && !identifyingProperties.isEmpty()) {
				displayName = generateUserFriendlyBackendName(orderedOptionList, optionPrefix, identifyingProperties, config);
			} else {
				displayName = config.getName();
			}
			return displayName;
		} catch (ReflectionException e) {
			// Cached reflection failures were already reported, so only new ones are logged; every
			// failure returns the same fixed placeholder name.
			if (!e.isCached()) {
				logger.error("Error figuring out connection URL from AMQChannel", e);
			} 
			return "amqp://UNKNOWN_HOST";
		}
	}

	@Override
	protected String getUserFriendlyBackendNameDelimiter() {
		return RABBITMQ_DISPLAY_NAME_DELIMITER;
	}

	@Override
	protected TransactionExitPointType getExitPointType() {
		return TransactionExitPointType.JMS;
	}
    @Override
    public String getRuntimeValue(BackendIdentityHelper.AgentBackendIdentityOption bio,
            CurrentExitCall exitCall, Object invokedObject) {
        String returnValue = null;
        RabbitMqCurrentExitCall rabbitExitCall = (RabbitMqCurrentExitCall) exitCall;
        try {
            // The property map is built once per exit call and stored on it, so resolving several
            // identity options reflects over the channel only once. Lookups match bio.getName()
            // against the capitalised keys.
            Map<String, String> mapOfProperties = rabbitExitCall.getMapOfProperties();
            if (mapOfProperties == null) {
                mapOfProperties = generateIdentifyingProperties(rabbitExitCall);
                rabbitExitCall.setMapOfProperties(mapOfProperties);
            }
            // Null is returned when the option has no entry, e.g. Port when the connection gave
            // none, or when building the map failed.
            returnValue = mapOfProperties.get(bio.getName());
        } catch (Exception e) {
                logger.error("Exception: " + e.toString() + " attempting to determine value for " + bio.getName(), e);
        }
        return returnValue;
    }
	
	/**
	 * Strategy base for reading a host from a connection object. A static cache keeps the strategy
	 * chosen for each connection class, so probing happens only for the first connection of a
	 * class.
	 */
	private static abstract class AMQConnectionHostNameFinder {
    	private static final AdaptableConcurrentHashMap<Class, AMQConnectionHostNameFinder> hostNameFinders = new AdaptableConcurrentHashMap<Class, AMQConnectionHostNameFinder>();
    	public abstract String getHostName(Object amqConnection) throws ReflectionException;
    	
    	public static String findHostName(Object amqConnection) {
    		if (amqConnection == null) {
    			return null;
    		}
    		
    		final Class connectionClass = amqConnection.getClass();
			AMQConnectionHostNameFinder hostNameFinder = hostNameFinders.get(connectionClass);
    		
    		String host = null;
    		if (hostNameFinder == null) {
    			// first time through -- discover the type of host name finder to create
    			
    			// start off assuming post-2.4 version
    			hostNameFinder = new Post2Dot4AMQConnectionHostNameFinder();
    			
    			try {
    				host = hostNameFinder.getHostName(amqConnection);
    				logger.info(">= 2.4 style RabbitMQ host name finder works for class [" + connectionClass + "] loaded in [" + connectionClass.getClassLoader());
    			} catch (final ReflectionException ex1) {
    				// fall back to the pre-2.4 getHost() accessor
    				logger.info("Error invoking >= 2.4 style RabbitMQ host name finder for class [" + connectionClass + "] loaded in [" + connectionClass.getClassLoader() + "]; using < 2.4 style", ex1);
    				hostNameFinder = new Pre2Dot4AMQConnectionHostNameFinder();
    				
    				try {
    					host = hostNameFinder.getHostName(amqConnection);
    					logger.info("< 2.4 style RabbitMQ host name finder works for class [" + connectionClass + "] loaded in [" + connectionClass.getClassLoader());
    				} catch (final ReflectionException ex2) {
    					// still can't figure out how to get at the host name, so give up
    					logger.info("Error invoking < 2.4 style RabbitMQ host name finder for class [" + connectionClass + "] loaded in [" + connectionClass.getClassLoader() + "]; giving up finding host name", ex2);
    					hostNameFinder = new NullAMQConnectionHostNameFinder();
    				}
    			}

    			// The chosen finder is cached even when the probe returned null, e.g. getAddress()
    			// returning null still selects the post-2.4 finder for that class. The host found
    			// while probing is returned directly.
    			hostNameFinders.put(connectionClass, hostNameFinder);
    			return host;
    		}
    		
    		// Later calls reuse the cached finder. A failure is then logged as a warning and
    		// yields null, and the cached choice stays as it is.
    		try {
    			return hostNameFinder.getHostName(amqConnection);
    		} catch (final ReflectionException ex) {
    			logger.warn("Error finding host name from AMQ connection", ex);
    		}
    		
    		return null;
    	}
    }
	
	/**
	 * Finds the host name of an AMQ connection object of a pre 2.4 version of the client API, 
	 * based on AMQConnection.getHost().
	 */
	private static class Pre2Dot4AMQConnectionHostNameFinder extends AMQConnectionHostNameFinder {
		@Override
		public String getHostName(Object amqConnection) throws ReflectionException {
			return (String) ReflectionUtility.invokeSimpleGetter(amqConnection, "getHost");
		}
	}
	
	/**
	 * Finds the host name of an AMQ connection object of a 2.4 or later version of the client API, 
	 * based on AMQConnection.getAddress().getHostAddress().
	 */
	private static class Post2Dot4AMQConnectionHostNameFinder extends AMQConnectionHostNameFinder {
		@Override
		public String getHostName(Object amqConnection) throws ReflectionException {
			// getHostAddress returns the textual IP address, not a resolved name. Null is returned
			// when getAddress gives null.
			final InetAddress inetAddr = (InetAddress) ReflectionUtility.invokeSimpleGetter(amqConnection, "getAddress");
			if(inetAddr != null) {
				return inetAddr.getHostAddress();
			}
			
			return null;
		}
	}
	
	/**
	 * Like the Null Object design pattern -- a host name finder that always returns null
	 */
	private static class NullAMQConnectionHostNameFinder extends AMQConnectionHostNameFinder {
		@Override
		public String getHostName(Object amqConnection) throws ReflectionException {
			return null;
		}
	}

    /**
     * Builds the capitalised-key map from values the exit call captured. Host and Port are added
     * only when the channel yields a connection, and Host becomes UNKNOWN_HOST if no finder
     * produces one. Routing Key and Exchange are added whenever they are non-null. A
     * ReflectionException stops the filling, so the returned map may be partial; the error is
     * logged only if it was not already cached.
     */
    private Map<String, String> generateIdentifyingProperties(RabbitMqCurrentExitCall exitCall) throws Exception {
        Map <String, String> props = new HashMap<String, String>();
        Object channel = exitCall.getChannel();
        Object exchange = exitCall.getExchange();
        Object routingKey = exitCall.getRoutingKey();

        try {
                Object connection = channel != null ? ReflectionUtility.invokeSimpleGetter(channel, "getConnection") : null;
                if (connection != null) {
                    Object port = ReflectionUtility.invokeSimpleGetter(connection, "getPort");
                    final String host = AMQConnectionHostNameFinder.findHostName(connection);
                    if(host != null) {
                        props.put("Host", host);
                    } else {
                    	props.put("Host", "UNKNOWN_HOST");
                    }
                    if (port != null) {
                        props.put("Port", port.toString());
                    }
                }
                if (routingKey != null) {
                    props.put("Routing Key", routingKey.toString());
                }
                if (exchange != null) {
                    props.put("Exchange", exchange.toString());
                }
        } catch (ReflectionException e) {
                if (!e.isCached()) {
                        logger.error("Error reading AMQP backend details", e);
                }
        }
        return props;
    }

	
    /**
     * Option names in naming order: first a fixed configuration-name option, then the lowercase
     * property keys such as "host" and "routing key".
     */
    private static final String[] orderedOptionList = new String[] {"Configuration Name", getPropertyName(RabbitMQExitCallConstants.HOST), getPropertyName(RabbitMQExitCallConstants.PORT), getPropertyName(RabbitMQExitCallConstants.ROUTING_KEY), getPropertyName(RabbitMQExitCallConstants.EXCHANGE)};

    /**
     * Same length as orderedOptionList, with every entry null.
     */
    private static final String[] optionPrefix = new String[orderedOptionList.length];

	/**
	 * Builds the lowercase-key map from the invoked channel and the first two call arguments.
	 * Unlike the private builder, Host is always present: findHostName returns null for a null
	 * connection, so a missing channel or connection gives UNKNOWN_HOST.
	 */
	@Override
	protected Map<String, String> generateIdentifyingProperties(Object invokedObject, String className,String methodName, Object[] paramValues, Throwable thrownException, Object returnValue,CurrentExitCall exitCall) throws Exception {
        Map <String, String> props = new HashMap<String,String>();
        Object channel = invokedObject;

        try {
            Object connection = null;
            Object port = null;
            if(channel != null) {
                connection = ReflectionUtility.invokeSimpleGetter(channel, "getConnection");
                port = connection != null ? ReflectionUtility.invokeSimpleGetter(connection, "getPort") : null;
            }
            // paramValues must hold at least two entries. An index error here is not a
            // ReflectionException, so it propagates to the caller.
            Object exchange = paramValues[0];
            Object routingKey = paramValues[1];

            final String host = AMQConnectionHostNameFinder.findHostName(connection);

            if(host != null) {
                props.put(getPropertyName(RabbitMQExitCallConstants.HOST), host);
            } else {
                props.put(getPropertyName(RabbitMQExitCallConstants.HOST), "UNKNOWN_HOST");
            }
            if (port != null) {
                props.put(getPropertyName(RabbitMQExitCallConstants.PORT), port.toString());
            }
            if (routingKey != null)
                props.put(getPropertyName(RabbitMQExitCallConstants.ROUTING_KEY), routingKey.toString());
            if (exchange != null)
                props.put(getPropertyName(RabbitMQExitCallConstants.EXCHANGE), exchange.toString());
        } catch (ReflectionException e) {
                if (!e.isCached()) {
                        logger.error("Error reading AMQP backend details", e);
                }
        }
        return props;
	}
    
	/**
	 * Example: cached connection text U, exchange "ex" and routing key "rk" give "Uex/rk". A blank
	 * or whitespace-only exchange drops both itself and its slash, giving "Urk". No separator is
	 * inserted after U.
	 */
	private String getUrl(Object amqChannel, Object exchange, Object routingKey) throws ReflectionException {
		Object amqConnection = ReflectionUtility.invokeSimpleGetter(amqChannel, "getConnection");
		String url = urls.get(amqConnection);
		if (url == null) {
			url = amqConnection.toString();
			urls.put(amqConnection, url);
		}
		StringBuilder sb = new StringBuilder(url);
		if (exchange != null && exchange.toString().trim().length() > 0) {
			sb.append(exchange).append("/");
		}
		if (routingKey != null && routingKey.toString().trim().length() > 0) {
			sb.append(routingKey);
		}
		
		return sb.toString();
	}

    /**
     * Returns the lowercase key, or null for a constant that is not in propertyMap.
     */
    private static String getPropertyName(RabbitMQExitCallConstants prop) {
        return propertyMap.get(prop);
    }

}
