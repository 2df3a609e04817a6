/*
 * Holds one waterfall entry as Gson fills it from the JSON keys named in the annotations. Also
 * holds the type codes and the callback that reports a load's outcome.
 */
package com.veldanix.promotion;

import com.google.gson.annotations.SerializedName;

/**
 * One promotion of the waterfall, as Gson reads it from the service's JSON array.
 */
public class Promotion {

    public enum PromotionType {
        PROMOTION_TYPE_IMAGE(0),
        PROMOTION_TYPE_VIDEO(1);

        private final int value;

        PromotionType(int value) {
            this.value = value;
        }

        public int GetValue() {
            return value;
        }

        /**
         * Null for a value that is neither type.
         */
        public static PromotionType FromInt(int value) {
            for (PromotionType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return null;
        }
    }

    public interface PromotionLoadCallback {
        enum PromotionLoadError {
            ALREADY_IN_PROGRESS,
            UNDEFINED_ERROR
        }

        /**
         * hasVideo is true when the loaded entry's type is the video code 1.
         */
        void OnPromotionLoaded(boolean hasVideo);

        void OnPromotionFailedToLoad(PromotionLoadError error);
    }

    /**
     * An int rather than PromotionType: 0 is image and 1 is video. A missing key leaves 0, and
     * PromotionInterstitial skips any other code.
     */
    @SerializedName("type")
    public int Type;

    @SerializedName("packageName")
    public String PackageName;

    @SerializedName("campaignName")
    public String CampaignName;

    @SerializedName("imageUrl")
    public String ImageUrl;

    @SerializedName("videoUrl")
    public String VideoUrl;

    @SerializedName("headerImageUrl")
    public String HeaderImageUrl;

    @SerializedName("logoImageUrl")
    public String LogoImageUrl;

    @SerializedName("playImageUrl")
    public String PlayImageUrl;
}
