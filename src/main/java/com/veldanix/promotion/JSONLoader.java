package com.veldanix.promotion;

import com.google.gson.Gson;
import com.veldanix.promotion.Unity3d.EventResultCallback;

import java.io.IOException;

public class JSONLoader {

    private final Gson gson = new Gson();

    public String getJsonFromEvent(EventResultCallback.NativeData data) {
        return gson.toJson(data);
    }

    /**
     * Fetches the waterfall, a JSON array of promotions in the order they are to be tried. Blocks,
     * so it is not called on the main thread.
     */
    public Promotion[] getWaterfall(String url) throws IOException {
        Promotion[] waterfall = gson.fromJson(new String(Utils.download(url), "UTF-8"), Promotion[].class);
        if (waterfall == null) {
            throw new IOException("Empty waterfall from " + url);
        }
        return waterfall;
    }
}
