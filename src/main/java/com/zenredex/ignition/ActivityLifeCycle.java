/*
 * Forwards each activity lifecycle event in the application to its owning IgnitionApi, so that the
 * chosen activity and the presentation display are re-checked on every transition. It keeps
 * mBecameForeground, which IgnitionApi.updateActivity reads to accept a paused or stopped activity
 * record as current. Destroy and stop also close the owner's current presentation before the
 * refresh.
 */
package com.zenredex.ignition;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class ActivityLifeCycle implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = "IgnitionDriver";
    IgnitionApi mOwner = null;
    public boolean mBecameForeground = false;
    private boolean wentBackground = false;

    public ActivityLifeCycle(IgnitionApi owner) {
        mOwner = owner;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        mOwner.onPresentationClose(mOwner.mSecondScreen);
        mOwner.updateDisplays();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        mBecameForeground = false;
        mOwner.updateDisplays();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Once any activity has saved its instance state, every later resume sets
        // mBecameForeground, because nothing here clears wentBackground.
        if (wentBackground){
            mBecameForeground = true;
        }
        mOwner.updateDisplays();
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        wentBackground = true;
        mOwner.updateDisplays();
    }

    @Override
    public void onActivityStarted(Activity activity) {
        mOwner.updateDisplays();
    }

    @Override
    public void onActivityStopped(Activity activity) {
        mBecameForeground = false;
        mOwner.onPresentationClose(mOwner.mSecondScreen);
        mOwner.updateDisplays();
    }
}
