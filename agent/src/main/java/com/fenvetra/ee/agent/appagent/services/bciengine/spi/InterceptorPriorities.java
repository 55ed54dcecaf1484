/*
 * Holds the int priority constants for each interceptor kind, grouped in bands a few steps above
 * or below the defaults listed in the class comment.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * This class holds priorities for the interceptors for each of the Interceptor Types
 * <code>
 * 10000 : Consumer interceptors default priority.
 * 9900 : Entry point default priority
 * 5000 : Fast method default priority
 * 4000 : Slow default priority
 * 3000 : Slow exit point default priority.
 * </code>
 */
public class InterceptorPriorities
{
    /**
     * Integer.MAX_VALUE, so no other priority here, or any int, can exceed it.
     */
    public static final int LAST_DITCH_CLEANUP_INTERCEPTOR_PRIORITY = Integer.MAX_VALUE;

    /**
     * Async cancellation and execution sit just above the 10000 consumer band, 10050 over 10040;
     * the three constants below share 10000 exactly, so this table gives no order among them.
     */
    public static final int ASYNC_CANCELLATION_INTERCEPTOR_PRIORITY = 10050;
    public static final int ASYNC_EXECUTION_INTERCEPTOR_PRIORITY = 10040;
    public static final int ASYNC_DISPATCH_CONSUMER_INTERCEPTOR_PRIORITY = 10000;
    public static final int CUSTOM_CORRELATION_INCOMING_INTERCEPTOR_PRIORITY = 10000;
    public static final int ACTIVITY_CONSUMER_INTERCEPTOR_PRIORITY = 10000;

    public static final int WEB_METHODS_SERVER_CORRELATION_INTERCEPTOR_PRIORITY = 9901;
    public static final int ASYNC_TRANSACTION_END_DEMARACATOR_INTERCEPTOR_PRIORITY = 9901;
    public static final int DEFAULT_ENTRY_POINT_INTERCEPTOR_PRIORITY = 9900;
    public static final int MESSAGE_LISTENER_ENTRY_POINT_INTERCEPTOR_PRIORITY = 9800;
    public static final int THREAD_RUN_INTERCEPTOR_PRIORITY = 9700;
    
    public static final int ASYNC_SUPPRESSION_INTERCEPTOR_PRIORITY = 8050;
    public static final int ASYNC_ANNOUNCEMENT_INTERCEPTOR_PRIORITY = 8040;

    /**
     * Custom exit interceptors take 6001 to 6004, just above the 6000 fast exit default;
     * CUSTOM_OOTB_EXIT_POINT and CUSTOM_CORRELATION_OUTGOING both use 6001.
     */
    public static final int CUSTOM_ISDK_EXIT_INTERCEPTOR_PRIORITY = 6004;
    public static final int CUSTOM_XML_EXIT_INTERCEPTOR_PRIORITY = 6003;
    public static final int CUSTOM_EXIT_POINT_INTERCEPTOR_PRIORITY = 6002;
    public static final int CUSTOM_OOTB_EXIT_POINT_INTERCEPTOR_PRIORITY = 6001;
    public static final int CUSTOM_CORRELATION_OUTGOING_INTERCEPTOR_PRIORITY = 6001;
    public static final int DEFAULT_FAST_EXIT_POINT_INTERCEPTOR_PRIORITY = 6000;
    /**
     * Thread fork shares 5000 with the fast method default.
     */
    public static final int THREAD_FORK_INTERCEPTOR_PRIORITY = 5000;
    public static final int DEFAULT_FAST_METHOD_INTERCEPTOR_PRIORITY = 5000;
    public static final int DEFAULT_SLOW_INTERCEPTOR_PRIORITY = 4000;
    public static final int DEFAULT_SLOW_EXIT_POINT_INTERCEPTOR_PRIORITY = 3000;
}
