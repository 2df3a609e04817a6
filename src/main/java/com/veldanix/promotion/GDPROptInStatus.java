/*
 * Maps each consent status to a fixed int, which GdprHelper saves in preferences and Unity
 * receives, and maps the int back.
 */
package com.veldanix.promotion;

/**
 * The saved consent status; GetValue() is the int Unity receives.
 */
public enum GDPROptInStatus {
    GDPR_FIRST_LAUNCH(0),
    GDPR_ACCEPTED(1),
    GDPR_REFUSED(2),
    GDPR_NOT_GDPR_COUNTRY(3);

    private final int value;

    GDPROptInStatus(int value) {
        this.value = value;
    }

    public int GetValue() {
        return value;
    }

    public static GDPROptInStatus FromValue(int value) {
        for (GDPROptInStatus status : values()) {
            if (status.value == value) {
                return status;
            }
        }
        // Null when no constant has the int, for example 7.
        return null;
    }
}
