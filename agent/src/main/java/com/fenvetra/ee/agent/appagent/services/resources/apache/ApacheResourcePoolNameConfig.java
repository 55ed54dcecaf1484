/*
 * Supplies a single fixed call-stack rule for naming Apache HTTP client connection pools: a stack
 * that passes through requestConnection on PoolingHttpClientConnectionManager gets the blocking
 * I/O pool name.
 */
package com.fenvetra.ee.agent.appagent.services.resources.apache;

import com.fenvetra.ee.agent.appagent.services.resources.common.ResourcePoolNameConfig;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ApacheResourcePoolNameConfig extends ResourcePoolNameConfig {
    /**
     * Dots are backslash-escaped so that, read as a regular expression, each matches only a
     * literal dot.
     */
    private static final String APACHE_NIO_CONNECTION_POOL_CLASS_NAME = "org\\.apache\\.http\\.impl\\.conn\\.PoolingHttpClientConnectionManager";
    private static final String APACHE_CONNECTION_POOL_NAME = "Apache Blocking I/O Connection Pool";

    private static final ResourcePoolNameFromCallStack[] CALL_STACKS_MATCHERS = new ResourcePoolNameFromCallStack[]{
            new ResourcePoolNameFromCallStack(APACHE_NIO_CONNECTION_POOL_CLASS_NAME, "requestConnection", APACHE_CONNECTION_POOL_NAME)
    };

    @Inject
    public ApacheResourcePoolNameConfig() {
        super(CALL_STACKS_MATCHERS);
    }
}
