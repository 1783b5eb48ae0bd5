/*
 * Checks IgnitionApi's HDMI mode with Robolectric's display manager. Boot opens a SecondScreen
 * presentation on an added presentation display. beginRender fails before the presentation's
 * surfaceChanged has supplied a surface and succeeds after, and endRender clears it. The second
 * test follows the presentation as the display is removed and re-added, the presentation is
 * cancelled, and the app pauses and resumes.
 */
package com.zenredex.ignition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.display.DisplayManager;
import android.os.Looper;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplayManager;

@RunWith(RobolectricTestRunner.class)
public class HdmiPresentationTest {

    /** Plugs in an external presentation display, as a phone does when HDMI is connected. */
    static int addPresentationDisplay() {
        // The presentation flag is set separately, on the Display the manager returns for the new
        // id.
        int id = ShadowDisplayManager.addDisplay("w1920dp-h1080dp", 2 /* Display.TYPE_EXTERNAL */);
        DisplayManager dm = (DisplayManager) RuntimeEnvironment.getApplication().getSystemService(Context.DISPLAY_SERVICE);
        shadowOf(dm.getDisplay(id)).setFlags(Display.FLAG_PRESENTATION);
        return id;
    }

    /** The window system's part: a holder that hands out a real Surface. */
    static SurfaceHolder holderWith(Surface surface) {
        // Every method but getSurface returns null, which throws NullPointerException for one with
        // a primitive return type.
        return (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                new Class<?>[] {SurfaceHolder.class},
                (proxy, method, args) -> method.getName().equals("getSurface") ? surface : null);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bootOpensPresentationAndRendersToItsSurface() {
        int displayId = addPresentationDisplay();
        Robolectric.buildActivity(Activity.class).setup();

        IgnitionApi api = IgnitionApi.boot(IgnitionApi.ENABLE_SPECIAL_HDMI);
        idle();

        SecondScreen screen = api.mSecondScreen;
        assertNotNull(screen);
        assertTrue(screen.isShowing());
        assertEquals(displayId, screen.getDisplay().getDisplayId());
        // No surface has been handed over yet, so no render can begin.
        assertFalse(api.beginRender());

        Surface surface = new Surface(new SurfaceTexture(0));
        // Plays the window system's call when the presentation's surface exists at 1920x1080.
        screen.surfaceChanged(holderWith(surface), 0, 1920, 1080);

        assertTrue(api.beginRender());
        assertSame(surface, api.surface);
        assertEquals(1920, api.surfaceWidth);
        assertEquals(1080, api.surfaceHeight);
        assertTrue(api.surfaceVersion != 0);
        // 0x0780 is 1920 and 0x0438 is 1080: width in the upper 16 bits, height in the lower.
        assertEquals(0x07800438, api.getResolution());
        api.endRender();
        assertNull(api.surface);
        assertEquals(0, api.surfaceVersion);
    }

    @Test
    public void presentationFollowsDisplayLifecycleAndDismissal() {
        int displayId = addPresentationDisplay();
        Robolectric.buildActivity(Activity.class).setup();
        IgnitionApi api = IgnitionApi.boot(IgnitionApi.ENABLE_SPECIAL_HDMI);
        idle();
        assertNotNull(api.mSecondScreen);

        // Removing the display drops the presentation; adding a presentation display again opens a
        // new one.
        ShadowDisplayManager.removeDisplay(displayId);
        idle();
        assertNull(api.mSecondScreen);

        addPresentationDisplay();
        idle();
        SecondScreen screen = api.mSecondScreen;
        assertNotNull(screen);

        // The system cancels a presentation, e.g. when its display's metrics change.
        screen.cancel();
        idle();
        assertNull(api.mSecondScreen);
        // A display change, here for display 0, opens a new presentation instead of reusing the
        // cancelled one.
        api.onDisplayChanged(0);
        assertNotNull(api.mSecondScreen);
        assertNotSame(screen, api.mSecondScreen);

        // onPause closes the presentation and onResume opens a new one.
        api.onPause();
        assertNull(api.mSecondScreen);
        api.onResume();
        assertNotNull(api.mSecondScreen);
    }
}
