/*
 * Checks IgnitionApi's motion view mode and MotionSensorManager's choice of sensor, adding sensors
 * and sending events through Robolectric's sensor manager. tiltAboutX builds a rotation vector
 * event for a turn about the device's X axis. The tests compare the roll, pitch and azimuth in
 * radians from getMotionSensorRotation, upright and with the display at 90 degrees, and check that
 * no listener remains after onPause.
 */
package com.zenredex.ignition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class MotionViewTest {

    static ShadowSensorManager sensorsOf(Context context) {
        return shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
    }

    /** The phone tilted by the given angle about its X axis, as the rotation vector reports it. */
    static void tiltAboutX(ShadowSensorManager sensors, Sensor rotationVector, double degrees) {
        // A rotation vector holds axis times sin(angle/2); for 30 degrees x is sin(15 degrees),
        // about 0.2588, and y and z are 0.
        float halfAngle = (float) Math.toRadians(degrees / 2);
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(rotationVector).setValues(new float[] {(float) Math.sin(halfAngle), 0, 0}).build());
    }

    @Test
    public void bootRotatesViewFromRotationVectorAndStopsOnPause() {
        ShadowSensorManager sensors = sensorsOf(RuntimeEnvironment.getApplication());
        Sensor rotationVector = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        sensors.addSensor(rotationVector);
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        IgnitionApi api = IgnitionApi.boot(IgnitionApi.ENABLE_MOTIONVIEW);
        shadowOf(Looper.getMainLooper()).idle();
        // Type 0 is the rotation vector, as the fallback test shows.
        assertEquals(0, api.getSensorTypeUsed());

        // Tilted 30 degrees about the X axis: pitch -30 degrees, no roll or azimuth.
        tiltAboutX(sensors, rotationVector, 30);
        float[] rotation = api.getMotionSensorRotation();
        assertEquals(0, rotation[0], 1e-4);
        // The tilt's -30 degrees plus 45, that is 15 degrees, in radians.
        assertEquals(Math.toRadians(-30 + 45), rotation[1], 1e-4);
        assertEquals(0, rotation[2], 1e-4);

        api.reset();
        // After reset the same orientation reads as pitch 0.
        assertEquals(0, api.getMotionSensorRotation()[1], 1e-4);

        activity.pause();
        api.onPause();
        assertTrue(sensors.getListeners().isEmpty());
    }

    @Test
    public void remapsForTheDisplaysRotation() {
        ShadowSensorManager sensors = sensorsOf(RuntimeEnvironment.getApplication());
        Sensor rotationVector = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        sensors.addSensor(rotationVector);
        // Rotation is set before the activity and boot, so boot already sees 90 degrees.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        Robolectric.buildActivity(Activity.class).setup();
        IgnitionApi api = IgnitionApi.boot(IgnitionApi.ENABLE_MOTIONVIEW);
        shadowOf(Looper.getMainLooper()).idle();

        // Held in landscape, the same 30 degree tilt about the device's X axis is a roll.
        tiltAboutX(sensors, rotationVector, 30);
        float[] rotation = api.getMotionSensorRotation();
        // At ROTATION_90 the same tilt reads as roll 30 degrees, with pitch 45 and azimuth 90.
        assertEquals(Math.toRadians(30), rotation[0], 1e-4);
        assertEquals(Math.toRadians(45), rotation[1], 1e-4);
        assertEquals(Math.toRadians(90), rotation[2], 1e-4);
    }

    @Test
    public void fallsBackFromRotationVectorToAccelerometerWithOrWithoutMagnetometer() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowSensorManager sensors = sensorsOf(context);
        // A new MotionSensorManager after each added sensor: none gives -1, accelerometer alone 2,
        // with magnetometer 1, and a rotation vector 0, which wins over both.
        assertEquals(-1, new MotionSensorManager(null, context).getSensorTypeUsed());

        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        assertEquals(2, new MotionSensorManager(null, context).getSensorTypeUsed());

        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        assertEquals(1, new MotionSensorManager(null, context).getSensorTypeUsed());

        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        assertEquals(0, new MotionSensorManager(null, context).getSensorTypeUsed());
    }
}
