/*
 * Holds a set of web-method names together with a mode, INCLUDE or EXCLUDE, that says how the set
 * is to be read. The mode is fixed in the constructor, while the set is supplied later through
 * setMethods.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxws;

import java.util.Set;

/**
 * The list of webmethods included or excluded depending on the type.
 */
public class WebMethodsList {
	/**
	 * Stays null until setMethods is called, so getWebMethodsList and toString can see null.
	 */
	private Set<String> webMethodsList;
	private ListType listType;

	public static enum ListType {
		INCLUDE, EXCLUDE;
	};

	public WebMethodsList(ListType listType) {
		this.listType = listType;
	}

	public void setMethods(Set<String> methods) {
		// Keeps the caller's set itself, so later changes to that set show through this object.
		this.webMethodsList = methods;
	}

	public Set<String> getWebMethodsList() {
		return webMethodsList;
	}

	public ListType getListType() {
		return listType;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("--WEB methods list type -" + this.listType);
		sb.append("List ->" + webMethodsList);
		sb.append("----\n");
		return sb.toString();
	}

}
