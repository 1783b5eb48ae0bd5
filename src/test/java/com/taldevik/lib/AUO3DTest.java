/*
 * Checks AUO3D against the panel and camera state that ShadowAUO3D keeps. Each test builds AUO3D
 * on a handler thread that copies its messages into a queue, then asserts return values, message
 * codes and panel fields. next and await bound every wait to about five seconds, so a missing
 * message fails rather than hangs. holder lets a test count preview frames or hold the tracking
 * thread mid-frame.
 */
package com.taldevik.lib;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.SurfaceHolder;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;

@RunWith(RobolectricTestRunner.class)
public class AUO3DTest {

    private final BlockingQueue<Message> messages = new LinkedBlockingQueue<>();
    private Handler handler;

    @Before
    public void startCallersThread() {
        // ShadowAUO3D keeps its state in static fields, so each test starts from a cleared panel
        // with no viewer.
        ShadowAUO3D.reset();
        HandlerThread thread = new HandlerThread("caller");
        thread.start();
        handler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The looper recycles a message once handleMessage returns, so a copy is queued
                // for the test thread.
                messages.add(Message.obtain(msg));
            }
        };
    }

    private Message next() throws InterruptedException {
        Message msg = messages.poll(5, SECONDS);
        assertNotNull(msg);
        return msg;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 checks 10 ms apart, about five seconds; the final assert makes a timeout fail.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The caller's preview surface: onFrame runs as each frame locks the canvas. */
    static SurfaceHolder holder(Canvas canvas, Runnable onFrame) {
        // Only lockCanvas acts; every other method returns null, which throws NullPointerException
        // for any method with a primitive return type.
        return (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                new Class<?>[] {SurfaceHolder.class}, (proxy, method, args) -> {
                    if (method.getName().equals("lockCanvas")) {
                        onFrame.run();
                        return canvas;
                    }
                    return null;
                });
    }

    static Canvas surfaceCanvas(int width, int height) {
        return new Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
    }

    @Test
    public void panelTakes3DRegionSwapAndOffsetAndStoresOnlyWith3DOff() throws Exception {
        AUO3D auo = new AUO3D(handler, "AUO3DTest");
        assertEquals(1, auo.StartIC(true));
        assertEquals(1, auo.AUOSetWinPos(0, 0, 960, 540, true));
        assertEquals(0, auo.AUOSetWinPos(100, 0, 100, 540, false));
        assertEquals(1, auo.AUOSetXOff(true));
        // Polled rather than read once, so it holds whether the panel calls land before or after
        // the methods return; the rejected second region has not replaced the first.
        await(() -> ShadowAUO3D.panel3D && ShadowAUO3D.lrChanged && ShadowAUO3D.xOffset == 1
                && Arrays.equals(new int[] {0, 0, 960, 540}, ShadowAUO3D.region));

        // With 3D on the store returns 0 and posts MSG_SET_X_OFF_ERROR; storedXOffset staying 0
        // shows RestoreConfig never ran.
        assertEquals(0, auo.AUOStoreEEPROM());
        assertEquals(AUO3D.MSG_SET_X_OFF_ERROR, next().what);
        assertEquals(0, ShadowAUO3D.storedXOffset);

        // A preview frame holds the tracking thread, which keeps the camera while 3D goes off.
        CountDownLatch inFrame = new CountDownLatch(1);
        // The first lockCanvas counts inFrame down, then blocks on frameDone, pinning the tracking
        // thread inside a frame until the release below; an interrupt cannot free it.
        Semaphore frameDone = new Semaphore(0);
        auo.AUOInitCamera(true, holder(surfaceCanvas(640, 480), () -> {
            inFrame.countDown();
            frameDone.acquireUninterruptibly();
        }), 640, 480, 0);
        assertTrue(inFrame.await(5, SECONDS));
        auo.AUOCloseCamera();
        // While that frame is held, 3D still turns off and the store copies X offset 1.
        assertEquals(1, auo.StartIC(false));
        assertEquals(1, auo.AUOStoreEEPROM());
        assertEquals(1, ShadowAUO3D.storedXOffset);
        frameDone.release();
        await(() -> !ShadowAUO3D.panel3D && !ShadowAUO3D.cameraOpen);
        auo.AUOCloseCamera();

        // An id one above I2C_ID makes Set3D return 0, reported as MSG_SET_3D_ERROR.
        AUO3D wrongId = new AUO3D(handler, "AUO3DTest", ShadowAUO3D.I2C_ID + 1);
        wrongId.StartIC(true);
        assertEquals(AUO3D.MSG_SET_3D_ERROR, next().what);
        wrongId.StartIC(false);
    }

    @Test
    public void eyeTrackingReportsTheViewerAndDrawsThePreviewScaled() throws Exception {
        // Set before the camera opens, so the first tracked frame sees X 10, Y 20, Z 600 and eyes
        // at image points (100, 50) and (160, 50).
        ShadowAUO3D.viewer = new int[] {10, 20, 600, 100, 50, 160, 50};
        Canvas canvas = surfaceCanvas(1280, 960);
        AtomicInteger frames = new AtomicInteger();
        AUO3D auo = new AUO3D(handler, "AUO3DTest");
        assertEquals(1, auo.AUOInitCamera(true, holder(canvas, frames::incrementAndGet), 1280, 960, 0));

        Message ok = next();
        assertEquals(AUO3D.MSG_ETK_OK, ok.what);
        assertEquals(10, ok.getData().getInt("X"));
        assertEquals(20, ok.getData().getInt("Y"));
        assertEquals(600, ok.getData().getInt("Z"));
        await(() -> frames.get() >= 3);
        ShadowCanvas drawn = shadowOf(canvas);
        // The eye at (100, 50) is drawn at (200, 100) and the one at x 160 at 320: on this
        // 1280x960 canvas the preview is scaled by two.
        assertEquals(200, drawn.getDrawnCircle(0).centerX, 0);
        assertEquals(100, drawn.getDrawnCircle(0).centerY, 0);
        assertEquals(320, drawn.getDrawnCircle(1).centerX, 0);

        ShadowAUO3D.viewer = null;
        Message msg;
        do {
            msg = next();
        } while (msg.what == AUO3D.MSG_ETK_OK);
        assertEquals(AUO3D.MSG_ETK_NG, msg.what);
        int seen = frames.get();
        await(() -> frames.get() >= seen + 3);
        // Three more frames without a viewer have queued no second message.
        assertNull(messages.poll());

        // A later call with the preview off stops the drawing.
        assertEquals(1, auo.AUOInitCamera(false, null, 0, 0, 0));
        Thread.sleep(200);
        int shown = frames.get();
        Thread.sleep(200);
        assertEquals(shown, frames.get());

        auo.AUOCloseCamera();
        assertFalse(ShadowAUO3D.cameraOpen);
        assertEquals(0, auo.AUOSetXOff(true));

        // InitCamera accepts only camera ids 0 and 1, yet AUOInitCamera returns 1; the failure
        // arrives afterwards as MSG_CAMERA_ERROR.
        assertEquals(1, auo.AUOInitCamera(false, null, 0, 0, 2));
        assertEquals(AUO3D.MSG_CAMERA_ERROR, next().what);
        auo.AUOCloseCamera();
    }
}
