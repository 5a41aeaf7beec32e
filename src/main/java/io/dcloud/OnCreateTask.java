/*
 * Runs the activity's startup work as a Runnable: sets up device paths and image loaders with the
 * activity's context, reports a pull event, and handles the launching intent. It then builds a log
 * tag from the app id and passes control to continueCreate with a callback that wraps this task.
 */
package io.dcloud;

import android.os.Bundle;

import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.util.ImageLoaderUtil;
import io.dcloud.feature.internal.splash.SplashTracker;

class OnCreateTask implements Runnable {
    final AppActivity activity;
    final Bundle bundle;

    OnCreateTask(AppActivity appActivity, Bundle bundle) {
        this.activity = appActivity;
        this.bundle = bundle;
    }

    @Override
    public void run() {
        DeviceInfo.initPath(this.activity.that);
        ImageLoaderUtil.initImageLoader(this.activity.that);
        ImageLoaderUtil.initImageLoaderL(this.activity.that);
        EventReporter.report(this.activity, null, "ba_pull", null);
        this.activity.handleIntent(this.activity.getIntent());
        // The tag is built from appId after the intent is handled, so an appId of "A1" yields
        // "Main_Path_A1".
        this.activity.logTag = "Main_Path_" + this.activity.appId;
        SplashTracker.mark("Main_App");
        Logger.d(this.activity.logTag, "onCreate appid=" + this.activity.appId);
        this.activity.continueCreate(new CreateCallback(this));
    }
}
