/*
 * Reply body for Jackson: unknown JSON properties are ignored, and a null response is omitted.
 */
package com.cisco.argento.events.process;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class EventResponse {

	public String response;
	public boolean is_error;


}
