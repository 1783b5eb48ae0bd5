/*
 * Shows a full-screen SurfaceView on a secondary display and records its surface, size and a
 * version number so its owner can pick them up. surfaceChanged sets these under the object's lock,
 * stamping a new version from a counter shared by all instances, and surfaceDestroyed clears them.
 * Dismissing the presentation reports back through the owner's onPresentationClose.
 */
package com.zenredex.ignition;

import android.app.Activity;
import android.app.Presentation;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

public class SecondScreen extends Presentation implements SurfaceHolder.Callback
{
	static final String TAG = "SecondScreen";

	int mSurfaceVersion = 0;
	int mSurfaceWidth = 0;
	int mSurfaceHeight = 0;
	Surface mSurface;
	boolean mSurfaceValid = false;
	Activity mActivity;
	Display mDisplay;
	IgnitionApi mOwner;
	/**
	 * Starts at 1 so a live surface never reports version 0, which getSurfaceVersion keeps for
	 * having no surface.
	 */
	static int gSurfaceVersion = 1;

	public SecondScreen( IgnitionApi inOwner, Activity inActivity, Display display )
	{
		super( inActivity, display );
		mActivity = inActivity;
		mDisplay = display;
		mOwner = inOwner;
		Log.d( TAG, "Create SecondScreen" );
		// Kept so the anonymous listener can hand the outer instance to the owner.
		final SecondScreen screen = this;
		OnDismissListener dismissListener = new OnDismissListener()
		{
			@Override
			public void onDismiss( DialogInterface dialog )
			{
				Log.d( "onDismiss", "got callback" );
				mOwner.onPresentationClose( screen );
			}
		};
		setOnDismissListener( dismissListener );
	}
	
	public int getWidth()
	{
		return mSurfaceWidth;
	}

	public int getHeight()
	{
		return mSurfaceHeight;
	}

	public Surface getSurface()
	{
		return mSurface;
	}

	public int getSurfaceVersion()
	{
		// A nonzero value that differs from the last one read means the surface was replaced or
		// resized.
		if (mSurfaceValid && mSurface != null)
			return mSurfaceVersion;
		return 0;
	}

	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		SurfaceView view = new SurfaceView( mActivity );
		SurfaceHolder holder = view.getHolder();
		holder.addCallback( this );
		ViewGroup.LayoutParams viewParams = new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );
		setContentView( view, viewParams );
	}

	public void surfaceCreated( SurfaceHolder holder )
	{
		Log.d( TAG, "surfaceCreated" );
	}

	public void surfaceDestroyed( SurfaceHolder holder )
	{

		Log.v( TAG, "surfaceDestroyed" );

		synchronized( this )
		{
			mSurfaceValid = false;
			mSurfaceVersion = 0;
			mSurfaceWidth = 0;
			mSurfaceHeight = 0;
			mSurface = null;

		}

	}

	public void surfaceChanged( SurfaceHolder holder, int format, int w, int h )
	{
		Log.v( TAG, "surfaceChanged" );

		synchronized( this )
		{
			mSurface = holder.getSurface();
			mSurfaceValid = true;
			// Every call, even a plain resize, takes the next number: the first change on any
			// screen gets 1, the next gets 2.
			mSurfaceVersion = gSurfaceVersion++;
			mSurfaceWidth = w;
			mSurfaceHeight = h;
		}
		
		Log.v( TAG, "surfaceChanged done" );

	}



}
