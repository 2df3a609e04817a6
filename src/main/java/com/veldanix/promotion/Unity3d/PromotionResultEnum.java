package com.veldanix.promotion.Unity3d;

/**
 * The results ShowPromotion passes to Unity; GetValue() is the int the game receives.
 */
public enum PromotionResultEnum
{
    PROMOTION_LOADED(0),
    PROMOTION_LOADED_WITH_VIDEO(1),
    PROMOTION_FAILED_ALREADY_IN_PROGRESS(2),
    PROMOTION_FAILED_UNDEFINED_ERROR(3),
    __PROMOTION_GDPR_ACCEPTED(4),
    __PROMOTION_GDPR_REFUSED(5);

    private final int value;

    PromotionResultEnum(int value)
    {
        this.value = value;
    }

    public int GetValue()
    {
        return value;
    }
}
