/*
 * Drives each network's view through DrawVideoAdImpl under Robolectric. TT draw feed ads get the
 * project's own layouts: the drawHolder layout in scene 0 and the ttHolder layout in scenes 1 and
 * 3. TT express and ADX ads forward the render results that their SDK reports, a KS ad reports
 * success at once, and a GDT ad builds either a detail card or an info bar. Timed behaviour is
 * checked by pausing the choreographer and stepping the main looper with idle(), so animations and
 * countdowns advance frame by frame. Views are reached through the impl's drawHolder and ttHolder
 * fields, or by wrapping the rendered view in a new GDTDrawVideoAdViewHolder.
 */
package com.lannevel.union.sdk.ad;

import static com.lannevel.union.sdk.ad.DrawVideoAdImplTest.adInfo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyList;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.isNull;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import android.app.Activity;
import android.app.Dialog;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.TTDrawFeedAd;
import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.bytedance.sdk.openadsdk.TTNativeAd;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.kwad.sdk.api.KsDrawAd;
import com.lannevel.adx.sdk.LiquidDrawVideoAd;
import com.lannevel.union.sdk.AdUnionTool;
import com.lannevel.union.sdk.R;
import com.lannevel.union.sdk.UnionAdSlot;
import com.lannevel.union.sdk.UnionDrawVideoAd.CustomItemClickListener;
import com.lannevel.union.sdk.UnionDrawVideoAd.InteractionListener;
import com.lannevel.union.sdk.ui.DrawVideoAdViewHolder;
import com.lannevel.union.sdk.ui.GDTDrawVideoAdViewHolder;
import com.lannevel.union.sdk.ui.TTDrawVideoAdViewHolder;
import com.qq.e.ads.nativ.NativeADEventListener;
import com.qq.e.ads.nativ.NativeADMediaListener;
import com.qq.e.ads.nativ.NativeUnifiedADData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.InOrder;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * The view each source renders and what render() then does with it.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawVideoAdViewsTest {
    /**
     * JUnit creates a new instance of the class for each test, so each test gets a fresh listener
     * mock with no recorded calls.
     */
    private final InteractionListener listener = mock(InteractionListener.class);

    /**
     * The tests pass 3 for plain ads and 4 where a tap on the title must open the download dialog.
     */
    static TTDrawFeedAd feedAd(int interactionType) {
        TTDrawFeedAd ad = mock(TTDrawFeedAd.class);
        when(ad.getTitle()).thenReturn("Title");
        when(ad.getDescription()).thenReturn("Desc");
        when(ad.getButtonText()).thenReturn("查看详情");
        // These 15.5 seconds reappear as a progress bar maximum of 15500 and as a countdown that
        // starts at "15s".
        when(ad.getVideoDuration()).thenReturn(15.5);
        when(ad.getInteractionType()).thenReturn(interactionType);
        when(ad.getAdView()).thenReturn(new View(RuntimeEnvironment.getApplication()));
        return ad;
    }

    /** Runs the main looper for that time in frame-sized steps, as the screen would. */
    static void idle(long millis) {
        // For example, idle(1500) runs 93 steps of 16 ms (1488 ms) and then one step of 12 ms.
        for (long step = 0; step < millis; step += 16) {
            ShadowLooper.idleMainLooper(Math.min(16, millis - step), TimeUnit.MILLISECONDS);
        }
        // This runs whatever is now due without moving the clock, so idle(0) runs only tasks that
        // are already pending.
        ShadowLooper.idleMainLooper();
    }

    @Before
    public void setUp() {
        AdUnionTool.getAdTool().init(RuntimeEnvironment.getApplication(), null);
    }

    @Test
    public void feedAdDefaultLayoutBindsAndAnimatesTheDetail() {
        TTDrawFeedAd feed = feedAd(3);
        DrawVideoAdImpl ad = new DrawVideoAdImpl(feed, adInfo(), new UnionAdSlot("slot-1", 0));
        ad.setInteractionListener(listener);

        DrawVideoAdViewHolder holder = ad.drawHolder;
        // The default layout reports its size as 0 by 0.
        verify(listener).onRenderSuccess(ad.getDrawView(), 0, 0);
        assertEquals("Title", holder.user_nick_name.getText().toString());
        assertEquals("Title", holder.tv_app_name.getText().toString());
        assertEquals("Desc", holder.tv_app_desc.getText().toString());
        // The description is followed by " ad", and an ImageSpan covers "ad" at positions 5 to 7,
        // just after the five characters of "Desc ".
        Spanned desc = (Spanned) holder.tv_desc.getText();
        assertEquals("Desc ad", desc.toString());
        ImageSpan[] logo = desc.getSpans(0, desc.length(), ImageSpan.class);
        assertEquals(5, desc.getSpanStart(logo[0]));
        assertEquals(7, desc.getSpanEnd(logo[0]));
        // This is the 15.5-second duration multiplied by 1000, which sets the progress bar's
        // maximum in milliseconds.
        assertEquals(15500, holder.pb_ad.getMax());
        assertEquals("查看详情 >", holder.btn_video_ad_action.getText().toString());
        assertEquals("查看详情 >", holder.tv_video_ad_action.getText().toString());
        // The container, the button and the action text are registered as click views, in that
        // order.
        verify(feed).registerViewForInteraction(eq(holder.layout_container_ad), eq(Arrays.<View>asList(
                holder.layout_container_ad, holder.btn_video_ad_action, holder.tv_video_ad_action)), anyList(), any());

        // The view is attached to a live activity so that its animations have a window to run in.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(ad.getDrawView());
        // With the choreographer paused, frame callbacks run only as idle() advances the looper
        // clock, which makes the timeline below deterministic.
        ShadowChoreographer.setPaused(true);
        // After render, the timeline is: the button is hidden at first and shown by 3000 ms,
        // selected by 5000 ms, and the detail card is shown by 6500 ms with ll_ad_detail moved to
        // -1000.
        ad.render();
        assertEquals(View.GONE, holder.btn_video_ad_action.getVisibility());
        idle(3000);
        assertEquals(View.VISIBLE, holder.btn_video_ad_action.getVisibility());
        assertFalse(holder.btn_video_ad_action.isSelected());
        idle(2000);
        assertTrue(holder.btn_video_ad_action.isSelected());
        assertEquals(View.GONE, holder.rl_ad_detail_card.getVisibility());
        idle(1500);
        assertEquals(View.VISIBLE, holder.rl_ad_detail_card.getVisibility());
        assertEquals(0, holder.rl_ad_detail_card.getTranslationX(), 0);
        assertEquals(-1000, holder.ll_ad_detail.getTranslationX(), 0);

        // Closing the card swaps the two positions within one second: the card moves to -1000 and
        // ll_ad_detail returns to 0.
        holder.iv_close.performClick();
        idle(1000);
        assertEquals(-1000, holder.rl_ad_detail_card.getTranslationX(), 0);
        assertEquals(0, holder.ll_ad_detail.getTranslationX(), 0);

        ad.render();
        idle(2000);
        // The second render comes 2000 ms after the first and must restart the timeline. At 3500
        // ms after the first render, but only 1500 ms after the second, the button is therefore
        // still hidden.
        ad.render();
        idle(1500);
        assertEquals(View.GONE, holder.btn_video_ad_action.getVisibility());
        ad.release();
        // The clock runs past every step of the timeline after release, and the test passes only
        // if nothing still pending throws.
        idle(6000);
    }

    @Test
    public void feedAdOtherButtonTextsStayAsTheyAre() {
        TTDrawFeedAd feed = feedAd(3);
        // Only the text that feedAd() returns gets " >" appended; any other text is shown as
        // given.
        when(feed.getButtonText()).thenReturn("立即下载");
        DrawVideoAdImpl ad = new DrawVideoAdImpl(feed, adInfo(), new UnionAdSlot("slot-1", 0));
        ad.setInteractionListener(listener);
        assertEquals("立即下载", ad.drawHolder.btn_video_ad_action.getText().toString());
    }

    @Test
    public void feedAdScenesShowTheInfoBar() {
        TTDrawFeedAd feed = feedAd(3);
        // Scene 1 uses the TT holder with the info bar visible, the reward text, and a visible
        // countdown.
        DrawVideoAdImpl reward = new DrawVideoAdImpl(feed, adInfo(), new UnionAdSlot("slot-1", 1));
        reward.setInteractionListener(listener);
        TTDrawVideoAdViewHolder holder = reward.ttHolder;
        assertEquals(View.VISIBLE, holder.adInfoContainer.getVisibility());
        assertEquals("看完视频即可获得奖励", holder.tv_ad_desc.getText().toString());
        assertEquals(View.VISIBLE, holder.ad_video_time.getVisibility());
        ArgumentCaptor<TTFeedAd.VideoAdListener> video = ArgumentCaptor.forClass(TTFeedAd.VideoAdListener.class);
        verify(feed).setVideoAdListener(video.capture());
        // The countdown starts only when the SDK reports that play has started, and shows 15.5 s
        // truncated to "15s".
        video.getValue().onVideoAdStartPlay(feed);
        idle(0);
        assertEquals("15s", holder.ad_video_time.getText().toString());
        idle(1000);
        assertEquals("14s", holder.ad_video_time.getText().toString());

        TTDrawFeedAd later = feedAd(3);
        // In scene 3, the bar shows the title, hides the countdown, and keeps the info container
        // hidden until the ad is shown.
        DrawVideoAdImpl slideIn = new DrawVideoAdImpl(later, adInfo(), new UnionAdSlot("slot-1", 3));
        slideIn.setInteractionListener(mock(InteractionListener.class));
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(slideIn.getDrawView());
        TTDrawVideoAdViewHolder bar = slideIn.ttHolder;
        assertEquals("Title", bar.tv_ad_desc.getText().toString());
        assertEquals(View.GONE, bar.ad_video_time.getVisibility());
        assertEquals(View.GONE, bar.adInfoContainer.getVisibility());
        ArgumentCaptor<TTNativeAd.AdInteractionListener> shown = ArgumentCaptor.forClass(TTNativeAd.AdInteractionListener.class);
        verify(later).registerViewForInteraction(any(), anyList(), anyList(), shown.capture());
        shown.getValue().onAdShow(later);
        // The container appears between 3400 ms and 3600 ms after onAdShow.
        idle(3400);
        assertEquals(View.GONE, bar.adInfoContainer.getVisibility());
        idle(200);
        assertEquals(View.VISIBLE, bar.adInfoContainer.getVisibility());
    }

    /** A title tap on a download ad asks first; the answer reaches the ad's action or the listener. */
    private void assertDownloadConfirmed(DrawVideoAdImpl ad, View title, View action, int type) {
        CustomItemClickListener custom = mock(CustomItemClickListener.class);
        ad.setCustomItemClickListener(custom);
        boolean[] actionClicked = {false};
        // The action view's click listener is replaced with a flag, so the test can see that
        // Download clicks the ad's own action view.
        action.setOnClickListener(v -> actionClicked[0] = true);

        title.performClick();
        // The type is whatever the caller passes: the TT interaction type or the GDT pattern type.
        verify(custom).onTitleClick(type);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("App", ((TextView) dialog.findViewById(R.id.tv_app_name)).getText().toString());
        // Download clicks the action view, tells the custom listener, and closes the dialog.
        dialog.findViewById(R.id.btn_download).performClick();
        assertTrue(actionClicked[0]);
        verify(custom).onDownload();
        assertFalse(dialog.isShowing());

        // A second tap opens a new dialog, and Cancel there reaches onCancel and closes it.
        title.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        verify(custom).onCancel();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void downloadAdsAskBeforeTheDownloadOnALiveActivity() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        DrawVideoAdImpl tt = new DrawVideoAdImpl(feedAd(4), adInfo(), new UnionAdSlot("slot-1", 1));
        tt.setInteractionListener(listener);
        assertDownloadConfirmed(tt, tt.ttHolder.layoutTitle, tt.ttHolder.layoutAction, 4);

        NativeUnifiedADData gdtAd = mock(NativeUnifiedADData.class);
        when(gdtAd.isAppAd()).thenReturn(true);
        when(gdtAd.getAdPatternType()).thenReturn(2);
        DrawVideoAdImpl gdt = new DrawVideoAdImpl(gdtAd, adInfo(), 1, new UnionAdSlot("slot-1", 1));
        gdt.setInteractionListener(mock(InteractionListener.class));
        // The impl exposes no GDT holder, so the rendered view is wrapped in a new one to reach
        // its child views.
        GDTDrawVideoAdViewHolder holder = new GDTDrawVideoAdViewHolder(gdt.getDrawView());
        assertDownloadConfirmed(gdt, holder.layoutTitle, holder.layoutAction, 2);

        // Once the activity is destroyed, a tap on the title must show no further dialog, so the
        // count of shown dialogs stays the same.
        controller.pause().stop().destroy();
        int shown = ShadowDialog.getShownDialogs().size();
        holder.layoutTitle.performClick();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void expressAdForwardsItsRenderResults() {
        TTNativeExpressAd express = mock(TTNativeExpressAd.class);
        new DrawVideoAdImpl(express, adInfo(), new UnionAdSlot("slot-1", 0)).setInteractionListener(listener);

        ArgumentCaptor<TTNativeExpressAd.ExpressAdInteractionListener> captor =
                ArgumentCaptor.forClass(TTNativeExpressAd.ExpressAdInteractionListener.class);
        // The listener must be set before render, because a result reported before that would have
        // nowhere to go.
        InOrder order = inOrder(express);
        order.verify(express).setExpressInteractionListener(captor.capture());
        order.verify(express).render();
        View view = new View(RuntimeEnvironment.getApplication());
        // Sizes, message and code are passed through unchanged, for both success and failure.
        captor.getValue().onRenderSuccess(view, 320, 640);
        captor.getValue().onRenderFail(view, "no fill", 40001);
        verify(listener).onRenderSuccess(view, 320, 640);
        verify(listener).onRenderFail(view, "no fill", 40001);
    }

    @Test
    public void ksAdRendersAtOnceWithTheScreenSize() {
        // The activity is set up before the ad, so the ad receives it in getDrawView.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        KsDrawAd ks = mock(KsDrawAd.class);
        View view = new View(activity);
        when(ks.getDrawView(activity)).thenReturn(view);

        new DrawVideoAdImpl(ks, adInfo(), 0, new UnionAdSlot("slot-1", 0)).setInteractionListener(listener);

        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // The width is converted to density-independent units by dividing by density, while the
        // height is passed in raw pixels.
        verify(listener).onRenderSuccess(view, metrics.widthPixels / metrics.density, metrics.heightPixels);
        verify(ks).setAdInteractionListener(any());
    }

    @Test
    public void gdtAdBuildsTheCardOrTheBarAndFollowsTheAppStatus() {
        // With no pattern type stubbed and scene 0, the GDT ad builds the detail card instead of
        // the info bar.
        NativeUnifiedADData cardAd = mock(NativeUnifiedADData.class);
        when(cardAd.getTitle()).thenReturn("Title");
        when(cardAd.isAppAd()).thenReturn(true);
        DrawVideoAdImpl card = new DrawVideoAdImpl(cardAd, adInfo(), 0, new UnionAdSlot("slot-1", 0));
        card.setInteractionListener(listener);
        View view = card.getDrawView();
        verify(listener).onRenderSuccess(view, 0, 0);
        GDTDrawVideoAdViewHolder holder = new GDTDrawVideoAdViewHolder(view);
        assertEquals(View.GONE, holder.adInfoContainer.getVisibility());
        assertEquals(View.VISIBLE, holder.rl_ad_detail_card.getVisibility());
        // The card shows AdInfo's appName rather than the ad's title.
        assertEquals("App", holder.tv_app_name.getText().toString());
        assertEquals("立即下载", holder.tv_video_ad_action.getText().toString());
        // Only the action text is a click view and only the icon is a custom view, and no media
        // view is bound for the card.
        verify(cardAd).bindAdToView(any(), eq(holder.layout_container_ad), isNull(),
                eq(Arrays.<View>asList(holder.tv_video_ad_action)), eq(Arrays.<View>asList(holder.iv_app_icon)));
        verify(cardAd, never()).bindMediaView(any(), any(), any());
        holder.iv_close.performClick();
        assertEquals(View.GONE, holder.rl_ad_detail_card.getVisibility());

        NativeUnifiedADData barAd = mock(NativeUnifiedADData.class);
        when(barAd.isAppAd()).thenReturn(true);
        when(barAd.getAdPatternType()).thenReturn(2);
        // Pattern type 2 in scene 1 gives the info bar with the reward text, and the detail card
        // stays hidden.
        DrawVideoAdImpl bar = new DrawVideoAdImpl(barAd, adInfo(), 1, new UnionAdSlot("slot-1", 1));
        bar.setInteractionListener(mock(InteractionListener.class));
        holder = new GDTDrawVideoAdViewHolder(bar.getDrawView());
        assertEquals(View.VISIBLE, holder.adInfoContainer.getVisibility());
        assertEquals(View.GONE, holder.rl_ad_detail_card.getVisibility());
        assertEquals("看完视频即可获得奖励", holder.tv_ad_desc.getText().toString());

        ArgumentCaptor<NativeADEventListener> events = ArgumentCaptor.forClass(NativeADEventListener.class);
        verify(barAd).setNativeAdEventListener(events.capture());
        // Each status change re-reads getAppStatus and getProgress. For example, status 4 with
        // progress 45 produces a label that includes 45%.
        when(barAd.getAppStatus()).thenReturn(4);
        when(barAd.getProgress()).thenReturn(45);
        events.getValue().onADStatusChanged();
        assertEquals("下载45%", holder.ad_action.getText().toString());
        when(barAd.getAppStatus()).thenReturn(1);
        events.getValue().onADStatusChanged();
        assertEquals("立即打开", holder.ad_action.getText().toString());
        when(barAd.getAppStatus()).thenReturn(16);
        events.getValue().onADStatusChanged();
        assertEquals("下载失败，重新下载", holder.ad_action.getText().toString());
        // Once the ad is no longer an app ad, the label falls back to the same text used for
        // non-download TT ads, whatever the status.
        when(barAd.isAppAd()).thenReturn(false);
        events.getValue().onADStatusChanged();
        assertEquals("查看详情", holder.ad_action.getText().toString());

        ArgumentCaptor<NativeADMediaListener> media = ArgumentCaptor.forClass(NativeADMediaListener.class);
        verify(barAd).bindMediaView(eq(holder.video_layout), any(), media.capture());
        // The countdown starts at "15s", so two seconds later it shows "13s".
        media.getValue().onVideoStart();
        idle(2000);
        assertEquals("13s", holder.ad_video_time.getText().toString());
        // While paused, the countdown holds at "13s" for the full three seconds.
        media.getValue().onVideoPause();
        idle(3000);
        assertEquals("13s", holder.ad_video_time.getText().toString());
        // Resuming ticks at once: "13s" becomes "12s" with no clock advance, and then "11s" one
        // second later.
        media.getValue().onVideoResume();
        idle(0);
        assertEquals("12s", holder.ad_video_time.getText().toString());
        idle(1000);
        assertEquals("11s", holder.ad_video_time.getText().toString());
    }

    @Test
    public void adxAdForwardsRenderSuccessAndStartsTheVideoOnTheMainLooper() {
        LiquidDrawVideoAd adx = mock(LiquidDrawVideoAd.class);
        DrawVideoAdImpl ad = new DrawVideoAdImpl(adx, adInfo(), new UnionAdSlot("slot-1", 0));
        ad.setInteractionListener(listener);

        ArgumentCaptor<LiquidDrawVideoAd.InteractionListener> captor =
                ArgumentCaptor.forClass(LiquidDrawVideoAd.InteractionListener.class);
        // As with the express ad, the ADX ad must have its listener set before render.
        InOrder order = inOrder(adx);
        order.verify(adx).setInteractionListener(captor.capture());
        order.verify(adx).render();
        View view = new View(RuntimeEnvironment.getApplication());
        captor.getValue().onRenderSuccess(view, 320, 640);
        verify(listener).onRenderSuccess(view, 320, 640);

        // render does not start the video directly but posts startVideo to the main looper, so the
        // call appears only after the looper runs.
        ad.render();
        verify(adx, never()).startVideo();
        ShadowLooper.idleMainLooper();
        verify(adx).startVideo();
    }
}
