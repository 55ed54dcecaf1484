/*
 * Gets and keeps an access token from an Auth Service by posting form-encoded password-grant or
 * refresh-token requests, then caches the parsed response and when it should be renewed.
 * verifyOrGetAValidToken is the entry point. On its first call it builds the login body from
 * AgentPolicy credentials, and after that it asks for a token whenever the cached renewal time has
 * passed or the token has been marked bad. sendAuthServiceRequestForToken sends a refresh request
 * when a response is cached and the login body otherwise, and it counts requests and errors. Until
 * the first success, repeated errors switch on a failure mode that skips the network for a wait
 * period that grows with the error count.
 */
package com.cisco.argento.transport;

import com.cisco.argento.core.ArgentoPicoContainer;
import com.cisco.argento.management.AgentPolicy;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.Getter;

public class AuthUtilities
{
   private final MTAgentTenantAPI mtAgentTenantAPI;
   
   private static final String USERNAME_ARG = "USERNAME";
   private static final String PASSWORD_ARG = "PASSWORD";
   private static final String TOKEN_ARG = "TOKEN";

   /**
    * The USERNAME and PASSWORD placeholders are replaced once by initPostParamsLogin, and TOKEN is
    * replaced on each refresh, always with form-encoded values.
    */
   private final String originalInitialPostParams = "password=PASSWORD&username=USERNAME&grant_type=password";
   private final String refreshPostParams = "refresh_token=TOKEN&grant_type=refresh_token";

   /**
    * Stays null until initPostParamsLogin runs, and every non-refresh request sends it as the
    * body.
    */
   String initialPostParams = null;

   /**
    * Holds the last parsed response. Null means there is no token, which also makes the next
    * request a password grant instead of a refresh.
    */
   private AuthServiceResponse currentAuthServiceResponse;

   @Getter
   private boolean wasRefresh;
   
   /**
    * Starts true so the first error is logged. A failed fetch or a clear sets it false, and then
    * the next verify fetches again whatever the expiry says.
    */
   private final AtomicBoolean currentTokenStatus = new AtomicBoolean(true);

   private boolean isEnabledOrDisabledForTesting = true;

   private static final long REFRESH_TIME_PADDING = 120000; // 2 minutes
   
   private static final long MINUTE_MS = 60000;

   public static final long UT_FAILURE_MODE_WAIT_TIME_MS = 3000; // 3 seconds

   @Getter
   private long requests = 0;
   private long refreshRequests = 0;
   @Getter
   private long errors = 0;
   private long refreshErrors = 0;

   @Getter
   private String lastError;

   /**
    * Zero at start, so the first verify always fetches.
    */
   private long tokenExpirationTime = 0;
   
   private long tokenExpirationTimeInFailureMode = 0;

   @Getter
   private long failureModeFailures = 0;
   
   @Getter
   private boolean inFailureMode;
   
   @Getter
   private boolean hadSuccess;
   
   private boolean forceNetworkForUT;

   static final String AUTH_SERVICE_PURPOSE = "Authentication";

   public AuthUtilities(MTAgentTenantAPI mtAgentTenantAPI)
   {
      this.mtAgentTenantAPI = mtAgentTenantAPI;
   }
   
   /**
    * Makes sure this tenant has a valid auth service token, requesting a new one when the current
    * token has expired or is bad.
    * @return true if a valid token is available
    */
   public boolean verifyOrGetAValidToken()
   {
      long currentStamp = System.currentTimeMillis();

      // requests counts every attempt, so zero means the first call. Building the body throws if
      // the policy has no username or password.
      if (requests == 0) {
         initPostParamsLogin();         
      } else if (!hadSuccess) {  // failure mode only applies until the first successful request
         if (isFailureModeFailure(currentStamp)) {
            return false;
         }
      }

      // The token is renewed once the time passes the padded expiry or the status flag is false.
      if ((currentStamp >= tokenExpirationTime) || !currentTokenStatus.get()) {
         _getValidTokenForExpiredOrBadToken();
         currentTokenStatus.set(currentAuthServiceResponse != null);
         // With no response the delta is 0, so the expiry becomes now and the next call tries
         // again at once, unless failure mode blocks it.
         tokenExpirationTime = calculateTokenExpiration();
      }

      return currentAuthServiceResponse != null;
   }

   private void setFailureModeWaitDuration(long currentStamp)
   {
      if (mtAgentTenantAPI.isUnitTesting()) {
         tokenExpirationTimeInFailureMode = currentStamp + UT_FAILURE_MODE_WAIT_TIME_MS;
      } else {
         // The wait grows with the total error count: 5 errors with a policy factor of 2 gives 5 *
         // 60000 * 2 = 600000 ms, which is ten minutes.
         tokenExpirationTimeInFailureMode = currentStamp + (errors * MINUTE_MS * AgentPolicy.getPolicy().getAuthServiceFailureModeFactor());
      }
   }

