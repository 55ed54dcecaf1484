/*
 * Builds the HTML script fragments injected into pages: an inline script that records the page
 * start time before a configured script body, and a footer script that gives URL-encoded response
 * metadata chunks to ADRUM when it exists. Both wrap their content in the same CDATA-guarded
 * script tags.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.config;

import com.fenvetra.ee.agent.util.UrlUtils;

import java.util.List;

public class AgentEUMJSGenerator {

	public static final String START_SCRIPT = "\n<script type='text/javascript'>\n//<![CDATA[\n";

	private static final String FIRSTBYTE_JS = "window['adrum-start-time'] = new Date().getTime();";	

	public static final String END_SCRIPT = "\n//]]>\n</script>\n";	

	private static final AgentEUMJSGenerator instance = new AgentEUMJSGenerator();

	public static AgentEUMJSGenerator getInstance() {
		return instance;
	}

	// generate inline scripts to be injected into html files
	public String generateInjectedHTMLInlineScript(String inlineScript) {
		StringBuilder buffer = new StringBuilder()
				.append(START_SCRIPT)
				.append(FIRSTBYTE_JS)
				.append("\n")
				.append(inlineScript)
				.append(END_SCRIPT);
			
		return buffer.toString();
	}	

	// generate the JS for the footer that injects the URL-encoded response
	// metadata chunks into the page
	public StringBuilder generateFooter(StringBuilder buffer, List<String> responseMetadata) {
		// A null buffer starts a fresh builder; otherwise the footer is appended after the
		// caller's content, and the same builder is returned.
		if (buffer == null) {
			buffer = new StringBuilder();
		}

		buffer.append(START_SCRIPT)
				.append("if (window.ADRUM) { ")
				.append("ADRUM.footerMetadataChunks = [");

		// The flag suppresses the comma before the first entry, so chunks a and b give ["a","b"],
		// and an empty list gives [].
		boolean first = true;
		
		for (String m : responseMetadata) {
			if (!first) {
				buffer.append(",");
			}
			first = false;
			String encoded = UrlUtils.urlEncodeUtf8(m);
			buffer.append("\"" + encoded + "\"");
		}
		
		buffer.append("]; }")
			.append(END_SCRIPT);

		return buffer;
	}
}
