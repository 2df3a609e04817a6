/*
 * Runs one promotion end to end for a person to watch. It starts WaterfallServer on stubs/data and
 * calls LoadInitialData and ShowPromotion as the game would, printing each callback. It then
 * builds the PromotionActivity that the load started.
 */
package com.veldanix.promotion.Unity3d;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.sun.net.httpserver.HttpsServer;
import com.unity3d.player.UnityPlayer;
import com.veldanix.promotion.PromotionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import waterfall.WaterfallServer;

/**
 * The start: does the Unity game's part, and no more, under Robolectric, against the waterfall
 * stand-in serving stubs/data. Not part of the test run; the README gives its command.
 */
@RunWith(RobolectricTestRunner.class)
public class PromotionExample
{
    private static String name(int result)
    {
        // Turns a result int into its PromotionResultEnum name; an int that no constant has is
        // printed as the number.
        for (PromotionResultEnum value : PromotionResultEnum.values())
            if (value.GetValue() == result)
                return value.name();
        return String.valueOf(result);
    }

    @Test
    public void showPromotion() throws Exception
    {
        HttpsServer server = WaterfallServer.start(new File("stubs/data"));
        try
        {
            Activity game = Robolectric.buildActivity(Activity.class).setup().get();
            UnityPlayer.currentActivity = game;

            Unity3dHelper.LoadInitialData(() -> System.out.println("LoadInitialData: done"));
            Unity3dHelper.ShowPromotion(
                    result -> System.out.println("ShowPromotion result: " + name(result)),
                    () -> System.out.println("Promotion closed"),
                    data -> System.out.println("Event: " + data));

            // Waits until the load has started an activity; idleUntil fails with "timed out" after
            // about ten seconds.
            PromotionTest.idleUntil(() -> shadowOf(game).peekNextStartedActivity() != null);
            Intent promotion = shadowOf(game).getNextStartedActivity();
            Robolectric.buildActivity(PromotionActivity.class, promotion).setup();
        }
        finally
        {
            // Stops the server even when the load or the activity throws.
            server.stop(0);
        }
    }
}
