/*
 * Runs the whole load on a new thread: it fetches the waterfall and walks it in order, downloading
 * the image or preparing the video of each entry until one succeeds, then builds the intent for
 * PromotionActivity. The outcome returns on the main looper. There the code clears the busy flag,
 * reports loaded or failed, sets PromotionActivity's static callbacks and starts the activity.
 * Only one load runs at a time in the process.
 */
package com.veldanix.promotion;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.veldanix.promotion.Unity3d.EventResultCallback;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Loads the first promotion of a waterfall whose media loads, then shows it in PromotionActivity.
 */
public class PromotionInterstitial {

    private final static String TAG = PromotionInterstitial.class.getSimpleName();

    // Set while a load is under way; cleared on the main thread as its result is delivered.
    private static final AtomicBoolean loading = new AtomicBoolean();

    public static void loadAndShow(final Activity activity, final String url,
                                   final Promotion.PromotionLoadCallback loadCallback,
                                   final PromotionActivity.PromotionClosedCallback closedCallback,
                                   final EventResultCallback eventCallback) {
        // compareAndSet checks and claims in one step, so two callers at once can't both start a
        // load; the one that loses gets ALREADY_IN_PROGRESS at once, on its own thread.
        if (!loading.compareAndSet(false, true)) {
            loadCallback.OnPromotionFailedToLoad(Promotion.PromotionLoadCallback.PromotionLoadError.ALREADY_IN_PROGRESS);
            return;
        }

        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Intent intent = load(activity, url);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared before the callbacks run, so a new load started from inside them
                        // is not refused.
                        loading.set(false);
                        if (intent == null) {
                            loadCallback.OnPromotionFailedToLoad(Promotion.PromotionLoadCallback.PromotionLoadError.UNDEFINED_ERROR);
                            return;
                        }
                        // Reads back the type extra, default 0; a video entry, type 1, reports
                        // hasVideo true.
                        loadCallback.OnPromotionLoaded(intent.getIntExtra("com.veldanix.EXTRA_PROMOTION_TYPE", 0)
                                == Promotion.PromotionType.PROMOTION_TYPE_VIDEO.GetValue());
                        // Static fields, set just before the start so the activity finds this
                        // load's callbacks; a later load overwrites them.
                        PromotionActivity.onPromotionClosedCallback = closedCallback;
                        PromotionActivity.onEventResultCallback = eventCallback;
                        activity.startActivity(intent);
                    }
                });
            }
        }).start();
    }

    /**
     * The intent that shows the first promotion whose media loads, or null when the waterfall
     * can't be read or none loads.
     */
    private static Intent load(Activity activity, String url) {
        Promotion[] waterfall;
        try {
            waterfall = new JSONLoader().getWaterfall(url);
        } catch (Exception e) {
            // An unreachable server, bad JSON or an empty body all end here as null, which becomes
            // UNDEFINED_ERROR.
            Log.e(TAG, "Waterfall failed to load from " + url, e);
            return null;
        }

        // An empty array falls through to null, as does a waterfall where nothing loads.
        for (Promotion promotion : waterfall) {
            Intent intent = new Intent(activity, PromotionActivity.class)
                    .putExtra("com.veldanix.EXTRA_PACKAGE_NAME", promotion.PackageName)
                    .putExtra("com.veldanix.EXTRA_IMAGE_URL", promotion.ImageUrl)
                    .putExtra("com.veldanix.EXTRA_VIDEO_URL", promotion.VideoUrl)
                    .putExtra("com.veldanix.EXTRA_HEADER_IMAGE_PATH", promotion.HeaderImageUrl)
                    .putExtra("com.veldanix.EXTRA_LOGO_IMAGE_PATH", promotion.LogoImageUrl)
                    .putExtra("com.veldanix.EXTRA_PLAY_IMAGE_PATH", promotion.PlayImageUrl)
                    .putExtra("com.veldanix.EXTRA_CAMPAIGN_NAME", promotion.CampaignName)
                    .putExtra("com.veldanix.EXTRA_PROMOTION_TYPE", promotion.Type);
            try {
                // An image entry succeeds only once its file is in the cache folder; the file's
                // path travels in the intent.
                if (promotion.Type == Promotion.PromotionType.PROMOTION_TYPE_IMAGE.GetValue()) {
                    return intent.putExtra("com.veldanix.EXTRA_TMP_IMAGE_PATH",
                            Utils.downloadToFile(promotion.ImageUrl, activity.getCacheDir()).getPath());
                }
                if (promotion.Type == Promotion.PromotionType.PROMOTION_TYPE_VIDEO.GetValue()) {
                    // Preparing the player also makes it VideoLoader's current instance, where
                    // PromotionActivity takes it; the intent carries no player.
                    MediaPlayer player = VideoLoader.load(promotion.VideoUrl).getMediaPlayer();
                    // The size extras are added only when both dimensions are known; a prepared
                    // video that reports 0 by 0 still counts as loaded.
                    if (player.getVideoWidth() > 0 && player.getVideoHeight() > 0) {
                        intent.putExtra("com.veldanix.EXTRA_VIDEO_WIDTH", player.getVideoWidth())
                                .putExtra("com.veldanix.EXTRA_VIDEO_HEIGHT", player.getVideoHeight());
                    }
                    return intent;
                }
            } catch (Exception e) {
                // Any failure moves on to the next entry; an entry whose type is neither code also
                // falls through, with no log.
                Log.w(TAG, "Promotion " + promotion.CampaignName + " failed to load", e);
            }
        }
        return null;
    }
}
