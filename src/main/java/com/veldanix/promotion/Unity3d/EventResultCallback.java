/*
 * Callback contract that delivers promotion events to the Unity side as a single string.
 * NativeData is the payload shape whose fields Gson maps to the JSON keys in its annotations, so a
 * receiver can parse that string back into fields.
 */
package com.veldanix.promotion.Unity3d;

import com.google.gson.annotations.SerializedName;

public interface EventResultCallback
{
    /**
     * Every field is a string, including the date, so the receiver does any type conversion.
     */
    class NativeData
    {
        @SerializedName("EventType")
        public String EventType;

        @SerializedName("AdidValue")
        public String AdidValue;

        @SerializedName("SourceValue")
        public String SourceValue;

        @SerializedName("DestinationValue")
        public String DestinationValue;

        @SerializedName("ImageValue")
        public String ImageValue;

        @SerializedName("DateValue")
        public String DateValue;

        @SerializedName("DestinationStoreId")
        public String DestinationStoreId;

        /**
         * The JSON key is "Campaign", not the Java field name, so the receiving side must read
         * that key.
         */
        @SerializedName("Campaign")
        public String CampaignName;

        @SerializedName("AfAd")
        public String AfAd;

        public NativeData(String eventType, String adidValue, String sourceValue, String destinationValue, String imageValue, String dateValue, String destinationStoreId, String campaignName, String afAd)
        {
            this.EventType = eventType;
            this.AdidValue = adidValue;
            this.SourceValue = sourceValue;
            this.DestinationValue = destinationValue;
            this.ImageValue = imageValue;
            this.DateValue = dateValue;
            this.DestinationStoreId = destinationStoreId;
            this.CampaignName = campaignName;
            this.AfAd = afAd;
        }
    }

    /**
     * Receives one event payload as a string.
     */
    void OnResult(String data);
}
