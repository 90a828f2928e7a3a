package com.smaato.soma;

/**
 * Stand-in for the ad service's failure to fetch a banner, with its reason.
 */
public class SynchronizationException extends Exception
{
	public static final int REASON_IO = 1;
	public static final int REASON_ACCESS_NOT_ALLOWED_BY_USER = 2;

	private final int reason;

	public SynchronizationException(final int r)
	{
		reason = r;
	}

	public int getReason()
	{
		return reason;
	}
}
