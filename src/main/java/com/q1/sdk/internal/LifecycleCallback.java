/*
 * Registered on the application by SdkCore.init, it filters every callback to activities of the
 * same class as SdkCore's current activity. Pause and resume drive Stats and reset both online
 * counters, and create reports to Stats. Destroy releases dialogs, callbacks and the pay manager,
 * then shuts down the shared scheduler.
 */
package com.q1.sdk.internal;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.q1.sdk.internal.net.Stats;
import com.q1.sdk.pay.PayManager;

public class LifecycleCallback implements Application.ActivityLifecycleCallbacks {

    /**
     * Set on the first pause and never cleared, so Stats.onResume runs on every resume after that
     * but not on the first one.
     */
    private boolean paused;

    @Override
    public void onActivityStopped(Activity activity) {
        if (!isCurrentActivity(activity)) {
            return;
        }

    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (!isCurrentActivity(activity)){
            return;
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (!isCurrentActivity(activity)) {
            return;
        }

        if (paused) {
            Stats.onResume();
            RemoteConfig.setQ1GameOnline(0);
            RemoteConfig.setQ1AppOnline(0);
        }
        SdkLogger.logInfo("LifecycleCallback onActivityResumed");
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (!isCurrentActivity(activity)) {
            return;
        }

        paused = true;

        Stats.onPause();


        RemoteConfig.setQ1GameOnline(0);
        RemoteConfig.setQ1AppOnline(0);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (!isCurrentActivity(activity)) {
            return;
        }
        SdkCore.getInstance().release();
        PayManager.getInstance().release();
        SdkLogger.logInfo("LifecycleCallback onActivityDestroyed");
        // Stops both online timers; the scheduler accepts no new tasks after this.
        SdkCore.getInstance().getScheduler().shutdown();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (!isCurrentActivity(activity)) {
            return;
        }

        Stats.onCreate();
    }

    /**
     * Classes are compared, not instances, so a new instance of the host activity class also
     * matches. With no current activity, nothing matches.
     */
    private boolean isCurrentActivity(Activity activity){
        Activity current = SdkCore.getInstance().getActivity();
        if (current != null) {
            return activity.getClass().equals(current.getClass());
        }
        return false;
    }
}
