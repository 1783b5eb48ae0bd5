/*
 * Walks one AUO3D object through a session and prints each call's return value, while a
 * HandlerThread's handler prints every message it gets. Panel calls come first, then camera
 * tracking with a preview, then a viewer placed before the camera and removed through
 * ShadowAUO3D.viewer. Last come 3D off, an EEPROM store and the panel state ShadowAUO3D holds. The
 * sleeps give the tracking thread time to run frames between steps.
 */
package com.taldevik.lib;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * An app's part, with Robolectric as the Android host and ShadowAUO3D as the panel and camera:
 * drives AUO3D and prints what it returns and the messages it sends.
 * Run: mvn -q test -Dtest=AUO3DExample
 */
@RunWith(RobolectricTestRunner.class)
public class AUO3DExample {

    @Test
    public void run() throws InterruptedException {
        HandlerThread app = new HandlerThread("app");
        app.start();
        Handler handler = new Handler(app.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Indexed by msg.what, so the names must stay in the order of the message codes'
                // values; a code above 6 would throw.
                String[] names = {"MSG_ETK_OK", "MSG_ETK_NG", "MSG_CAMERA_ERROR", "MSG_SET_3D_ERROR",
                        "MSG_SET_3D_REGION_ERROR", "MSG_SET_X_OFF_ERROR", "MSG_STORE_EEPROM_ERROR"};
                System.out.println(names[msg.what] + (msg.what == AUO3D.MSG_ETK_OK
                        ? " eyes at X=" + msg.getData().getInt("X") + " Y=" + msg.getData().getInt("Y")
                        + " Z=" + msg.getData().getInt("Z") : ""));
            }
        };

        AUO3D auo = new AUO3D(handler, "AUO3DExample");
        System.out.println("StartIC(true) = " + auo.StartIC(true));
        System.out.println("AUOSetWinPos(0, 0, 960, 540, false) = " + auo.AUOSetWinPos(0, 0, 960, 540, false));

        AtomicInteger frames = new AtomicInteger();
        System.out.println("AUOInitCamera(preview on 1280x960, camera 0) = " + auo.AUOInitCamera(true,
                AUO3DTest.holder(AUO3DTest.surfaceCanvas(1280, 960), frames::incrementAndGet), 1280, 960, 0));
        Thread.sleep(100);
        System.out.println("a viewer sits down before the camera");
        // X 12, Y -8, Z 550, then eyes at image points (280, 240) and (360, 240); at 33 ms a frame
        // the 100 ms wait spans about three frames.
        ShadowAUO3D.viewer = new int[] {12, -8, 550, 280, 240, 360, 240};
        Thread.sleep(100);
        System.out.println("the viewer leaves");
        // With no viewer, GetEye returns Z as -1 and zero eye points.
        ShadowAUO3D.viewer = null;
        Thread.sleep(100);
        System.out.println("preview frames drawn: " + frames.get());

        System.out.println("AUOSetXOff(true) = " + auo.AUOSetXOff(true));
        Thread.sleep(50);
        auo.AUOCloseCamera();
        System.out.println("AUOCloseCamera()");
        System.out.println("StartIC(false) = " + auo.StartIC(false));
        System.out.println("AUOStoreEEPROM() = " + auo.AUOStoreEEPROM());
        auo.AUOCloseCamera();
        Thread.sleep(50);
        System.out.println("panel: 3D=" + ShadowAUO3D.panel3D + " X offset=" + ShadowAUO3D.xOffset
                + " stored X offset=" + ShadowAUO3D.storedXOffset + " camera open=" + ShadowAUO3D.cameraOpen);
    }
}
