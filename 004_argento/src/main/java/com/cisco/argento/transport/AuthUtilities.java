/*
 * Obtains an access token from the auth service using OAuth 2 form posts, then keeps it current.
 * The first request sends the policy's username and password; once a token is held, later requests
 * send its refresh token instead. refreshToken is the entry point: it builds the login body on the
 * first call, then decides whether a request is due and passes the work to _refreshToken and
 * sendAuthService. These share authServiceResponse (null means no token) and the request and error
 * counters that drive the failure-mode back-off. They also share currentStatus, which forces a new
 * request after a failure or after clearAuthServiceToken.
 */
package com.cisco.argento.transport;

import com.cisco.argento.core.ArgentoPicoContainer;
import com.cisco.argento.management.AgentPolicy;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.Getter;

/*
 * Obtains and refreshes an access token from the Auth Service.
 */
public class AuthUtilities {
	private final MTAgentTenantAPI mtAgentTenantAPI;
	
    /**
     * Placeholder words in the post templates below; String.replace swaps each one for its real
     * value.
     */
    private static final String USERNAME_ARG = "USERNAME";
	private static final String PASSWORD_ARG = "PASSWORD";
	private static final String TOKEN_ARG = "TOKEN";
	
	/**
	 * Filled in only once per reset, by initPostParamsLogin, which stores the result in
	 * initialPostParams.
	 */
	private final String originalInitialPostParams 	= "password=PASSWORD&username=USERNAME&grant_type=password";
	private final String refreshPostParams			= "refresh_token=TOKEN&grant_type=refresh_token";
	/**
	 * Stays null until initPostParamsLogin runs; sendAuthService reads it for every request that
	 * is not a refresh.
	 */
	private String initialPostParams	= null;
	
	/**
	 * Latest parsed reply. Null means no usable token, which makes the next request a full login
	 * rather than a refresh.
	 */
	private AuthServiceResponse authServiceResponse;
	@Getter
	private boolean wasRefresh;
	/**
	 * Set false by a failed request and by clearAuthServiceToken; while it is false, refreshToken
	 * calls the service regardless of nextTokenRefresh.
	 */
	private final AtomicBoolean currentStatus = new AtomicBoolean(true);  // We start this assuming we will get it, indicates current status with auth service
	
	/**
	 * Subtracted from the token lifetime so the refresh happens before expiry: expires_in of 3600
	 * s schedules the next refresh 3,600,000 − 60,000 = 3,540,000 ms later.
	 */
	private static final long REFRESH_TIME_PADDING = 1 * 60 * 1000L; // 1 minutes in ms
	private static final long MINUTE_MS = 60 * 1000L;
	/**
	 * Replaces the error-scaled back-off when unit testing, so tests wait a fixed 3 s.
	 */
	public static final long UT_FAILURE_MODE_WAIT_TIME_MS = 3 * 1000L;
	
	// Stats
	@Getter
	private long requests;
	/**
	 * Counts the requests that posted a refresh token; refreshErrors counts the failures among
	 * them.
	 */
	private long refreshRequests;
	@Getter
	private long errors;
	private long refreshErrors;
	/**
	 * Keeps the most recent error text even after the service recovers; only getStats shows it.
	 */
	private String lastError;
	/**
	 * Epoch ms before which refreshToken sends no request while currentStatus is true. It starts
	 * at zero, so the first call always sends.
	 */
	private long nextTokenRefresh;
	/**
	 * Epoch ms at which the current failure-mode wait ends; set by setFailureModeWaitDuration.
	 */
	private long nextTokenRefreshInFailureMode;
	/**
	 * Counts the refreshToken calls turned away without a request while a failure-mode wait was
	 * running.
	 */
	@Getter
	private long failureModeFailures;
	/**
	 * Set once errors reach the policy's failure-mode count. Cleared when a query succeeds after a
	 * failure, or by resetForUT.
	 */
	@Getter 
	private boolean inFailureMode;
	/**
	 * Once any reply has parsed, refreshToken no longer checks failure mode, whatever the error
	 * count.
	 */
	@Getter
	private boolean hadSuccess;
	/**
	 * Passed to sendAuthService as makeCallForUT on every scheduled refresh.
	 */
	private boolean forceNetworkForUT;
	
