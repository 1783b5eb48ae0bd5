/*
 * Drives one of three features for the app's current activity, chosen by the action code given to
 * boot: an external presentation display, a motion-sensor view, or a side-by-side 3D surface
 * layout. The constructor builds a main-looper Handler and posts onResume. onResume fetches the
 * Application by reflection, registers ActivityLifeCycle and then calls updateDisplays. Every
 * lifecycle and display callback also ends in updateDisplays, which calls updateActivity to find
 * the foreground activity and then opens or closes a SecondScreen. Drawing code brackets each
 * frame with beginRender and endRender, which share mIsRenderLocked and the surface fields under
 * this object's monitor. closePresentation waits on that flag before it cancels the presentation.
 */
package com.zenredex.ignition;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;

public class IgnitionApi {

    // ============ Constants ============

    private static final String TAG = "IgnitionDriverJava";
    private static final boolean LOCAL_LOGD = BuildConfig.DEBUG;

    /**
     * Action codes are compared by equality in the constructor and in updateActivity, not tested
     * as bit flags; numerically ENABLE_MOTIONVIEW equals the other two OR-ed together.
     */
    public static final int ENABLE_SPECIAL_HDMI = 0x1;
    public static final int ENABLE_DEVICE_BARRIER = 0x2;
    public static final int ENABLE_MOTIONVIEW = 0x3;

    /**
     * Holds the last instance built by boot. The constructor does its setup only while this is
     * null, which boot ensures by clearing it first.
     */
    static IgnitionApi mIgnitionApi = null;
    public Activity mActivity = null;
    private int mRequestedAction = 0;
    /**
     * True only for ENABLE_SPECIAL_HDMI once a DisplayManager was obtained. It gates all
     * presentation handling and is cleared again if onResume's reflective setup throws.
     */
    boolean hasDisplayManager = false;
    DisplayManager mDisplayManager = null;
    /**
     * Guarded by this object's monitor. It is set in onResume and cleared in onPause, and it
     * decides whether updateDisplays queries presentation displays and whether beginRender may
     * lock.
     */
    boolean presentationEnabled = false;
    Application mApplication = null;
    Application.ActivityLifecycleCallbacks mActivityLifecycleCallbacks;

    private MotionSensorManager mMotionSensorManager = null;
    ActivityLifeCycle mActivityLifeCycle = null;

    /**
     * Returned by getMotionSensorRotation while no MotionSensorManager exists. After the first
     * read from a manager, this field refers to that manager's own output array.
     */
    float mRotationFromSensor[] = {1.0f, 1.0f, 1.0f};

    /**
     * Snapshot of the second screen taken by beginRender and zeroed by endRender.
     */
    int surfaceVersion = 0;
    int surfaceWidth = 0;
    int surfaceHeight = 0;
    Surface surface = null;

    SecondScreen mSecondScreen;
    DisplayManager.DisplayListener mDisplayListener;
    public Display mPresentationDisplay;

    Real3DAPI mReal3DAPI = null;

    Looper mMainLooper = Looper.getMainLooper();
    Handler mHandler = null;
    Context mApplicationContext = null;
    Thread mMainThread = null;

    /**
     * True from a successful beginRender until endRender; closePresentation polls it before it
     * cancels the second screen.
     */
    boolean mIsRenderLocked = false;

    // ============ Initialize ============

