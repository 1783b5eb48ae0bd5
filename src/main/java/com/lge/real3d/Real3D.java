package com.lge.real3d;

import android.view.SurfaceHolder;

/*
 * This is a stub for the public API of the LG Real3D SDK
 * It will allow apps that use Real3D features on LG devices to compile successfully
 */

public final class Real3D  {

    /**
     * 3D 입력 타입이 확인되지 않을 때
     */
    public static final int REAL3D_TYPE_NONE = 0x00;
    /**
     * 3D Full Side-by-Side 타입
     */
    public static final int REAL3D_TYPE_SS = 0x01;
    /**
     * 3D Full Top-bottom 타입
     */
    public static final int REAL3D_TYPE_TB = 0x02;
    /**
     * 3D Column Interleaved Format 타입
     */
    public static final int REAL3D_TYPE_COLUMN_INTERLACED = 0x03;
    /**
     * 3D Row Interleaved Format 타입
     */
    public static final int REAL3D_TYPE_ROW_INTERLACED = 0x04;
    /**
     * 3D Pixel Interleaved Format 타입
     */
    public static final int REAL3D_TYPE_PIXEL_INTERLACED = 0x05;
    /**
     * 3D Checker Board Format 타입
     */
    public static final int REAL3D_TYPE_CHECKERBOARD = 0x06;
    /**
     * 3D Frame Sequence 타입
     */
    public static final int REAL3D_TYPE_FRAME_SEQUENCE = 0x07;

    /**
     * 3D Left-Right 입력 순서
     */
    public static final int REAL3D_ORDER_LR = 0x0 << 4;
    /**
     * 3D Right-Left 입력 순서
     */
    public static final int REAL3D_ORDER_RL = 0x1 << 4;
    /**
     * L-only 모드 입력 순서
     */
    public static final int REAL3D_ORDER_L_ONLY = 0x2 << 4;
    /**
     * R-only 모드 입력 순서
     */
    public static final int REAL3D_ORDER_R_ONLY = 0x3 << 4;

    /**
     * Every member of this class throws at runtime; it exists only so callers compile, and the
     * real implementation must be supplied by the device at run time.
     */
    public Real3D(SurfaceHolder holder) {
        throw new RuntimeException("Stub!");
    }

    /**
     * 3D 입력 타입 및 3D 입력 순서를 설정한다.
     *
     * @param info 서비스할 타입과 입력 순서
     * @return 성공일 경우 true
     */
    public boolean setReal3DInfo(Real3DInfo info) {
        // Callers should pass order and type as separate fields of the info object; the order
        // constants occupy bits 4 and 5 so they can be ORed with a type value without overlap,
        // e.g. RL | TB = 0x12.
        throw new RuntimeException("Stub!");
    }

    /**
     * @return Real3DInfo 의 타입과 입력 순서
     */
    public Real3DInfo getReal3DInfo() {
        // Like the constructor, this throws here, so callers must not invoke it where the device
        // implementation is absent.
        throw new RuntimeException("Stub!");
    }


}
