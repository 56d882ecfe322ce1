/* Stand-in for the ADX ad SDK, which cannot be had here: only the members this project calls. */
package com.lannevel.adx.sdk;

import android.view.View;
import android.widget.FrameLayout;

import com.lannevel.adx.sdk.tracker.report.util.BLogger;

/**
 * One ADX draw video ad. No video can be had here: its view is an empty frame and startVideo is
 * only logged.
 */
public class LiquidDrawVideoAd {
    private final String id;
    private final String title;
    private final double duration;
    private InteractionListener listener;
    private View view;

    public LiquidDrawVideoAd(String id, String title, double duration) {
        this.id = id;
        this.title = title;
        this.duration = duration;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    /** In seconds. */
    public double getDuration() {
        return duration;
    }

    public View getView() {
        if (view == null) {
            view = new FrameLayout(AdTool.getAdTool().getContext());
        }
        return view;
    }

    public void setInteractionListener(InteractionListener listener) {
        this.listener = listener;
    }

    public void render() {
        listener.onRenderSuccess(getView(), 0, 0);
    }

    public void startVideo() {
        BLogger.d("ADX", "start video " + id);
    }

    public void destroy() {
        listener = null;
        view = null;
    }

    public interface InteractionListener {
        void onRenderSuccess(View view, float width, float height);

        void onRenderFail(View view, String msg, int code);

        void onAdShow(View view, int type);

        void onAdClicked(View view, int type);
    }
}
