/*
 * A named JDBC backend definition, recognised by testing a connection URL against a StringMatch
 * that is set after construction.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

public class CustomJDBCBackend {

  private String name;
  private StringMatch urlMatch;

  public CustomJDBCBackend(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public boolean isMatch(String jdbcURL) {
    // Requires setUrlMatch to have been called first; with no match set this throws
    // NullPointerException.
    return urlMatch.matchString(jdbcURL);
  }

  public void setUrlMatch(StringMatch urlMatch) {
    this.urlMatch = urlMatch;
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append("CustomJDBCBackend");
    sb.append("{name='").append(name).append('\'');
    sb.append(", urlMatch=").append(urlMatch);
    sb.append('}');
    return sb.toString();
  }
}
