package com.lge.real3d;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for LG's Real3DInfo, which LG devices supply at run time in place of the throwing
 * compile-only copy: the constructor fills the public fields.
 */
@Implements(Real3DInfo.class)
public class ShadowReal3DInfo {

    @RealObject
    private Real3DInfo mRealInfo;

    @Implementation
    protected void __constructor__(boolean disableAutoDetection, int order, int type) {
        mRealInfo.disableAutoDetection = disableAutoDetection;
        mRealInfo.order = order;
        mRealInfo.type = type;
    }
}