	static final String AUTH_SERVICE_PURPOSE = "Authentication";
	
	public AuthUtilities(MTAgentTenantAPI mtAgentTenantAPI) {
		this.mtAgentTenantAPI = mtAgentTenantAPI;
	}
	
	/**
	 * Returns whether a token is held after the call. The first call may throw
	 * IllegalArgumentException if the policy lacks credentials. Later calls with no success so far
	 * can return false without any request while a failure-mode wait lasts.
	 */
	public boolean refreshToken() {
		long currentStamp = System.currentTimeMillis();
		// requests is only raised inside sendAuthService, and the first call always sends, so this
		// branch runs once after each reset.
		if (requests == 0) { initPostParamsLogin(); } // true, as long as we have login info, we are "OK"
		else if (!hadSuccess && isFailureModeFailure(currentStamp)) { return false; }
		if (currentStamp >= nextTokenRefresh || !(currentStatus.get())) {
			_refreshToken();
			currentStatus.set((authServiceResponse != null));
			// With no token the delta is zero, so the next call is due at once.
			nextTokenRefresh = getNextUpdateAllowed();
		}
		return (authServiceResponse != null);
	}
	
	/**
	 * Production example: 5 errors and a policy factor of 2 give a wait of 5 × 60,000 × 2 =
	 * 600,000 ms.
	 */
	private void setFailureModeWaitDuration(long currentStamp) {
		if (mtAgentTenantAPI.isUnitTesting()) { nextTokenRefreshInFailureMode = currentStamp + UT_FAILURE_MODE_WAIT_TIME_MS; }
		else {
			// For production, back off in proportion to the error count...
			nextTokenRefreshInFailureMode = currentStamp + (errors * MINUTE_MS * AgentPolicy.getPolicy().getAuthServiceFailureModeFactor());
		}
	}
	
	/**
	 * A true result means skip this attempt. The first call that finds errors at the policy count
	 * logs a warning and starts a wait. Calls during the wait are counted and refused. The first
	 * call after the wait goes through and starts a new wait, longer because errors has grown.
	 */
	private boolean isFailureModeFailure(long currentStamp) {
		if (errors >= AgentPolicy.getPolicy().getAuthServiceFailureModeCount()) {
			// We are in failure mode...
			if (!inFailureMode) {
				mtAgentTenantAPI.logWarning("We have now entered failure mode with the Auth Service...");
				setFailureModeWaitDuration(currentStamp);
			}
			inFailureMode = true;
			if (currentStamp < nextTokenRefreshInFailureMode) {
				failureModeFailures++;
				return true;
			}
			setFailureModeWaitDuration(currentStamp);
		}
		return false;
	}
    
    /**
     * Checks both credentials before building anything, so a missing value leaves
     * initialPostParams unchanged.
     */
    public void initPostParamsLogin() {
    	if (AgentPolicy.getPolicy().getAuthServiceUser() == null) { throw new IllegalArgumentException("The Auth Service username is null..."); }
    	if (AgentPolicy.getPolicy().getAuthServicePassword() == null) { throw new IllegalArgumentException("The Auth Service password is null..."); }
    	initPostParamsLogin(AgentPolicy.getPolicy().getAuthServiceUser(), AgentPolicy.getPolicy().getAuthServicePassword());
    }
    
    private void initPostParamsLogin(String name, String password) {
		// Values are form-encoded before substitution so that characters such as & or = in a
		// password keep their place in the body.
		initialPostParams = originalInitialPostParams.replace(USERNAME_ARG, formEncode(name)).replace(PASSWORD_ARG, formEncode(password));
    }

