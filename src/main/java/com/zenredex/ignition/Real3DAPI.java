/*
 * Turns stereo output of a Real3D-backed surface on or off. Side by side is fixed as the 3D layout
 * and the wrapper starts in 2D; set3DMode only contacts the device when the wanted state changes.
 */
package com.zenredex.ignition;

import android.util.Log;
import android.view.SurfaceHolder;

import com.lge.real3d.Real3D;
import com.lge.real3d.Real3DInfo;

public class Real3DAPI {

	public static final String TAG = "Real3DAPI";


	public static final int MODE_2D = 0;
	public static final int MODE_SIDE_BY_SIDE = 1;
	public static final int MODE_COLUMN_INTERLEAVED = 2;
	public static final int MODE_ABOVE_BELOW = 3;
	public static final int MODE_ROW_INTERLEAVED = 4;
	public static final int MODE_ANAGLYPH = 5;
	public static final int MODE_COMPONENT_INTERLEAVED = 6;

	/**
	 * The low four bits hold the layout numbers 0 to 6; the values from 16 upward are flag bits
	 * above them.
	 */
	public static final int MODE_MASK = 15;
	public static final int MODE_REVERSED = 16;
	public static final int MODE_FORCE = 32;
	public static final int MODE_IS_HDMI = 64;
	public static final int MODE_PORTRAIT = 128;
	public static final String KEY_S3D_SUPPORTED_STR = "s3d-supported";

	private int mMode3D;
	private boolean is3D;
	private Real3D mReal3D;

	public Real3DAPI(SurfaceHolder inHolder) {
		mReal3D = new Real3D(inHolder);
		Log.v(TAG, "On surface "+inHolder);

		mMode3D = MODE_SIDE_BY_SIDE;
		is3D = false;
	}
	public boolean set3DMode(int inMode) {
		// Only side by side, with or without MODE_REVERSED, counts as 3D: 17 & ~16 gives 1, but 33
		// (with MODE_FORCE) stays 33, so it is treated as 2D.
		boolean want3D = ((inMode & ~MODE_REVERSED) == MODE_SIDE_BY_SIDE);
		if(want3D!=is3D) {
			is3D = want3D;

			// is3D is already updated here, so turning on sends the type mMode3D (side by side is
			// REAL3D_TYPE_SS) and turning off sends MODE_2D (REAL3D_TYPE_NONE), in left-right order.
			Real3DInfo info = new Real3DInfo(want3D, Real3D.REAL3D_ORDER_LR, is3D?mMode3D:MODE_2D);
			mReal3D.setReal3DInfo(info);
		}
		return want3D;
	}

	
	
}
