/*
 * Static bridge that the Unity C# side calls for consent checks and promotion display. Almost
 * every GDPR call first binds the GdprHelper singleton to UnityPlayer.currentActivity and then
 * delegates, so it always works on the activity that is current at call time. ShowPromotion runs
 * the consent decision first and then loads and shows an interstitial. It turns load outcomes into
 * PromotionResultEnum integers for the C# callback and sends close events to a separate callback.
 * Every guarded method reports a failure through RaiseError before rethrowing it, so the C# error
 * hook and the log both see it.
 */
package com.veldanix.promotion.Unity3d;

import android.util.Log;

import com.veldanix.promotion.GDPROptInStatus;
import com.veldanix.promotion.GdprHelper;
import com.veldanix.promotion.Promotion;
import com.veldanix.promotion.PromotionActivity;
import com.veldanix.promotion.PromotionInterstitial;
import com.veldanix.promotion.Utils;
import com.unity3d.player.UnityPlayer;

public class Unity3dHelper
{
    /**
     * Shared, process-wide hook set by the caller. While it is null, errors are only logged.
     */
    public static OnErrorCallback errorCallback;

    /**
     * Runs GdprHelper's initial data load synchronously, then fires the callback. A null callback
     * throws inside the try, so it is reported through RaiseError before it propagates.
     */
    public static void LoadInitialData(final SimpleCallback initialCallback)
    {
        try
        {
            if (initialCallback == null)
                throw new NullPointerException("You are trying to pass null initialCallback.");

            getInitialData();
            Log.d("VeldanixSDKUnityHelper", "Loading initial data");
            initialCallback.OnCallback();
        }
        catch (Exception e)
        {
            RaiseError("Native SDK Unhandled Exception !\n" + e.getMessage() + "\nStacktrace : \n" +Log.getStackTraceString(e));
            // The rethrow compiles because the try body throws only unchecked exceptions. The
            // caller therefore still sees the failure after it has been reported.
            throw e;
        }
    }

    @SuppressWarnings("unused")
    public static void FetchSquare(final SimpleCallback onLoadCallback)
    {
    }

    @SuppressWarnings("unused")
    public static void SetSquareTransform(float normalizedX, float normalizedY, float normalizedWidth, float normalizedHeight, float rotation, boolean useNormals)
    {
    }

    @SuppressWarnings("unused")
    public static void ShowSquare(float normalizedX, float normalizedY, float normalizedWidth, float normalizedHeight, boolean useNormalized, final EventResultCallback eventCallback)
    {
    }

    @SuppressWarnings("unused")
    public static void RemoveSquare()
    {
    }

