package com.lge.real3d;

/*
 * This is a stub for the public API of the LG Real3D SDK
 * It will allow apps that use Real3D features on LG devices to compile successfully
 */


/**
 * Real3D API 에서 3D 입력 타입, 입력 순서와 자동 Real3D 입력 포맷 감지 사용 여부를 설정한다.<br>
 */
public class Real3DInfo {
    /**
     * Real3D 입력 포맷 감지 사용 여부 설정.<br>
     * true 는 자동 감지 해지, false 는 자동 감지 사용
     */
    public boolean disableAutoDetection;
    /**
     * 3D 입력 순서를 설정한다.<br>
     * Real3D.REAL3D_ORDER_LR: Left-Right 순서<br>
     * Real3D.REAL3D_ORDER_RL: Right-Left 순서<br>
     * Real3D.REAL3D_ORDER_L_ONLY: L-only 모드<br>
     * Real3D.REAL3D_ORDER_R_ONLY: R-only 모드<br>
     */
    public int order;
    /**
     * 3D 입력 타입을 설정한다.<br>
     * Real3D.REAL3D_TYPE_NONE: 3D input type not checked<br>
     * Real3D.REAL3D_TYPE_SS: Full Side-by-Side 타입<br>
     * Real3D.REAL3D_TYPE_TB: Full Top-bottom 타입<br>
     * Real3D.REAL3D_TYPE_COLUMN_INTERLACED: Column Interlaced 타입<br>
     * Real3D.REAL3D_TYPE_ROW_INTERLACED: Row Interlaced 타입<br>
     * Real3D.REAL3D_TYPE_PIXEL_INTERLACED: Pixel Interlaced 타입<br>
     * Real3D.REAL3D_TYPE_CHECKERBOARD: Checker Board Format 타입<br>
     * Real3D.REAL3D_TYPE_FRAME_SEQUENCE: 3D Frame Sequence 타입<br>
     */
    public int type;

    /**
     * Throws at runtime; the public fields are meant to be filled after construction once the
     * device supplies the class.
     */
    public Real3DInfo() {
        throw new RuntimeException("Stub!");
    }

    /**
     * @param disableAutoDetection Real3D 입력 포맷 감지 사용 여부 false 는 자동 감지 사용
     * @param input 3D 입력 순서
     * @param type 3D 입력 타입
     */
    public Real3DInfo(boolean disableAutoDetection, int input, int type) {
        // The second argument is the input order (a REAL3D_ORDER_* value) even though it is named
        // input, and the third is a REAL3D_TYPE_* value.
        throw new RuntimeException("Stub!");
    }
}
