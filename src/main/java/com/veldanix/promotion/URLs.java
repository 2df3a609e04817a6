/*
 * Holds the waterfall request URLs for square and interstitial campaigns; each ends with an empty
 * bundleId parameter awaiting a value.
 */
package com.veldanix.promotion;

public class URLs {
	public static final String CAMPAIGN_LINK_SQUARE = "https://api.crosspromo.example/crosspromo/GetWaterfall?os=android&waterfallType=square&deviceType=phone&bundleId=";
	public static final String CAMPAIGN_LINK_INTERSTITIAL = "https://api.crosspromo.example/CrossPromo/GetWaterfall?os=android&waterfallType=interstitial&deviceType=phone&bundleId=";
}
