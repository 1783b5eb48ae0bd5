/*
 * Turns device orientation sensors into three view angles that the owner reads through
 * getMotionSensorRotation. The constructor prefers a rotation-vector sensor and falls back to
 * accelerometer plus magnetometer, or accelerometer alone, recording the choice as a code; start
 * and stop register and unregister this listener for whichever sensors were found. onSensorChanged
 * only stores the latest samples, low-pass filtering accelerometer and magnetometer data.
 * getRotationValues does the work on demand: it builds a rotation matrix, remaps it to the screen
 * rotation of the owner's activity, extracts orientation, then applies re-centring and roll
 * fade-out.
 */
package com.zenredex.ignition;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;
import android.view.Display;
import android.view.Surface;

public class MotionSensorManager implements SensorEventListener {

    private static final String TAG = "MotionSensorManager";
    private static final boolean LOCAL_LOGD = BuildConfig.DEBUG;

    private static final float DEG_IN_RAD = 0.0174533f;

    // Low pass filter coefficient 0 ... 1 that determines filtering effect
    private static final float LOW_PASS_FILTER_ALPHA = 0.1f;

    private Sensor mRotationVector = null;
    private Sensor mAccelerometer = null;
    private Sensor mMagneticField = null;
    private SensorManager mSensorManager = null;

    private Context mContext = null;
    IgnitionApi mOwner = null;

    /**
     * These are 4x4 matrices filled by SensorManager; this one holds the sensor rotation before it
     * is remapped to the screen.
     */
    private final float[] mRotationMatrixTemp = new float[16];
    private final float[] mRotationMatrix = new float[16];
    private final float[] mInclinationMatrix = new float[16];
    private float[] mOrientation = new float[3];

    private float[] mRotationVectorVal = {0.0f, 0.0f, 0.0f};
    private float[] mAccelerationVal = {0.0f, 0.0f, 0.0f};
    /**
     * Starts non-zero because getRotationMatrix rejects a near-zero field vector; on the
     * accelerometer-only path these defaults are never replaced.
     */
    private float[] mMagneticFieldVal = {1.0f, 1.0f, 1.0f};
    private float[] mOrientationVal = {0.0f, 0.0f, 0.0f};

    /**
     * Offset in radians added to pitch in the output. It is pi/4 when a sensor exists, and on
     * reset it becomes minus the current pitch, which makes the output pitch zero at that moment.
     */
    private float mCentreViewX = 0.0f;
    private boolean mReset = false;

    private int mSensorDelay = SensorManager.SENSOR_DELAY_GAME;
    private int mSensorTypeUsed = -1; // -1 None, 0 RotationVector, 1 Accelerometer + Magnetic Field, 2 Accelerometer only

    public MotionSensorManager(IgnitionApi owner, Context context) {

        mContext = context;
        mOwner = owner;

        // Without a SensorManager every sensor stays null, the code stays -1, and start and stop
        // do nothing.
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        if (mSensorManager != null) {

            mRotationVector = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);

            // Accelerometer and magnetometer are looked up only when there is no rotation vector,
            // so the two paths are never registered together.
            if (mRotationVector == null) {

                mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                mMagneticField = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

                if (mMagneticField != null && mAccelerometer != null) {

                    mSensorTypeUsed = 1;
                } else if (mAccelerometer != null) {

                    mSensorTypeUsed = 2;
                }
            } else {
                mSensorTypeUsed = 0;
            }
        }

        // Start with the view centre offset by about 45 degrees
        if (mSensorTypeUsed != -1) {
            mCentreViewX = 0.7853985f;
        }

