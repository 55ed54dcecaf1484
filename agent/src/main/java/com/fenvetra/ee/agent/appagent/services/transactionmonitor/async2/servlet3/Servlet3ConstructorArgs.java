/*
 * Bundles the five interceptors used for Servlet 3 async tracking, including the Jetty handler
 * dispatch consumer, into one singleton so that code needing them can take a single object and
 * read each through a getter. The getters return exactly the references given at construction,
 * with no null checks or lazy creation, so a null passed in comes back as null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.servlet3;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class Servlet3ConstructorArgs {
    /**
     * Fields are final and set once in the constructor, so each getter returns the same instance
     * for the life of this object.
     */
    private final Servlet3AsyncEntryMarkerInterceptor servlet3AsyncEntryMarkerInterceptor;
    private final Servlet3AsyncContextCompletionInterceptor servlet3AsyncContextCompletionInterceptor;
    private final Servlet3AsyncDispatchProducerInterceptor servlet3AsyncDispatchProducerInterceptor;
    private final Servlet3AsyncDispatchConsumerInterceptor servlet3AsyncDispatchConsumerInterceptor;
    private final JettyHandlerDispatchConsumerInterceptor jettyHandlerDispatchConsumerInterceptor;
    
    /**
     * Dagger supplies each parameter from its binding; the constructor only stores them and
     * performs no validation.
     */
    @Inject
    public Servlet3ConstructorArgs(
    		Servlet3AsyncEntryMarkerInterceptor servlet3AsyncEntryMarkerInterceptor,
    		Servlet3AsyncContextCompletionInterceptor servlet3AsyncContextCompletionInterceptor,
    		Servlet3AsyncDispatchProducerInterceptor servlet3AsyncDispatchProducerInterceptor,
    		Servlet3AsyncDispatchConsumerInterceptor servlet3AsyncDispatchConsumerInterceptor,
    		JettyHandlerDispatchConsumerInterceptor jettyHandlerDispatchConsumerInterceptor) {
        this.servlet3AsyncEntryMarkerInterceptor = servlet3AsyncEntryMarkerInterceptor;
        this.servlet3AsyncContextCompletionInterceptor = servlet3AsyncContextCompletionInterceptor;
        this.servlet3AsyncDispatchProducerInterceptor = servlet3AsyncDispatchProducerInterceptor;
        this.servlet3AsyncDispatchConsumerInterceptor = servlet3AsyncDispatchConsumerInterceptor;
        this.jettyHandlerDispatchConsumerInterceptor = jettyHandlerDispatchConsumerInterceptor;
    }

    public Servlet3AsyncEntryMarkerInterceptor getServlet3AsyncEntryMarkerInterceptor() {
        return servlet3AsyncEntryMarkerInterceptor;
    }
    
    public Servlet3AsyncContextCompletionInterceptor getServlet3AsyncContextCompletionInterceptor() {
    	return servlet3AsyncContextCompletionInterceptor;
    }
    
    public Servlet3AsyncDispatchProducerInterceptor getServlet3AsyncDispatchProducerInterceptor() {
    	return servlet3AsyncDispatchProducerInterceptor;
    }
    
    public Servlet3AsyncDispatchConsumerInterceptor getServlet3AsyncDispatchConsumerInterceptor() {
    	return servlet3AsyncDispatchConsumerInterceptor;
    }
    
    /**
     * The one interceptor here named for Jetty rather than Servlet 3; it is stored and returned
     * like the others.
     */
    public JettyHandlerDispatchConsumerInterceptor getJettyHandlerDispatchConsumerInterceptor() {
    	return jettyHandlerDispatchConsumerInterceptor;
    }
}
