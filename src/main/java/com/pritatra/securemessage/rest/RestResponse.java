/*
 * Holds one RestResponseCode, which stays UNINITIALIZED until setCode replaces it.
 */
package com.pritatra.securemessage.rest;

public class RestResponse
{
	private RestResponseCode code;

	public RestResponse()
	{
		code = RestResponseCode.UNINITIALIZED;
	}

	public RestResponseCode getCode()
	{
		return this.code;
	}

	public void setCode(RestResponseCode code)
	{
		this.code = code;
	}

	@Override
	public String toString() {
		return "RestResponse [code=" + code + "]";
	}
}