        Log.i(TAG, "Sensor Used: " + mSensorTypeUsed);
    }

    /**
     * Each sensor that was found is registered at SENSOR_DELAY_GAME and delivers to
     * onSensorChanged.
     */
    public void start() {

        if (mRotationVector != null) {
            mSensorManager.registerListener(this, mRotationVector, mSensorDelay);
        }

        if (mAccelerometer != null) {
            mSensorManager.registerListener(this, mAccelerometer, mSensorDelay);
        }

        if (mMagneticField != null) {
            mSensorManager.registerListener(this, mMagneticField, mSensorDelay);
        }
    }

    public void stop() {

        if (mRotationVector != null) {
            mSensorManager.unregisterListener(this, mRotationVector);
        }

        if (mAccelerometer != null) {
            mSensorManager.unregisterListener(this, mAccelerometer);
        }

        if (mMagneticField != null) {
            mSensorManager.unregisterListener(this, mMagneticField);
        }
    }


    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Not used
    }

    // Simple Low-Pass Filter for smoothing output values
    protected float[] lowPass(float[] input, float[] output) {

        // Exponential smoothing in place: each element moves 10% of the way toward the new sample.
        // For example, output 0 with input 10 becomes 1.0, then 1.9 after a second equal sample.
        // output must be at least as long as input.
        for (int i = 0; i < input.length; i++) {
            output[i] = output[i] + LOW_PASS_FILTER_ALPHA * (input[i] - output[i]);
        }

        return output;
    }


    /**
     * Only stores values: the first three rotation-vector components are copied as they arrive,
     * and the other two sensors are smoothed into their stored arrays.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {

        final int sensorType = event.sensor.getType();

        if (sensorType == Sensor.TYPE_ROTATION_VECTOR) {
            mRotationVectorVal[0] = event.values[0];
            mRotationVectorVal[1] = event.values[1];
            mRotationVectorVal[2] = event.values[2];
        }

        if (sensorType == Sensor.TYPE_ACCELEROMETER) {
            mAccelerationVal = lowPass(event.values.clone(), mAccelerationVal);
        }

        if (sensorType == Sensor.TYPE_MAGNETIC_FIELD) {
            mMagneticFieldVal = lowPass(event.values.clone(), mMagneticFieldVal);
        }
    }

    /**
     * Uses the approximate factor 57.3 for 180/pi, so the thresholds below are compared in
     * degrees.
     */
    float toDegrees(float radianAngle) {
        return 57.3f * radianAngle;
    }

    /**
     * Picks remap axes from the activity's display rotation so the orientation follows the screen.
     * It flips the Y axis when the unremapped pitch (rotations 0 and 180) or roll (90 and 270)
     * exceeds 90 degrees in magnitude; for example, at ROTATION_90 a roll of -120 degrees selects
     * AXIS_X. It needs mOwner.mActivity to be non-null and mRotationMatrixTemp to be filled, and
     * it writes mRotationMatrix.
     */
    void remapCoordinateSystem() {

        Display display = mOwner.mActivity.getWindowManager().getDefaultDisplay();
        int displayRotation = display.getRotation();

        // These defaults apply only to a rotation value outside the four cases and match
        // ROTATION_90.
        int axisX = SensorManager.AXIS_Y;
        int axisY = SensorManager.AXIS_MINUS_X;

        float orientation[] = {0.0f, 0.0f, 0.0f};
        SensorManager.getOrientation(mRotationMatrixTemp, orientation);

        switch (displayRotation) {

            case Surface.ROTATION_0:
                axisX = SensorManager.AXIS_X;
                axisY = SensorManager.AXIS_Y;

                if (Math.abs(toDegrees(orientation[1])) > 90.0f) {
                    axisY = SensorManager.AXIS_MINUS_Y;
                }
                break;

            case Surface.ROTATION_90:
                axisX = SensorManager.AXIS_Y;
                axisY = SensorManager.AXIS_MINUS_X;

                if (Math.abs(toDegrees(orientation[2])) > 90.0f) {
                    axisY = SensorManager.AXIS_X;
                }
                break;

            case Surface.ROTATION_180:
                axisX = SensorManager.AXIS_MINUS_X;
                axisY = SensorManager.AXIS_MINUS_Y;

                if (Math.abs(toDegrees(orientation[1])) > 90.0f) {
                    axisY = SensorManager.AXIS_Y;
                }
                break;

            case Surface.ROTATION_270:
                axisX = SensorManager.AXIS_MINUS_Y;
                axisY = SensorManager.AXIS_X;

                if (Math.abs(toDegrees(orientation[2])) > 90.0f) {
                    axisY = SensorManager.AXIS_MINUS_X;
                }
                break;

            default:
                break;
        }

        SensorManager.remapCoordinateSystem(mRotationMatrixTemp, axisX, axisY, mRotationMatrix);
    }

    /**
     * Returns {roll, pitch + centre offset, azimuth} in radians from the latest stored samples, in
     * one array that every call overwrites. With no sensor, orientation and offset stay zero, so
     * the result is {0, 0, 0}.
     */
    public float[] getRotationValues() {

        // Fill out rotation matrix temp
        if (mRotationVector != null) {

            SensorManager.getRotationMatrixFromVector(mRotationMatrixTemp, mRotationVectorVal);

            remapCoordinateSystem();
            SensorManager.getOrientation(mRotationMatrix, mOrientation);
        } else if (mAccelerometer != null) {

            SensorManager.getRotationMatrix(mRotationMatrixTemp, mInclinationMatrix, mAccelerationVal, mMagneticFieldVal);

            remapCoordinateSystem();
            SensorManager.getOrientation(mRotationMatrix, mOrientation);
        }

        // Rotate view rotation centre around Y axis
        if (mRotationVector != null || mAccelerometer != null) {
            // A pending reset captures the current pitch, so this call's output pitch is zero.
            if (mReset) {
                mCentreViewX = -mOrientation[1];
                mReset = false;
            }

            // Fade out the roll as the pitch nears -85 degrees
            if (toDegrees(mOrientation[1]) < -80.0f) {
                // Between -80 and -85 degrees of pitch the roll is scaled linearly down to 0; for
                // example, -82 gives (-82+85)/5 = 0.6. Beyond -85 the roll is zeroed.
                if (toDegrees(mOrientation[1]) < -85.0f)
                    mOrientation[2] = 0.0f;
                else
                    mOrientation[2] = mOrientation[2] * ((toDegrees(mOrientation[1]) + 85.0f) / 5.0f);
            }
        }

        // The order is roll, offset pitch, then azimuth.
        mOrientationVal[0] = mOrientation[2];
        mOrientationVal[1] = mOrientation[1] + mCentreViewX;
        mOrientationVal[2] = mOrientation[0];


        return mOrientationVal;
    }

    /**
     * Takes effect only on the next getRotationValues call.
     */
    public void reset() {
        mReset = true;
    }

    public int getSensorTypeUsed() {
        return mSensorTypeUsed;
    }
}
