/*
 * Holds the token fields Jackson binds from the auth service's JSON reply.
 */
package com.cisco.argento.transport;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The auth service's token answer (an OAuth2 password or refresh_token grant response).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AuthServiceResponse {
	@JsonProperty String access_token;
	@JsonProperty String token_type;
	@JsonProperty String refresh_token;
	/**
	 * Lifetime in seconds per OAuth2; 0 when the reply omits it.
	 */
	@JsonProperty long expires_in;

	@Override
	public String toString() {
		// Reports only whether tokens exist, so printing this object shows no token values.
		return "AuthServiceResponse [token_type=" + token_type + ", expires_in=" + expires_in
				+ ", has access token=" + (access_token != null) + ", has refresh token=" + (refresh_token != null) + "]";
	}
}
