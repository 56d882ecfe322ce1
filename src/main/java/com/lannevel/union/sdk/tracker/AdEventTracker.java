/*
 * Each public method picks an event name and, where needed, an extra field. report then builds a
 * URL-encoded form body, and post queues it on a single background thread. The address is read
 * when post is called, so posts made before AdUnionTool.init go to a null address and only log a
 * failure. The executor has one thread, so posts are sent one at a time in the order queued, which
 * the tests rely on when they read reports in sequence.
 */
package com.lannevel.union.sdk.tracker;

import com.lannevel.adx.sdk.tracker.report.util.BLogger;
import com.lannevel.union.sdk.AdUnionTool;
import com.lannevel.union.sdk.ad.AdInfo;

import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reports ad events to the address the app gave at the SDK's start, as form posts sent off the
 * main thread. Nothing is sent for a missing adInfo, and a failed post is only logged.
 */
public final class AdEventTracker {
    private static final String TAG = "UAD_LOG";
    /**
     * A single worker thread keeps reports in submission order. It is never shut down.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private AdEventTracker() {
    }

    public static void reportShow(AdInfo adInfo) {
        report("show", adInfo, "");
    }

    public static void reportExposure(AdInfo adInfo) {
        report("exposure", adInfo, "");
    }

    public static void reportClick(AdInfo adInfo) {
        report("click", adInfo, "");
    }

    public static void reportPlayDuration(AdInfo adInfo, long duration) {
        // The duration is appended unencoded as the last field, e.g. &duration=52. The tests parse
        // everything after &duration= as a long.
        report("play_duration", adInfo, "&duration=" + duration);
    }

    public static void reportVideoComplete(AdInfo adInfo) {
        report("video_complete", adInfo, "");
    }

    /**
     * Takes raw values rather than an AdInfo, so it is sent with no null check. Its body puts info
     * before source, unlike report. In the tests, a TT error with codes 3 and 7 arrives as
     * code=60009&msg=3%3A7.
     */
    public static void reportVideoError(String info, String source, int code, String msg) {
        post("event=video_error&info=" + encode(info) + "&source=" + encode(source) + "&code=" + code
                + "&msg=" + encode(msg));
    }

    public static void reportDownloadActive(AdInfo adInfo) {
        report("download_active", adInfo, "");
    }

    public static void reportDownloadFinish(AdInfo adInfo) {
        report("download_finish", adInfo, "");
    }

    public static void reportInstall(AdInfo adInfo) {
        report("install", adInfo, "");
    }

    private static void report(String event, AdInfo adInfo, String extra) {
        if (adInfo == null) {
            return;
        }
        // Example: with id ad-1, source tt and info payload, the body starts
        // event=show&id=ad-1&source=tt&info=payload, and any extra is appended last.
        post("event=" + event + "&id=" + encode(adInfo.id) + "&source=" + encode(adInfo.source)
                + "&info=" + encode(adInfo.info) + extra);
    }

    private static void post(final String body) {
        // Read on the calling thread and captured, so a later init affects only posts queued after
        // it.
        final String reportUrl = AdUnionTool.getAdTool().getReportUrl();
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(reportUrl).openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    connection.setDoOutput(true);
                    // try-with-resources closes the body stream before the response code is read.
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.getBytes("UTF-8"));
                    }
                    int code = connection.getResponseCode();
                    connection.disconnect();
                    // Any status below 400, such as the 204 the test server returns, counts as
                    // accepted. Refused posts are logged with their body and not retried.
                    if (code >= 400) {
                        BLogger.d(TAG, "report refused, code " + code + ": " + body);
                    }
                } catch (Exception e) {
                    BLogger.d(TAG, "report failed: " + e + ": " + body);
                }
            }
        });
    }

    private static String encode(String value) {
        try {
            // A null value becomes an empty one, so a missing field is sent as, for example,
            // &info= rather than the text null.
            return value == null ? "" : URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every JVM supports UTF-8, so this branch is not expected to run.
            throw new AssertionError(e);
        }
    }
}
