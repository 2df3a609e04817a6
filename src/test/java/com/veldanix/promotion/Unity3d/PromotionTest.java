/*
 * Serves a temporary folder through WaterfallServer for the whole class. Each test writes
 * interstitial.json there, calls ShowPromotion and waits on the main looper for the result, with
 * consent marked not-GDPR in setUp so no dialog intervenes. The started intent is then built into
 * a PromotionActivity to check the banner, the video, clicks, the close count and the JSON events
 * reported.
 */
package com.veldanix.promotion.Unity3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpsServer;
import com.unity3d.player.UnityPlayer;
import com.veldanix.promotion.GdprHelper;
import com.veldanix.promotion.PromotionActivity;
import com.veldanix.promotion.R;
import com.veldanix.promotion.VideoLoader;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import waterfall.WaterfallServer;

/**
 * ShowPromotion with the consent step already answered, against the waterfall stand-in, in a
 * locale whose digits are not ASCII.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fa-rIR")
public class PromotionTest
{
    /**
     * Base for the media URLs in the written waterfalls; the tests expect banner.png to load and
     * missing.png to fail.
     */
    private static final String MEDIA = "https://api.promo-service.example/media/";

    /**
     * A class rule, so the folder exists before startServer runs and outlives every test.
     */
    @ClassRule
    public static TemporaryFolder data = new TemporaryFolder();
    private static HttpsServer server;

    private final List<Integer> results = new ArrayList<>();
    private final List<String> events = new ArrayList<>();
    private int closed;
    private Activity game;

    @BeforeClass
    public static void startServer() throws Exception
    {
        server = WaterfallServer.start(data.getRoot());
        // banner.png is the only media file copied in; missing.png never is, so its download
        // fails.
        Files.copy(Paths.get("stubs/data/banner.png"), data.getRoot().toPath().resolve("banner.png"));
    }

    @AfterClass
    public static void stopServer()
    {
        server.stop(0);
    }

    @Before
    public void setUp()
    {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = game;
        GdprHelper.getInstance().setActivity(game);
        // Saves not-GDPR for this activity, so ShowPromotion goes straight to the load.
        GdprHelper.getInstance().SetNotGDPRCountry();
    }

    /** Idles the main looper until condition holds, for at most ten seconds. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException
    {
        // 200 rounds of a 50 ms sleep make the ten-second cap; each round also drains the main
        // looper so posted results are delivered.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
        {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // Checks once more, so a condition met in the last round still passes.
        assertTrue("timed out", condition.getAsBoolean());
    }

    private void showPromotion()
    {
        Unity3dHelper.ShowPromotion(results::add, () -> closed++, events::add);
    }

    private static void writeWaterfall(String waterfall) throws Exception
    {
        Files.write(data.getRoot().toPath().resolve("interstitial.json"), waterfall.getBytes("UTF-8"));
    }

    private Intent showPromotionAndWait(String waterfall) throws Exception
    {
        writeWaterfall(waterfall);
        showPromotion();
        idleUntil(() -> !results.isEmpty());
        // Null when the load failed and no activity was started.
        return shadowOf(game).getNextStartedActivity();
    }

    private void assertEvent(int index, String type, String media)
    {
        JsonObject event = JsonParser.parseString(events.get(index)).getAsJsonObject();
        assertEquals(type, event.get("EventType").getAsString());
        assertEquals(media, event.get("ImageValue").getAsString());
        assertEquals("com.example.game", event.get("DestinationValue").getAsString());
        assertEquals("Spring", event.get("AfAd").getAsString());
        // DateValue is a timestamp to the second; the ASCII-only pattern checks that its digits
        // were not localized.
        assertTrue(event.get("DateValue").getAsString().matches("[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}"));
    }

    @Test
    public void imageWaterfallSkipsUnloadablePromotionShowsBannerAndReportsEvents() throws Exception
    {
        // The first entry's image fails, so the second one is shown; the result is still just
        // PROMOTION_LOADED.
        Intent intent = showPromotionAndWait("[{\"type\":0,\"imageUrl\":\"" + MEDIA + "missing.png\"},{\"type\":0,\"packageName\":\"com.example.game\",\"campaignName\":\"Spring\",\"imageUrl\":\"" + MEDIA + "banner.png\"}]");

        assertEquals(Arrays.asList(PromotionResultEnum.PROMOTION_LOADED.GetValue()), results);
        assertEquals(PromotionActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(MEDIA + "banner.png", intent.getStringExtra("com.veldanix.EXTRA_IMAGE_URL"));
        assertTrue(new File(intent.getStringExtra("com.veldanix.EXTRA_TMP_IMAGE_PATH")).length() > 0);

        PromotionActivity activity = Robolectric.buildActivity(PromotionActivity.class, intent).setup().get();
        // Event type 0 is reported when the activity shows, and type 1 when the banner is clicked.
        assertEvent(0, "0", MEDIA + "banner.png");

        activity.findViewById(R.id.banner_image).performClick();
        assertEquals("market://details?id=com.example.game", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEvent(1, "1", MEDIA + "banner.png");
        // A banner click opens the store and also counts as a close.
        assertEquals(1, closed);

        activity.findViewById(R.id.closeBtn).performClick();
        assertEquals(2, closed);
    }

    @Test
    public void videoWaterfallPlaysAndReportsImpression() throws Exception
    {
        String video = MEDIA + "promo.mp4";
        // Registers the video with Robolectric's player so prepare succeeds; MediaInfo gives it a
        // 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video), new ShadowMediaPlayer.MediaInfo(1000, 0));
        Intent intent = showPromotionAndWait("[{\"type\":1,\"packageName\":\"com.example.game\",\"campaignName\":\"Spring\",\"videoUrl\":\"" + video + "\",\"headerImageUrl\":\"" + MEDIA + "banner.png\"}]");

        assertEquals(Arrays.asList(PromotionResultEnum.PROMOTION_LOADED_WITH_VIDEO.GetValue()), results);
        PromotionActivity activity = Robolectric.buildActivity(PromotionActivity.class, intent).setup().get();
        SurfaceView surface = activity.findViewById(R.id.surfaceView);
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
            callback.surfaceCreated(surface.getHolder());

        assertTrue(VideoLoader.getCurrentInstance().getMediaPlayer().isPlaying());
        assertEvent(0, "0", video);
        // The header image shows later than playback starts, so this waits for it.
        idleUntil(() -> activity.findViewById(R.id.ivHeader).getVisibility() == View.VISIBLE);
    }

    @Test
    public void failedLoadReportsUndefinedErrorThenCloses_callDuringLoadIsRefused() throws Exception
    {
        writeWaterfall("[{\"type\":0,\"imageUrl\":\"" + MEDIA + "missing.png\"}]");
        // The second call comes while the first load still runs, so it is refused at once and
        // counts one close.
        showPromotion();
        showPromotion();
        assertEquals(Arrays.asList(PromotionResultEnum.PROMOTION_FAILED_ALREADY_IN_PROGRESS.GetValue()), results);
        assertEquals(1, closed);

        idleUntil(() -> results.size() == 2);
        assertEquals(PromotionResultEnum.PROMOTION_FAILED_UNDEFINED_ERROR.GetValue(), (int) results.get(1));
        // The failed load also counts a close, making two.
        assertEquals(2, closed);
    }
}
