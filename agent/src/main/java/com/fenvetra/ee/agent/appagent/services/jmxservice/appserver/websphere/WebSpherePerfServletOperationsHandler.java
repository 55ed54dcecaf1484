/*
 * Turns PerfServlet responses into MBean descriptions. With an empty pattern, getMBeans fetches
 * the help page and collects the text of each HTML list item as a PMI module name. It then returns
 * one attribute-less MBean per module, flagged for lazy loading. With a pattern, it builds an
 * ObjectName, reads its path0, path1 and later keys, fetches the module named by path0 as XML, and
 * runs a SAX parse through PerfServletOutputHandler, which emits an MBean for each nested Stat
 * whose path matches the query. The scraper, SAX reader and handlers are created on first use and
 * reused, so prepare runs before each parse to clear the previous results.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.websphere;

import com.appdynamics.javax.xml.parsers.ParserConfigurationException;
import com.appdynamics.javax.xml.parsers.SAXParserFactory;
import com.appdynamics.org.xml.sax.Attributes;
import com.appdynamics.org.xml.sax.InputSource;
import com.appdynamics.org.xml.sax.SAXException;
import com.appdynamics.org.xml.sax.XMLReader;
import com.appdynamics.org.xml.sax.helpers.DefaultHandler;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.MBeanServerFinderFactory;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.jmx.MBean;
import com.fenvetra.ee.controller.api.dto.jmx.MBeanAttribute;
import com.fenvetra.ee.controller.api.dto.jmx.MBeanQuery;
import com.fenvetra.ee.util.collections.ArrayStack;
import com.fenvetra.ee.util.httpclient.HttpExecutionRequest;
import com.fenvetra.ee.util.httpclient.HttpExecutionResponse;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.string.StringOperations;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.management.ObjectName;
import javax.swing.text.BadLocationException;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

public class WebSpherePerfServletOperationsHandler {

	private final IADLogger logger = ADLoggerFactory
			.getLogger("com.fenvetra.JMX.WebSpherePerfServletReporter");
	
    private IADLogger _logger;
    private XMLReader xmlReader;
    private PerfServletOutputHandler perfServletOutputHandler;
    /**
     * Both options are appended verbatim to the servlet URL string, the first to get the module
     * list and the second followed by one module name.
     */
    private String helpOption = "?action=help";
    private String moduleOption = "?module=";
    private PMIModuleListHTMLScraper htmlScraperCallback;
    private ParserDelegator scraper = null;

	public WebSpherePerfServletOperationsHandler(IADLogger _logger) {
		this._logger = _logger;
	}

	/**
	 * Returns an empty array when no helper is configured, when the HTTP call fails, or when
	 * anything thrown is caught below.
	 */
	public MBean[] getMBeans(MBeanQuery mBeanQuery) {
		try {
			WebSpherePerfServletHelper helper = MBeanServerFinderFactory
					.getWebSpherePerfServletHelper();
			if (null == helper) {
				this.logger.warn("PerfServlet URL is NULL. No mbeans will be reported");
				return new MBean[0];
			}

			// A null or empty pattern means list every module rather than read one module's
			// statistics.
			boolean queryToLoadAllPMIModules = StringOperations
					.isEmpty(mBeanQuery.getMbeanPattern());

			if (queryToLoadAllPMIModules) {

				String url = MBeanServerFinderFactory
						.getWebSpherePerfServletHelper()
						.getPerfServletUrlAsString()
						+ this.helpOption;
				HttpExecutionRequest httpRequest = new HttpExecutionRequest(url);

				HttpExecutionResponse httpResponse = helper.getHttpClient()
						.executeHttpOperation(httpRequest, this._logger);

				// The body is parsed only when the status is OK and the client reported no
				// exception; otherwise the URL and the exception message are logged.
				if (!httpResponse.isStatusNotOk()
						&& !httpResponse.isExceptionHappened()) {

					if (this.htmlScraperCallback == null) {
						this.htmlScraperCallback = new PMIModuleListHTMLScraper();
					}
					if (null == this.scraper) {
						this.scraper = new ParserDelegator();
					}

					InputStream responseBodyAsStream = httpResponse
							.getResponseBodyAsStream();
					try {
						// The callback is reused across calls, so the modules and the list-item
						// flag left over from the last parse must be cleared first.
						this.htmlScraperCallback.prepare();
						// The third argument makes the parser ignore any charset declaration in
						// the page.
						this.scraper.parse(
								new InputStreamReader(new BufferedInputStream(
										responseBodyAsStream)),
								this.htmlScraperCallback, true);

						List<String> modules = this.htmlScraperCallback
								.getPmiModules();
						if (this.logger.isDebugEnabled()) {
							StringBuilder sb = new StringBuilder();
							sb.append("Found the following PMI Modules [");
							for (int i = 0; i < modules.size(); i++) {
								if (i > 0) {
									sb.append(", ");
								}
								sb.append(modules.get(i));
							}
							sb.append("]");
							this.logger.debug(sb.toString());
						}

						List<MBean> mbeans = new ArrayList<MBean>(
								modules.size());
						StringBuilder sb = new StringBuilder();
						for (String module : modules) {
							sb.setLength(0);
							MBean mbean = new MBean();
							// For a module "m" this yields "WebSpherePMI:path0=m", the same key
							// form that getMetricPath later reads back.
							sb.append("WebSpherePMI:path0=").append(module);
							mbean.setObjectName(sb.toString());
							mbean.setAttributesPresent(false);
							mbean.setNeedsLazyLoading(true);
							mbeans.add(mbean);
						}

						return mbeans.toArray(new MBean[mbeans.size()]);
					} catch (Exception e) {
						this.logger.error(
								"Error while reading PMI PerfServlet response",
								e);
					} finally {
						if (responseBodyAsStream != null) {
							responseBodyAsStream.close();
						}
					}

				} else {
					this.logger
							.error("Error occurred trying to retrieve PMI data using URI ["
									+ url
									+ "]. Exception : "
									+ httpResponse.getExceptionMessage());
				}
			} else {

				// For example, domain "WebSpherePMI" and pattern "path0=m,path1=a" give
				// "WebSpherePMI:path0=m,path1=a".
				ObjectName objName = new ObjectName(mBeanQuery.getDomain()
						+ ":" + mBeanQuery.getMbeanPattern());
				String[] metricPaths = this.getMetricPath(objName);
				if (null != metricPaths && metricPaths.length > 0) {

					// Only path0 selects what the servlet returns; deeper path keys are filtered
					// out while parsing, by matchPrefix.
					String url = MBeanServerFinderFactory
							.getWebSpherePerfServletHelper()
							.getPerfServletUrlAsString()
							+ this.moduleOption + metricPaths[0];
					HttpExecutionRequest httpRequest = new HttpExecutionRequest(
							url);

					HttpExecutionResponse httpResponse = helper
							.getHttpClient().executeHttpOperation(httpRequest,
									this._logger);

					if (!httpResponse.isStatusNotOk()
							&& !httpResponse.isExceptionHappened()) {

						// The reader and its handler are built once and then reused for every
						// later query.
						if (null == this.xmlReader) {
							this.setupSAXParser();
						}

						InputStream responseBodyAsStream = httpResponse
								.getResponseBodyAsStream();
						try {
							this.perfServletOutputHandler.prepare();
							// The handler names the outermost Stat after this module and matches
							// Stat paths against objName, so both must be set before parsing
							// starts.
							this.perfServletOutputHandler.setPmiModuleName(metricPaths[0]);
							this.perfServletOutputHandler.objName = objName;
							this.xmlReader
									.parse(new InputSource(responseBodyAsStream));

							List<MBean> mbeans = this.perfServletOutputHandler
									.getMBeans();
							return mbeans.toArray(new MBean[mbeans.size()]);
						} catch (Exception e) {
							this.logger
									.error("Error while reading PMI PerfServlet response",
											e);
						} finally {
							if (responseBodyAsStream != null) {
								responseBodyAsStream.close();
							}
						}

					} else {
						this.logger
								.error("Error occurred trying to retrieve PMI data using URI ["
										+ url
										+ "]. Exception : "
										+ httpResponse.getExceptionMessage());
					}

				}
			}
		} catch (Throwable e) {
			// Catches everything, including a malformed ObjectName or a parser setup failure, so
			// callers only ever see an empty array.
			this.logger.error("Error - ", e);
		}
		return new MBean[0];
	}

	/**
	 * Reads the keys path0 through path(n-1), where n is the number of key properties;
	 * "path0=m,path1=a" gives ["m","a"], and a missing key adds null at that slot.
	 */
	private String[] getMetricPath(ObjectName objectName) {
		if (this.logger.isDebugEnabled()) {
			logger.debug("Evaluating objName [" + objectName
					+ "] for metricPath");
		}
		List<String> metricPath = new ArrayList<String>();
		for (int i = 0; i < objectName.getKeyPropertyList().size(); i++) {
			String key = "path" + Integer.toString(i);
			String module = objectName.getKeyPropertyList().get(key);
			metricPath.add(module);
		}
		return metricPath.toArray(new String[metricPath.size()]);
	}
	
    /**
     * Builds the reader with external general entities turned off and registers the output handler
     * for content, entity, error and DTD callbacks.
     */
    void setupSAXParser() throws ParserConfigurationException, SAXException {
        this.xmlReader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
        xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);

        // This replaces the logger passed to the constructor, so later HTTP calls log through this
        // class's own logger.
        this._logger = this.logger;
        this.perfServletOutputHandler = new PerfServletOutputHandler(
                this._logger);

        xmlReader.setContentHandler(this.perfServletOutputHandler);
        xmlReader.setEntityResolver(this.perfServletOutputHandler);
        xmlReader.setErrorHandler(this.perfServletOutputHandler);
        xmlReader.setDTDHandler(this.perfServletOutputHandler);
    }	

    /**
     * Collects the text that appears inside each LI element of the help page; text outside list
     * items is ignored.
     */
    private class PMIModuleListHTMLScraper extends HTMLEditorKit.ParserCallback {

        public List<String> getPmiModules() {
            return pmiModules;
        }

        private boolean isListItem = false;
        private List<String> pmiModules = new ArrayList<String>();

        private void prepare() {
            this.isListItem = false;
            this.pmiModules.clear();
        }

        private void reset() {
            this.isListItem = false;
            this.pmiModules.clear();
        }

        @Override
        public void flush() throws BadLocationException {
            //No op
        }

        @Override
        public void handleText(char[] data, int pos) {
            if (this.isListItem) {
                // Each handleText call inside a list item adds one entry.
                pmiModules.add(new String(data));
            }
        }

        @Override
        public void handleComment(char[] data, int pos) {
        }

        @Override
        public void handleStartTag(HTML.Tag t, MutableAttributeSet a, int pos) {
            if (t == HTML.Tag.LI) {
                this.isListItem = true;
            }
        }

        @Override
        public void handleEndTag(HTML.Tag t, int pos) {
            if (t == HTML.Tag.LI) {
                this.isListItem = false;
            }
        }

        @Override
        public void handleSimpleTag(HTML.Tag t, MutableAttributeSet a, int pos) {
        }

        @Override
        public void handleError(String errorMsg, int pos) {
        }

        @Override
        public void handleEndOfLineString(String eol) {
        }

    }

    
	/**
	 * Tracks nesting with a stack that holds one MBeanDO per open Stat element: each Stat start
	 * pushes and each Stat end pops, so the stack depth equals the current Stat nesting depth.
	 */
	private class PerfServletOutputHandler extends DefaultHandler {

		private ILogger logger;
		private ArrayStack stack;
		private List<MBean> mbeans;
		private String pmiModuleName;
		private ObjectName objName;

		/**
		 * prefix is the path segment that this Stat adds to the object name; attributes stays null
		 * until a matching leaf statistic is read.
		 */
		class MBeanDO {
			String prefix;
			MBean mbean;
			List<MBeanAttribute> attributes;

			MBeanDO(MBean mbean, String prefix) {
				this.mbean = mbean;
				this.prefix = prefix;
			}

			void addAttribute(MBeanAttribute attribute) {
				if (null == this.attributes) {
					this.attributes = new ArrayList<MBeanAttribute>();
				}
				this.attributes.add(attribute);
			}

		}

		public List<MBean> getMBeans() {
			return this.mbeans;
		}

		private PerfServletOutputHandler(ILogger logger) {
			this.logger = logger;
			this.stack = new ArrayStack();
			this.mbeans = new ArrayList<MBean>();
		}

		public void setPmiModuleName(String pmiModuleName) {
			this.pmiModuleName = pmiModuleName;
		}

		/**
		 * Clears the stack and earlier MBeans, because the handler is reused for every parse.
		 */
		public void prepare() {
			this.stack.clear();
			this.mbeans.clear();
		}

		public void reset() {
			this.stack.clear();
			this.mbeans.clear();
		}

		@Override
		public InputSource resolveEntity(String publicId, String systemId)
				throws IOException, SAXException {
			// Resolves every external entity, including a DTD reference, to empty content, so
			// nothing is fetched while parsing.
			return new InputSource(new StringReader(""));
		}

		/**
		 * PerformanceMonitor, Node and Server are skipped; Stat opens a level; counters are read
		 * only from the supported leaf statistics.
		 */
		public void startElement(String uri, String name, String qName,
				Attributes atts) {

			if (this.logger.isDebugEnabled()) {
				logger.debug("Start element [" + qName + "]");
			}

			if ("PerformanceMonitor".equals(qName)
					|| "Node".equals(qName)
					|| "Server".equals(qName)) {
				// no op
				return;
			} else if ("Stat".equals(qName)) {

				MBean mbean = new MBean();
				if (!this.stack.isEmpty()) {
					this.stack.push(new MBeanDO(mbean, atts
							.getValue("name")));
				} else {
					// The outermost Stat takes the module name as its prefix, and is flagged for
					// lazy loading only when the query is not a pattern; nested Stats use their
					// name attribute.
					if (!this.objName.isPattern()) {
						mbean.setNeedsLazyLoading(true);
					}
					this.stack.push(new MBeanDO(mbean, this.pmiModuleName));
				}

				if (this.logger.isDebugEnabled()) {
					logger.debug("Pushing ["
							+ atts.getValue("name") + "]");
				}
				return;
			}

			// Evaluate Prefix
			if (!matchPrefix()) {
				// no match.
				return;
			}

			Object attributeValue = null;
			String counterName = null;
			String type = null;

			// Only count, totalTime and value are read; AverageStatistic, DoubleStatistic and any
			// other element are ignored.
			if ("CountStatistic".equals(qName)) {
				counterName = atts.getValue("name");
				attributeValue = atts.getValue("count");
				type = "CountStatistic {count}";

			} else if ("TimeStatistic".equals(qName)) {
				counterName = atts.getValue("name");
				attributeValue = atts.getValue("totalTime");
				type = "TimeStatistic {totalTime}";
			} else if ("RangeStatistic".equals(qName)
					|| "BoundedRangeStatistic".equals(qName)) {
				counterName = atts.getValue("name");
				attributeValue = atts.getValue("value");
				type = "RangeStatistic {value}";
			} else {
				return;
			}

			if (null != attributeValue) {
				Long counterValue = this.getCounterValue(attributeValue);

				// A value such as "12.7" is stored as 12; values that do not parse, or negative
				// values such as "-1", are dropped. The attribute goes on the innermost open Stat.
				if (null != counterValue && counterValue > -1) {
					MBeanDO mbeanDO = (MBeanDO) this.stack.peek();

					MBeanAttribute attribute = new MBeanAttribute();
					attribute.setName(counterName);

					attribute.setValue(counterValue);
					attribute.setType(type);
					mbeanDO.addAttribute(attribute);
				}
			}

		}

		/**
		 * Fails when the stack is shallower than the number of key properties. Otherwise path0 is
		 * compared with peek(size-1), path1 with peek(size-2), and so on, the same indexing that
		 * endElement uses to build names. A deeper stack matches only when the query is a property
		 * pattern such as "path0=m,*".
		 */
		private boolean matchPrefix() {
			Hashtable<String, String> props = this.objName.getKeyPropertyList();

			StringBuilder sb = new StringBuilder();
			if (this.stack.size() < props.size()) {
				return false;
			}

			for (int j = 0; j < props.size(); j++) {
				sb.setLength(0);
				sb.append("path").append(j);
				String key = sb.toString();
				String value = props.get(key);

				MBeanDO mBeanDO = (MBeanDO) this.stack.peek(this.stack.size()
						- 1 - j);
				String onStack = mBeanDO.prefix;
				if (!value.equals(onStack)) {
					return false;
				}
			}
			if (this.stack.size() > props.size()) {
				return this.objName.isPropertyPattern();
			}

			return true;
		}

		/**
		 * On a matching Stat, builds the object name from the whole stack before popping, for
		 * example "WebSpherePMI:path0=m,path1=a", then records the MBean. A non-matching Stat is
		 * popped and dropped. Child Stats close first, so they are recorded before their parent.
		 */
		public void endElement(String uri, String name, String qName) {

			if ("Stat".equals(qName)) {

				if (!matchPrefix()) {
					this.stack.pop();
					return;
				}

				MBeanDO mbeanDO = (MBeanDO) this.stack.peek();

				StringBuilder sb = new StringBuilder("WebSpherePMI:");
				int len = this.stack.size();
				for (int i = len - 1; i >= 0; i--) {
					if (i < len - 1) {
						sb.append(",");
					}
					MBeanDO _mbeanDO = (MBeanDO) this.stack.peek(i);
					sb.append("path").append(len - 1 - i).append("=")
							.append(_mbeanDO.prefix);
				}

				this.stack.pop();

				MBean mbean = mbeanDO.mbean;
				mbean.setObjectName(sb.toString());

				if (null != mbeanDO.attributes) {
					mbean.setAttributes(mbeanDO.attributes
							.toArray(new MBeanAttribute[mbeanDO.attributes
									.size()]));
				}
				this.mbeans.add(mbean);

				if (this.logger.isDebugEnabled()) {
					logger.debug("Popped [" + mbeanDO.mbean + "]");
				}

				return;
			}
		}

		/**
		 * Strings are parsed first as a long and then as a double truncated toward zero; null is
		 * returned when neither parse succeeds.
		 */
		protected Long getCounterValue(Object attributeValue) {
			Long counterValue = null;
			if (attributeValue instanceof Long) {
				counterValue = (Long) attributeValue;
			}

			if (attributeValue instanceof Integer) {
				counterValue = ((Integer) attributeValue).longValue();
			}
			if (attributeValue instanceof Float) {
				counterValue = ((Float) attributeValue).longValue();
			}

			if (attributeValue instanceof Double) {
				counterValue = ((Double) attributeValue).longValue();
			}

			if (attributeValue instanceof String) {
				try {
					counterValue = Long
							.parseLong((String) attributeValue);
				} catch (NumberFormatException e) {
					try {
						Double d = Double
								.parseDouble((String) attributeValue);
						counterValue = d.longValue();
					} catch (NumberFormatException ne) {
						// No op
					}
				}
			}
			return counterValue;
		}

	}

}
