/*
 * Drives Unity3dHelper's consent flow under Robolectric, setting the SIM country to choose a GDPR
 * or non-GDPR case and clicking the dialog's buttons. Each case checks the ints passed to the
 * result callback, the close count and the saved status read back through the helper. Once consent
 * is settled, a further ShowPromotion goes on to the waterfall load.
 */
package com.veldanix.promotion.Unity3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayer;
import com.veldanix.promotion.GDPROptInStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The consent step, through Unity3dHelper. No waterfall server runs here, so a load that goes on
 * ends in PROMOTION_FAILED_UNDEFINED_ERROR.
 */
@RunWith(RobolectricTestRunner.class)
public class GdprTest
{
    private final List<Integer> results = new ArrayList<>();
    private int closed;

    @Before
    public void setUp()
    {
        // The activity the helper works on, built and resumed anew for every test.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private void setSimCountry(String country)
    {
        TelephonyManager telephony = (TelephonyManager) UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SERVICE);
        // GdprHelper prefers the SIM country to the locale; an empty one makes it fall back to the
        // locale.
        shadowOf(telephony).setSimCountryIso(country);
    }

    private void showPromotion()
    {
        Unity3dHelper.ShowPromotion(results::add, () -> closed++, data -> { });
    }

    private void answerDialog(int button)
    {
        // Clicks the latest dialog's button, then drains the main looper so anything the answer
        // posted has run before the asserts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void loadInitialDataCallsBack_nullCallbackThrowsAndRaisesError()
    {
        // The callback has run before LoadInitialData returns, since closed is checked at once.
        Unity3dHelper.LoadInitialData(() -> closed++);
        assertEquals(1, closed);

        List<String> errors = new ArrayList<>();
        // Collects helper errors in a list; the finally block resets it so later tests are
        // unaffected.
        Unity3dHelper.errorCallback = errors::add;
        try
        {
            Unity3dHelper.LoadInitialData(null);
            fail();
        }
        catch (NullPointerException expected)
        {
            assertTrue(errors.get(0).contains("null initialCallback"));
        }
        finally
        {
            Unity3dHelper.errorCallback = null;
        }
    }

    @Test
    public void firstLaunchInGdprCountryAsksConsentAndSavesAcceptance() throws Exception
    {
        setSimCountry("fr");
        showPromotion();
        answerDialog(DialogInterface.BUTTON_POSITIVE);

        // Accepting yields only the GDPR result and no load result, and counts one close.
        assertEquals(Arrays.asList(PromotionResultEnum.__PROMOTION_GDPR_ACCEPTED.GetValue()), results);
        assertEquals(1, closed);
        assertEquals(GDPROptInStatus.GDPR_ACCEPTED.GetValue(), Unity3dHelper.IsVeldanixGdprOptin());

        // Kept to prove that the second call opens no new consent dialog once the answer is saved.
        AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
        showPromotion();
        // The saved acceptance skips the dialog and goes straight to the load, which fails with no
        // server.
        PromotionTest.idleUntil(() -> results.size() == 2);
        assertEquals(PromotionResultEnum.PROMOTION_FAILED_UNDEFINED_ERROR.GetValue(), (int) results.get(1));
        assertEquals(consent, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void refusingConsentReportsRefused()
    {
        setSimCountry("de");
        showPromotion();
        answerDialog(DialogInterface.BUTTON_NEGATIVE);

        assertEquals(Arrays.asList(PromotionResultEnum.__PROMOTION_GDPR_REFUSED.GetValue()), results);
        assertEquals(GDPROptInStatus.GDPR_REFUSED.GetValue(), Unity3dHelper.IsVeldanixGdprOptin());
    }

    @Test
    public void firstLaunchOutsideGdprCountryRefusesSavesAndLoads() throws Exception
    {
        setSimCountry("us");
        showPromotion();
        // Outside a GDPR country the refusal result comes at once, with no dialog, and the saved
        // status is not-GDPR.
        assertEquals(Arrays.asList(PromotionResultEnum.__PROMOTION_GDPR_REFUSED.GetValue()), results);
        assertEquals(GDPROptInStatus.GDPR_NOT_GDPR_COUNTRY.GetValue(), Unity3dHelper.IsVeldanixGdprOptin());

        PromotionTest.idleUntil(() -> results.size() == 2);
        assertEquals(PromotionResultEnum.PROMOTION_FAILED_UNDEFINED_ERROR.GetValue(), (int) results.get(1));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void ageAndPolicyWindowFollowTheDeviceCountry()
    {
        setSimCountry("fr");
        // Read from gdpr_countries for the SIM's country; the test expects 15 for fr.
        assertEquals(15, Unity3dHelper.ReturnGDPRAge());
        assertTrue(Unity3dHelper.isPolicyWindowEnabled());

        // An empty SIM country falls back to the locale, which here matches no entry, so the age
        // is 0; LoadInitialData is needed because the data were already read for this activity.
        setSimCountry("");
        Unity3dHelper.LoadInitialData(() -> { });
        assertEquals(0, Unity3dHelper.ReturnGDPRAge());
        assertFalse(Unity3dHelper.isPolicyWindowEnabled());

        // With age 0 the window shows nothing and never answers; fail() would throw if it did.
        Unity3dHelper.OpenVeldanixGdprWindow(result -> fail());
        ShadowLooper.idleMainLooper();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
