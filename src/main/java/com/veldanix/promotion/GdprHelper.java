package com.veldanix.promotion;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import com.veldanix.promotion.Unity3d.BoolResultCallback;

/**
 * GDPR consent for the activity last given to setActivity: the saved status, whether the device
 * is in a GDPR country (res/values/gdpr_countries.xml) and that country's age of digital consent.
 */
public class GdprHelper {

    private static final String PREFERENCES = "com.veldanix.promotion.gdpr";
    private static final String KEY_STATUS = "optin_status";

    private static GdprHelper instance;

    private Activity activity;
    // The activity that status and gdprAge were read for; for any other they are read again.
    private Activity loadedFor;
    private GDPROptInStatus status;
    // 0 outside a GDPR country.
    private int gdprAge;

    public static synchronized GdprHelper getInstance() {
        if (instance == null) {
            instance = new GdprHelper();
        }
        return instance;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Reads the saved status, and the consent age from the SIM's country, else the locale's.
     */
    public void getInitialData() {
        status = GDPROptInStatus.FromValue(preferences().getInt(KEY_STATUS, GDPROptInStatus.GDPR_FIRST_LAUNCH.GetValue()));

        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        String country = telephony != null ? telephony.getSimCountryIso() : null;
        if (country == null || country.isEmpty()) {
            country = activity.getResources().getConfiguration().locale.getCountry();
        }

        gdprAge = 0;
        for (String entry : activity.getResources().getStringArray(R.array.gdpr_countries)) {
            String[] countryAndAge = entry.split(":");
            if (countryAndAge[0].equalsIgnoreCase(country)) {
                gdprAge = Integer.parseInt(countryAndAge[1]);
            }
        }
        loadedFor = activity;
    }

    public GDPROptInStatus IsVeldanixGdprOptin() {
        loadOnce();
        return status;
    }

    public boolean IsFirstPopUpAvailable() {
        loadOnce();
        return gdprAge > 0;
    }

    public int ReturnGDPRAge() {
        loadOnce();
        return gdprAge;
    }

    public void SetNotGDPRCountry() {
        saveStatus(GDPROptInStatus.GDPR_NOT_GDPR_COUNTRY);
    }

    /**
     * Shows the consent dialog over the activity; the answer is saved, then passed to callback.
     */
    public void OpenUnityVeldanixGdprWindow(final BoolResultCallback callback) {
        final Activity owner = activity;
        owner.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        boolean accepted = which == DialogInterface.BUTTON_POSITIVE;
                        saveStatus(accepted ? GDPROptInStatus.GDPR_ACCEPTED : GDPROptInStatus.GDPR_REFUSED);
                        callback.OnResult(accepted);
                    }
                };
                new AlertDialog.Builder(owner)
                        .setTitle(R.string.gdpr_title)
                        .setMessage(R.string.gdpr_message)
                        .setCancelable(false)
                        .setPositiveButton(R.string.gdpr_accept, answer)
                        .setNegativeButton(R.string.gdpr_refuse, answer)
                        .show();
            }
        });
    }

    private void loadOnce() {
        if (loadedFor != activity) {
            getInitialData();
        }
    }

    private void saveStatus(GDPROptInStatus newStatus) {
        preferences().edit().putInt(KEY_STATUS, newStatus.GetValue()).apply();
        status = newStatus;
    }

    private SharedPreferences preferences() {
        return activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
