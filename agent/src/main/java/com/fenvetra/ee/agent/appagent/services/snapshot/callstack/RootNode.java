/*
 * Pairs an entry class and entry method with a RootNodeType. The shared constants describe the two
 * interceptor entry points, plus a ROOT node with no entry class or method.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.util.enums.EnumHelper;

public class RootNode {
	
	private String entryClass;
	private String entryMethod;
	private RootNodeType type;
    
    /**
     * Entry class and method names come from RootNodeHelper, so the two interceptor constants
     * differ only in their class.
     */
    public static final RootNode FAST_INTERCEPTOR_ROOT_NODE = new RootNode(
            RootNodeHelper.agentFastEntryClass, RootNodeHelper.agentEntryMethod, RootNodeType.INTERCEPTOR);
    public static final RootNode INTERCEPTOR_ROOT_NODE = new RootNode(
            RootNodeHelper.agentEntryClass, RootNodeHelper.agentEntryMethod, RootNodeType.INTERCEPTOR);
    public static final RootNode ROOT_NODE = new RootNode(
            "", "", RootNodeType.ROOT);
    
    
	public RootNode(String entryClass, String entryMethod, RootNodeType type) {
		this.entryClass = entryClass;
		this.entryMethod = entryMethod;
		this.type = type;
	}

	public String getEntryClass() {
		return entryClass;
	}

	public String getEntryMethod() {
		return entryMethod;
	}

	public RootNodeType getType() {
		return type;
	}

	@Override
	public String toString() {
		return getEntryClass() + ":" + getEntryMethod() + ", " + EnumHelper.getName(type, type);
	}

}
