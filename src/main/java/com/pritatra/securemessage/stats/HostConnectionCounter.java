package com.pritatra.securemessage.stats;

// Counts connection successes/failures for a host
public final class HostConnectionCounter
{
	public int failureCount;
	public String host;
	public int successCount;
	
	public HostConnectionCounter(String host)
	{
		this.host = host;
		failureCount = 0;
		successCount = 0;
	}
	
}
