package com.lge.real3d;

import android.view.SurfaceHolder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for LG's Real3D implementation, which LG devices supply at run time in place of the
 * throwing compile-only copy. It keeps the holder and the info last set, as the device's panel
 * would show it.
 */
@Implements(Real3D.class)
public class ShadowReal3D {

    private SurfaceHolder mHolder;
    private Real3DInfo mInfo;

    @Implementation
    protected void __constructor__(SurfaceHolder holder) {
        mHolder = holder;
    }

    @Implementation
    protected boolean setReal3DInfo(Real3DInfo info) {
        mInfo = info;
        return true;
    }

    @Implementation
    protected Real3DInfo getReal3DInfo() {
        return mInfo;
    }
}
