/*
 * Maps Symbol keys to values in a HashMap. Each define and lookup method has two overloads: one
 * takes a name, which it wraps in a new non-temp Symbol, and the other takes a Symbol directly.
 * Both forms reach the same entry because Symbol equality depends only on the name. resolveSymbol
 * is the checked lookup on top of getValueForSymbol.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.inline;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Helper class to track symbols and their values.
 *
 */
public class SymbolTable {
	
	private final Map<Symbol, Object> table = new HashMap<Symbol, Object>();
	
	public void defineSymbol(final String symbolName, final Object symbolValue) {
		// Redefining a name replaces its value, but HashMap.put keeps the original key object,
		// including its temp flag.
		table.put(new Symbol(symbolName), symbolValue);
	}

    public void defineSymbol(Symbol symbol, Object symbolValue) {
        table.put(symbol, symbolValue);
    }
	
	public Object getValueForSymbol(final String symbolName) {
		return table.get(new Symbol(symbolName));
	}

    public Object getValueForSymbol(Symbol symbol) {
        return table.get(symbol);
    }
	
	public Object resolveSymbol(final Symbol symbol) throws UnresolvedSymbolicReference {
		final Object symbolValue = getValueForSymbol(symbol);
		// A symbol mapped to null cannot be told apart from an absent one, so both raise
		// UnresolvedSymbolicReference.
		if (symbolValue == null) {
			throw new UnresolvedSymbolicReference(symbol.getSymbolName());
		}
		return symbolValue;
	}
	
	/**
	 * The iterator is backed by the live entry set: its remove deletes from the table, and
	 * defining a symbol during iteration makes later steps fail fast.
	 */
	public Iterator<Map.Entry<Symbol, Object>> getIterator() {
		return table.entrySet().iterator();
	}

}