    /**
     * URLEncoder turns spaces into + and percent-escapes reserved characters. Java requires UTF-8
     * support, so the catch is not expected to run.
     */
    private static String formEncode(String value) {
		try { return URLEncoder.encode(value, "UTF-8"); }
		catch (UnsupportedEncodingException e) { throw new IllegalStateException(e); }
    }
	
    /**
     * Example: expires_in 600 gives 600,000 − 60,000 = 540,000 ms from now. With no reply, or
     * expires_in under 60, the result is due immediately.
     */
    private long getNextUpdateAllowed() {
        long nextTokenRefreshDelta = 0L;
        if (authServiceResponse != null) {
            nextTokenRefreshDelta = (1000L * authServiceResponse.expires_in) - REFRESH_TIME_PADDING;
        }
        return System.currentTimeMillis() + nextTokenRefreshDelta;
    }
	
	/**
	 * Sends one request and logs the outcome. currentStatus still holds the previous result here,
	 * because refreshToken updates it only after this returns. So an error is logged only when a
	 * working service starts failing, and recovery only when it comes back.
	 */
	private void _refreshToken()
	{
		StringBuilder errorBuffer = new StringBuilder();
		authServiceResponse = sendAuthService(errorBuffer, forceNetworkForUT);
		
        if (requests == 1L)
        {
            // If this is the first time through,
            // provide a rudimentary indication about the success or failure of the refresh...
            if (authServiceResponse == null)
            {
            	mtAgentTenantAPI.log("Initial Auth Service Response, error: " + errorBuffer);
            }
            else
            {
            	// The token is masked unless detailed logging is allowed.
            	mtAgentTenantAPI.log("Initial Auth Service Response, have a valid token: " + (mtAgentTenantAPI.isAllowDetailedLogging() ? getCurrentAccessToken() : mtAgentTenantAPI.getMaskReplacement(getCurrentAccessToken())));
            }
        }
        if (errorBuffer.length() > 0)
        {
        	lastError = errorBuffer.toString();
            if (currentStatus.get())
            {
            	mtAgentTenantAPI.logError("Error with the Auth Service query: " + errorBuffer);
            }
        }
        else
        {
            if(!currentStatus.get())
            {
                if (isInFailureMode()) { inFailureMode = false; }
            	mtAgentTenantAPI.log("Auth Service query is now working...");
            }
        }
	}
	
	/**
	 * Passes false, so a unit-test auth stub may answer instead of the network.
	 */
	public AuthServiceResponse sendAuthService(StringBuilder errorBuffer)
	{
		return sendAuthService(errorBuffer, false);
	}

	/**
	 * Returns the parsed reply, or null on failure; errorBuffer is cleared first and then holds
	 * the network or parse error. Only network errors raise the error counters. A parse failure
	 * leaves authServiceResponse untouched here.
	 */
	public AuthServiceResponse sendAuthService(StringBuilder errorBuffer, boolean makeCallForUT)
	{
		errorBuffer.setLength(0);
		
		byte[] response = null;
		byte[] request = null;
		requests++;
		// Whether a token is already held picks the grant: refresh token if one is held,
		// credentials otherwise.
		wasRefresh = (authServiceResponse != null);
		
 
		if (wasRefresh)
		{
			// We have a current, valid response for the AuthService...  Get it...
			refreshRequests++;
			request = refreshPostParams.replace(TOKEN_ARG, authServiceResponse.refresh_token).getBytes();
		}
		else
		{
			// initPostParamsLogin must have run before a login request is sent.
			request = initialPostParams.getBytes();
		}
		// A non-empty errorBuffer after this call is treated as failure.
		response = ArgentoPicoContainer.getInstance(NetworkUtilities.class).genericHTTPRequest(
				true,
				makeCallForUT,	// Should we force the network call or can it be the UT auth stub...
				AgentPolicy.getPolicy().getAuthServiceURL(), 
				AUTH_SERVICE_PURPOSE,
				"POST", 
				"application/x-www-form-urlencoded; charset=utf-8",
				request, 
				errorBuffer);

		if (errorBuffer.length() > 0)
		{
			errors++;
			if (wasRefresh) { refreshErrors++; }
			return(null);
		}
		
		AuthServiceResponse thisResponse = null;
		try
		{
	        ObjectMapper objectMapper = new ObjectMapper();

			// Jackson matches the JSON field names to the @JsonProperty fields of the nested
			// class.
			thisResponse = objectMapper.readValue(new String(response), AuthServiceResponse.class);

			authServiceResponse = thisResponse;  // Assuming no problems, save the last response
			hadSuccess = true;
		}
		catch (Exception e)
		{
			errorBuffer.append(e.toString());
		}
		
		return(thisResponse);
	}
	
