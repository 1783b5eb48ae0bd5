package com.zenredex.ignition;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceView;

import com.lge.real3d.Real3DInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/**
 * The game engine's part, with Robolectric as the Android host: boots IgnitionApi in the mode
 * given by -Dmode=hdmi|barrier|motion, makes the per-frame calls and prints what comes back.
 * Run: mvn -q test -Dtest=IgnitionExample -Dmode=hdmi
 */
@RunWith(RobolectricTestRunner.class)
public class IgnitionExample {

    @Test
    public void run() {
        String mode = System.getProperty("mode", "hdmi");
        // Any other value, or none, means hdmi.
        int action = mode.equals("barrier") ? IgnitionApi.ENABLE_DEVICE_BARRIER
                : mode.equals("motion") ? IgnitionApi.ENABLE_MOTIONVIEW : IgnitionApi.ENABLE_SPECIAL_HDMI;

        // The phone's part: an HDMI display plugged in, a rotation sensor, the game's activity.
        HdmiPresentationTest.addPresentationDisplay();
        ShadowSensorManager sensors = MotionViewTest.sensorsOf(RuntimeEnvironment.getApplication());
        Sensor rotationVector = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        sensors.addSensor(rotationVector);
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        game.setContentView(new SurfaceView(game));

        System.out.println("boot(" + mode + ")");
        IgnitionApi api = IgnitionApi.boot(action);
        shadowOf(Looper.getMainLooper()).idle();

        if (api.mSecondScreen != null) {
            System.out.println("presentation open on display " + api.mSecondScreen.getDisplay().getDisplayId());
            // The window system hands the presentation's SurfaceView its surface.
            api.mSecondScreen.surfaceChanged(
                    HdmiPresentationTest.holderWith(new Surface(new SurfaceTexture(0))), 0, 1920, 1080);
        }
        if (api.mReal3DAPI != null) {
            Real3DInfo info = DeviceBarrierTest.real3DOf(api.mReal3DAPI).getReal3DInfo();
            System.out.println("LG Real3D info: type=" + info.type + " order=" + info.order
                    + " disableAutoDetection=" + info.disableAutoDetection);
        }

        for (int frame = 1; frame <= 3; frame++) {
            boolean locked = api.beginRender();
            // Resolution as hex: 1920x1080 prints as 0x07800438.
            System.out.printf("frame %d: beginRender=%b surface set=%b %dx%d version=%d resolution=0x%08x%n", frame,
                    locked, api.surface != null, api.surfaceWidth, api.surfaceHeight, api.surfaceVersion, api.getResolution());
            // endRender only follows a beginRender that returned true.
            if (locked) {
                api.endRender();
            }
            // Angles come in radians: [0] roll, [1] pitch, [2] azimuth.
            float[] rotation = api.getMotionSensorRotation();
            System.out.printf("frame %d: sensor type %d, roll %.1f pitch %.1f azimuth %.1f degrees%n", frame,
                    api.getSensorTypeUsed(), Math.toDegrees(rotation[0]), Math.toDegrees(rotation[1]),
                    Math.toDegrees(rotation[2]));
            // The player tilts the phone 10 degrees further about its X axis.
            MotionViewTest.tiltAboutX(sensors, rotationVector, 10 * frame);
        }

        api.onPause();
        // MotionViewTest expects no sensor listeners left after onPause.
        System.out.println("onPause: presentation open=" + (api.mSecondScreen != null)
                + ", sensor listeners=" + sensors.getListeners().size());
    }
}
