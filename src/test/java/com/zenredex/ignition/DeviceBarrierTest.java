/*
 * Checks the LG Real3D path: booting with ENABLE_DEVICE_BARRIER wraps the activity's SurfaceView
 * holder and sets side-by-side, left-right info with auto detection off. It also checks that
 * set3DMode sets new info only when the mode turns 3D on or off.
 */
package com.zenredex.ignition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.SurfaceView;

import com.lge.real3d.Real3D;
import com.lge.real3d.Real3DInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DeviceBarrierTest {

    static Real3D real3DOf(Real3DAPI api) {
        // Reads the private mReal3D field by reflection.
        return ReflectionHelpers.getField(api, "mReal3D");
    }

    @Test
    public void bootSwitchesTheActivitysSurfaceViewToSideBySide() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SurfaceView gameView = new SurfaceView(activity);
        activity.setContentView(gameView);

        IgnitionApi api = IgnitionApi.boot(IgnitionApi.ENABLE_DEVICE_BARRIER);
        // Runs what is queued on the main looper before the Real3D object is read.
        shadowOf(Looper.getMainLooper()).idle();

        Real3D real3D = real3DOf(api.mReal3DAPI);
        // The holder Real3D was constructed with, read from its shadow's mHolder field.
        assertSame(gameView.getHolder(), ReflectionHelpers.getField(Shadow.extract(real3D), "mHolder"));
        Real3DInfo info = real3D.getReal3DInfo();
        assertEquals(Real3D.REAL3D_TYPE_SS, info.type);
        assertEquals(Real3D.REAL3D_ORDER_LR, info.order);
        assertTrue(info.disableAutoDetection);
    }

    @Test
    public void set3DModeTurnsOnOnlyForSideBySideAndSendsOnlyChanges() {
        Real3DAPI api = new Real3DAPI(new SurfaceView(Robolectric.buildActivity(Activity.class).get()).getHolder());
        Real3D real3D = real3DOf(api);

        assertTrue(api.set3DMode(Real3DAPI.MODE_SIDE_BY_SIDE | Real3DAPI.MODE_REVERSED));
        Real3DInfo on = real3D.getReal3DInfo();
        assertEquals(Real3D.REAL3D_TYPE_SS, on.type);
        assertTrue(api.set3DMode(Real3DAPI.MODE_SIDE_BY_SIDE));
        // Same object: plain side-by-side while already side-by-side sets no new info.
        assertSame(on, real3D.getReal3DInfo());

        // MODE_FORCE with side-by-side turns 3D off: false, type NONE and auto detection on.
        assertFalse(api.set3DMode(Real3DAPI.MODE_SIDE_BY_SIDE | Real3DAPI.MODE_FORCE));
        Real3DInfo off = real3D.getReal3DInfo();
        assertEquals(Real3D.REAL3D_TYPE_NONE, off.type);
        assertFalse(off.disableAutoDetection);
        assertFalse(api.set3DMode(Real3DAPI.MODE_ABOVE_BELOW));
        // Above-below also counts as off, and with 3D already off no new info is set.
        assertSame(off, real3D.getReal3DInfo());
    }
}