    /**
     * Reports progress through integer result codes on callback. promoClosedCallback signals that
     * control returns to the game, whether the promotion was shown and closed, the consent window
     * was answered, or loading failed. eventCallback is passed straight to the interstitial.
     */
    public static void ShowPromotion(final IntResultCallback callback, final SimpleCallback promoClosedCallback, final EventResultCallback eventCallback)
    {
        try
        {
            if (callback == null)
                throw new NullPointerException("You are trying to pass null callback.");

            if (promoClosedCallback == null)
                throw new NullPointerException("You are trying to pass null promoClosedCallback.");

            Log.d("VeldanixSDKUnityHelper", "ShowPromotion called from C#.");
            Log.d("VeldanixSDKUnityHelper", "Is Veldanix Policy Country : " + (isPolicyWindowEnabled() ? "True" : "False"));
            Log.d("VeldanixSDKUnityHelper", "GDPR Optin status : " + GDPROptInStatus.FromValue(IsVeldanixGdprOptin()).toString());
            Log.d("VeldanixSDKUnityHelper", "Package name : " + UnityPlayer.currentActivity.getPackageName() + ".promotion");

            // The consent status is compared as an integer against GDPR_FIRST_LAUNCH. Any other
            // status goes directly to loading.
            if (IsVeldanixGdprOptin() == GDPROptInStatus.GDPR_FIRST_LAUNCH.GetValue())
            {
                // If the user is from a GDPR country, ask for consent first
                if (isPolicyWindowEnabled())
                {
                    // In a policy country the consent answer ends the call. The early return skips
                    // loading, and the window's result is turned into ACCEPTED or REFUSED before
                    // the closed callback fires.
                    OpenVeldanixGdprWindow(new BoolResultCallback()
                    {
                        @Override
                        public void OnResult(boolean result)
                        {
                            if (result)
                                callback.OnResult(PromotionResultEnum.__PROMOTION_GDPR_ACCEPTED.GetValue());
                            else
                                callback.OnResult(PromotionResultEnum.__PROMOTION_GDPR_REFUSED.GetValue());

                            promoClosedCallback.OnCallback();
                        }
                    });
                    return;
                }
                else
                {
                    // Outside a policy country the refusal is recorded and reported, and execution
                    // then falls through to loading. The callback can therefore receive a second
                    // result code from the load below.
                    SetNotGDPRCountry();
                    callback.OnResult(PromotionResultEnum.__PROMOTION_GDPR_REFUSED.GetValue());
                }
            }

            // Loads from the interstitial waterfall, as GetCrossPromoURL does. Both URLs end with
            // this app's package name.
            PromotionInterstitial.loadAndShow(
                    UnityPlayer.currentActivity,
                    "https://api.promo-service.example/crosspromo/GetWaterfall?os=android&waterfallType=interstitial&deviceType=phone&bundleId=" + Utils.getPackageName(UnityPlayer.currentActivity),
                    new Promotion.PromotionLoadCallback()
                    {
                        // Picks the result code from hasVideo, for example true gives
                        // PROMOTION_LOADED_WITH_VIDEO. The closed callback is not fired here; it
                        // waits for the interstitial's own close event.
                        @Override
                        public void OnPromotionLoaded(boolean hasVideo)
                        {
                            Log.d("VeldanixSDKUnityHelper", "video loaded " + hasVideo);
                            if (!hasVideo)
                                callback.OnResult(PromotionResultEnum.PROMOTION_LOADED.GetValue());
                            else
                                callback.OnResult(PromotionResultEnum.PROMOTION_LOADED_WITH_VIDEO.GetValue());
                        }

                        @Override
                        public void OnPromotionFailedToLoad(PromotionLoadError error)
                        {
                            Log.d("VeldanixSDKUnityHelper", "error " + error);
                            // LOADING ERROR NATIVE CALLBACK
                            switch (error)
                            {
                                case ALREADY_IN_PROGRESS:
                                    callback.OnResult(PromotionResultEnum.PROMOTION_FAILED_ALREADY_IN_PROGRESS.GetValue());
                                    break;
                                case UNDEFINED_ERROR:
                                    callback.OnResult(PromotionResultEnum.PROMOTION_FAILED_UNDEFINED_ERROR.GetValue());
                                    break;
                            }

                            // A failed load shows nothing, so control is handed back to the game
                            // right away.
                            promoClosedCallback.OnCallback();
                        }
                    },
                    new PromotionActivity.PromotionClosedCallback()
                    {
                        // Forwards the interstitial's close event unchanged to the C# close
                        // callback.
                        @Override
                        public void OnCallback()
                        {
                            promoClosedCallback.OnCallback();
                        }
                    },
                    eventCallback
            );
        }
        catch (Exception e)
        {
            RaiseError("Native SDK Unhandled Exception !\n" + e.getMessage() + "\nStacktrace : \n" +Log.getStackTraceString(e));
            throw e;
        }
    }

    /**
     * Marks the user as outside a GDPR country through GdprHelper after binding the current
     * activity.
     */
    private static void SetNotGDPRCountry()
    {
        try
        {
            GdprHelper.getInstance().setActivity(UnityPlayer.currentActivity);
            GdprHelper.getInstance().SetNotGDPRCountry();
        }
        catch (Exception e)
        {
            RaiseError("Native SDK Unhandled Exception !\n" + e.getMessage() + "\nStacktrace : \n" +Log.getStackTraceString(e));
            throw e;
        }
    }

