/* Stand-in for the GDT ad network SDK, which cannot be had here: only the members this project calls. */
package com.qq.e.ads.nativ;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.qq.e.ads.cfg.VideoOption;

import java.util.List;

public interface NativeUnifiedADData {
    String getTitle();

    String getIconUrl();

    boolean isAppAd();

    /** 0 or 32 not installed, 1 installed, 4 downloading, 8 downloaded, 16 download failed. */
    int getAppStatus();

    int getProgress();

    int getAdPatternType();

    AppMiitInfo getAppMiitInfo();

    void bindAdToView(Context context, ViewGroup container, FrameLayout.LayoutParams logoParams,
            List<View> clickViews, List<View> creativeViews);

    void bindMediaView(ViewGroup mediaView, VideoOption videoOption, NativeADMediaListener listener);

    void setNativeAdEventListener(NativeADEventListener listener);

    void resume();

    void destroy();

    interface AppMiitInfo {
        String getAppName();
    }
}
