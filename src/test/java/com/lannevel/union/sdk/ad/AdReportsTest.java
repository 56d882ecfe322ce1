/*
 * Checks, against a real HTTP server on the loopback address, the reports each ad source sends.
 * The server stores each request body in a queue, and the tests read those bodies in order. This
 * works because AdEventTracker posts from one thread in submission order. The tests drive
 * DrawVideoAdImpl by capturing, with Mockito, the listener it registers on a mocked network ad and
 * then calling that listener's callbacks directly. They cover show and click, playback, and the
 * download flow.
 */
package com.lannevel.union.sdk.ad;

import static com.lannevel.union.sdk.ad.DrawVideoAdImplTest.adInfo;
import static com.lannevel.union.sdk.ad.DrawVideoAdViewsTest.feedAd;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyList;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTDrawFeedAd;
import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.bytedance.sdk.openadsdk.TTNativeAd;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.kwad.sdk.api.KsDrawAd;
import com.lannevel.union.sdk.AdUnionTool;
import com.lannevel.union.sdk.UnionAdSlot;
import com.lannevel.union.sdk.UnionDrawVideoAd.InteractionListener;
import com.lannevel.union.sdk.UnionDrawVideoAd.VideoListener;
import com.qq.e.ads.nativ.NativeADEventListener;
import com.qq.e.ads.nativ.NativeADMediaListener;
import com.qq.e.ads.nativ.NativeUnifiedADData;
import com.qq.e.comm.util.AdError;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * What each source reports, received by a report server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class AdReportsTest {
    /**
     * Filled by the server's handler thread, one body per report, and drained in arrival order by
     * nextReport.
     */
    private final BlockingQueue<String> reports = new LinkedBlockingQueue<>();
    /**
     * A scene 0 slot shared by the tests that do not vary the scene.
     */
    private final UnionAdSlot slot = new UnionAdSlot("slot-1", 0);
    private HttpServer server;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system choose a free port, which is then read back to build the report
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/report", exchange -> {
            reports.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A 204 with length -1 sends no response body; AdEventTracker counts any code below
            // 400 as accepted.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        // Every test reinitialises the singleton with its own server's address. AdEventTracker
        // reads the address at post time, so the next report goes to this server.
        AdUnionTool.getAdTool().init(RuntimeEnvironment.getApplication(),
                "http://127.0.0.1:" + server.getAddress().getPort() + "/report");
    }

    @After
    public void tearDown() {
        // stop(0) shuts the server down without waiting for exchanges still in progress.
        server.stop(0);
    }

    /**
     * Waits up to 5 seconds for the next body and checks only its start. An unexpected extra
     * report sitting ahead in the queue therefore fails the prefix check rather than being
     * skipped.
     */
    private String nextReport(String prefix) throws InterruptedException {
        String report = reports.poll(5, TimeUnit.SECONDS);
        assertNotNull("no report " + prefix, report);
        assertTrue(report, report.startsWith(prefix));
        return report;
    }

    /**
     * Runs the show, then the click, and checks that the listener got both and that three reports
     * arrived in order: show, exposure, click. The source is tt for every network because report
     * takes it from the AdInfo built by adInfo(), not from the ad object.
     */
    private void assertShowAndClickReported(InteractionListener listener, Runnable show, Runnable click)
            throws InterruptedException {
        show.run();
        click.run();
        verify(listener).onAdShow(any(), anyInt());
        verify(listener).onAdClick(any(), anyInt());
        nextReport("event=show&id=ad-1&source=tt&info=payload");
        nextReport("event=exposure&id=ad-1");
        nextReport("event=click&id=ad-1");
    }

    @Test
    public void everySourceReportsShowAndClickAndPreloadsTheNext() throws InterruptedException {
        // Sets up an activity, so UnionActivityUtils holds a current one while these ads are
        // built.
        Robolectric.buildActivity(Activity.class).setup();
        // Scenes 0 and 1 of a TT draw feed ad must both register for interaction on the ad, and
        // both must report in the same way.
        for (int scene : new int[] {0, 1}) {
            TTDrawFeedAd feed = feedAd(3);
            InteractionListener listener = mock(InteractionListener.class);
            new DrawVideoAdImpl(feed, adInfo(), new UnionAdSlot("slot-1", scene)).setInteractionListener(listener);
            ArgumentCaptor<TTNativeAd.AdInteractionListener> captor = ArgumentCaptor.forClass(TTNativeAd.AdInteractionListener.class);
            // Captures the listener DrawVideoAdImpl passed to the ad, so the test can call it as
            // the network would.
            verify(feed).registerViewForInteraction(any(), anyList(), anyList(), captor.capture());
            assertShowAndClickReported(listener, () -> captor.getValue().onAdShow(feed),
                    () -> captor.getValue().onAdCreativeClick(null, feed));
        }

        TTNativeExpressAd express = mock(TTNativeExpressAd.class);
        InteractionListener expressListener = mock(InteractionListener.class);
        new DrawVideoAdImpl(express, adInfo(), slot).setInteractionListener(expressListener);
        ArgumentCaptor<TTNativeExpressAd.ExpressAdInteractionListener> expressCaptor =
                ArgumentCaptor.forClass(TTNativeExpressAd.ExpressAdInteractionListener.class);
        // The express ad uses its own listener type; its show and click take a view and a type,
        // passed here as null and 1.
        verify(express).setExpressInteractionListener(expressCaptor.capture());
        assertShowAndClickReported(expressListener, () -> expressCaptor.getValue().onAdShow(null, 1),
                () -> expressCaptor.getValue().onAdClicked(null, 1));

        KsDrawAd ks = mock(KsDrawAd.class);
        InteractionListener ksListener = mock(InteractionListener.class);
        new DrawVideoAdImpl(ks, adInfo(), 0, slot).setInteractionListener(ksListener);
        ArgumentCaptor<KsDrawAd.AdInteractionListener> ksCaptor = ArgumentCaptor.forClass(KsDrawAd.AdInteractionListener.class);
        // KS takes an extra int before the slot. Its show and click callbacks have no arguments.
        verify(ks).setAdInteractionListener(ksCaptor.capture());
        assertShowAndClickReported(ksListener, () -> ksCaptor.getValue().onAdShow(), () -> ksCaptor.getValue().onAdClicked());

        NativeUnifiedADData gdt = mock(NativeUnifiedADData.class);
        InteractionListener gdtListener = mock(InteractionListener.class);
        new DrawVideoAdImpl(gdt, adInfo(), 1, slot).setInteractionListener(gdtListener);
        ArgumentCaptor<NativeADEventListener> gdtCaptor = ArgumentCaptor.forClass(NativeADEventListener.class);
        // For GDT, onADExposed plays the part of show. It must still produce the same show and
        // exposure reports.
        verify(gdt).setNativeAdEventListener(gdtCaptor.capture());
        assertShowAndClickReported(gdtListener, () -> gdtCaptor.getValue().onADExposed(),
                () -> gdtCaptor.getValue().onADClicked());

        // The five shows above (two TT feed scenes, express, KS and GDT) each log one preload for
        // slot-1 under the ADX tag, so the count must be 5. A source that skipped or repeated its
        // preload changes the count.
        long preloads = ShadowLog.getLogsForTag("ADX").stream()
                .filter(log -> log.msg.equals("preload draw video ad slot-1")).count();
        assertEquals(5, preloads);
    }

    /** Start, pause, resume, pause: each pause reports only the stretch that it ends. */
    private void assertEachPauseReportsItsStretch(Runnable start, Runnable pause, Runnable resume)
            throws InterruptedException {
        start.run();
        // Each stretch includes at least 50 ms of sleep, so each reported duration must be at
        // least 50. With the 5000 cap, a value read in the wrong unit or from an unset start
        // fails.
        Thread.sleep(50);
        pause.run();
        // Resume follows the first pause at once, so the second stretch is roughly the second 50
        // ms sleep.
        resume.run();
        Thread.sleep(50);
        pause.run();
        // Two pauses must give exactly two play_duration reports, read in order.
        for (int stretch = 0; stretch < 2; stretch++) {
            String played = nextReport("event=play_duration&id=ad-1");
            // Adding 10 skips the characters of &duration=, and duration is the last field. For
            // example, ...&duration=51 parses to 51.
            long duration = Long.parseLong(played.substring(played.indexOf("&duration=") + 10));
            assertTrue(played, duration >= 50 && duration < 5000);
        }
    }

    @Test
    public void videoEventsReachTheListenerAndAreReported() throws InterruptedException {
        TTDrawFeedAd feed = feedAd(3);
        VideoListener videoListener = mock(VideoListener.class);
        DrawVideoAdImpl ad = new DrawVideoAdImpl(feed, adInfo(), slot);
        ad.setVideoListener(videoListener);
        ad.setInteractionListener(mock(InteractionListener.class));
        ArgumentCaptor<TTFeedAd.VideoAdListener> captor = ArgumentCaptor.forClass(TTFeedAd.VideoAdListener.class);
        verify(feed).setVideoAdListener(captor.capture());
        // The same TT listener carries every playback event, checked below both on the app's
        // VideoListener and in the reports.
        TTFeedAd.VideoAdListener video = captor.getValue();

        assertEachPauseReportsItsStretch(() -> video.onVideoAdStartPlay(feed), () -> video.onVideoAdPaused(feed),
                () -> video.onVideoAdContinuePlay(feed));
        // Complete and error come after the play_duration reports, so they are read only after
        // those two.
        video.onVideoAdComplete(feed);
        video.onVideoError(3, 7);
        verify(videoListener).onVideoAdStartPlay();
        verify(videoListener, times(2)).onVideoAdPaused();
        verify(videoListener).onVideoAdContinuePlay();
        verify(videoListener).onVideoAdComplete();
        verify(videoListener).onVideoError(3, 7);
        nextReport("event=video_complete&id=ad-1");
        // The TT error codes 3 and 7 become code 60009 and msg 3:7. The colon is encoded as %3A,
        // and info comes before source because that is reportVideoError's field order.
        nextReport("event=video_error&info=payload&source=tt&code=60009&msg=3%3A7");

        NativeUnifiedADData gdt = mock(NativeUnifiedADData.class);
        // With the pattern type stubbed to 2, the ad binds a media view, and the media listener is
        // captured from that binding.
        when(gdt.getAdPatternType()).thenReturn(2);
        DrawVideoAdImpl gdtAd = new DrawVideoAdImpl(gdt, adInfo(), 2, slot);
        gdtAd.setVideoListener(videoListener);
        gdtAd.setInteractionListener(mock(InteractionListener.class));
        ArgumentCaptor<NativeADMediaListener> media = ArgumentCaptor.forClass(NativeADMediaListener.class);
        verify(gdt).bindMediaView(any(), any(), media.capture());
        media.getValue().onVideoError(new AdError(5004, "bad media"));
        // The GDT AdError carries a single code, so the listener receives 5004 as both errorCode
        // and extraCode.
        verify(videoListener).onVideoError(5004, 5004);
        // The msg joins code and message: 5004:bad media is encoded as 5004%3Abad+media, with the
        // space as a plus sign.
        nextReport("event=video_error&info=payload&source=gdt&code=60009&msg=5004%3Abad+media");
        assertEachPauseReportsItsStretch(media.getValue()::onVideoStart, media.getValue()::onVideoPause,
                media.getValue()::onVideoResume);

        // A TT feed ad in a scene 1 slot must time its stretches like scene 0. The reused captor's
        // getValue returns this newest capture.
        TTDrawFeedAd reward = feedAd(3);
        new DrawVideoAdImpl(reward, adInfo(), new UnionAdSlot("slot-1", 1)).setInteractionListener(mock(InteractionListener.class));
        verify(reward).setVideoAdListener(captor.capture());
        TTFeedAd.VideoAdListener rewardVideo = captor.getValue();
        assertEachPauseReportsItsStretch(() -> rewardVideo.onVideoAdStartPlay(reward),
                () -> rewardVideo.onVideoAdPaused(reward), () -> rewardVideo.onVideoAdContinuePlay(reward));

        // A fresh activity is set up before the KS ad, so UnionActivityUtils points at a live one.
        Robolectric.buildActivity(Activity.class).setup();
        KsDrawAd ks = mock(KsDrawAd.class);
        new DrawVideoAdImpl(ks, adInfo(), 1, slot).setInteractionListener(mock(InteractionListener.class));
        ArgumentCaptor<KsDrawAd.AdInteractionListener> ksCaptor = ArgumentCaptor.forClass(KsDrawAd.AdInteractionListener.class);
        verify(ks).setAdInteractionListener(ksCaptor.capture());
        // KS delivers its playback events on the interaction listener itself, not on a separate
        // video listener.
        assertEachPauseReportsItsStretch(ksCaptor.getValue()::onVideoPlayStart, ksCaptor.getValue()::onVideoPlayPause,
                ksCaptor.getValue()::onVideoPlayResume);
    }

    @Test
    public void downloadIsReportedOnceAndItsInstallTracked() throws InterruptedException {
        // The feed ad is built with argument 4 here rather than 3, and this ad registers a
        // download listener.
        TTDrawFeedAd feed = feedAd(4);
        new DrawVideoAdImpl(feed, adInfo(), slot).setInteractionListener(mock(InteractionListener.class));
        ArgumentCaptor<TTAppDownloadListener> captor = ArgumentCaptor.forClass(TTAppDownloadListener.class);
        verify(feed).setDownloadListener(captor.capture());

        // Two progress callbacks and two finish callbacks must produce exactly one download_active
        // and one download_finish report. A repeat would sit ahead in the queue and fail the next
        // prefix check.
        captor.getValue().onDownloadActive(100, 10, "app.apk", "App");
        captor.getValue().onDownloadActive(100, 50, "app.apk", "App");
        captor.getValue().onDownloadFinished(100, "app.apk", "App");
        captor.getValue().onDownloadFinished(100, "app.apk", "App");
        nextReport("event=download_active&id=ad-1");
        nextReport("event=download_finish&id=ad-1");

        // A package-added broadcast for a package that was never tracked sends nothing. The 500 ms
        // poll returning null shows that no report was queued.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.other")));
        // Delivers the pending broadcast to AdDownloadTracker's receiver on the main looper before
        // the queue is checked.
        ShadowLooper.idleMainLooper();
        assertNull(reports.poll(500, TimeUnit.MILLISECONDS));
        // The package that was tracked when the download finished gets exactly one install report.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.app")));
        ShadowLooper.idleMainLooper();
        nextReport("event=install&id=ad-1");
    }
}