    @SuppressLint("PrivateApi")
    public IgnitionApi(int requestedAction) {

        mRequestedAction = requestedAction;


        // All setup is skipped if a previous instance is still stored in mIgnitionApi or there is
        // no main looper, which leaves mHandler null and nothing posted.
        if (mIgnitionApi == null && mMainLooper != null) {

            // Only the HDMI path needs the system context before the handler exists; the other
            // actions fetch it later in onResume.
            if (mRequestedAction == ENABLE_SPECIAL_HDMI)
                getApplicationContext();

            // The HDMI action without a context gets no handler, and that also blocks the
            // DisplayManager lookup below.
            if ((mRequestedAction == ENABLE_SPECIAL_HDMI && mApplicationContext != null) || mRequestedAction == ENABLE_MOTIONVIEW || mRequestedAction == ENABLE_DEVICE_BARRIER) {

                mMainThread = mMainLooper.getThread();

                final IgnitionApi api = this;
                // The handler is used to post onResume and as the thread on which display listener
                // callbacks are delivered.
                mHandler = new Handler(mMainLooper) {
                    @Override
                    public void handleMessage(Message msg) {
                        api.handleMessage(msg);
                    }
                };
            }

            if (mHandler != null && mRequestedAction == ENABLE_SPECIAL_HDMI) {
                try {
                    // Probing the class first turns a platform without DisplayManager into a
                    // caught ClassNotFoundException that leaves hasDisplayManager false.
                    Class.forName("android.hardware.display.DisplayManager");

                    mDisplayManager = (DisplayManager) mApplicationContext.getSystemService(Context.DISPLAY_SERVICE);

                    hasDisplayManager = (mDisplayManager != null);
                } catch (ClassNotFoundException ex) {
                }
            }

            if (hasDisplayManager || mRequestedAction == ENABLE_MOTIONVIEW || mRequestedAction == ENABLE_DEVICE_BARRIER) {
                // onResume runs later on the main thread rather than inside the constructor, so
                // boot returns before the activity lookup and listener registration happen.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onResume();
                    }
                });
            }
        }
    }

    /**
     * Fills mApplicationContext through the non-public ActivityThread: first
     * currentActivityThread().getSystemContext(), and if that throws or yields null, the
     * mSystemContext field read with a null receiver, which works only if that field is static.
     * Every failure is swallowed, so callers must check mApplicationContext for null.
     */
    @SuppressLint("PrivateApi")
    void getApplicationContext() {

        try {

            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");

            Method currentActivityThread = activityThreadClass.getMethod("currentActivityThread");
            Object activityThread = currentActivityThread.invoke(null);

            Method getSystemContext = activityThreadClass.getMethod("getSystemContext");
            mApplicationContext = (Context) getSystemContext.invoke(activityThread);

        } catch (Exception e) {


        }

        if (mApplicationContext == null) {

            try {

                Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");

                Field systemContext = activityThreadClass.getDeclaredField("mSystemContext");
                systemContext.setAccessible(true);
                mApplicationContext = (Context) systemContext.get(null);


            } catch (Exception e) {

            }
        }


    }

    /**
     * Reads fresh orientation from the sensor manager on each call when one exists; otherwise it
     * returns the last array, initially {1, 1, 1}. The returned array is the manager's buffer and
     * is overwritten by its next read.
     */
    float[] getMotionSensorRotation() {

        if (mMotionSensorManager != null) {
            mRotationFromSensor = mMotionSensorManager.getRotationValues();
        }

        return mRotationFromSensor;
    }

    /**
     * Asks the sensor manager to re-centre the pitch on its next read; does nothing without a
     * manager.
     */
    void reset() {

        if (mMotionSensorManager != null) {
            mMotionSensorManager.reset();
        }
    }

    /**
     * Returns -1 when there is no sensor manager, otherwise the manager's own code.
     */
    int getSensorTypeUsed() {

        if (mMotionSensorManager != null) {

            return mMotionSensorManager.getSensorTypeUsed();
        }
        return -1;
    }

    /**
     * Packs width into the upper 16 bits and height into the lower 16; for example, 1920x1080
     * gives 1920*65536+1080 = 125830200. The result is 0 when there is no screen or either
     * dimension is 0, and the height must fit in 16 bits for the two parts to stay apart.
     */
    int getResolution() {

        int resolution = 0;

        // Read once into a local, so the check and the calls use the same object even if the field
        // is reset in the meantime.
        SecondScreen secondScreen = mSecondScreen;

        if (secondScreen != null) {

            int width = secondScreen.getWidth();
            int height = secondScreen.getHeight();

            if (width != 0 && height != 0) {

                resolution = width << 16 | height;
            }
        }

        return resolution;
    }

    /**
     * Locks the current second-screen surface for one frame under this object's monitor and then
     * the screen's: it copies version, size and surface into the fields and sets mIsRenderLocked.
     * It returns false when presentation is off, there is no screen, a frame is already locked, or
     * the version is 0. A true result must be paired with endRender.
     */
    boolean beginRender() {

        boolean isRenderLocked = false;

        synchronized (this) {

            if (presentationEnabled) {
                SecondScreen secondScreen = mSecondScreen;
                if (secondScreen != null && !mIsRenderLocked) {

                    synchronized (secondScreen) {

                        int sv = secondScreen.getSurfaceVersion();
                        // A zero version leaves the surface fields and the lock untouched.
                        if (sv == 0) {
                            return false;
                        }

                        this.surfaceVersion = secondScreen.getSurfaceVersion();

                        this.surfaceWidth = secondScreen.getWidth();
                        this.surfaceHeight = secondScreen.getHeight();
                        this.surface = secondScreen.getSurface();

                        mIsRenderLocked = true;

                        isRenderLocked = true;
                    }
                }
            }

            return isRenderLocked;
        }
    }

    /**
     * Releasing the lock here is what lets a waiting closePresentation cancel the screen.
     */
    synchronized void endRender() {

        this.surfaceVersion = 0;
        this.surfaceWidth = 0;
        this.surfaceHeight = 0;
        this.surface = null;
        mIsRenderLocked = false;
    }

    void dumpStack(String message, Thread thread) {

        StackTraceElement[] stack = thread.getStackTrace();
        if (stack != null) {

            for (StackTraceElement element : stack) {

                if (element.getClassName().equals("android.app.ApplicationThread")) {

                }
            }
        }
    }

    void handleMessage(Message msg) {
    }

    /**
     * On the first call with mApplication null, it gets the Application from ActivityThread by
     * reflection and registers ActivityLifeCycle; a failure there clears hasDisplayManager, which
     * keeps presentation off. It then picks the current activity. On the HDMI path it registers
     * the display listener on mHandler, enables presentation and runs updateDisplays.
     */
    public void onResume() {

        if (mApplication == null) {

            try {

                Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");


                Method currentActivityThread = activityThreadClass.getMethod("currentActivityThread");
                Object activityThread = currentActivityThread.invoke(null);


                // The non-HDMI actions fetch the system context here because the constructor
                // skipped it, and MotionSensorManager is built from it.
                if (mRequestedAction == ENABLE_MOTIONVIEW || mRequestedAction == ENABLE_DEVICE_BARRIER) {
                    if (mApplicationContext == null) {
                        getApplicationContext();
                    }
                }
                Method getApplication = activityThreadClass.getMethod("getApplication");

                mApplication = (Application) getApplication.invoke(activityThread);

                // This must exist before updateActivity, which reads its mBecameForeground for any
                // paused or stopped record; without it that read throws, the catch ends the
                // search, and mActivity stays null.
                mActivityLifeCycle = new ActivityLifeCycle(this);
                mApplication.registerActivityLifecycleCallbacks(mActivityLifeCycle);


            } catch (Exception ex) {
                hasDisplayManager = false;
            }
        }

        updateActivity();

        if (hasDisplayManager) {

            // The listener is created only once, so repeated resume and pause calls register and
            // unregister the same object.
            if (mDisplayListener == null) {
                final IgnitionApi api = this;
                mDisplayListener = new DisplayManager.DisplayListener() {

                    @Override
                    public void onDisplayAdded(int displayId) {
                        api.onDisplayAdded(displayId);
                    }

                    @Override
                    public void onDisplayChanged(int displayId) {
                        api.onDisplayChanged(displayId);
                    }

                    @Override
                    public void onDisplayRemoved(int displayId) {
                        api.onDisplayRemoved(displayId);
                    }
                };
            }

            mDisplayManager.registerDisplayListener(mDisplayListener, mHandler);

            // Set under the monitor because beginRender reads it under the same lock.
            synchronized (this) {
                this.presentationEnabled = true;
            }

            updateDisplays();
        }
    }


    /**
     * Re-derives mActivity from ActivityThread's private mActivities map. It first stops and drops
     * any sensor manager, then takes the first record that is neither paused nor stopped, or any
     * record once mBecameForeground is set. For ENABLE_MOTIONVIEW it starts a new
     * MotionSensorManager; for ENABLE_DEVICE_BARRIER it applies the 3D layout. If no record
     * qualifies or any reflective step throws, mActivity stays null.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    @SuppressLint("PrivateApi")
    public void updateActivity() {

        mActivity = null;
        if (mMotionSensorManager != null)
            mMotionSensorManager.stop();
        mMotionSensorManager = null;

        try {

            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");


            Method currentActivityThread = activityThreadClass.getMethod("currentActivityThread");
            Object activityThread = currentActivityThread.invoke(null);

            Field mActivities = activityThreadClass.getDeclaredField("mActivities");
            mActivities.setAccessible(true);
            Object value = mActivities.get(activityThread);

            // values() is looked up on the runtime class, so any map type with that method works.
            Method values = value.getClass().getMethod("values");
            Collection activityRecords = (Collection) values.invoke(value);


            for (Object activityRecord : activityRecords) {

                // Every field lookup below must succeed on the record class; a missing field ends
                // the whole search through the catch, leaving mActivity null.
                Class activityRecordClass = activityRecord.getClass();

                Field activityField = activityRecordClass.getDeclaredField("activity");
                activityField.setAccessible(true);
                Object activity = activityField.get(activityRecord);

                Field pausedField = activityRecordClass.getDeclaredField("paused");
                pausedField.setAccessible(true);
                boolean paused = (Boolean) pausedField.get(activityRecord);

                Field stoppedField = activityRecordClass.getDeclaredField("stopped");
                stoppedField.setAccessible(true);
                boolean stopped = (Boolean) stoppedField.get(activityRecord);

                Field hideForNowField = activityRecordClass.getDeclaredField("hideForNow");
                hideForNowField.setAccessible(true);
                boolean hideForNow = (Boolean) hideForNowField.get(activityRecord);

                Field startsNotResumedField = activityRecordClass.getDeclaredField("startsNotResumed");
                startsNotResumedField.setAccessible(true);
                boolean startsNotResumed = (Boolean) startsNotResumedField.get(activityRecord);

                Field stateField = activityRecordClass.getDeclaredField("state");
                stateField.setAccessible(true);
                Object state = stateField.get(activityRecord);

                Field windowField = activityRecordClass.getDeclaredField("window");
                windowField.setAccessible(true);
                Object window = windowField.get(activityRecord);

                Field parentField = activityRecordClass.getDeclaredField("parent");
                parentField.setAccessible(true);
                Object parent = parentField.get(activityRecord);

                // For example, a record with paused true is skipped unless mBecameForeground is
                // true.
                if ((paused || stopped) && !mActivityLifeCycle.mBecameForeground) {
                    continue;
                }

                mActivity = (Activity) activity;

                if (mRequestedAction == ENABLE_MOTIONVIEW) {

                    if (mMotionSensorManager == null) {

                        // A new manager is built on each successful pass, since the old one was
                        // stopped and dropped at the top.
                        mMotionSensorManager = new MotionSensorManager(this, mApplicationContext);

                        if (mMotionSensorManager != null) {

                            mMotionSensorManager.start();
                        }
                    }
                } else if (mRequestedAction == ENABLE_DEVICE_BARRIER) {
                    set3DLayout();
                }

                // Only the first qualifying record is used.
                return;
            }

        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Finds the first SurfaceView in the current activity's view tree and passes it to both
     * barrier helpers; nothing happens without an activity or a SurfaceView.
     */
    void set3DLayout() {

        Window window = null;
        SurfaceView surfaceView;

        if (mActivity != null) {

            window = mActivity.getWindow();
            View decorView = window.getDecorView();
            surfaceView = getSurfaceView(decorView, "");

            if (surfaceView != null) {

                enableMTKBarrier(surfaceView);
                enableLGBarrier(surfaceView);
            }
        }
    }

    /**
     * Creates a new Real3DAPI for the view's holder on every call and sets it to side-by-side
     * mode.
     */
    void enableLGBarrier(SurfaceView surfaceView) {

        mReal3DAPI = new Real3DAPI(surfaceView.getHolder());

        if (mReal3DAPI != null) {

            mReal3DAPI.set3DMode(Real3DAPI.MODE_SIDE_BY_SIDE);
        }
    }

    /**
     * Looks up set3DLayout(int) on SurfaceView and a LAYOUT3D_SIDE_BY_SIDE constant on
     * WindowManager.LayoutParams, and invokes the method with that constant. Where either is
     * absent, the exception is swallowed and the call has no effect.
     */
    void enableMTKBarrier(SurfaceView surfaceView) {

        try {
            Method set3DLayout = SurfaceView.class.getMethod("set3DLayout", int.class);
            Field LAYOUT3D_SIDE_BY_SIDE = WindowManager.LayoutParams.class.getField("LAYOUT3D_SIDE_BY_SIDE");

            set3DLayout.invoke(surfaceView, LAYOUT3D_SIDE_BY_SIDE.getInt(null));

        } catch (Exception ex) {
        }
    }

    /**
     * Searches depth-first in child order: it returns the view itself if it is a SurfaceView,
     * otherwise the first SurfaceView in its subtree, or null.
     */
    SurfaceView getSurfaceView(View view, String space) {

        if (view instanceof SurfaceView) {

            return (SurfaceView) view;

        } else if (view instanceof ViewGroup) {

            ViewGroup viewGroup = (ViewGroup) view;

            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View child = viewGroup.getChildAt(i);
                SurfaceView surfaceView = getSurfaceView(child, space + " ");

                if (surfaceView != null) {

                    return surfaceView;
                }
            }
        }

        return null;
    }

    /**
     * The central refresh. Without a DisplayManager it only re-picks the activity. Otherwise it
     * queries presentation displays while presentation is enabled and re-picks the activity. It
     * then closes the presentation when there is no activity or no display, or moves it to the
     * first display when that object differs from the one shown. For example, after onPause clears
     * presentationEnabled the list stays null, so the presentation is closed.
     */
    void updateDisplays() {

        if (!hasDisplayManager) {
            updateActivity();
            return;
        }

        Display[] potentialDisplays = null;

        if (presentationEnabled) {
            potentialDisplays = mDisplayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);

        }

        updateActivity();

        if (mActivity == null) {

            closePresentation();

        } else if (potentialDisplays != null && potentialDisplays.length > 0) {

            // This compares Display references, so a different instance returned for the same
            // screen also causes a close and reopen.
            if (mPresentationDisplay != potentialDisplays[0]) {

                closePresentation();
                openPresentation(potentialDisplays[0]);
            }

        } else {

            closePresentation();
        }
    }

    /**
     * mSecondScreen is set only after show succeeds. If the display disappeared in the meantime,
     * both fields are reset so a later updateDisplays tries again.
     */
    void openPresentation(Display inDisplay) {

        mPresentationDisplay = inDisplay;
        SecondScreen presentation = new SecondScreen(this, mActivity, mPresentationDisplay);

        try {
            presentation.show();
            mSecondScreen = presentation;
        } catch (WindowManager.InvalidDisplayException ex) {

            Log.w(TAG, "Couldn't show presentation!  Display was removed in the meantime.", ex);
            mSecondScreen = null;
            mPresentationDisplay = null;
        }
    }

    /**
     * Ignores close requests for any presentation other than the current one.
     */
    public void onPresentationClose(SecondScreen inPresentation) {

        if (mSecondScreen == inPresentation) {

            closePresentation();
        }
    }

    /**
     * Waits for any frame in progress before cancelling the SecondScreen: it checks
     * mIsRenderLocked under the monitor and sleeps 1 ms between checks. After more than 100
     * checks, or if the sleep is interrupted, it clears the flag itself, so the next pass cancels.
     * A lock held without endRender therefore delays the close by roughly 100 ms.
     */
    void closePresentation() {

        if (mPresentationDisplay != null) {

            mPresentationDisplay = null;
        }

        if (mSecondScreen != null) {

            int counter = 0;
            while (true) {
                synchronized (this) {
                    if (!mIsRenderLocked) {

                        mSecondScreen.cancel();
                        mSecondScreen = null;
                        break;
                    }
                }

                // The continue skips the sleep and goes straight back to the check, which now
                // succeeds.
                if (++counter > 100) {
                    mIsRenderLocked = false;
                    continue;
                }

                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    mIsRenderLocked = false;
                }
            }
        }
    }

    /**
     * Stops display-change callbacks, disables presentation under the monitor and runs
     * updateDisplays, which closes any open presentation. It then stops the current sensor
     * manager's listeners.
     */
    public void onPause() {

        if (hasDisplayManager) {

            if (mDisplayListener != null) {

                mDisplayManager.unregisterDisplayListener(mDisplayListener);
            }

            synchronized (this) {
                presentationEnabled = false;
            }

            updateDisplays();
        }

        if (mMotionSensorManager != null) {

            mMotionSensorManager.stop();
        }
    }

    /**
     * Add, change and remove events all trigger the same full refresh; the display id is not used.
     */
    void onDisplayAdded(int inId) {

        updateDisplays();
    }

    void onDisplayChanged(int inId) {

        updateDisplays();
    }

    void onDisplayRemoved(int inId) {

        updateDisplays();
    }

    /**
     * Clears the static reference before constructing, so the constructor's null check passes and
     * every boot does full setup.
     */
    public static IgnitionApi boot(int requestedAction) {

        mIgnitionApi = null;
        mIgnitionApi = new IgnitionApi(requestedAction);

        return mIgnitionApi;
    }
}
