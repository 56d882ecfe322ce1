/* Stand-in for the ADX ad SDK, which cannot be had here: only the members this project calls. */
package com.lannevel.adx.sdk;

import android.content.Context;

import com.lannevel.adx.sdk.tracker.report.util.BLogger;

public final class AdTool {
    private static final AdTool INSTANCE = new AdTool();
    private Context context;

    private AdTool() {
    }

    public static AdTool getAdTool() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /**
     * The ADX server cannot be had here, so the request is only logged.
     */
    public void preloadDrawVideoAd(String codeId) {
        BLogger.d("ADX", "preload draw video ad " + codeId);
    }
}
