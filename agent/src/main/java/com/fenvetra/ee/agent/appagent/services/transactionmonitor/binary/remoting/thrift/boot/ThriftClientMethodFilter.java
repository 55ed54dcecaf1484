/*
 * Selects client methods to instrument. A method matches only if its declared exceptions include
 * org/apache/thrift/TException and its name starts with neither send_ nor recv_. Any two instances
 * are equal because equality compares only the class.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.thrift.boot;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.AMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.MethodInfo;

public class ThriftClientMethodFilter extends AMethodFilter {

	public boolean matchMethod(MethodInfo methodInfo) {
		/*
		 * don't instrument methods starting with send or recv
		 */

		// Does this method throw a TException?
		boolean throwsTException = false;
		String[] exceptions = methodInfo.getExceptions();
		if(exceptions != null) {
			for(String exception : exceptions) {
				// Exception names are in internal slash-separated form, so the dotted name
				// org.apache.thrift.TException would not match here.
				if("org/apache/thrift/TException".equals(exception)) {
					throwsTException = true;
				}
			}
		}
		if(!throwsTException) {
			return false;
		}

        String name = methodInfo.getName();
        // Example: send_ping throwing TException is rejected, while ping throwing TException
        // matches.
        return !(name.startsWith("send_")||name.startsWith("recv_"));
    }

    public boolean equals(Object that) {
        return that != null && that.getClass().equals(this.getClass());
    }

    public int hashCode() {
        return this.getClass().hashCode();
    }

}
