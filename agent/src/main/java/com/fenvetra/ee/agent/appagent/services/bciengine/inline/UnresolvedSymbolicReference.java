/*
 * Checked exception thrown by SymbolTable.resolveSymbol; its message names the missing symbol.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.inline;

public class UnresolvedSymbolicReference extends Exception {

	private static final long serialVersionUID = 1L;

	UnresolvedSymbolicReference(final String symbolName) {
		super("Unresolved symbol: " + symbolName);
	}

}
