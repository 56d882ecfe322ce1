/*
 * A stateless singleton that passes a slot's code id to the ADX SDK's draw video preload. The
 * tests expect one preload log line for each ad shown: five shows give five preloads for slot-1.
 */
package com.lannevel.union.sdk.manager;

import com.lannevel.adx.sdk.AdTool;
import com.lannevel.union.sdk.UnionAdSlot;

/**
 * Keeps the next draw ad of a slot ready: once one is shown, the next is asked for.
 */
public final class AdPreloader {
    private static final AdPreloader INSTANCE = new AdPreloader();

    private AdPreloader() {
    }

    public static AdPreloader getInstance() {
        return INSTANCE;
    }

    public void preloadDrawAdWf(UnionAdSlot adSlot) {
        AdTool.getAdTool().preloadDrawVideoAd(adSlot.getCodeId());
    }
}
