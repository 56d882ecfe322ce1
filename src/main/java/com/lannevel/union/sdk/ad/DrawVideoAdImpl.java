/*
 * Wraps one draw video ad from one of five backends (TT draw feed, TT express, KS, Liquid ADX or
 * GDT native) behind UnionDrawVideoAd. The constructor used fixes adSource and the one ad field
 * that is set. setInteractionListener builds or renders the view and reports render success, so
 * for the TT feed and GDT ads getDrawView returns null until it has run. SDK callbacks send show,
 * click, play-time, completion and error events to AdEventTracker and the caller's listeners, and
 * each exposure asks AdPreloader for another ad for the slot. remainingTime, playStartTime and the
 * static countDownTimer carry the scene-1 countdown and the play clock across start, pause and
 * resume.
 */
package com.lannevel.union.sdk.ad;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTDrawFeedAd;
import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.bytedance.sdk.openadsdk.TTNativeAd;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.kwad.sdk.api.KsDrawAd;
import com.lannevel.adx.sdk.AdTool;
import com.lannevel.adx.sdk.LiquidDrawVideoAd;
import com.lannevel.adx.sdk.tracker.report.util.BLogger;
import com.lannevel.union.sdk.AdUnionTool;
import com.lannevel.union.sdk.R;
import com.lannevel.union.sdk.UnionAdSlot;
import com.lannevel.union.sdk.UnionDrawVideoAd;
import com.lannevel.union.sdk.download.AdDownloadTracker;
import com.lannevel.union.sdk.manager.AdPreloader;
import com.lannevel.union.sdk.tracker.AdEventTracker;
import com.lannevel.union.sdk.ui.DrawVideoAdViewHolder;
import com.lannevel.union.sdk.ui.GDTDrawVideoAdViewHolder;
import com.lannevel.union.sdk.ui.KSDrawVideoAdViewHolder;
import com.lannevel.union.sdk.ui.TTDrawVideoAdViewHolder;
import com.lannevel.union.sdk.ui.UnionSDKDialog;
import com.lannevel.union.sdk.utils.UIUtils;
import com.lannevel.union.sdk.utils.UnionActivityUtils;
import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.nativ.NativeADEventListener;
import com.qq.e.ads.nativ.NativeADMediaListener;
import com.qq.e.ads.nativ.NativeUnifiedADData;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;

/**
 * Exactly one of feedAd, expressAd, ksAd, adxAd and gdtAdData is set per instance. Most
 * source-dependent methods test adSource together with that field and fall through to an empty or
 * null result when neither matches.
 */
public final class DrawVideoAdImpl implements UnionDrawVideoAd {
    /**
     * Static, so one timer is shared by every instance: starting a countdown in any ad cancels
     * whichever countdown was running, and release() on any instance cancels it too.
     */
    static CountDownTimer countDownTimer;
    /**
     * Milliseconds left on the scene-1 countdown. Each tick subtracts 1000, so a resumed timer
     * starts from what is left; for example, 15000 minus five ticks leaves 10000.
     */
    long remainingTime;
    UnionAdSlot adSlot;
    AdInfo adInfo;
    int scene;
    /**
     * Wall-clock start of the current play stretch. It is set on start and resume and reset to 0
     * after each pause report; a pause reports the current time minus this value.
     */
    long playStartTime = 0;
    VideoListener videoListener;
    CustomItemClickListener customItemClickListener;
    InteractionListener interactionListener;
    TTDrawVideoAdViewHolder ttHolder;
    KSDrawVideoAdViewHolder ksHolder;
    DrawVideoAdViewHolder drawHolder;
    private View drawView;
    private Animator detailAnimator;
    private GDTDrawVideoAdViewHolder gdtHolder;
    /**
     * Defaults to tt, so the two TT constructors need not set it; the other three constructors
     * overwrite it.
     */
    private String adSource = "tt";
    /**
     * Set at construction; getCacheTime and isValid measure the ad's age from here.
     */
    private long createTime = 0;
    private TTDrawFeedAd feedAd;
    private TTNativeExpressAd expressAd;
    private KsDrawAd ksAd;
    private LiquidDrawVideoAd adxAd;
    private NativeUnifiedADData gdtAdData;
    /**
     * For a TT draw feed ad, scene comes from the slot, whereas the KS and GDT constructors take
     * it as an argument.
     */
    public DrawVideoAdImpl(TTDrawFeedAd ad, AdInfo adInfo, UnionAdSlot adSlot) {
        this.feedAd = ad;
        this.adInfo = adInfo;
        this.createTime = System.currentTimeMillis();
        this.adSlot = adSlot;
        this.scene = adSlot.getScene();
    }

    /**
     * For a TT express ad, scene is not assigned and stays 0; the express branches never read it.
     */
    public DrawVideoAdImpl(TTNativeExpressAd ad, AdInfo adInfo, UnionAdSlot adSlot) {
        this.expressAd = ad;
        this.adInfo = adInfo;
        this.createTime = System.currentTimeMillis();
        this.adSlot = adSlot;

    }

    /**
     * Setting adSource to ks routes getDrawView, setInteractionListener and the getters to ksAd
     * and adInfo.
     */
    public DrawVideoAdImpl(KsDrawAd ad, AdInfo adInfo, int scene, UnionAdSlot adSlot) {
        this.adSource = "ks";
        this.ksAd = ad;
        this.adInfo = adInfo;
        this.scene = scene;
        this.createTime = System.currentTimeMillis();
        this.adSlot = adSlot;
    }

    public DrawVideoAdImpl(LiquidDrawVideoAd ad, AdInfo adInfo, UnionAdSlot adSlot) {
        this.adSource = "adx";
        this.adxAd = ad;
        this.adInfo = adInfo;
        this.createTime = System.currentTimeMillis();
        this.adSlot = adSlot;
    }

    public DrawVideoAdImpl(NativeUnifiedADData ad, AdInfo adInfo, int scene, UnionAdSlot adSlot) {
        this.adSource = "gdt";
        this.gdtAdData = ad;
        this.adInfo = adInfo;
        this.scene = scene;
        this.adSlot = adSlot;
        this.createTime = System.currentTimeMillis();
    }

