package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * It is possible for multiple threads to
 * execute the same rule.  For example: In a servlet environment,
 * consider that one rule has a pre-intercept point in the doFilter() method. Another rule picks
 * the doGet() method which is invoked after doFilter().  The same thread crosses both the rules. hence more than one
 * call backs are invoked for the same thread.  In a synchronous system, there is no harm as each thread
 * is calling both the call backs. But in an asynchronous system, another thread from the startAsync may be running
 * the doGet() following the doFilter().
 *
 * So we need to keep the stack balanced.  At the end of the doFilter() call back execution, the wrapped state is
 * is set on the the Interceptor State.  Hence then the doGet() call back will see the state object as
 * an IInterceptorStateObjectWrapper.  This will indicate that the wrapped object is the set() as the
 * data for the doFilter() rule and can be safely modified without effecting anything.
 */
public interface IInterceptorStateObjectWrapper {

    /**
     * When the rule filter emits a match it wraps the current interceptor state with this interface.
     * The state object can be retrieved using the method and used as required.
     * @return
     */
    public Object getWrappedStateObject();

    /**
     * When subsequent match rules run they only have to notify the framework if they want the object passed on to be
     * modified.  They can set the value on this state object and it will be picked up by next rul.
     */
    public void setWrappedStateObject(Object stateObject);


}
