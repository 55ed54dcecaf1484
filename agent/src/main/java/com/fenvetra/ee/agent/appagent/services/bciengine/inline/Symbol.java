/*
 * Immutable name-keyed symbol, used as the key type of SymbolTable.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.inline;

/**
 * Symbolic reference identified by its name; equality and hash code
 * depend on the name only.
 *
 */
public class Symbol  {

	private final String symbolName;
	/**
	 * The temp flag is ignored by equals and hashCode, so a temp and a non-temp symbol with the
	 * same name act as the same map key.
	 */
	private final boolean isTemp;
    
    public Symbol(String symbolName) {
        this(symbolName, false);
    }
	
	public Symbol(String symbolName, boolean isTemp) {
		this.symbolName = symbolName;
		this.isTemp = isTemp;
	}
	
	/**
	 * The name must be non-null: a null symbolName makes both hashCode and equals throw
	 * NullPointerException.
	 */
	@Override
	public int hashCode() {
		return this.symbolName.hashCode();
	}
	
	@Override
	public boolean equals(Object o) {
		boolean bReturn = this == o;
		if (!bReturn) {
			if (o instanceof Symbol) {
				Symbol other = (Symbol) o;
				bReturn = this.symbolName.equals(other.symbolName);
			}
		}
		return bReturn;
	}
	
	public String getSymbolName() {
		return symbolName;
	}
	
	@Override
	public String toString() {
		return symbolName;
	}
    
    public boolean isTemp() {
        return isTemp;
    }
	
}
