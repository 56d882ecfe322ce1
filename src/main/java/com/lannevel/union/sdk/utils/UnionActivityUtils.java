/*
 * Keeps a weak reference to the activity most recently created or resumed, updated by the
 * lifecycle callbacks that AdUnionTool.init registers. getCurrentActivity returns that activity,
 * or null once it has been collected or before any activity appears. The reference is weak, so
 * this singleton never keeps a finished activity alive. Pause, stop and destroy do nothing, so a
 * destroyed activity stays current until another one is created or resumed, or until it is
 * collected.
 */
package com.lannevel.union.sdk.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * Follows the app's activities so the SDK can show views and dialogs on the current one.
 */
public final class UnionActivityUtils implements Application.ActivityLifecycleCallbacks {
    private static final UnionActivityUtils INSTANCE = new UnionActivityUtils();
    /**
     * Starts empty, so getCurrentActivity returns null until an activity is created or resumed
     * after init.
     */
    private WeakReference<Activity> currentActivity = new WeakReference<>(null);

    private UnionActivityUtils() {
    }

    public static UnionActivityUtils getInstance() {
        return INSTANCE;
    }

    public Activity getCurrentActivity() {
        return currentActivity.get();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Set on create as well as on resume, so an activity is already known before its first
        // resume.
        currentActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
