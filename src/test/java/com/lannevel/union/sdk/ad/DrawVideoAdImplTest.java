/*
 * Exercises DrawVideoAdImpl under Robolectric by wrapping mocked or stubbed network ads, each
 * paired with the AdInfo that adInfo() builds, and then checking its getters, its cache age and
 * validity, and what its lifecycle calls reach. setUp initialises AdUnionTool with the Robolectric
 * application before every test, and the first test expects that context to have reached AdTool.
 * KS and GDT ads are built with an extra int argument, while TT and ADX ads are not.
 */
package com.lannevel.union.sdk.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

import android.app.Activity;
import android.app.Application;

import com.bytedance.sdk.openadsdk.TTDrawFeedAd;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.kwad.sdk.api.KsDrawAd;
import com.lannevel.adx.sdk.AdTool;
import com.lannevel.adx.sdk.LiquidDrawVideoAd;
import com.lannevel.union.sdk.AdUnionTool;
import com.lannevel.union.sdk.UnionAdSlot;
import com.lannevel.union.sdk.UnionDrawVideoAd;
import com.qq.e.ads.nativ.NativeUnifiedADData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The SDK's start, the ad's facts, its cache age and its lifecycle.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawVideoAdImplTest {
    /**
     * A single slot with scene 0 serves every test in this class, and none of the assertions here
     * depend on which scene it is.
     */
    private final UnionAdSlot slot = new UnionAdSlot("slot-1", 0);
    private Application app;

    /**
     * This is package-private and static so that DrawVideoAdViewsTest can import it. Every field
     * gets a distinct value, so a getter that reads the wrong field fails. validTime is left as it
     * is, which gives the default validity that the cache test relies on.
     */
    static AdInfo adInfo() {
        AdInfo info = new AdInfo();
        info.id = "ad-1";
        info.title = "Title";
        info.cpm = "12.5";
        info.source = "tt";
        info.proType = 2;
        info.wfSort = "3";
        // The duration is given in milliseconds and comes back from getVideoDuration as 15500 /
        // 1000 = 15.5 seconds.
        info.videoDuration = 15500;
        info.appName = "App";
        info.packageName = "com.example.app";
        info.info = "payload";
        return info;
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // This runs before each test, so that every ad is built after the tool holds the
        // application as its context.
        AdUnionTool.getAdTool().init(app, null);
    }

    /**
     * The activity is set up only after the ad exists, yet the KS ad must still receive that
     * activity, so the tool has to follow the activity that appeared most recently.
     */
    @Test
    public void startHandsOnTheContextAndFollowsActivities() {
        assertSame(app, AdTool.getAdTool().getContext());
        KsDrawAd ksAd = mock(KsDrawAd.class);
        DrawVideoAdImpl ad = new DrawVideoAdImpl(ksAd, adInfo(), 0, slot);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // The returned view is ignored, because only the context handed to the KS ad matters here.
        ad.getDrawView();

        verify(ksAd).getDrawView(activity);
    }

    @Test
    public void factsComeFromAdInfoOrTheirDefaults() {
        DrawVideoAdImpl ad = new DrawVideoAdImpl(mock(TTNativeExpressAd.class), adInfo(), slot);
        assertEquals("ad-1", ad.getId());
        assertEquals("Title", ad.getTitle());
        assertEquals("12.5", ad.getCpm());
        // This is the 15500 ms from adInfo() divided by 1000.
        assertEquals(15.5, ad.getVideoDuration(), 0);
        assertEquals(2, ad.getProType());
        assertEquals("3", ad.getWfSort());
        assertEquals("tt", ad.getSource());
        assertEquals("tt", ad.source());

        // With no AdInfo, every getter falls back to a default: "" for id, title and wfSort, "0"
        // for cpm, 0 for the duration, -1 for proType, and null from source().
        ad.setAdInfo(null);
        assertNull(ad.getAdInfo());
        assertEquals("", ad.getId());
        assertEquals("", ad.getTitle());
        assertEquals("0", ad.getCpm());
        assertEquals(0, ad.getVideoDuration(), 0);
        assertEquals(-1, ad.getProType());
        assertEquals("", ad.getWfSort());
        assertNull(ad.source());
    }

    @Test
    public void adxFactsComeFromTheAdxAd() {
        // The ADX ad's own id, title and duration take precedence over AdInfo's "ad-1", "Title"
        // and 15.5. Its duration of 12 is already in seconds and comes back unchanged, and the
        // source is the fixed value "adx" rather than info.source.
        DrawVideoAdImpl ad = new DrawVideoAdImpl(new LiquidDrawVideoAd("adx-9", "Adx title", 12), adInfo(), slot);
        assertEquals("adx-9", ad.getId());
        assertEquals("Adx title", ad.getTitle());
        assertEquals(12, ad.getVideoDuration(), 0);
        assertEquals("adx", ad.getSource());
    }

    @Test
    public void cacheTimeIsInWholeSecondsAndValidityHasALimit() throws InterruptedException {
        AdInfo shortLived = adInfo();
        // The assertions below treat validTime as milliseconds: an ad given 1000 is valid at first
        // and expired after 1100.
        shortLived.validTime = 1000;
        DrawVideoAdImpl ad = new DrawVideoAdImpl(mock(KsDrawAd.class), shortLived, 0, slot);
        DrawVideoAdImpl byDefault = new DrawVideoAdImpl(mock(KsDrawAd.class), adInfo(), 0, slot);
        // The cache age is reported in whole seconds, so 1100 ms is shown as "1", not "1.1".
        assertEquals("0", ad.getCacheTime());
        assertTrue(ad.isValid());

        // This is a real sleep, so the test takes more than a second to run.
        Thread.sleep(1100);

        assertEquals("1", ad.getCacheTime());
        assertFalse(ad.isValid());
        // An ad that keeps adInfo()'s validTime must still be valid after 1.1 s.
        assertTrue(byDefault.isValid());
    }

    @Test
    public void lifecycleReachesTheAdsAndReleaseTakesANewListener() {
        NativeUnifiedADData gdtAd = mock(NativeUnifiedADData.class);
        // A GDT ad built with 1 passes resume and destroy straight through to the network ad.
        DrawVideoAdImpl gdt = new DrawVideoAdImpl(gdtAd, adInfo(), 1, slot);
        gdt.resume();
        gdt.destroy();
        verify(gdtAd).resume();
        verify(gdtAd).destroy();
        TTDrawFeedAd feedAd = mock(TTDrawFeedAd.class);
        new DrawVideoAdImpl(feedAd, adInfo(), slot).destroy();
        verify(feedAd).destroy();

        TTNativeExpressAd expressAd = mock(TTNativeExpressAd.class);
        DrawVideoAdImpl ad = new DrawVideoAdImpl(expressAd, adInfo(), slot);
        // Setting the listener a second time must not render again, because render happens only
        // once per ad until release.
        ad.setInteractionListener(mock(UnionDrawVideoAd.InteractionListener.class));
        ad.setInteractionListener(mock(UnionDrawVideoAd.InteractionListener.class));
        verify(expressAd, times(1)).render();

        // release destroys the express ad and clears the rendered state. The next listener
        // therefore renders once more and sets the express listener again, giving a count of two
        // for each, not three.
        ad.release();
        verify(expressAd).destroy();
        ad.setInteractionListener(mock(UnionDrawVideoAd.InteractionListener.class));
        verify(expressAd, times(2)).render();
        verify(expressAd, times(2)).setExpressInteractionListener(any());
    }
}