   //
   // Test hook: when disabled, the token is cleared and every Auth Service request reports a test error.
   //
   public String setEnabledForTest(boolean isEnabledOrDisabledForTesting)
   {
      this.isEnabledOrDisabledForTesting = isEnabledOrDisabledForTesting;
      
      // Disabling drops the cached token, so later requests go out as password grants and fail
      // with the test error.
      if (!isEnabledOrDisabledForTesting) {
         clearAuthServiceToken();         
      }
      else {
         // Re-enabling with no token fetches one right away, building the login body first if it
         // was never built.
         if (currentAuthServiceResponse == null) {
            if (initialPostParams == null) {
               initPostParamsLogin();
            }
            _getValidTokenForExpiredOrBadToken();
         }
      }
      
      return "Auth Service Testing now setting the service to " + isEnabledOrDisabledForTesting;
   }
      
   private boolean isFailureModeFailure(long currentStamp)
   {
      // errors counts every failed request since the last reset, refresh failures included, and is
      // compared with the policy threshold.
      if (errors >= AgentPolicy.getPolicy().getAuthServiceFailureModeCount()) {
         // The first wait deadline is set only when failure mode is entered.
         if (!inFailureMode) {
            mtAgentTenantAPI.logWarning("We have now entered failure mode with the Auth Service...");
            setFailureModeWaitDuration(currentStamp);
         }
         inFailureMode = true;
         // Before the deadline each call is a counted fake failure. Once the deadline passes, a
         // new deadline is set from the current error count and this call goes on to the network.
         if (currentStamp < tokenExpirationTimeInFailureMode) {
            ++failureModeFailures; // count of fake failures when we are avoiding the Auth Service
            return true;
         } else {
            setFailureModeWaitDuration(currentStamp);
         }
      }

      return false;
   }
   
   public void initPostParamsLogin()
   {
      if (AgentPolicy.getPolicy().getAuthServiceUser() == null) {
         throw new IllegalArgumentException("The Auth Service username is null...");
      }
      if (AgentPolicy.getPolicy().getAuthServicePassword() == null) {
         throw new IllegalArgumentException("The Auth Service password is null...");
      }
      
      initPostParamsLogin(AgentPolicy.getPolicy().getAuthServiceUser(), AgentPolicy.getPolicy().getAuthServicePassword());      
   }
   
   private void initPostParamsLogin(String name, String password)
   {
      // Form-encoding keeps characters such as & or = in the credentials from breaking the
      // key=value body.
      initialPostParams = originalInitialPostParams.replace(USERNAME_ARG, formEncode(name)).replace(PASSWORD_ARG, formEncode(password));
   }

   // Encodes a value for use in the form-urlencoded request body
   private static String formEncode(String value)
   {
      try {
         return URLEncoder.encode(value, "UTF-8");
      }
      catch (UnsupportedEncodingException e) {
         // Every Java platform must support UTF-8, so this branch is not expected to run.
         return value;
      }
   }

   private long calculateTokenExpiration()
   {
      // expires_in is in seconds. For example, 3600 gives 3600000 - 120000 = 3480000 ms, so
      // renewal comes two minutes early.
      long tokenExpirationTimeDelta = ((currentAuthServiceResponse != null)) ? (currentAuthServiceResponse.expires_in*1000 - REFRESH_TIME_PADDING) : 0;
      
      return  System.currentTimeMillis() + tokenExpirationTimeDelta;
   }
   
   private void _getValidTokenForExpiredOrBadToken()
   {
      StringBuilder errorBuffer = new StringBuilder();
      currentAuthServiceResponse = sendAuthServiceRequestForToken(errorBuffer, forceNetworkForUT);
      
      // requests equals 1 only on the first attempt since construction or reset, so only that
      // outcome is logged. The token is masked unless detailed logging is allowed.
      if (requests == 1) {
         if (currentAuthServiceResponse == null) {
            mtAgentTenantAPI.log("Initial Auth Service Response, error: " + errorBuffer);
         } else {
            mtAgentTenantAPI.log("Initial Auth Service Response, have a valid token: " + (mtAgentTenantAPI.isAllowDetailedLogging() ? getCurrentAccessToken() : mtAgentTenantAPI.getMaskReplacement(getCurrentAccessToken())));
         }  
      }

      if (errorBuffer.length() > 0) {
         lastError = errorBuffer.toString();
         // The caller updates the status flag only after this method returns, so true here means
         // the previous fetch worked. Only the first failure in a run of failures is logged.
         if (currentTokenStatus.get()) { // only complain once...
            mtAgentTenantAPI.logError("Error with the Auth Service query: " + errorBuffer);
         }
      }
      else if (!currentTokenStatus.get()) {
         if (isInFailureMode()) {
            inFailureMode = false; // Need to exit failure mode, if needed
         }
         mtAgentTenantAPI.log("Auth Service query is now working...");
      }
   }