    /**
     * Returns the opt-in status as its integer value so it can cross to C#. Callers compare it
     * against GDPROptInStatus values, as ShowPromotion does with GDPR_FIRST_LAUNCH.
     */
    public static int IsVeldanixGdprOptin()
    {
        try
        {
            GdprHelper.getInstance().setActivity(UnityPlayer.currentActivity);
            return GdprHelper.getInstance().IsVeldanixGdprOptin().GetValue();
        }
        catch (Exception e)
        {
            RaiseError("Native SDK Unhandled Exception !\n" + e.getMessage() + "\nStacktrace : \n" +Log.getStackTraceString(e));
            throw e;
        }
    }

    /**
     * True when GdprHelper reports that the first consent popup can be shown. ShowPromotion treats
     * this as "user is in a policy country".
     */
    public static boolean isPolicyWindowEnabled()
    {
        try
        {
            GdprHelper.getInstance().setActivity(UnityPlayer.currentActivity);
            return GdprHelper.getInstance().IsFirstPopUpAvailable();
        }
        catch (Exception e)
        {
            RaiseError("Native SDK Unhandled Exception !\n" + e.getMessage() + "\nStacktrace : \n" +Log.getStackTraceString(e));
            throw e;
        }
    }

    public static void getInitialData()
    {
        try
        {
            GdprHelper.getInstance().setActivity(UnityPlayer.currentActivity);
            GdprHelper.getInstance().getInitialData();
        }
        catch (Exception e)
        {
            RaiseError("Native SDK Unhandled Exception !\n" + e.getMessage() + "\nStacktrace : \n" +Log.getStackTraceString(e));
            throw e;
        }
    }

    /**
     * Returns GdprHelper's age value after binding the current activity.
     */
    public static int ReturnGDPRAge()
    {
        try
        {
            GdprHelper.getInstance().setActivity(UnityPlayer.currentActivity);
            return GdprHelper.getInstance().ReturnGDPRAge();
        }
        catch (Exception e)
        {
            RaiseError("Native SDK Unhandled Exception !\n" + e.getMessage() + "\nStacktrace : \n" +Log.getStackTraceString(e));
            throw e;
        }
    }

    /**
     * When the policy window is not available, this returns without invoking callback. A caller
     * must not wait on it in that case, which is why ShowPromotion checks isPolicyWindowEnabled
     * first.
     */
    public static void OpenVeldanixGdprWindow(BoolResultCallback callback)
    {
        try
        {
            if (callback == null)
                throw new NullPointerException("You are trying to pass null callback.");

            if (!isPolicyWindowEnabled())
            {
                return;
            }

            // isPolicyWindowEnabled has already bound the activity; it is bound again right before
            // the window opens.
            GdprHelper.getInstance().setActivity(UnityPlayer.currentActivity);

            GdprHelper.getInstance().OpenUnityVeldanixGdprWindow(callback);
        }
        catch (Exception e)
        {
            RaiseError("Native SDK Unhandled Exception !\n" + e.getMessage() + "\nStacktrace : \n" +Log.getStackTraceString(e));
            throw e;
        }
    }

    /**
     * Builds the waterfall request URL by appending this app's package name as bundleId. Only the
     * package-name lookup can throw here.
     */
    public static String GetCrossPromoURL()
    {
        try
        {
            return "https://api.promo-service.example/CrossPromo/GetWaterfall?os=android&waterfallType=interstitial&deviceType=phone&bundleId=" + Utils.getPackageName(UnityPlayer.currentActivity);
        }
        catch (Exception e)
        {
            RaiseError("Native SDK Unhandled Exception !\n" + e.getMessage() + "\nStacktrace : \n" +Log.getStackTraceString(e));
            throw e;
        }
    }


    /**
     * Always logs at error level. It forwards to errorCallback only when one is registered, and
     * never throws itself.
     */
    private static void RaiseError(String error)
    {
        Log.e("VeldanixNativeSDK", "Raising Error : " + error);
        if (errorCallback != null)
            errorCallback.OnError(error);
    }

    /**
     * Hook the C# side registers through errorCallback to receive formatted error text that
     * includes the message and the stack trace.
     */
    public interface OnErrorCallback
    {
        void OnError(String error);
    }
}
