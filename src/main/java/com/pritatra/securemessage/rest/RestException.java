/*
 * An IOException that also carries an integer status, which getMessage puts in front of the
 * message.
 */
package com.pritatra.securemessage.rest;

import java.io.IOException;

public class RestException extends IOException
{
	private final int status;

	public RestException(int status)
	{
		this.status = status;
	}

	public RestException(int status, String message)
	{
		super(message);
		this.status = status;
	}

	public RestException(int status, String message, Throwable cause)
	{
		super(message, cause);
		this.status = status;
	}

	public RestException(int status, Throwable cause)
	{
		super(cause);
		this.status = status;
	}

	@Override
	public String getMessage()
	{
		// With status 3 and no message this gives "[3] null"; the cause-only constructor takes the
		// cause's toString as its message.
		return "[" + status + "] " + super.getMessage();
	}

	public int getStatus()
	{
		return status;
	}
}
