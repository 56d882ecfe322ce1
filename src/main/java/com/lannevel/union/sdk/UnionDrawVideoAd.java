/*
 * A common contract for a draw video ad, whatever network served it. A caller attaches the AdInfo
 * and listeners, places getDrawView in its layout, calls render, and calls destroy or release when
 * done. render returns nothing: its outcome, and later show, click and playback events, come back
 * only through the listener interfaces declared here.
 */
package com.lannevel.union.sdk;

import android.view.View;

import com.lannevel.union.sdk.ad.AdInfo;

/**
 * A draw (full-screen vertical video) ad, whatever source it came from.
 */
public interface UnionDrawVideoAd {
    void setAdInfo(AdInfo adInfo);

    AdInfo getAdInfo();

    String getCacheTime();

    boolean isValid();

    void render();

    View getDrawView();

    String getId();

    String getTitle();

    String getCpm();

    double getVideoDuration();

    int getProType();

    String getWfSort();

    String getSource();

    String source();

    void setInteractionListener(InteractionListener listener);

    void setVideoListener(VideoListener videoListener);

    void setCustomItemClickListener(CustomItemClickListener listener);

    void destroy();

    void resume();

    void release();

    /**
     * Gets the render outcome and the ad's show and click. In the tests, each onAdShow is
     * accompanied by show and exposure reports, and each onAdClick by a click report.
     */
    interface InteractionListener {
        void onRenderSuccess(View view, float width, float height);

        void onRenderFail(View view, String msg, int code);

        void onAdShow(View view, int type);

        void onAdClick(View view, int type);
    }

    /**
     * Mirrors the network's playback events. In the tests, every pause also sends a play_duration
     * report, and completion and errors send their own reports.
     */
    interface VideoListener {
        void onVideoLoad();

        void onVideoError(int errorCode, int extraCode);

        void onVideoAdStartPlay();

        void onVideoAdPaused();

        void onVideoAdContinuePlay();

        void onVideoAdComplete();

        void onProgressUpdate(long current, long duration);
    }

    /**
     * Taps on the download confirmation of a download-type ad.
     */
    interface CustomItemClickListener {
        void onTitleClick(int type);

        void onDownload();

        void onCancel();
    }
}
