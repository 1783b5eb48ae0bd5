package com.taldevik.lib;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for AUO's native driver library auo3d, the device's part: a 3D panel switched over I2C
 * and an eye-tracking camera. It keeps the panel's state and serves a 30 fps camera that sees the
 * viewer placed before it. The state and the viewer are read and placed by the examples and tests.
 */
@Implements(AUO3D.class)
public class ShadowAUO3D {

    /** The panel's I2C id; calls naming another id fail. */
    public static final int I2C_ID = 0x4A;
    static final long FRAME_MILLIS = 33;

    public static volatile boolean panel3D;
    public static volatile int[] region = new int[4];
    public static volatile boolean lrChanged;
    public static volatile int xOffset;
    /** The X offset last stored to the panel's EEPROM. */
    public static volatile int storedXOffset;
    public static volatile boolean cameraOpen;
    /** X, Y, Z, then the image X,Y of each eye, of the viewer before the camera; null when none. */
    public static volatile int[] viewer;

    public static void reset() {
        panel3D = false;
        region = new int[4];
        lrChanged = false;
        xOffset = 0;
        storedXOffset = 0;
        cameraOpen = false;
        viewer = null;
    }

    @Implementation
    protected static int GetI2CID() {
        return I2C_ID;
    }

    @Implementation
    protected static int Set3D(int i2cId, boolean b3D) {
        if (i2cId != I2C_ID) {
            return 0;
        }
        panel3D = b3D;
        return 1;
    }

    @Implementation
    protected static int Set3DWindows(int i2cId, int left, int top, int right, int bottom) {
        if (i2cId != I2C_ID) {
            return 0;
        }
        region = new int[] {left, top, right, bottom};
        return 1;
    }

    @Implementation
    protected static int SetLRChange(boolean change) {
        lrChanged = change;
        return 1;
    }

    @Implementation
    protected static synchronized int SetXOffAdd(int add) {
        xOffset += add;
        return 1;
    }

    @Implementation
    protected static synchronized int RestoreConfig() {
        storedXOffset = xOffset;
        return 1;
    }

    @Implementation
    protected static int InitCamera(int cameraId, int i2cId, int width, int height) {
        if ((cameraId != 0 && cameraId != 1) || i2cId != I2C_ID) {
            return 0;
        }
        cameraOpen = true;
        return 1;
    }

    @Implementation
    protected static int ReleaseCamera() {
        if (!cameraOpen) {
            return 0;
        }
        cameraOpen = false;
        return 1;
    }

    /** Waits for the camera's next frame. */
    @Implementation
    protected static int ExecuteETK() {
        if (!cameraOpen) {
            return 0;
        }
        try {
            Thread.sleep(FRAME_MILLIS);
        } catch (InterruptedException e) {
            return 0;
        }
        return cameraOpen ? 1 : 0;
    }

    /** A plain grey RGBA frame, written at absolute indexes: the buffer's position stays. */
    @Implementation
    protected static int GetImage(int pixelSize, ByteBuffer buffer) {
        if (!cameraOpen) {
            return 0;
        }
        for (int i = 0; i + 4 <= buffer.capacity(); i += 4) {
            buffer.putInt(i, 0x808080FF);
        }
        return 1;
    }

    @Implementation
    protected static int[] GetEye() {
        int[] seen = viewer;
        return seen != null ? seen.clone() : new int[] {0, 0, -1, 0, 0, 0, 0};
    }
}