    /**
     * Adds 0.5 before truncating so the result rounds to the nearest pixel: at density 2.625, 28
     * dp is 73.5, plus 0.5 gives 74.
     */
    private static int dpToPx(Context context, float dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    /**
     * Inflates the GDT layout, fills it according to scene, registers clickable views, binds the
     * video view for pattern type 2 and installs the ad event listener. It returns null only when
     * ad is null. The holder is kept in gdtHolder because the video and status callbacks update
     * its views later.
     */
    private View createGdtView(final NativeUnifiedADData ad) {
        if (ad == null) {
            return null;
        }
        Context context = AdUnionTool.getAdTool().getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.listitem_gdt_ad_draw_video, null);
        gdtHolder = new GDTDrawVideoAdViewHolder(view);
        try {

            // Scene 3 starts with the info container hidden; SlideInRunnable reveals it after
            // exposure.
            if (scene == 3) {
                gdtHolder.adInfoContainer.setVisibility(View.GONE);
            }
            // Scene 1 shows the countdown label only when a positive video duration is known, and
            // swaps the description for the reward text. Every other scene, 0 and 3 included,
            // hides the label and shows the ad title.
            if (scene == 1) {
                gdtHolder.adInfoContainer.setVisibility(View.VISIBLE);
                if (adInfo != null && adInfo.videoDuration > 0) {
                    gdtHolder.ad_video_time.setVisibility(View.VISIBLE);
                } else {
                    gdtHolder.ad_video_time.setVisibility(View.GONE);
                }
                gdtHolder.tv_ad_desc.setText(context.getResources().getString(R.string.ad_draw_reward_desc));
            } else {
                gdtHolder.ad_video_time.setVisibility(View.GONE);
                gdtHolder.tv_ad_desc.setText(ad.getTitle());
            }

            List<View> clickableViews = new ArrayList<>();
            List<View> creativeViews = new ArrayList<>();
            // Scene 0 uses the detail card instead of the info container. The icon is registered
            // as a creative view and only the action text as a clickable view.
            if (scene == 0) {
                gdtHolder.adInfoContainer.setVisibility(View.GONE);
                gdtHolder.rl_ad_detail_card.setVisibility(View.VISIBLE);
                String appName = "";
                if (ad.getAppMiitInfo() != null) {
                    appName = ad.getAppMiitInfo().getAppName();
                }
                // Falls back to the name in adInfo when the ad has no MIIT app info or that info
                // yields an empty name.
                if (TextUtils.isEmpty(appName) && adInfo != null) {
                    appName = adInfo.appName;
                }
                gdtHolder.tv_app_name.setText(appName);
                gdtHolder.tv_app_desc.setText(ad.getTitle());
                gdtHolder.tv_video_ad_action.setText(ad.isAppAd() ?
                        R.string.feed_ad_action_download : R.string.feed_ad_action_landing);
                creativeViews.add(gdtHolder.iv_app_icon);
                clickableViews.add(gdtHolder.tv_video_ad_action);
                Glide.with(context).load(ad.getIconUrl()).into(gdtHolder.iv_app_icon);

                // Closing only hides the card; the SDK binding on the action text stays in place.
                gdtHolder.iv_close.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        gdtHolder.rl_ad_detail_card.setVisibility(View.GONE);
                    }
                });

            } else {
                gdtHolder.ad_title.setText(ad.getTitle());
                gdtHolder.ad_action.setText(ad.isAppAd() ?
                        R.string.feed_ad_action_download : R.string.feed_ad_action_landing);
                // Copies the icon URL into adInfo, which the download confirmation dialog below
                // receives.
                adInfo.iconUrl = ad.getIconUrl();
                // Non-app ads let the SDK handle title clicks directly. App ads leave the title
                // out of the clickable list and intercept it with a confirmation dialog instead.
                if (!ad.isAppAd()) {
                    clickableViews.add(gdtHolder.layoutTitle);
                } else {
                    gdtHolder.layoutTitle.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            final Dialog dialog = UnionSDKDialog.showDownloadSureDialog(
                                    context, new UnionSDKDialog.OnDownloadDialogBtnClickListener() {
                                        @Override
                                        public void onCancel() {
                                            if (customItemClickListener != null) {
                                                customItemClickListener.onCancel();
                                            }
                                        }

                                        @Override
                                        public void onDownload() {
                                            // Confirming clicks layoutAction, which is registered
                                            // with the SDK below, so the click goes through the
                                            // SDK's binding rather than starting anything here.
                                            gdtHolder.layoutAction.performClick();
                                            if (customItemClickListener != null) {
                                                customItemClickListener.onDownload();
                                            }
                                        }
                                    }, adInfo);
                            // The title click is reported with the pattern type before the
                            // activity check, so it is reported even when the dialog is then
                            // withheld.
                            if (customItemClickListener != null) {
                                customItemClickListener.onTitleClick(ad.getAdPatternType());
                            }
                            // The dialog is shown only while a current activity exists and is
                            // neither destroyed nor finishing.
                            if (UnionActivityUtils.getInstance().getCurrentActivity() != null && !UnionActivityUtils.getInstance().getCurrentActivity().isDestroyed()
                                    && !UnionActivityUtils.getInstance().getCurrentActivity().isFinishing()) {
                                dialog.show();
                            }
                        }
                    });

                }
                // layoutAction is clickable in every scene other than 0, which is what the
                // dialog's download button relies on.
                clickableViews.add(gdtHolder.layoutAction);
            }

            // Binds the clickable and creative lists to the ad container. Any exception anywhere
            // in this block is swallowed, so the inflated view is still returned and the listeners
            // below are still set.
            ad.bindAdToView(context, gdtHolder.layout_container_ad, null, clickableViews, creativeViews);
        } catch (Exception e) {
        }
        // Only pattern type 2 gets a media view. It uses autoplay policy 1, sound on in the feed,
        // a muted detail page and no progress bar.
        if (ad.getAdPatternType() == 2) {
            VideoOption.Builder builder = new VideoOption.Builder();
            builder.setAutoPlayPolicy(1);
            builder.setAutoPlayMuted(false);
            builder.setDetailPageMuted(true);
            builder.setNeedProgressBar(false);
            ad.bindMediaView(gdtHolder.video_layout, builder.build(), new NativeADMediaListener() {
                @Override
                public void onVideoInit() {
                }

                @Override
                public void onVideoLoading() {
                }

                @Override
                public void onVideoReady() {
                }

                // Forwards the load. The duration argument is not used; the countdown relies on
                // adInfo.videoDuration.
                @Override
                public void onVideoLoaded(int videoDuration) {
                    if (videoListener != null) {
                        videoListener.onVideoLoad();
                    }

                }

                @Override
                public void onVideoStart() {
                    // Marks the start of a play stretch for the duration report sent on pause.
                    playStartTime = System.currentTimeMillis();
                    if (videoListener != null) {
                        videoListener.onVideoAdStartPlay();
                    }
                    if (scene == 1 && adInfo != null
                            && adInfo.videoDuration > 0) {
                        // 倒计时
                        if (countDownTimer != null) {
                            countDownTimer.cancel();
                            countDownTimer = null;
                        }
                        // Starts from the full duration, for example 15000 ms. Any earlier timer,
                        // possibly another instance's since the field is static, has just been
                        // cancelled.
                        remainingTime = adInfo.videoDuration;
                        BLogger.d("UAD_LOG", "onVideoStart");
                        // Ticks every 1000 ms for remainingTime. The label shows whole seconds by
                        // integer division, so 14980 ms left reads 14s.
                        countDownTimer = new CountDownTimer(remainingTime, 1000) {
                            @Override
                            public void onTick(long downTime) {
                                try {
                                    // remainingTime drops by a flat 1000 per tick, whatever millis
                                    // are actually left, and onVideoResume restarts from it.
                                    remainingTime = remainingTime - 1000;
                                    if (downTime < 0) {
                                        gdtHolder.ad_video_time.setText("0s");
                                    } else {
                                        gdtHolder.ad_video_time.setText(downTime / 1000 + "s");
                                    }
                                } catch (Exception e) {
                                }
                                BLogger.d("UAD_LOG", "downTime=" + downTime);
                            }

                            @Override
                            public void onFinish() {

                            }
                        };
                        countDownTimer.start();
                    }
                }

                @Override
                public void onVideoPause() {
                    // Reports only the stretch since the last start or resume, then zeroes the
                    // start time.
                    AdEventTracker.reportPlayDuration(adInfo, System.currentTimeMillis() - playStartTime);
                    playStartTime = 0L;
                    if (videoListener != null) {
                        videoListener.onVideoAdPaused();
                    }
                    BLogger.d("UAD_LOG", "onVideoPause");
                    // The timer is cancelled but not replaced, so remainingTime keeps the unspent
                    // rest for onVideoResume.
                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                    }
                }

                @Override
                public void onVideoResume() {
                    if (videoListener != null) {
                        videoListener.onVideoAdContinuePlay();
                    }
                    BLogger.d("UAD_LOG", "onVideoResume");
                    // Restarts the play clock so the next pause reports only the time since this
                    // resume.
                    playStartTime = System.currentTimeMillis();
                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                        countDownTimer = null;
                    }
                    // Builds a fresh timer for what is left, for example 10000 ms after five
                    // ticks; with nothing left, no timer is made. No scene test is needed because
                    // remainingTime becomes positive only in the scene-1 branch of onVideoStart.
                    if (remainingTime > 0) {
                        countDownTimer = new CountDownTimer(remainingTime, 1000) {
                            @Override
                            public void onTick(long downTime) {
                                try {
                                    remainingTime = remainingTime - 1000;

                                    if (downTime < 0) {
                                        gdtHolder.ad_video_time.setText("0s");
                                    } else {
                                        gdtHolder.ad_video_time.setText(downTime / 1000 + "s");
                                    }
                                } catch (Exception e) {
                                }
                                BLogger.d("UAD_LOG", "downTime=" + downTime);
                            }

                            @Override
                            public void onFinish() {

                            }
                        };
                        countDownTimer.start();
                    }

                }

                @Override
                public void onVideoCompleted() {
                    // Completion is tracked before the listener hears of it. The label is forced
                    // to 0s because the last tick can leave it at 1s, and onFinish does nothing.
                    AdEventTracker.reportVideoComplete(adInfo);
                    if (videoListener != null) {
                        videoListener.onVideoAdComplete();
                    }
                    if (gdtHolder.ad_video_time != null) {
                        gdtHolder.ad_video_time.setText("0s");
                    }

                }

                @Override
                public void onVideoError(AdError error) {
                    if (videoListener != null) {
                        videoListener.onVideoError(error.getErrorCode(), error.getErrorCode());
                    }
                    // The tracker gets source tag gdt, code 60009 and a code:message detail
                    // string.
                    AdEventTracker.reportVideoError(adInfo.info, "gdt", 60009, error.getErrorCode() + ":" + error.getErrorMsg());
                }

                @Override
                public void onVideoStop() {
                }

                @Override
                public void onVideoClicked() {
                }

            });
        }
        ad.setNativeAdEventListener(new NativeADEventListener() {
            @Override
            public void onADExposed() {
                // Exposure notifies the caller, reports show and exposure, and asks AdPreloader
                // for the slot's next draw ad, once per exposure callback.
                if (interactionListener != null) {
                    interactionListener.onAdShow(null, 0);
                }
                AdEventTracker.reportShow(adInfo);
                AdEventTracker.reportExposure(adInfo);
                AdPreloader.getInstance().preloadDrawAdWf(adSlot);
                RelativeLayout adInfoContainer = null;
                if (gdtHolder != null) {
                    adInfoContainer = gdtHolder.adInfoContainer;
                }
                if (adInfoContainer != null) {
                    try {
                        // In scene 3, SlideInRunnable reveals the hidden info container 3000 ms
                        // after exposure and waits a further 500 ms before animating.
                        if (scene == 3) {
                            adInfoContainer.postDelayed(new SlideInRunnable(adInfoContainer), 3000);

                        }
                    } catch (Exception e) {
                    }
                }
            }

            @Override
            public void onADClicked() {
                if (interactionListener != null) {
                    interactionListener.onAdClick(null, 0);
                }
                AdEventTracker.reportClick(adInfo);

            }

            @Override
            public void onADError(AdError error) {
                if (interactionListener != null) {
                    // GDT errors reach the caller as render failures, carrying the SDK's message
                    // and code.
                    interactionListener.onRenderFail(null, error.getErrorMsg(), error.getErrorCode());
                }

            }

            // Keeps both action labels in step with the download state that the SDK reports for
            // the ad.
            @Override
            public void onADStatusChanged() {
                // Any exception while updating labels is swallowed and leaves the previous text in
                // place.
                try {
                    // Non-app ads always show the landing label, whatever their status.
                    if (!ad.isAppAd()) {
                        gdtHolder.ad_action.setText(R.string.feed_ad_action_landing);
                        return;
                    }
                    String btnText;
                    // Each listed app status maps to one label, written to both the info-bar
                    // button and the detail-card button. For example, status 4 with progress 37
                    // shows the fixed prefix followed by 37%. Unlisted statuses fall back to the
                    // landing label.
                    switch (ad.getAppStatus()) {
                        case 0:
                        case 32:
                            btnText = context.getString(R.string.feed_ad_action_download);
                            gdtHolder.ad_action.setText(btnText);
                            gdtHolder.tv_video_ad_action.setText(btnText);
                            break;
                        case 1:
                            btnText = context.getString(R.string.draw_ad_action_open);
                            gdtHolder.ad_action.setText(btnText);
                            gdtHolder.tv_video_ad_action.setText(btnText);
                            break;
                        case 4:
                            btnText = "下载" + ad.getProgress() + "%";
                            gdtHolder.ad_action.setText(btnText);
                            gdtHolder.tv_video_ad_action.setText(btnText);
                            break;
                        case 8:
                            btnText = "安装";
                            gdtHolder.ad_action.setText(btnText);
                            gdtHolder.tv_video_ad_action.setText(btnText);
                            break;
                        case 16:
                            btnText = "下载失败，重新下载";
                            gdtHolder.ad_action.setText(btnText);
                            gdtHolder.tv_video_ad_action.setText(btnText);
                            break;
                        default:
                            btnText = context.getString(R.string.feed_ad_action_landing);
                            gdtHolder.ad_action.setText(btnText);
                            gdtHolder.tv_video_ad_action.setText(btnText);
                            break;
                    }
                } catch (Exception e) {
                }


            }

        });
        return view;
    }

    @Override
    public void setAdInfo(AdInfo adInfo) {
        this.adInfo = adInfo;
    }

    /**
     * Age in whole seconds since construction, truncated: 65432 ms gives "65".
     */
    @Override
    public String getCacheTime() {
        long duration = System.currentTimeMillis() - createTime;
        return (duration / 1000) + "";
    }

    @Override
    public void render() {
        // ADX playback is posted to the main looper, so render() may be called from any thread.
        if ("adx".equalsIgnoreCase(adSource) && adxAd != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    adxAd.startVideo();
                }
            });
            return;
        }
        if ("tt".equalsIgnoreCase(adSource) && feedAd != null) {
            // Only the TT feed detail layout (scenes other than 1, 2 and 3) has work to do here:
            // it resets the card and button, then replays the detail animation. drawHolder is set
            // only by setInteractionListener, so that call must come first.
            if (scene != 1 && scene != 2 && scene != 3) {
                // Cancelling the previous animator fires its cancel callback, which drops its
                // pending button steps before the new run starts.
                if (detailAnimator != null) {
                    detailAnimator.cancel();
                    detailAnimator = null;
                }
                drawHolder.btn_video_ad_action.setVisibility(View.GONE);
                drawHolder.rl_ad_detail_card.setVisibility(View.GONE);
                // The card is parked at -1000 px so DetailShowAnimatorListener can slide it to 0
                // when the detail animation ends.
                drawHolder.rl_ad_detail_card.setTranslationX(-1000);
                drawHolder.rl_ad_detail_card.clearAnimation();
                drawHolder.ll_ad_detail.setTranslationX(0);
                drawHolder.ll_ad_detail.clearAnimation();
                drawHolder.btn_video_ad_action.setSelected(false);
                // The animator is reloaded on every call. Its listener shows the button 3 s after
                // start, selects it after 5 s, and brings in the card when ll_ad_detail's
                // animation ends.
                detailAnimator = AnimatorInflater.loadAnimator(AdTool.getAdTool().getContext(), R.animator.draw_video_detail_anim);
                detailAnimator.setTarget(drawHolder.ll_ad_detail);
                detailAnimator.addListener(new DetailShowAnimatorListener());
                detailAnimator.start();
            }

            return;
        }

    }

    /**
     * For the TT feed and GDT sources this returns the view built in setInteractionListener, which
     * is null until then. The express and KS views come straight from the SDK objects, the KS one
     * bound to the current activity.
     */
    @Override
    public View getDrawView() {

        if ("adx".equalsIgnoreCase(adSource) && adxAd != null) {
            return adxAd.getView();
        }
        if ("tt".equalsIgnoreCase(adSource) && feedAd != null) {
            return drawView;
        }
        if ("tt".equalsIgnoreCase(adSource) && expressAd != null) {
            return expressAd.getExpressAdView();
        }
        if ("ks".equalsIgnoreCase(adSource) && ksAd != null) {
            return ksAd.getDrawView(UnionActivityUtils.getInstance().getCurrentActivity());
        }
        if ("gdt".equalsIgnoreCase(adSource) && gdtAdData != null) {
            return drawView;
        }
        return null;
    }

    /**
     * The ADX id comes from the ad itself. Other sources read adInfo, and a missing adInfo or an
     * unknown source gives the empty string.
     */
    @Override
    public String getId() {
        if ("adx".equalsIgnoreCase(adSource) && adxAd != null) {
            return adxAd.getId();
        }

        if ("tt".equalsIgnoreCase(adSource) && adInfo != null) {
            return adInfo.id;
        }
        if ("ks".equalsIgnoreCase(adSource) && adInfo != null) {
            return adInfo.id;
        }
        if ("gdt".equalsIgnoreCase(adSource) && adInfo != null) {
            return adInfo.id;
        }
        return "";
    }

    @Override
    public String getSource() {
        return adSource;
    }


    @Override
    public void setInteractionListener(final InteractionListener listener) {
        // Once a non-null listener is stored, later calls return at once and do not rebuild the
        // view.
        if (interactionListener != null) {
            return;
        }
        this.interactionListener = listener;
        if ("adx".equalsIgnoreCase(adSource) && adxAd != null) {
            // For ADX, only render success is forwarded; the failure, show and click callbacks are
            // empty, and adxAd.render() triggers the rendering.
            adxAd.setInteractionListener(new LiquidDrawVideoAd.InteractionListener() {
                @Override
                public void onRenderSuccess(View view, float width, float height) {
                    listener.onRenderSuccess(view, width, height);
                }

                @Override
                public void onRenderFail(View view, String msg, int code) {

                }

                @Override
                public void onAdShow(View view, int type) {

                }

                @Override
                public void onAdClicked(View view, int type) {

                }
            });
            adxAd.render();
            return;
        }
        if ("tt".equalsIgnoreCase(adSource) && feedAd != null) {

            View view = null;
            // Scenes 1 to 3 use the compact layout, with an info bar, a countdown and a download
            // dialog on the title. Any other scene uses the detail layout that render() animates.
            if (scene == 1 || scene == 2 || scene == 3) {
                Context context = AdUnionTool.getAdTool().getContext();
                feedAd.setCanInterruptVideoPlay(true);
                view = LayoutInflater.from(context).inflate(R.layout.listitem_tt_ad_draw_video, null);
                ttHolder = new TTDrawVideoAdViewHolder(view);
                if (scene == 3) {
                    ttHolder.adInfoContainer.setVisibility(View.GONE);
                } else {
                    ttHolder.adInfoContainer.setVisibility(View.VISIBLE);
                }


                ttHolder.video_layout.setVisibility(View.VISIBLE);

                // The SDK's own video view goes into video_layout further down, after the
                // container is cleared.
                View feedDrawView = feedAd.getAdView();
                feedAd.setCanInterruptVideoPlay(true);

                if (feedAd.getVideoCoverImage() != null
                        && feedAd.getVideoCoverImage().getImageUrl() != null) {
                    Glide.with(context).load(feedAd.getVideoCoverImage().getImageUrl())
                            .into(ttHolder.img_thumb);
                }
                ttHolder.ad_title.setText(feedAd.getTitle());
                // Interaction type 4 gets the download label, the title dialog and a download
                // listener; any other type gets the landing label and a clickable title.
                ttHolder.ad_action.setText(feedAd.getInteractionType() == 4
                        ? R.string.feed_ad_action_download : R.string.feed_ad_action_landing);
                if (scene == 1) {
                    if (adInfo != null && adInfo.videoDuration > 0) {
                        ttHolder.ad_video_time.setVisibility(View.VISIBLE);
                    } else {
                        ttHolder.ad_video_time.setVisibility(View.GONE);
                    }
                    ttHolder.tv_ad_desc.setText(context.getResources().getString(R.string.ad_draw_reward_desc));
                } else {
                    ttHolder.ad_video_time.setVisibility(View.GONE);
                    ttHolder.tv_ad_desc.setText(feedAd.getTitle());
                }


                List<View> clickViewList = new ArrayList<>();
                // The whole container is clickable through the SDK. creativeViewList stays empty
                // in this path.
                clickViewList.add(ttHolder.layout_container_ad);
                List<View> creativeViewList = new ArrayList<>();
                if (feedAd.getInteractionType() != 4) {
                    clickViewList.add(ttHolder.layoutTitle);
                } else {
                    ttHolder.layoutTitle.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            BLogger.d("UAD_LOG", "gdtAdViewHolder.layoutTitle click");
                            // 弹窗
                            final Dialog dialog = UnionSDKDialog.showDownloadSureDialog(context, new UnionSDKDialog.OnDownloadDialogBtnClickListener() {
                                @Override
                                public void onCancel() {
                                    if (customItemClickListener != null) {
                                        customItemClickListener.onCancel();
                                    }
                                }

                                @Override
                                public void onDownload() {
                                    // As in the GDT path, the dialog's download button clicks
                                    // layoutAction so that the SDK binding handles it.
                                    ttHolder.layoutAction.performClick();
                                    if (customItemClickListener != null) {
                                        customItemClickListener.onDownload();
                                    }
                                }
                            }, adInfo);
                            if (customItemClickListener != null) {
                                // The title click is reported with the interaction type before the
                                // activity check decides whether the dialog shows.
                                customItemClickListener.onTitleClick(feedAd.getInteractionType());
                            }
                            if (UnionActivityUtils.getInstance().getCurrentActivity() != null && !UnionActivityUtils.getInstance().getCurrentActivity().isDestroyed()
                                    && !UnionActivityUtils.getInstance().getCurrentActivity().isFinishing()) {
                                dialog.show();
                            }
                        }
                    });
                }
                clickViewList.add(ttHolder.layoutAction);
                // Only creative clicks are tracked and forwarded; onAdClicked is empty, so clicks
                // delivered there reach neither the tracker nor the caller.
                feedAd.registerViewForInteraction(ttHolder.layout_container_ad, clickViewList,
                        creativeViewList, new TTNativeAd.AdInteractionListener() {
                            @Override
                            public void onAdClicked(View view, TTNativeAd ad) {

                            }

                            @Override
                            public void onAdCreativeClick(View view, TTNativeAd ad) {
                                AdEventTracker.reportClick(adInfo);
                                if (interactionListener != null) {
                                    interactionListener.onAdClick(view, 0);
                                }
                            }

                            @Override
                            public void onAdShow(TTNativeAd ad) {
                                // Exposure reports and preloads as in the GDT path, and in scene 3
                                // schedules the same delayed slide-in of the info container.
                                if (interactionListener != null) {
                                    interactionListener.onAdShow(null, 0);
                                }
                                AdEventTracker.reportShow(adInfo);
                                AdEventTracker.reportExposure(adInfo);
                                AdPreloader.getInstance().preloadDrawAdWf(adSlot);
                                RelativeLayout adInfoContainer = null;
                                if (ttHolder != null) {
                                    adInfoContainer = ttHolder.adInfoContainer;
                                }
                                if (adInfoContainer != null) {
                                    try {
                                        if (scene == 3) {
                                            adInfoContainer.postDelayed(new SlideInRunnable(adInfoContainer), 3000);
                                        }
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        });
                // Forwards video events like TtFeedVideoListener, and adds the scene-1 countdown
                // on start and its cancellation on pause.
                feedAd.setVideoAdListener(new TTFeedAd.VideoAdListener() {
                    @Override
                    public void onVideoLoad(TTFeedAd ad) {
                        if (videoListener != null) {
                            videoListener.onVideoLoad();
                        }
                    }

                    @Override
                    public void onVideoError(int errorCode, int extraCode) {
                        if (videoListener != null) {
                            videoListener.onVideoError(errorCode, extraCode);
                        }

                        // The tracker gets source tag tt, code 60009 and the detail
                        // errorCode:extraCode; codes 5 and 7 give 5:7.
                        AdEventTracker.reportVideoError(adInfo.info, "tt", 60009, errorCode + ":" + extraCode);
                    }

                    @Override
                    public void onVideoAdStartPlay(TTFeedAd ad) {
                        playStartTime = System.currentTimeMillis();
                        if (videoListener != null) {
                            videoListener.onVideoAdStartPlay();
                        }
                        // 倒计时
                        if (scene == 1 && adInfo != null
                                && adInfo.videoDuration > 0) {
                            if (countDownTimer != null) {
                                countDownTimer.cancel();
                                countDownTimer = null;
                            }
                            remainingTime = adInfo.videoDuration;
                            // Every start counts down from the full duration and replaces any
                            // running timer; the label shows whole seconds left.
                            countDownTimer = new CountDownTimer(remainingTime, 1000) {
                                @Override
                                public void onTick(long downTime) {
                                    try {
                                        remainingTime = remainingTime - 1000;

                                        if (downTime < 0) {
                                            ttHolder.ad_video_time.setText("0s");
                                        } else {
                                            ttHolder.ad_video_time.setText(downTime / 1000 + "s");
                                        }
                                    } catch (Exception e) {
                                    }
                                    BLogger.d("UAD_LOG", "downTime=" + downTime);
                                }

                                @Override
                                public void onFinish() {

                                }
                            };
                            countDownTimer.start();
                        }
                    }

                    @Override
                    public void onVideoAdPaused(TTFeedAd ad) {
                        // Reports the time since the last start or resume, then zeroes the clock.
                        AdEventTracker.reportPlayDuration(adInfo, System.currentTimeMillis() - playStartTime);
                        playStartTime = 0L;
                        if (videoListener != null) {
                            videoListener.onVideoAdPaused();
                        }
                        if (countDownTimer != null) {
                            countDownTimer.cancel();
                        }
                    }

                    @Override
                    public void onVideoAdContinuePlay(TTFeedAd ad) {
                        // Resuming restarts the play clock so the next pause reports just this
                        // stretch.
                        playStartTime = System.currentTimeMillis();
                        if (videoListener != null) {
                            videoListener.onVideoAdContinuePlay();
                        }
                    }

                    @Override
                    public void onVideoAdComplete(TTFeedAd ad) {
                        AdEventTracker.reportVideoComplete(adInfo);
                        if (videoListener != null) {
                            videoListener.onVideoAdComplete();
                        }

                    }

                    @Override
                    public void onProgressUpdate(long current, long duration) {
                        if (videoListener != null) {
                            videoListener.onProgressUpdate(current, duration);
                        }
                    }
                });
                if (feedAd.getInteractionType() == 4) {
                    feedAd.setDownloadListener(new TTAppDownloadListener() {
                        // Per-listener flags keep each download report to one, however often the
                        // SDK calls back.
                        private boolean activeReported;
                        private boolean finishReported;

                        @Override
                        public void onIdle() {

                        }

                        @Override
                        public void onDownloadActive(long totalBytes, long currBytes, String fileName,
                                String appName) {
                            if (!activeReported) {
                                AdEventTracker.reportDownloadActive(adInfo);
                                activeReported = true;
                            }
                        }

                        @Override
                        public void onDownloadPaused(long totalBytes, long currBytes, String fileName,
                                String appName) {

                        }

                        @Override
                        public void onDownloadFailed(long totalBytes, long currBytes, String fileName,
                                String appName) {
                        }

                        @Override
                        public void onDownloadFinished(long totalBytes, String fileName, String appName) {
                            if (!finishReported) {
                                AdEventTracker.reportDownloadFinish(adInfo);
                                // After the finish report, the package name is passed to
                                // AdDownloadTracker; this step is skipped when adInfo is null.
                                if (adInfo != null) {
                                    AdDownloadTracker.track(adInfo.packageName, adInfo);
                                }
                                finishReported = true;
                            }
                        }

                        @Override
                        public void onInstalled(String fileName, String appName) {

                        }
                    });
                }
                // Clearing first leaves the SDK view as the container's only child.
                ttHolder.video_layout.removeAllViews();
                ttHolder.video_layout.addView(feedDrawView);
            } else {
                Context context = AdUnionTool.getAdTool().getContext();
                feedAd.setCanInterruptVideoPlay(true);
                // The detail layout shows the icon, title and description twice: in the header row
                // and in the detail card that render() slides in.
                view = LayoutInflater.from(context).inflate(R.layout.listitem_ad_draw_video, null);
                drawHolder = new DrawVideoAdViewHolder(view);
                drawHolder.video_layout.setVisibility(View.VISIBLE);
                View feedDrawView = feedAd.getAdView();
                feedAd.setCanInterruptVideoPlay(true);
                // Without an icon URL, both icon views fall back to the SDK's ad logo bitmap.
                if (feedAd.getIcon() != null && feedAd.getIcon().getImageUrl() != null) {
                    Glide.with(context).load(feedAd.getIcon().getImageUrl()).into(drawHolder.iv_head_icon);
                    Glide.with(context).load(feedAd.getIcon().getImageUrl()).into(drawHolder.iv_app_icon);
                } else {
                    drawHolder.iv_head_icon.setImageBitmap(feedAd.getAdLogo());
                    drawHolder.iv_app_icon.setImageBitmap(feedAd.getAdLogo());
                }
                if (feedAd.getVideoCoverImage() != null
                        && feedAd.getVideoCoverImage().getImageUrl() != null) {
                    Glide.with(context).load(feedAd.getVideoCoverImage().getImageUrl())
                            .into(drawHolder.img_thumb);
                }
                drawHolder.user_nick_name.setText(feedAd.getTitle());
                drawHolder.tv_app_name.setText(feedAd.getTitle());
                drawHolder.tv_desc.setText(feedAd.getDescription());
                drawHolder.tv_app_desc.setText(feedAd.getDescription());
                // 在描述末尾追加广告标识图标
                Drawable drawable = context.getResources().getDrawable(R.mipmap.draw_video_ad_logo_icon);
                // The logo is sized 28 by 16 dp in pixels, for example 84 by 48 at density 3.0, so
                // the ImageSpan has bounds to draw with.
                drawable.setBounds(0, 0, dpToPx(context, 28), dpToPx(context, 16));
                ImageSpan imageSpan = new ImageSpan(drawable);
                // The span covers indices 1 to 3, the letters "ad", which the image replaces; the
                // leading space separates it from the description.
                SpannableString spannableString = new SpannableString(" ad");
                spannableString.setSpan(imageSpan, 1, 3, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                drawHolder.tv_desc.append(spannableString);
                drawHolder.video_layout.removeAllViews();
                drawHolder.video_layout.addView(feedDrawView);
                // Sets the progress maximum in milliseconds: a 15.5 s video duration gives 15500,
                // with any fraction of a millisecond truncated by the cast.
                int durationMs = (int) (feedAd.getVideoDuration() * 1000);
                drawHolder.pb_ad.setMax(durationMs);
                drawHolder.iv_close.setOnClickListener(new CloseDetailClickListener());
                drawHolder.tv_video_ad_action.setSelected(true);
                // When the button text equals the view_detail string, both buttons get a trailing
                // " >"; otherwise the text is used as it is.
                if (context.getResources().getString(R.string.view_detail).equals(feedAd.getButtonText())) {
                    drawHolder.btn_video_ad_action.setText(feedAd.getButtonText() + " >");
                    drawHolder.tv_video_ad_action.setText(feedAd.getButtonText() + " >");
                } else {
                    drawHolder.btn_video_ad_action.setText(feedAd.getButtonText());
                    drawHolder.tv_video_ad_action.setText(feedAd.getButtonText());
                }
                // The container and both action buttons are clickable through the SDK; no creative
                // views are registered.
                List<View> clickViewList = new ArrayList<>();
                clickViewList.add(drawHolder.layout_container_ad);
                List<View> creativeViewList = new ArrayList<>();
                clickViewList.add(drawHolder.btn_video_ad_action);
                clickViewList.add(drawHolder.tv_video_ad_action);
                feedAd.registerViewForInteraction(drawHolder.layout_container_ad, clickViewList,
                        creativeViewList, new TtFeedInteractionListener());
                // Named listener classes replace the inline ones used for scenes 1 to 3;
                // TtFeedVideoListener runs no countdown.
                feedAd.setVideoAdListener(new TtFeedVideoListener());
                if (feedAd.getInteractionType() == 4) {
                    feedAd.setDownloadListener(new TtFeedDownloadListener());
                }
            }
            // The view is stored for getDrawView and reported at once, with size 0 by 0, through
            // the listener just stored.
            drawView = view;
            interactionListener.onRenderSuccess(view, 0, 0);
            return;
        }
        if ("gdt".equalsIgnoreCase(adSource) && gdtAdData != null) {

            // The GDT view is built synchronously and reported with size 0 by 0, as in the TT feed
            // path.
            final View view = createGdtView(gdtAdData);
            drawView = view;
            interactionListener.onRenderSuccess(view, 0, 0);
            return;

        }
        // Express ads render asynchronously: success or failure arrives through this listener
        // after expressAd.render() at the end of the branch.
        if ("tt".equalsIgnoreCase(adSource) && expressAd != null) {
            expressAd.setCanInterruptVideoPlay(true);
            expressAd.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
                @Override
                public void onAdClicked(View view, int type) {
                    if (interactionListener != null) {
                        interactionListener.onAdClick(view, type);
                    }
                    AdEventTracker.reportClick(adInfo);

                }

                @Override
                public void onAdShow(View view, int type) {
                    if (interactionListener != null) {
                        interactionListener.onAdShow(view, type);
                    }
                    AdEventTracker.reportShow(adInfo);
                    AdEventTracker.reportExposure(adInfo);
                    AdPreloader.getInstance().preloadDrawAdWf(adSlot);
                }

                @Override
                public void onRenderFail(View view, String msg, int code) {
                    if (interactionListener != null) {
                        interactionListener.onRenderFail(view, msg, code);
                    }
                }

                @Override
                public void onRenderSuccess(View view, float width, float height) {
                    if (interactionListener != null) {
                        interactionListener.onRenderSuccess(view, width, height);
                    }
                }
            });
            // Video events are forwarded and tracked as in the feed paths, with no countdown for
            // express ads.
            expressAd.setVideoAdListener(new TTNativeExpressAd.ExpressVideoAdListener() {
                @Override
                public void onVideoLoad() {
                    if (videoListener != null) {
                        videoListener.onVideoLoad();
                    }
                }

                @Override
                public void onVideoError(int errorCode, int extraCode) {
                    if (videoListener != null) {
                        videoListener.onVideoError(errorCode, extraCode);
                    }
                    AdEventTracker.reportVideoError(adInfo.info, "tt", 60009, errorCode + ":" + extraCode);
                }

                @Override
                public void onVideoAdStartPlay() {
                    playStartTime = System.currentTimeMillis();
                    if (videoListener != null) {
                        videoListener.onVideoAdStartPlay();
                    }
                }

                @Override
                public void onVideoAdPaused() {
                    AdEventTracker.reportPlayDuration(adInfo, System.currentTimeMillis() - playStartTime);
                    playStartTime = 0L;
                    if (videoListener != null) {
                        videoListener.onVideoAdPaused();
                    }
                }

                @Override
                public void onVideoAdContinuePlay() {
                    if (videoListener != null) {
                        videoListener.onVideoAdContinuePlay();
                    }
                }

                @Override
                public void onVideoAdComplete() {
                    AdEventTracker.reportVideoComplete(adInfo);
                    if (videoListener != null) {
                        videoListener.onVideoAdComplete();
                    }

                }

                @Override
                public void onClickRetry() {

                }

                @Override
                public void onProgressUpdate(long current, long duration) {
                    if (videoListener != null) {
                        videoListener.onProgressUpdate(current, duration);
                    }
                }
            });
            // Interaction type 4 also gets once-only download reports here, as in the feed path.
            if (expressAd.getInteractionType() == 4) {
                expressAd.setDownloadListener(new TTAppDownloadListener() {
                    private boolean activeReported;
                    private boolean finishReported;

                    @Override
                    public void onIdle() {

                    }

                    @Override
                    public void onDownloadActive(long totalBytes, long currBytes, String fileName,
                            String appName) {
                        if (!activeReported) {
                            AdEventTracker.reportDownloadActive(adInfo);
                            activeReported = true;
                        }
                    }

                    @Override
                    public void onDownloadPaused(long totalBytes, long currBytes, String fileName,
                            String appName) {
                    }

                    @Override
                    public void onDownloadFailed(long totalBytes, long currBytes, String fileName,
                            String appName) {
                    }

                    @Override
                    public void onDownloadFinished(long totalBytes, String fileName, String appName) {
                        if (!finishReported) {
                            AdEventTracker.reportDownloadFinish(adInfo);
                            if (adInfo != null) {
                                AdDownloadTracker.track(adInfo.packageName, adInfo);
                            }
                            finishReported = true;
                        }
                    }

                    @Override
                    public void onInstalled(String fileName, String appName) {

                    }
                });
            }
            expressAd.render();

            return;
        }

        if ("ks".equalsIgnoreCase(adSource) && ksAd != null) {
            // KS success is reported at once, before the SDK listeners are attached, with the
            // screen width in dp and UIUtils' height for the current activity.
            if (listener != null) {
                float width = UIUtils.getScreenWidthDp(UnionActivityUtils.getInstance().getCurrentActivity());
                float height = UIUtils.getHeight(UnionActivityUtils.getInstance().getCurrentActivity());
                listener.onRenderSuccess(ksAd.getDrawView(UnionActivityUtils.getInstance().getCurrentActivity()), width, height);
            }
            // KS callbacks drive the same tracking as TT, and its video callbacks carry the
            // scene-1 countdown.
            ksAd.setAdInteractionListener(new KsDrawAd.AdInteractionListener() {
                @Override
                public void onAdClicked() {
                    if (interactionListener != null) {
                        interactionListener.onAdClick(null, 0);
                    }
                    AdEventTracker.reportClick(adInfo);

                }

                @Override
                public void onAdShow() {
                    if (interactionListener != null) {
                        interactionListener.onAdShow(null, 0);
                    }
                    AdEventTracker.reportShow(adInfo);
                    AdEventTracker.reportExposure(adInfo);
                    AdPreloader.getInstance().preloadDrawAdWf(adSlot);
                }

                @Override
                public void onVideoPlayStart() {
                    playStartTime = System.currentTimeMillis();
                    if (videoListener != null) {
                        videoListener.onVideoAdStartPlay();
                    }
                    BLogger.d("UAD_LOG", "onVideoPlayStart");
                    if (scene == 1 && adInfo != null
                            && adInfo.videoDuration > 0) {
                        // 倒计时
                        if (countDownTimer != null) {
                            countDownTimer.cancel();
                            countDownTimer = null;
                        }
                        remainingTime = adInfo.videoDuration;
                        countDownTimer = new CountDownTimer(remainingTime, 1000) {
                            @Override
                            public void onTick(long downTime) {
                                try {
                                    remainingTime = remainingTime - 1000;
                                    if (downTime < 0) {
                                        ksHolder.ad_video_time.setText("0s");
                                    } else {
                                        ksHolder.ad_video_time.setText(downTime / 1000 + "s");
                                    }
                                } catch (Exception e) {
                                }
                                BLogger.d("UAD_LOG", "downTime=" + downTime);
                            }

                            @Override
                            public void onFinish() {

                            }
                        };
                        countDownTimer.start();
                    }
                }

                @Override
                public void onVideoPlayPause() {
                    BLogger.d("UAD_LOG", "onVideoPlayPause");
                    AdEventTracker.reportPlayDuration(adInfo, System.currentTimeMillis() - playStartTime);
                    playStartTime = 0L;
                    if (videoListener != null) {
                        videoListener.onVideoAdPaused();
                    }
                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                    }
                }

                @Override
                public void onVideoPlayResume() {
                    BLogger.d("UAD_LOG", "onVideoPlayResume");
                    playStartTime = System.currentTimeMillis();
                    if (videoListener != null) {
                        videoListener.onVideoAdContinuePlay();
                    }
                    // Resume rebuilds the countdown from remainingTime only in scene 1 and only
                    // while time is left.
                    if (scene == 1 && adInfo != null
                            && remainingTime > 0) {
                        // 倒计时
                        if (countDownTimer != null) {
                            countDownTimer.cancel();
                            countDownTimer = null;
                        }
                        countDownTimer = new CountDownTimer(remainingTime, 1000) {
                            @Override
                            public void onTick(long downTime) {
                                try {
                                    remainingTime = remainingTime - 1000;
                                    if (downTime < 0) {
                                        ksHolder.ad_video_time.setText("0s");
                                    } else {
                                        ksHolder.ad_video_time.setText(downTime / 1000 + "s");
                                    }
                                } catch (Exception e) {
                                }
                                BLogger.d("UAD_LOG", "downTime=" + downTime);
                            }

                            @Override
                            public void onFinish() {

                            }
                        };
                        countDownTimer.start();
                    }
                }

                @Override
                public void onVideoPlayEnd() {
                    AdEventTracker.reportVideoComplete(adInfo);
                    if (videoListener != null) {
                        videoListener.onVideoAdComplete();
                    }

                }

                @Override
                public void onVideoPlayError() {
                    if (videoListener != null) {
                        // The KS error callback carries no code, so 403 stands for both codes and
                        // gives the tracker detail 403:403.
                        videoListener.onVideoError(403, 403);
                    }
                    AdEventTracker.reportVideoError(adInfo.info, "ks", 60009, 403 + ":" + 403);
                }
            });
        }
    }

    /**
     * Returns adInfo's source, or null without adInfo, unlike getSource, which returns the tag set
     * by the constructor.
     */
    @Override
    public String source() {
        return adInfo != null ? adInfo.source : null;
    }

    @Override
    public void setVideoListener(VideoListener videoAdListener) {
        this.videoListener = videoAdListener;
    }

    @Override
    public void setCustomItemClickListener(CustomItemClickListener listener) {
        this.customItemClickListener = listener;
    }

    /**
     * Destroys only the GDT and TT feed ads. Call it before release(), which drops feedAd without
     * destroying it.
     */
    @Override
    public void destroy() {
        if (gdtAdData != null) {
            gdtAdData.destroy();
        }
        if (feedAd != null) {
            feedAd.destroy();
        }
    }

    /**
     * Only the GDT ad is resumed; every other source ignores this call.
     */
    @Override
    public void resume() {
        if (gdtAdData != null) {
            gdtAdData.resume();
        }
    }

    /**
     * Drops the SDK references, holders, view, animator, shared timer and all listeners. The ADX
     * and express ads are destroyed here, while the KS ad is only dereferenced. Cancelling
     * detailAnimator runs DetailShowAnimatorListener's cleanup of pending button steps.
     */
    @Override
    public void release() {
        if (adxAd != null) {
            adxAd.destroy();
            adxAd = null;
        }
        if (feedAd != null) {
            feedAd = null;
        }
        if (expressAd != null) {
            expressAd.destroy();
        }

        if (ksAd != null) {
            ksAd = null;
        }
        drawHolder = null;
        gdtHolder = null;
        drawView = null;
        if (detailAnimator != null) {
            detailAnimator.cancel();
            detailAnimator = null;
        }
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        interactionListener = null;
        videoListener = null;
        customItemClickListener = null;
    }

    @Override
    public AdInfo getAdInfo() {
        return adInfo;
    }

    /**
     * Returns "0" when there is no adInfo.
     */
    @Override
    public String getCpm() {
        if (adInfo != null) {
            return adInfo.cpm;
        }
        return "0";
    }

    @Override
    public String getTitle() {
        if ("adx".equalsIgnoreCase(adSource) && adxAd != null) {
            return adxAd.getTitle();
        }

        if ("tt".equalsIgnoreCase(adSource) && adInfo != null) {
            return adInfo.title;
        }
        if ("ks".equalsIgnoreCase(adSource) && adInfo != null) {
            return adInfo.title;
        }
        if ("gdt".equalsIgnoreCase(adSource) && adInfo != null) {
            return adInfo.title;
        }
        return "";
    }

    /**
     * Returns seconds: adInfo.videoDuration is kept in milliseconds, so 15000 gives 15.0. ADX
     * returns adxAd.getDuration() unchanged, and 0 is returned when nothing matches.
     */
    @Override
    public double getVideoDuration() {
        if ("adx".equalsIgnoreCase(adSource) && adxAd != null) {
            return adxAd.getDuration();
        }

        if ("tt".equalsIgnoreCase(adSource) && adInfo != null) {
            return (double) adInfo.videoDuration / 1000;
        }
        if ("ks".equalsIgnoreCase(adSource) && adInfo != null) {

            return (double) adInfo.videoDuration / 1000;
        }
        if ("gdt".equalsIgnoreCase(adSource) && adInfo != null) {
            return (double) adInfo.videoDuration / 1000;
        }
        return 0;
    }

    /**
     * A return of -1 marks a missing adInfo.
     */
    @Override
    public int getProType() {
        if (adInfo == null) {
            return -1;
        }
        return adInfo.proType;
    }

    @Override
    public String getWfSort() {
        if (adInfo == null) {
            return "";
        }
        return adInfo.wfSort;
    }

    /**
     * The ad stays valid while it is younger than adInfo.validTime ms, or 20 * 60 * 1000 =
     * 1,200,000 ms when that value is missing or not positive. An ad aged 19 minutes passes the
     * default; one aged exactly 20 minutes fails, since the test is strict.
     */
    @Override
    public boolean isValid() {
        long validTime;
        if (adInfo != null && adInfo.validTime > 0) {
            validTime = adInfo.validTime;
        } else {
            validTime = 20 * 60 * 1000;
        }
        return System.currentTimeMillis() - createTime < validTime;
    }

    /**
     * Slides the detail card out to -1000 over 300 ms, then brings ll_ad_detail back to 0.
     */
    final class CloseDetailClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            drawHolder.rl_ad_detail_card.animate().translationX(-1000).setDuration(300)
                    .setListener(new CloseDetailAnimatorListener()).start();
        }

        final class CloseDetailAnimatorListener implements Animator.AnimatorListener {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // view.animate() returns the same animator for a view and keeps this listener, so
                // the later slide-in from DetailShowAnimatorListener also ends here. The -1000
                // test lets only a finished slide-out move ll_ad_detail.
                if (drawHolder.rl_ad_detail_card.getTranslationX() == -1000) {
                    drawHolder.ll_ad_detail.animate().translationX(0).setDuration(300).start();

                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        }
    }

    /**
     * Posted 3000 ms after the detail animation starts, to reveal the action button that render()
     * hid.
     */
    private final class ShowButtonRunnable implements Runnable {
        @Override
        public void run() {
            drawHolder.btn_video_ad_action.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Posted 5000 ms after the start, to select the button that render() left unselected.
     */
    private final class SelectButtonRunnable implements Runnable {
        @Override
        public void run() {
            drawHolder.btn_video_ad_action.setSelected(true);
        }
    }

    /**
     * Used by the detail layout; only creative clicks are tracked and forwarded. This exposure
     * path preloads but schedules no SlideInRunnable.
     */
    private final class TtFeedInteractionListener implements TTNativeAd.AdInteractionListener {
        @Override
        public void onAdClicked(View view, TTNativeAd ad) {

        }

        @Override
        public void onAdCreativeClick(View view, TTNativeAd ad) {
            AdEventTracker.reportClick(adInfo);
            if (interactionListener != null) {
                interactionListener.onAdClick(view, 0);
            }
        }

        @Override
        public void onAdShow(TTNativeAd ad) {
            if (interactionListener != null) {
                interactionListener.onAdShow(null, 0);
            }
            AdEventTracker.reportShow(adInfo);
            AdEventTracker.reportExposure(adInfo);
            AdPreloader.getInstance().preloadDrawAdWf(adSlot);
        }
    }

    /**
     * The flags keep each download report to one per listener instance.
     */
    private final class TtFeedDownloadListener implements TTAppDownloadListener {
        private boolean activeReported;
        private boolean finishReported;

        @Override
        public void onIdle() {

        }

        @Override
        public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
            if (!activeReported) {
                AdEventTracker.reportDownloadActive(adInfo);
                activeReported = true;
            }
        }

        @Override
        public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {

        }

        @Override
        public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
        }

        @Override
        public void onDownloadFinished(long totalBytes, String fileName, String appName) {
            if (!finishReported) {
                AdEventTracker.reportDownloadFinish(adInfo);
                if (adInfo != null) {
                    AdDownloadTracker.track(adInfo.packageName, adInfo);
                }
                finishReported = true;
            }
        }

        @Override
        public void onInstalled(String fileName, String appName) {

        }
    }

    /**
     * Drives render()'s detail sequence: timed button steps from the animation start, the card
     * slide-in at the end, and cleanup on cancel.
     */
    private final class DetailShowAnimatorListener implements Animator.AnimatorListener {
        // Handler() binds to the calling thread's looper.
        private final Handler handler = new Handler();
        /**
         * Set once the animation is cancelled and never reset, since each render() call attaches a
         * new listener.
         */
        private boolean cancelled;

        @Override
        public void onAnimationStart(Animator animator) {
            // These delays are counted from the animation start, not its end.
            handler.postDelayed(new ShowButtonRunnable(), 3000);
            handler.postDelayed(new SelectButtonRunnable(), 5000);
        }

        @Override
        public void onAnimationEnd(Animator animator) {
            // cancel() also ends the animation; a cancelled one shows no card.
            if (cancelled) {
                return;
            }
            drawHolder.rl_ad_detail_card.setVisibility(View.VISIBLE);
            drawHolder.rl_ad_detail_card.animate().translationX(0).setDuration(300).start();

        }

        @Override
        public void onAnimationCancel(Animator animator) {
            // render() and release() cancel the animation; its pending button steps go with it.
            cancelled = true;
            handler.removeCallbacksAndMessages(null);
        }

        @Override
        public void onAnimationRepeat(Animator animator) {

        }
    }

    /**
     * Runs 3000 ms after exposure in scene 3. It waits 500 ms more, then makes the container
     * visible and moves it over 400 ms from one own-height below to its place, so it settles about
     * 3.9 s after exposure.
     */
    private final class SlideInRunnable implements Runnable {

        private final RelativeLayout adInfoContainer;

        SlideInRunnable(RelativeLayout adInfoContainer) {
            this.adInfoContainer = adInfoContainer;
        }

        @Override
        public void run() {
            if (adInfoContainer == null) {
                return;
            }
            // 从底部滑入
            TranslateAnimation transAnimation = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                    Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f);
            transAnimation.setDuration(400);
            adInfoContainer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    adInfoContainer.setVisibility(View.VISIBLE);
                    adInfoContainer.startAnimation(transAnimation);
                }
            }, 500);
        }
    }

    /**
     * Video forwarding for the detail layout: the same tracking as the scene path, but with no
     * countdown.
     */
    private final class TtFeedVideoListener implements TTFeedAd.VideoAdListener {
        @Override
        public void onVideoLoad(TTFeedAd ad) {
            if (videoListener != null) {
                videoListener.onVideoLoad();
            }
        }

        @Override
        public void onVideoError(int errorCode, int extraCode) {
            if (videoListener != null) {
                videoListener.onVideoError(errorCode, extraCode);
            }
            // The tracker gets source tag tt, code 60009 and the detail errorCode:extraCode.
            AdEventTracker.reportVideoError(adInfo.info, "tt", 60009, errorCode + ":" + extraCode);
        }

        @Override
        public void onVideoAdStartPlay(TTFeedAd ad) {
            playStartTime = System.currentTimeMillis();
            if (videoListener != null) {
                videoListener.onVideoAdStartPlay();
            }
        }

        @Override
        public void onVideoAdPaused(TTFeedAd ad) {
            AdEventTracker.reportPlayDuration(adInfo, System.currentTimeMillis() - playStartTime);
            playStartTime = 0L;
            if (videoListener != null) {
                videoListener.onVideoAdPaused();
            }
        }

        @Override
        public void onVideoAdContinuePlay(TTFeedAd ad) {
            playStartTime = System.currentTimeMillis();
            if (videoListener != null) {
                videoListener.onVideoAdContinuePlay();
            }
        }

        @Override
        public void onVideoAdComplete(TTFeedAd ad) {
            AdEventTracker.reportVideoComplete(adInfo);
            if (videoListener != null) {
                videoListener.onVideoAdComplete();
            }
        }

        @Override
        public void onProgressUpdate(long current, long duration) {
            if (videoListener != null) {
                videoListener.onProgressUpdate(current, duration);
            }
        }
    }
}
