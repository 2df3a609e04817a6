package com.veldanix.promotion;

import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Holds the player of the loaded video promotion until PromotionActivity takes it.
 */
public class VideoLoader {

    private static VideoLoader currentInstance;

    private MediaPlayer mediaPlayer;

    public static VideoLoader getCurrentInstance() {
        return currentInstance;
    }

    /**
     * Prepares a player on videoUrl and makes it the current instance. Blocks, so it is not called
     * on the main thread.
     */
    static VideoLoader load(String videoUrl) throws IOException {
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(videoUrl);
            player.prepare();
        } catch (IOException e) {
            player.release();
            throw e;
        }
        VideoLoader loader = new VideoLoader();
        loader.mediaPlayer = player;
        currentInstance = loader;
        return loader;
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    /**
     * Drops the player, which PromotionActivity releases, and stops being the current instance.
     */
    public void release() {
        mediaPlayer = null;
        if (currentInstance == this) {
            currentInstance = null;
        }
    }
}