	/**
	 * The next refreshToken call then sends a full login at once, whatever the scheduled refresh
	 * time.
	 */
	public void clearAuthServiceToken() {
		authServiceResponse = null;
		currentStatus.set(false);
	}
	
	public boolean wasRefresh() { return wasRefresh; }
	
	public void setForceNetworkForUT(boolean forceNetworkForUT) { this.forceNetworkForUT = forceNetworkForUT; }
	/**
	 * Returns the counters and flags to the start state so the next refreshToken rebuilds the
	 * login body. nextTokenRefresh, lastError, failureModeFailures and wasRefresh keep their
	 * values.
	 */
	public void resetForUT() {
	    currentStatus.set(false); clearAuthServiceToken(); 
	    requests = 0L; 
	    errors = 0L; 
	    refreshRequests = 0L; 
	    refreshErrors = 0L;
	    inFailureMode = false;
	    hadSuccess = false;
	    nextTokenRefreshInFailureMode = 0L;
	}
	
	/**
	 * Builds an HTML fragment with each entry prefixed by <br>. The times come from epoch-ms
	 * fields, so an unset time shows as the epoch start.
	 */
	public String getStats() {
		StringBuilder sbuf = new StringBuilder();
		sbuf.append("<br>Enabled: " 		+ AgentPolicy.getPolicy().isManagementServerIsAuthService());
		sbuf.append("<br>Service URL: " 		+ AgentPolicy.getPolicy().getAuthServiceURL());
		sbuf.append("<br>Current Token: " 	+ getCurrentAccessToken());
		sbuf.append("<br>Next Update: " 		+ new Date(nextTokenRefresh).toString());
		sbuf.append("<br>Requests: " 		+ requests);
		sbuf.append("<br>Refresh Requests: " + refreshRequests);
		sbuf.append("<br>Errors: " 			+ errors);
		sbuf.append("<br>Refresh Errors: " 	+ refreshErrors);
		sbuf.append("<br>Last Errors: " 		+ lastError);
		sbuf.append("<br>In Failure Mode: " + inFailureMode);
		sbuf.append("<br>Failure Mode Errors: " 	+ failureModeFailures);
		sbuf.append("<br>Failure Mode Wait Time: " + new Date(nextTokenRefreshInFailureMode).toString());
		return sbuf.toString();
	}
	
	/**
	 * Null when no token is held.
	 */
	String getCurrentAccessToken() { return (authServiceResponse != null ? authServiceResponse.access_token : null); }
	
	public String showStatus() { return (isWorking() ? "Have Valid Token" : "Is Broken"); }
	
	/**
	 * Reflects the last request outcome or clear; it does not check token expiry.
	 */
	public boolean isWorking() { return(currentStatus.get()); }
	
    /**
     * expires_in is in seconds, as getNextUpdateAllowed multiplies it by 1000.
     */
    public static class AuthServiceResponse {
		@JsonProperty String 	access_token;
		@JsonProperty String 	token_type;
		@JsonProperty String 	refresh_token;
		@JsonProperty long 		expires_in;
    }
}
