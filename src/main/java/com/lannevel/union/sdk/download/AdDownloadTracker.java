/*
 * Connects finished downloads to later installs. track stores the ad under its package name and,
 * on first use, registers a single receiver for package-added broadcasts on the application
 * context. When a broadcast names a stored package, that entry is removed and an install report is
 * sent, so each tracked package is reported at most once. Broadcasts for other packages are
 * ignored.
 */
package com.lannevel.union.sdk.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.lannevel.union.sdk.AdUnionTool;
import com.lannevel.union.sdk.ad.AdInfo;
import com.lannevel.union.sdk.tracker.AdEventTracker;

import java.util.HashMap;
import java.util.Map;

/**
 * Remembers the packages of finished ad downloads and reports each one's install when the system
 * says it was added.
 */
public final class AdDownloadTracker {
    /**
     * Keyed by package name. Tracking the same package again replaces the earlier AdInfo, so the
     * install is credited to the latest ad.
     */
    private static final Map<String, AdInfo> PENDING = new HashMap<>();
    private static BroadcastReceiver receiver;

    private AdDownloadTracker() {
    }

    public static synchronized void track(String packageName, AdInfo adInfo) {
        PENDING.put(packageName, adInfo);
        // The receiver is created and registered once per process and never unregistered, so later
        // calls only add entries to the map.
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    AdInfo installed;
                    // The receiver takes the same class lock as track, so a removal never races an
                    // insertion.
                    synchronized (AdDownloadTracker.class) {
                        // A package-added broadcast carries a URI of the form package:name.
                        // getSchemeSpecificPart yields the bare name: package:com.example.app
                        // gives com.example.app.
                        installed = PENDING.remove(intent.getData().getSchemeSpecificPart());
                    }
                    if (installed != null) {
                        // Reporting happens outside the lock; AdEventTracker only queues the post.
                        AdEventTracker.reportInstall(installed);
                    }
                }
            };
            IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
            filter.addDataScheme("package");
            // Needs AdUnionTool.init to have run first, because getContext returns null before it
            // does.
            AdUnionTool.getAdTool().getContext().registerReceiver(receiver, filter);
        }
    }
}
