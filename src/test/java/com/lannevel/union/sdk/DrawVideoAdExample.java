/*
 * Walks through an app's use of the SDK in a Robolectric host. It initialises the SDK, sets up an
 * activity, wraps an ADX draw ad with its AdInfo in DrawVideoAdImpl for a scene 0 slot, attaches
 * an interaction listener, shows the draw view and renders it. Results are only printed; nothing
 * is asserted.
 */
package com.lannevel.union.sdk;

import android.app.Activity;
import android.view.View;

import com.lannevel.adx.sdk.LiquidDrawVideoAd;
import com.lannevel.union.sdk.ad.AdInfo;
import com.lannevel.union.sdk.ad.DrawVideoAdImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's part, with Robolectric as the Android host: mvn -B test -Dtest=DrawVideoAdExample
 * (add -DreportUrl=... to send the reports somewhere).
 */
@RunWith(RobolectricTestRunner.class)
public class DrawVideoAdExample {
    @Test
    public void showAnAdxDrawAd() {
        // Routes Robolectric's log output to stdout, so ADX log lines and failed-report messages
        // are visible in the run.
        ShadowLog.stream = System.out;
        // Without -DreportUrl the property is null, so every report fails on the worker thread and
        // is only logged.
        AdUnionTool.getAdTool().init(RuntimeEnvironment.getApplication(), System.getProperty("reportUrl"));
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // Only source and cpm are set. The other fields stay null, and reports send them as empty
        // values.
        AdInfo adInfo = new AdInfo();
        adInfo.source = "adx";
        adInfo.cpm = "8.5";
        UnionDrawVideoAd ad = new DrawVideoAdImpl(new LiquidDrawVideoAd("adx-1", "A draw video ad", 15), adInfo,
                new UnionAdSlot("draw-slot", 0));
        ad.setInteractionListener(new UnionDrawVideoAd.InteractionListener() {
            @Override
            public void onRenderSuccess(View view, float width, float height) {
                System.out.println("rendered: " + view.getClass().getSimpleName());
            }

            @Override
            public void onRenderFail(View view, String msg, int code) {
                System.out.println("render failed: " + code + " " + msg);
            }

            @Override
            public void onAdShow(View view, int type) {
                System.out.println("shown");
            }

            @Override
            public void onAdClick(View view, int type) {
                System.out.println("clicked");
            }
        });
        activity.setContentView(ad.getDrawView());
        ad.render();
        // Runs the main looper's pending tasks, so anything render posted there happens before the
        // summary is printed.
        ShadowLooper.idleMainLooper();

        // The duration is printed with an s suffix, as whatever getVideoDuration returns.
        System.out.println("id=" + ad.getId() + " title=" + ad.getTitle() + " duration=" + ad.getVideoDuration()
                + "s cpm=" + ad.getCpm() + " source=" + ad.getSource() + " valid=" + ad.isValid());
    }
}