   public AuthServiceResponse sendAuthServiceRequestForToken(StringBuilder errorBuffer, boolean makeCallForUT)
   {
      // The buffer is cleared first because any text left in it is treated as an error.
      errorBuffer.setLength(0);

      byte[] response = null;
      byte[] request = null;

      ++requests;
      // A cached response means its refresh_token is used. Otherwise the login body built earlier
      // is sent.
      wasRefresh = currentAuthServiceResponse != null;

      if (wasRefresh) {
         ++refreshRequests;
         request = (refreshPostParams.replace(TOKEN_ARG, formEncode(currentAuthServiceResponse.refresh_token))).getBytes();
      } else {
         request = initialPostParams.getBytes();
      }

      // Failures from the HTTP call are reported by text appended to errorBuffer, not by an
      // exception.
      response = ArgentoPicoContainer.getInstance(NetworkUtilities.class).genericHTTPRequest(false, true, makeCallForUT, AgentPolicy.getPolicy().getAuthServiceURL(), AUTH_SERVICE_PURPOSE, "POST", "application/x-www-form-urlencoded; charset=utf-8", request, errorBuffer);

      // While testing has the service disabled, the real outcome is replaced by a fixed error.
      if (!isEnabledOrDisabledForTesting) {
         errorBuffer.setLength(0); // simulate an Auth Service failure while testing has it disabled
         errorBuffer.append("This is a Test Error to check Agent Response to Auth Service issues...");
      }
      
      if (errorBuffer.length() > 0) {
         // Returning null leaves currentAuthServiceResponse as it was, but the callers in this
         // class assign the null result to it.
         ++errors;
         if (wasRefresh) {
            ++refreshErrors;
         }
         return null;
      } else {
         AuthServiceResponse thisResponse = null;
         try {
            ObjectMapper objectMapper = new ObjectMapper();
            thisResponse = objectMapper.readValue(new String(response), AuthServiceResponse.class);
            currentAuthServiceResponse = thisResponse;
            hadSuccess = true;
         }
         catch (Exception e) {
            // A parse failure leaves a message in the buffer and returns null, but it does not
            // raise the error counts.
            errorBuffer.append(e.toString());
         }
         return thisResponse;
      }
   }
   
   public void clearAuthServiceToken()
   {
      // Marking the status bad makes the next verify fetch a new token with a password grant.
      currentAuthServiceResponse = null;
      currentTokenStatus.set(false);
   }
   
   public boolean wasRefresh()
   {
      return wasRefresh;
   }
   
   public void setForceNetworkForUT(boolean forceNetworkForUT)
   {
      this.forceNetworkForUT = forceNetworkForUT;
   }
   
   /**
    * Brings the counters and failure-mode state back to their first-call values.
    * failureModeFailures, lastError and tokenExpirationTime are kept.
    */
   public void resetForUT()
   {
      currentTokenStatus.set(false);
      clearAuthServiceToken();

      requests = 0;
      errors = 0;
      refreshRequests = 0;
      refreshErrors = 0;
      inFailureMode = false;
      hadSuccess = false;
      tokenExpirationTimeInFailureMode = 0;
   }

   /**
    * Builds an HTML fragment, one <br>-prefixed line per value.
    */
   public String getStats()
   {
      StringBuilder sbuf = new StringBuilder();

      sbuf.append("<br>Enabled: " + AgentPolicy.getPolicy().isManagementServerIsAuthService());
      sbuf.append("<br>Service URL: " + AgentPolicy.getPolicy().getAuthServiceURL());
      sbuf.append("<br>Current Token: " + getCurrentAccessToken());
      sbuf.append("<br>Refresh Token: " + getCurrentRefreshToken());
      sbuf.append("<br>Token Expiration: " + getTokenExpiration());
      // Shows the padded renewal time computed after the last fetch, not the raw expiry.
      sbuf.append("<br>Next Update: " + new Date(tokenExpirationTime).toString());
      sbuf.append("<br>Requests: " + requests);
      sbuf.append("<br>Refresh Requests: " + refreshRequests);
      sbuf.append("<br>Errors: " + errors);
      sbuf.append("<br>Refresh Errors: " + refreshErrors);
      sbuf.append("<br>Last Errors: " + lastError);
      sbuf.append("<br>In Failure Mode: " + inFailureMode);
      sbuf.append("<br>Failure Mode Errors: " + failureModeFailures);
      sbuf.append("<br>Failure Mode Wait Time: " + new Date(tokenExpirationTimeInFailureMode).toString());

      return sbuf.toString();
   }
   
   String getCurrentAccessToken()
   {
      return currentAuthServiceResponse != null ? currentAuthServiceResponse.access_token : null;
   }

   String getCurrentRefreshToken()
   {
      return currentAuthServiceResponse != null ? currentAuthServiceResponse.refresh_token : null;
   }

   long getTokenExpiration()
   {
      // Returns the raw expires_in in seconds, or 0 when there is no token.
      return currentAuthServiceResponse != null ? currentAuthServiceResponse.expires_in : 0;
   }
   
   public String showStatus()
   {
      return isWorking() ? "Have Valid Token" : "Is Broken";
   }

   public boolean isWorking()
   {
      // Reflects the result of the last fetch or clear, not whether the token has expired by now.
      return currentTokenStatus.get();
   }
}
