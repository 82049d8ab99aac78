/*
 * Pairs a signature string with a byte array; the constructor and setters store the references
 * they are given.
 */
package com.pritatra.securemessage.rest;

public class RestBinaryResponse
{
	private String mSignature;
	private byte[] mData;

	public RestBinaryResponse()
	{
	}

	public RestBinaryResponse(String signature, byte[] data)
	{
		mSignature = signature;
		mData = data;
	}

	public byte[] getData()
	{
		return mData;
	}

	public String getSignature()
	{
		return mSignature;
	}

	public void setData(byte[] mData)
	{
		this.mData = mData;
	}

	public void setSignature(String mSignature)
	{
		this.mSignature = mSignature;
	}

	@Override
	public String toString()
	{
		// Prints the array's length rather than its bytes, and 0 when it is null.
		return "RestBinaryResponse{" +
				"mSignature='" + mSignature + '\'' +
				", mData=" + ((mData == null) ? 0 : mData.length) +
				'}';
	}
}
