package com.pritatra.securemessage.rest;

/**
 * A RestResponse that also carries the parsed "payload" of a successful call.
 */
public class RestPayloadResponse<T> extends RestResponse
{
	private T payload;

	public RestPayloadResponse()
	{
		super();
	}

	public T getPayload()
	{
		return this.payload;
	}

	public void setPayload(T payload)
	{
		this.payload = payload;
	}

	@Override
	public String toString() {
		return "RestPayloadResponse [code=" + getCode() + ", payload=" + payload + "]";
	}
}
