/*
 * Parses a location cookie whose fields are separated by "|" into location and browser fields, and
 * reports whether the last parse succeeded. Only a value with exactly nine fields fills the fields
 * and sets valid.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.string.StringRegexOperations;

public class EndUserInformation
{
	private boolean valid = false;
	private String locationCookie;

	protected String country;
	protected String region;
	private String countryAndRegion;
	private String city;
	private String latitude;
	private String longitude;
	private String zip;
	private String browserName;
	private String browserVersion;
	private String platform;

	/**
	 * Clears the stored cookie, the cached country-and-region and the valid flag; the parsed
	 * fields keep their earlier values.
	 */
	public void reset()
	{
		locationCookie = null;
		countryAndRegion = null;
		valid = false;
	}

	/**
	 * The raw value is stored before the empty check, so an empty cookie returns with valid
	 * unchanged. The pattern escapes the pipe so it splits on the literal character. Any count
	 * other than nine leaves the fields and valid as they were.
	 */
	public void setLocationCookie(String cookieValue)
	{
		locationCookie = cookieValue;
		if (StringOperations.isEmpty(locationCookie))
		{
			return;
		}
		String[] split = StringRegexOperations.split(locationCookie, "\\|");

		if (split.length == 9)
		{
			country = split[0];
			region = split[1];
			city = split[2];
			latitude = split[3];
			longitude = split[4];
			zip = split[5];
			browserName = split[6];
			browserVersion = split[7];
			platform = split[8];
			valid = true;
		}
	}

	public boolean isValid()
	{
		return valid;
	}

	/**
	 * The value is computed once and cached until reset. It is the cookie prefix that covers
	 * country, one separator and region: with country "US" and region "CA" the length is 2 + 2 + 1
	 * = 5, giving "US|CA". It relies on a cookie and country having been set before.
	 */
	public String getCountryAndRegion()
	{
		if (countryAndRegion == null)
		{
			countryAndRegion = locationCookie.substring(0, country.length() + region.length() + 1);
		}
		return countryAndRegion;
	}

	public String getCountry()
	{
		return country;
	}

	public String getRegion()
	{
		return region;
	}

	public String getCity()
	{
		return city;
	}

	public String getLatitude()
	{
		return latitude;
	}

	public String getLongitude()
	{
		return longitude;
	}

	public String getZip()
	{
		return zip;
	}

	public String getBrowserName()
	{
		return browserName;
	}

	public String getBrowserVersion()
	{
		return browserVersion;
	}

	public String getPlatform()
	{
		return platform;
	}
}
