/*
 * Shows a full-screen cross-promotion, either a banner image from a local file or a video played
 * through a MediaPlayer already prepared by VideoLoader, configured entirely by intent extras.
 * onCreate reads the extras and measures the display; for video it also starts PhotoLoader
 * fetching header, logo and play images, whose completions arrive in onPhotoLoaded. Impressions
 * and clicks are sent as JSON built by JSONLoader through the static onEventResultCallback, and
 * the close, back and click paths fire onPromotionClosedCallback. onDestroy releases the player
 * and VideoLoader, shuts down PhotoLoader and deletes every file recorded in cachedImages.
 */
package com.veldanix.promotion;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.veldanix.promotion.Unity3d.EventResultCallback;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class PromotionActivity extends Activity implements PhotoLoader.Listener {

    private String tmpImagePath;
    private String packageName;
    private String imageUrl;
    private String videoUrl;
    private String headerImageUrl;
    private String logoImageUrl;
    private String playImageUrl;
    private String campaignName;

    private MediaPlayer mediaPlayer;
    /**
     * Keeps the video impression to one report per activity instance, even when the surface is
     * recreated and playback resumes.
     */
    private boolean impressionReported;

    /**
     * Display size read in onCreate; both show methods fit their content inside 92% of these
     * values.
     */
    private int widthPixel;
    private int heightPixel;

    /**
     * Local files deleted in onDestroy: the banner temp file passed in by the caller plus each
     * file PhotoLoader delivers.
     */
    private List<String> cachedImages = new ArrayList<String>();

    public interface PromotionClosedCallback {
        void OnCallback();
    }

    /**
     * Static, so these are set from outside the activity, are shared by every instance and stay
     * set after an instance is destroyed.
     */
    public static PromotionClosedCallback onPromotionClosedCallback;
    public static EventResultCallback onEventResultCallback;
    private final static String TAG = PromotionActivity.class.getSimpleName();

    private PhotoLoader photoLoader;
    /**
     * Application context stored in onCreate and used only to reach the content resolver when
     * reading ANDROID_ID.
     */
    private static Context context;
    private JSONLoader jsonLoader;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // On API 28 and later the window may extend into short-edge display cutouts and the system
        // bars become translucent; these window settings come before super.onCreate and
        // setContentView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.promotion);

        context = getApplicationContext();

        if (jsonLoader == null) {
            jsonLoader = new JSONLoader();
        }

        Intent intent = getIntent();
        tmpImagePath = intent.getStringExtra("com.veldanix.EXTRA_TMP_IMAGE_PATH");
        packageName = intent.getStringExtra("com.veldanix.EXTRA_PACKAGE_NAME");
        imageUrl = intent.getStringExtra("com.veldanix.EXTRA_IMAGE_URL");
        videoUrl = intent.getStringExtra("com.veldanix.EXTRA_VIDEO_URL");
        headerImageUrl = intent.getStringExtra("com.veldanix.EXTRA_HEADER_IMAGE_PATH");
        logoImageUrl = intent.getStringExtra("com.veldanix.EXTRA_LOGO_IMAGE_PATH");
        playImageUrl = intent.getStringExtra("com.veldanix.EXTRA_PLAY_IMAGE_PATH");
        campaignName = intent.getStringExtra("com.veldanix.EXTRA_CAMPAIGN_NAME");
        // Types other than image or video reach the error log below, leaving the inflated layout
        // on screen with no content sizing or click handling.
        Promotion.PromotionType promotionType = Promotion.PromotionType.FromInt(intent.getIntExtra("com.veldanix.EXTRA_PROMOTION_TYPE", 0));

        // Get window size
        Display display = getWindowManager().getDefaultDisplay();
        widthPixel = display.getWidth();
        heightPixel = display.getHeight();

        // Adding the caller's temp file here means it is deleted when this activity is destroyed.
        if (tmpImagePath != null) {
            cachedImages.add(tmpImagePath);
        }

        if (promotionType == Promotion.PromotionType.PROMOTION_TYPE_VIDEO) {
            // Only video promotions use the header, logo and play images; this activity is the
            // listener, so each finished download returns through onPhotoLoaded.
            photoLoader = new PhotoLoader(this, 2, this);

            if (headerImageUrl != null) {
                photoLoader.load(headerImageUrl);
            }

            if (logoImageUrl != null) {
                photoLoader.load(logoImageUrl);
            }

            if (playImageUrl != null) {
                photoLoader.load(playImageUrl);
            }
        }

        if (promotionType == Promotion.PromotionType.PROMOTION_TYPE_IMAGE) {
            showImagePromotion(tmpImagePath);
        } else if (promotionType == Promotion.PromotionType.PROMOTION_TYPE_VIDEO) {
            showVideoPromotion();
        } else {
            Log.e(TAG, "Unknown promotion type " + promotionType);
        }
    }

    /**
     * Needs a MediaPlayer already prepared by the current VideoLoader; if either is missing the
     * activity finishes at once without showing or reporting anything.
     */
    private void showVideoPromotion() {
        VideoLoader videoLoader = VideoLoader.getCurrentInstance();
        if (videoLoader == null) {
            finish();
            return;
        }

        mediaPlayer = videoLoader.getMediaPlayer();
        if (mediaPlayer == null) {
            finish();
            return;
        }

        SurfaceView svVideo = findViewById(R.id.surfaceView);

        // A tap opens the store, which also finishes the activity, reports a click carrying the
        // video URL, then notifies the closed callback.
        svVideo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openStore();
                sendClick(true);
                if (onPromotionClosedCallback != null) {
                    onPromotionClosedCallback.OnCallback();
                }
            }
        });

        svVideo.getHolder().addCallback(new SurfaceHolder.Callback() {

            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                mediaPlayer.setDisplay(surfaceHolder);

                // Start only when not already playing. After surfaceDestroyed pauses the player, a
                // recreated surface resumes playback; the "0" event is sent only the first time.
                if (!mediaPlayer.isPlaying()) {
                    mediaPlayer.start();

                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                    String currentDateTime = sdf.format(new Date());

                    String bundleId = getApplicationContext().getPackageName();
                    // The impression payload holds event "0", the device ANDROID_ID, this app's
                    // bundle id, the promoted package, the media URL and a UTC timestamp without
                    // zone suffix.
                    if (onEventResultCallback != null && !impressionReported) {
                        impressionReported = true;
                        String androidId = Settings.Secure.getString(context.getContentResolver(),
                                Settings.Secure.ANDROID_ID);
                        String resultData = jsonLoader.getJsonFromEvent(new EventResultCallback.NativeData("0", androidId, bundleId, packageName,
                                videoUrl, currentDateTime, packageName, "Inter", campaignName));
                        onEventResultCallback.OnResult(resultData);
                    }
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                // Pausing rather than stopping keeps the playback position, so a recreated surface
                // resumes from where it left off.
                Log.e(TAG, "Surface destroyed");

                if (mediaPlayer != null) {
                    mediaPlayer.setDisplay(null);

                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                    }
                }
            }
        });

        findViewById(R.id.banner_image).setVisibility(View.INVISIBLE);

        // Falls back to 720x1080 when the caller sends no video size.
        int videoWidth = getIntent().getIntExtra("com.veldanix.EXTRA_VIDEO_WIDTH", 720);
        int videoHeight = getIntent().getIntExtra("com.veldanix.EXTRA_VIDEO_HEIGHT", 1080);

        int resultWidth = (int) (widthPixel * 0.92);
        int resultHeight = (int) (heightPixel * 0.92);

        // Aspect-fit: with a 720x1080 video on a 1080x1920 display the box is 993x1766; 0.667 >
        // 0.562, so width stays 993 and height becomes 993/720*1080 = 1489. Otherwise height is
        // kept and width narrowed.
        if ((float) videoWidth / videoHeight > (float) resultWidth / resultHeight) {
            resultHeight = (int) ((float) resultWidth / videoWidth * videoHeight);
        } else {
            resultWidth = (int) ((float) resultHeight / videoHeight * videoWidth);
        }

        layoutContentView(resultWidth, resultHeight);
    }

    /**
     * Hides the video view and decodes the banner from the local file; an impression is reported
     * on every call, without the once-only flag the video path uses.
     */
    private void showImagePromotion(final String imageFile) {
        findViewById(R.id.video_view).setVisibility(View.INVISIBLE);
        ImageView ivBannerImage = findViewById(R.id.banner_image);

        int resultWidth = (int) (widthPixel * 0.92);
        int resultHeight = (int) (heightPixel * 0.92);

        Bitmap bannerImage = Utils.getBitmap(imageFile);
        if (bannerImage != null) {
            ivBannerImage.setImageBitmap(bannerImage);

            // If the bitmap scaled to the box width fits the box height, width is kept: a 600x300
            // image in a 993x1766 box gives height 496. An undecodable file leaves the full 92%
            // box with no image.
            if (bannerImage.getHeight() * (float) resultWidth / bannerImage.getWidth() < resultHeight) {
                resultHeight = (int) ((float) resultWidth * bannerImage.getHeight() / bannerImage.getWidth());

            } else {
                resultWidth = (int) ((float) resultHeight * bannerImage.getWidth() / bannerImage.getHeight());
            }
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String currentDateTime = sdf.format(new Date());

        String bundleId = getApplicationContext().getPackageName();
        if (onEventResultCallback != null) {
            String androidId = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            String resultData = jsonLoader.getJsonFromEvent(new EventResultCallback.NativeData("0", androidId, bundleId, packageName,
                    imageUrl, currentDateTime, packageName, "Inter", campaignName));
            onEventResultCallback.OnResult(resultData);
        }

        ivBannerImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Like the video click, this reports the click and fires the closed callback.
                openStore();
                sendClick(false);
                if (onPromotionClosedCallback != null) {
                    onPromotionClosedCallback.OnCallback();
                }
            }
        });

        layoutContentView(resultWidth, resultHeight);
    }

    /**
     * Sizes and centres the content container; the cast requires its parent to be a FrameLayout.
     * The close button is wired here for both promotion types.
     */
    private void layoutContentView(int contentWidth, int contentHeight) {
        RelativeLayout rlContent = findViewById(R.id.content_view);

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) rlContent.getLayoutParams();
        layoutParams.width = contentWidth;
        layoutParams.height = contentHeight;
        layoutParams.gravity = Gravity.CENTER;
        rlContent.setLayoutParams(layoutParams);

        ImageView ivCloseBtn = findViewById(R.id.closeBtn);
        ivCloseBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                back();
            }
        });
    }

    /**
     * A failed decode leaves the view untouched and hidden state unchanged; asBackground sets the
     * bitmap as background drawable instead of image content.
     */
    private void displayImage(int viewId, String imagePath, boolean asBackground) {
        Bitmap bitmap = Utils.getBitmap(imagePath);

        if (bitmap != null) {
            ImageView imageView = findViewById(viewId);
            imageView.setVisibility(View.VISIBLE);

            if (asBackground) {
                imageView.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
            } else {
                imageView.setImageBitmap(bitmap);
            }
        }
    }

    @Override
    public void onPhotoLoaded(String requestedUrl, String imagePath) {
        cachedImages.add(imagePath);

        if (requestedUrl.equals(headerImageUrl)) {
            displayImage(R.id.ivHeader, imagePath, false);
        }

        if (requestedUrl.equals(logoImageUrl)) {
            displayImage(R.id.ivLogo, imagePath, true);
        }

        if (requestedUrl.equals(playImageUrl)) {
            displayImage(R.id.ivPlay, imagePath, false);
        }
    }

    @Override
    public void onPhotoFailedToLoad(String requestedUrl, int attemptNumber) {

    }

    /**
     * Finishing right after the store hand-off means every store click also ends the promotion.
     */
    private void openStore() {
        Utils.openStore(this, packageName);
        finish();
    }

    /**
     * Same payload layout as the impression but with event "1"; isVideo picks which media URL is
     * reported.
     */
    private void sendClick(boolean isVideo) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String currentDateTime = sdf.format(new Date());

        String bundleId = getApplicationContext().getPackageName();
        if (onEventResultCallback != null) {
            String androidId = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            String resultData = jsonLoader.getJsonFromEvent(new EventResultCallback.NativeData("1", androidId, bundleId, packageName,
                    isVideo ? videoUrl : imageUrl,  currentDateTime, packageName, "Inter", campaignName));
            onEventResultCallback.OnResult(resultData);
        }
    }

    /**
     * Close button path: the fade-out exit animation must be set right after finish, then the
     * closed callback fires.
     */
    private void back() {
        this.finish();
        overridePendingTransition(0, R.anim.fade_out);
        if (onPromotionClosedCallback != null) {
            onPromotionClosedCallback.OnCallback();
        }
    }

    /**
     * Cleanup runs whichever way the activity ends; each file delete result is ignored.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }

        if (photoLoader != null) {
            photoLoader.shutdown();
        }

        VideoLoader videoLoader = VideoLoader.getCurrentInstance();
        if (videoLoader != null) {
            videoLoader.release();
        }

        for (String filePath : cachedImages) {
            new File(filePath).delete();
        }
    }

    /**
     * The back key follows the close button sequence: default handling finishes the activity, then
     * fade-out and the closed callback.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(0, R.anim.fade_out);
        if (onPromotionClosedCallback != null) {
            onPromotionClosedCallback.OnCallback();
        }
    }

    @Override
    public void finish() {
        super.finish();
    }
}
