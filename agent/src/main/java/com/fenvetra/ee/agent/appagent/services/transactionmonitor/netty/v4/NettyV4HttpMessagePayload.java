/*
 * Presents a Netty v4 HTTP request as the agent's servlet-style request. init takes a two-element
 * array: it hands element 1 to the parent init and uses element 0 to find the channel, from which
 * it caches local and remote address and port. Those cached values back getHost, getPort, getUrl
 * and the address getters, while the query string is cut from the raw request URI. reset clears
 * the cached fields before the parent reset, so a reused payload carries nothing over.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.IHttpRequestReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.IHttpResponseReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyHttpMessagePayload;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.string.StringOperations;

/**
 * This class represents the incoming request object for Netty v4.
 *
 */
public class NettyV4HttpMessagePayload extends NettyHttpMessagePayload {

   private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.netty.v4.NettyV4HttpMessagePayload");

   private String localAddr;
   private Integer localPort;
   private String remoteAddr;
   private Integer remotePort;

   @Override
   public ServletRequest init(Object o, Object source, String appName, IHttpRequestReflector requestReflector,
         IHttpResponseReflector responseReflector) {
      // Precondition: o must be an Object[] with the context at index 0 and the request at index
      // 1; anything else throws ClassCastException or ArrayIndexOutOfBoundsException here.
      Object[] requestAndChannelArray = (Object[]) o;
      ServletRequest sr = super.init(requestAndChannelArray[1], source, appName, requestReflector, responseReflector);
      // The cast requires the Netty v4 reflector, because the channel and address helpers used
      // below are reached through this type.
      NettyV4HttpRequestReflector nettyV4HttpRequestReflector = (NettyV4HttpRequestReflector) requestReflector;
      Object channel = nettyV4HttpRequestReflector.getChannel(requestAndChannelArray[0]);
      if (channel != null) {
         setHostPortInfo(channel, nettyV4HttpRequestReflector);
      } else {
         // Without a channel the address fields stay null, and the int getters for local and remote
         // port report -1.
         logger.debug("Unable to set localAddress and remoteAddress info objects.");
      }
      return sr;
   }

   @Override
   public String getUrl() {
      StringBuilder url = new StringBuilder();
      String scheme = requestReflector.getScheme(requestObject);
      String host = getHost();
      int port = getPort();
      String uri = getUri();
      url.append(scheme).append("://").append(host);
      if ((scheme.equals("http") && (port != NettyV4Constants.DEFAULT_HTTP_PORT)) ||
            ((scheme.equals("https") && (port != NettyV4Constants.DEFAULT_HTTPS_PORT)))) {
         url.append(':').append(port);
      }
      url.append(uri);
      return url.toString();
   }

   @Override
   public String getHost() {
      // The host is the local socket address of the channel, not a Host header, so it reports
      // where the request arrived.
      return getLocalAddr();
   }

   @Override
   public int getPort() {
      return getLocalPort();
   }

   @Override
   public String getLocalAddr() {
      return localAddr;
   }

   @Override
   public int getLocalPort() {
      return localPort != null ? localPort : -1;
   }

   @Override
   public String getRemoteAddr() {
      return remoteAddr;
   }

   @Override
   public int getRemotePort() {
      return remotePort != null ? remotePort : -1;
   }

   @Override
   public String getContextPath() {
      return getUri();
   }

   @Override
   public void reset() {
      localAddr = null;
      localPort = null;
      remoteAddr = null;
      remotePort = null;
      super.reset();
   }

   /**
    * When reflection fails on a live channel the address becomes "" and the port -1, unlike the
    * null address left when no channel was found.
    */
   private void setHostPortInfo(Object channel, NettyV4HttpRequestReflector nettyV4HttpRequestReflector) {
      Object localAddrInfo;
      localAddrInfo = nettyV4HttpRequestReflector.getLocalAddressInfo(channel);
      this.localAddr = nettyV4HttpRequestReflector.getHostInfo(localAddrInfo, NettyV4Constants.GET_HOST_ADDRESS_GETTER_CHAIN);
      this.localPort = nettyV4HttpRequestReflector.getPortInfo(localAddrInfo);
      Object remoteAddrInfo;
      remoteAddrInfo = nettyV4HttpRequestReflector.getRemoteAddressInfo(channel);
      this.remoteAddr = nettyV4HttpRequestReflector.getHostInfo(remoteAddrInfo, NettyV4Constants.GET_HOST_ADDRESS_GETTER_CHAIN);
      this.remotePort = nettyV4HttpRequestReflector.getPortInfo(remoteAddrInfo);
   }

   @Override
   public String[] getParameterValues(String paramName) {
      return getParameterValuesFromQueryString(paramName);
   }

   @Override
   public String getQueryString() {
      // Example: "/search?q=x&p=2" gives "q=x&p=2", "/search" gives null and "/search?" gives an
      // empty string. When the reflector cannot read the URI it returns "", which also ends in
      // null here.
      String uriWithQueryParams = requestReflector.getURI(requestObject);
      int queryIndex;
      if (StringOperations.isNotEmpty(uriWithQueryParams) &&
            (queryIndex = uriWithQueryParams.indexOf('?')) != -1) {
         return uriWithQueryParams.substring(queryIndex + 1);
      }
      logger.debug("Returning null as either uri is null or query string does not exist in the uri.");
      return null;
   }
}
