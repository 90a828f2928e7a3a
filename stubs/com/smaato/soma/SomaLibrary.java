package com.smaato.soma;

/**
 * Stand-in for the ad service's client library: there is no ad server here, so every request is
 * answered with a blank banner.
 */
public class SomaLibrary
{
	public BannerItem getBanner(final long adSpace) throws SynchronizationException
	{
		return new BannerItem();
	}

	/**
	 * The real library opens the advertiser's page; the stand-in only reports it.
	 */
	public void handleBannerAction(final BannerItem banner)
	{
		System.out.println("Banner action: " + banner.getCommand().getLabel());
	}
}
