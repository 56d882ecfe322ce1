/*
 * Holds the SDK's process-wide settings in one eagerly created singleton. init stores the
 * application context and the report address, starts the ADX SDK and registers the activity
 * tracker. The rest of the SDK reads these back through the getters when it registers receivers or
 * sends reports. Both fields stay null until init runs, so anything that reads them must run after
 * init.
 */
package com.lannevel.union.sdk;

import android.app.Application;
import android.content.Context;

import com.lannevel.adx.sdk.AdTool;
import com.lannevel.union.sdk.utils.UnionActivityUtils;

/**
 * The SDK's entry point. The app calls init once, from its Application.
 */
public final class AdUnionTool {
    private static final AdUnionTool INSTANCE = new AdUnionTool();
    private Context context;
    private String reportUrl;

    private AdUnionTool() {
    }

    public static AdUnionTool getAdTool() {
        return INSTANCE;
    }

    /**
     * Keeps the application context, hands it to the ADX SDK and follows the app's activities.
     * Events are reported to reportUrl.
     */
    public void init(Application application, String reportUrl) {
        this.context = application;
        this.reportUrl = reportUrl;
        AdTool.getAdTool().init(application);
        // Registering here is what feeds UnionActivityUtils. Without it, getCurrentActivity keeps
        // returning null and dialogs fall back to the plain context.
        application.registerActivityLifecycleCallbacks(UnionActivityUtils.getInstance());
    }

    public Context getContext() {
        return context;
    }

    public String getReportUrl() {
        return reportUrl;
    }
}
