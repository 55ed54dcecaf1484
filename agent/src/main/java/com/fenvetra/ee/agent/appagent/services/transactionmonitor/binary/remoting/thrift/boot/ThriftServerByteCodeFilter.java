/*
 * Matches a class when at least one interface named in its bytecode ends with $Iface. The basic
 * and runtime class info arguments are not consulted, and equality and hash code depend only on
 * the filter's class.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.thrift.boot;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.AByteCodeClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.BasicClassInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ByteCodeClassInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.RuntimeClassInfo;

public class ThriftServerByteCodeFilter extends AByteCodeClassFilter {
	@Override
	public boolean matchClass(BasicClassInfo basicClassInfo, RuntimeClassInfo runtimeClassInfo, ByteCodeClassInfo bytecodeClassInfo) {
		boolean shouldInstrument = false;
        //get interfaces and see if they contain $Iface
        String[] intfs = bytecodeClassInfo.getInterfaceNames();
        // An empty interface array leaves shouldInstrument false, so a class with no interfaces
        // never matches. The loop keeps scanning after a hit, but the result is unchanged.
        for(String intf : intfs) {
        	if(intf.endsWith("$Iface")) {
				shouldInstrument = true;
        	}
        }
		return shouldInstrument;
	}
	public boolean equals(Object that) {
        return that != null && that.getClass().equals(this.getClass());
    }
    public int hashCode() {
        return this.getClass().hashCode();
    }
}
