/*
 * Wraps a native library that switches a panel between 2D and 3D and runs camera-based eye
 * tracking, moving every native call onto one background worker thread. Public methods on the
 * outer object only set volatile flags and values on the worker. The worker's loop polls those
 * fields, makes the matching native call, clears the request and reports failures and eye
 * positions as Messages to the Handler given at construction. AUOInitCamera or StartIC creates the
 * worker on demand, and AUOCloseCamera or StartIC stops it once both 3D and tracking are idle.
 */
package com.taldevik.lib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;

import java.nio.ByteBuffer;

public class AUO3D {

	
	/**
	 * Codes placed in Message.what; only MSG_ETK_OK carries data, the eye position under the keys
	 * X, Y and Z.
	 */
	public static final int MSG_ETK_OK = 0x00;
	public static final int MSG_ETK_NG = 0x01;
	public static final int MSG_CAMERA_ERROR = 0x02; 
	public static final int MSG_SET_3D_ERROR = 0x03;
	public static final int MSG_SET_3D_REGION_ERROR = 0x04;
	public static final int MSG_SET_X_OFF_ERROR = 0x05;
	public static final int MSG_STORE_EEPROM_ERROR = 0x06;
	
	static{
		// Runs once when the class loads, so the native library is present before any native
		// method below can be called.
		System.loadLibrary("auo3d");
	}
	
	/**
	 * The single worker; null whenever no worker is running, and managed only by createThread and
	 * closeThread.
	 */
	private AUO3DThread mAUO3DThread = null;
	
	/**
	 * Receiver of all status messages; when it stays null, sendMsg sends nothing.
	 */
	private Handler mParentThread = null;
	
	private String sLogTag = "AUO3D";
	/**
	 * Text of the most recent error, written by the worker thread and by saveXOff.
	 */
	private String sLogString = "";
	
	
	/**
	 * Asks the native side for the panel's I2C ID; on a negative result iI2cId keeps its default
	 * of 0 and only a log line records it.
	 */
	public AUO3D(Handler mHandler,String TAG)
	{
		if(mHandler!=null) mParentThread = mHandler;
		
		if(TAG!=null) sLogTag = TAG;
		
		int id = GetI2CID();
		
		if(id<0)
			Log.d(sLogTag, "Can not detcet I2C ID!");
		else
			iI2cId = id;
	}
	
	/**
	 * Uses the given I2C ID directly, with no native detection call.
	 */
	public AUO3D(Handler mHandler,String TAG,int id)
	{
		if(mHandler!=null) mParentThread = mHandler;
		
		if(TAG!=null) sLogTag = TAG;
		
		iI2cId = id;
		
	}
	/**
	 * Field initializers run before either constructor body, so this 0 never overwrites the ID a
	 * constructor stores, even though it is declared below them.
	 */
	private int iI2cId = 0;
	/**
	 * Camera ID from the last AUOInitCamera call, read by the worker when it opens the camera.
	 */
	private int iCamId = 0;
	
	
	/**
	 * Returns true when a worker already exists or was just started. The run flag is set before
	 * start() so the loop does not exit on its first check.
	 */
	private boolean createThread()
	{
		boolean b = true;
		
		if(mAUO3DThread==null)
		{
			mAUO3DThread = new AUO3DThread();
			
			if(mAUO3DThread==null)
			{
				Log.d(sLogTag, "Can not create AUO3DThread!");
				
				b = false;
			}
			else
			{
				mAUO3DThread.setRun(true);
				mAUO3DThread.start();
				
			}
		}
		return b;
	}
	/**
	 * Clearing the run flag and then joining lets the loop finish its current pass and run its
	 * exit step, which turns 3D off, before the reference is dropped. If join is interrupted, the
	 * reference is still cleared.
	 */
	private void closeThread()
	{
		if(mAUO3DThread!=null)
		{
			mAUO3DThread.setRun(false);
			
			try {
				mAUO3DThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			mAUO3DThread = null;
		}
	}

	/**
	 * Returns 1 once the worker exists and tracking is requested; camera failures arrive later as
	 * MSG_CAMERA_ERROR. A new camera ID clears bInitCamera so the worker calls InitCamera again
	 * with that ID on its next pass.
	 */
	public int AUOInitCamera(boolean bShowCamera,SurfaceHolder mShCamera,int sWidth ,int sHeight,int camId)
	{
		int bRtn = 0x00;
		if(!createThread())
		{
			Log.d(sLogTag, "AUO3DThread do not create!");
		}
		else
		{
			mAUO3DThread.setShowCamera(bShowCamera, mShCamera,sWidth,sHeight);
				
			if(camId!=iCamId)
			{
				mAUO3DThread.bInitCamera = false;
			}
			
			iCamId = camId;
			
			mAUO3DThread.setETK(true);
			
			bRtn = 0x01;
		}
	
		return bRtn;
	}
	
	/**
	 * Tracking is turned off first. The worker then releases the camera on a later pass and clears
	 * bInitCamera, which this method spins on before stopping the thread. If 3D is on or a 3D
	 * switch is pending, the worker keeps running.
	 */
	public void AUOCloseCamera()
	{
		
		if(mAUO3DThread==null)
		{
			Log.d(sLogTag, "AUO3DThread do not create!");
		}
		else
		{
			mAUO3DThread.setETK(false);
			
			if(!mAUO3DThread.b3DStatus&&!mAUO3DThread.bSet3D&&!mAUO3DThread.bETKStatus)
			{
				while(mAUO3DThread.bInitCamera)
				{
					Thread.yield();
				}
				closeThread();
				
				return;
			}
		}
	}
	
	/**
	 * Returns 1 whenever the worker exists; a failed native switch is reported as
	 * MSG_SET_3D_ERROR. Example: StartIC(false) with tracking off and the camera closed queues the
	 * switch, waits until the worker has called Set3D(id, false), then joins the worker.
	 */
	public int StartIC(boolean On_Off)
	{
		int bRtn = 0x00;
		
			if(!createThread())
			{
				Log.d(sLogTag, "AUO3DThread do not create!");
			}
			else
			{
				mAUO3DThread.set3D(On_Off);
				
				if(!mAUO3DThread.b3DStatus&&!mAUO3DThread.bETKStatus&&!mAUO3DThread.bInitCamera)
				{
					while(mAUO3DThread.bSet3D)
					{
						Thread.yield();
					}
					closeThread();
				}
				
				bRtn = 0x01;
			}
		
		return bRtn;
	}
	
	/**
	 * Rejects a zero right or bottom edge and any empty rectangle. For example, (0, 0, 800, 480)
	 * is queued and returns 1, while (100, 0, 100, 480) returns 0 because left is not less than
	 * right.
	 */
	public int AUOSetWinPos(int nLeft, int nTop , int mRight,int mBottom,boolean bLRChange)
	{
		int bRtn = 0x00;
			
		if(mRight!=0&&mBottom!=0)
		{
			if((nLeft<mRight)&&(nTop<mBottom))
			{
				if(mAUO3DThread==null)
				{
					Log.d(sLogTag, "AUO3DThread do not create!");
				}
				else
				{
					bRtn = 0x01;
					
					mAUO3DThread.set3DRegion(nLeft, nTop, mRight, mBottom);
					
					mAUO3DThread.setLRChange(bLRChange);
				}
			}
			
		}
			
		return bRtn;	
	}
	
	/**
	 * Queues a single step of +1 or -1. A second call before the worker's next pass replaces the
	 * pending step instead of adding to it.
	 */
	public int AUOSetXOff(boolean bAdd)
	{
		int bRtn = 0x01;
		if(mAUO3DThread==null)
		{
			bRtn = 0x00;
			
			Log.d(sLogTag, "AUO3DThread do not create!");
		}
		else
		{
			if(bAdd)
				mAUO3DThread.setXOffAdd(1);
			else
				mAUO3DThread.setXOffAdd(-1);
		}
			
		return bRtn;
	}
	
	/**
	 * saveXOff runs on the calling thread, not on the worker, and succeeds only while tracking and
	 * 3D are both off.
	 */
	public int AUOStoreEEPROM()
	{
		int bRtn = 0x01;
		if(mAUO3DThread==null)
		{
			Log.d(sLogTag, "AUO3DThread do not create!");
			
			return 0x00;
		}
		if(!mAUO3DThread.saveXOff())
			bRtn = 0x00;
			
		return bRtn;
	}
	
	//==================================================================================
	// InitCamera
	//==================================================================================
	// Description
	// Initializes the camera used for eye tracking. It has to succeed before
	// ExecuteETK is called.
	// Return Value
	// If the function succeeds, the return value is 1.
	private static native int InitCamera(int Camera_ID,int I2C_ID, int iWidthArg, int iHeightArg);

	//==================================================================================
	// ReleaseCamera
	//==================================================================================
	// Description
	// Releases the camera opened by InitCamera.
	// Return Value
	// If the function succeeds, the return value is 1.
	private static native int ReleaseCamera();
	//==================================================================================
	// Set3D 
	//==================================================================================
	//----------------------------------------------------------------------------------
	// Description
	// Switches the panel between 2D and 3D.
	// Return Value
	// If the function succeeds, the return value is 1.
	private static native int Set3D(int I2C_ID,boolean B3D);
	//----------------------------------------------------------------------------------

	//==================================================================================
	// Set3DRegion
	//==================================================================================
	//----------------------------------------------------------------------------------
	// Description
	// Sets the 3D region of the panel.
	// Return Value
	// If the function succeeds, the return value is 1.
	private static native int Set3DWindows(int I2C_ID, int iLeftArg, int iTopArg, int iRightArg, int iBottomArg);
	//----------------------------------------------------------------------------------
	
	//==================================================================================
	// SetLRChange
	//==================================================================================
	//----------------------------------------------------------------------------------
	// Description
	// Sets whether the left and right views are swapped.
	// Return Value
	// If the function succeeds, the return value is 1.
	private static native int SetLRChange(boolean bOptim);
	//----------------------------------------------------------------------------------
	
	//==================================================================================
	// SetXOffAdd
	//==================================================================================
	//----------------------------------------------------------------------------------
	// Description
	// Changes the X offset by the given step.
	// Return Value
	// If the function succeeds, the return value is 1.
	private static native int SetXOffAdd(int iAdd);
	//----------------------------------------------------------------------------------
	
	//==================================================================================
	// SetXOffDefault
	//==================================================================================
	//----------------------------------------------------------------------------------
	// Description
	// Resets the X offset to its default.
	// Return Value
	// If the function succeeds, the return value is 1.
	private static native int SetXOffDefault();
	//----------------------------------------------------------------------------------
		
	//==================================================================================
	// RestoreConfig
	//==================================================================================
	//----------------------------------------------------------------------------------
	// Description
	// This function is Save EEPROM Setting
	// Return Value
	// If the function succeeds, the return value is 1.
	private static native int RestoreConfig();
	//----------------------------------------------------------------------------------
	
	//==================================================================================
	// ExecuteETK
	//==================================================================================
	//----------------------------------------------------------------------------------
	// Description
	// This function is Execute Eye Tracking Kit
	// Return Value
	// If the function succeeds, the return value is 1.
	private static native int ExecuteETK();
	//----------------------------------------------------------------------------------
	
	//==================================================================================
	// GetImage
	//==================================================================================
	//----------------------------------------------------------------------------------
	// Description
	// Copies the current camera frame into the given buffer.
	// Return Value
	// If the function succeeds, the return value is 1.
	private static native int GetImage(int iPixelSize ,ByteBuffer mBuffer);
	//----------------------------------------------------------------------------------	
	
	//==================================================================================
	// GetEye
	//==================================================================================
	//----------------------------------------------------------------------------------
	// Description
	// Returns the eye position X, Y, Z, followed by the image coordinates of the
	// first and the second eye. Z is -1 when no eyes were found.
	private static native int[] GetEye();
	//----------------------------------------------------------------------------------	
	
	
	//==================================================================================
	// GetI2CID
	//==================================================================================
	//----------------------------------------------------------------------------------
	// Description
	// Returns the I2C ID of the panel, or a negative value if none was detected.
	private static native int GetI2CID();
	//----------------------------------------------------------------------------------		
	
	private class AUO3DThread extends Thread
	{
		/**
		 * Field initializers run before this body, so the sizes are 640x480. At 4 bytes per
		 * ARGB_8888 pixel the direct buffer is 640*480*4 = 1,228,800 bytes.
		 */
		public AUO3DThread()
		{
			mBitmap = Bitmap.createBitmap(iCamWidth, iCamHeight, Bitmap.Config.ARGB_8888);
			
			mFrameBufferArgb = ByteBuffer.allocateDirect(iCamWidth * iCamHeight * 4);
			
		}
		
		private volatile boolean bRunThread = false;
		
		/**
		 * True while the native camera is open. The worker sets and clears it, and AUOInitCamera
		 * also clears it to force the camera to be reopened.
		 */
		private volatile boolean bInitCamera = false;		
		
		private volatile boolean bShowCamera = false;
		private volatile boolean bETKStatus = false;
		/**
		 * Whether the previous tracked frame found eyes; used so MSG_ETK_NG is sent only when eyes
		 * are lost after being found.
		 */
		private boolean bETKResult = false;
		
		private int iCamWidth = 640;
		private int iCamHeight  = 480;
		
		/**
		 * The preview surface size defaults to the camera size, which gives a scale of 1.
		 */
		private int iSfWidth = iCamWidth;
		private int iSfHeight  = iCamHeight;
		
		private Paint mPaint = new Paint();
		private Matrix scale = new Matrix();
		
		/**
		 * Ratios of surface size to camera size, used both for the bitmap matrix and for the
		 * eye-marker coordinates.
		 */
		private float scaleX = 0;
		private float scaleY = 0;
		
		/**
		 * Layout: X, Y and Z, then the image x and y of the first and the second eye. The 999
		 * values stay only until the first GetEye call replaces the whole array.
		 */
		public int [] eyePos = { 999, 999, 999, 0, 0, 0, 0 };
		
		/**
		 * bSet3D marks a pending switch and b3DStatus holds the requested state.
		 */
		private volatile boolean bSet3D = false;
		private volatile boolean b3DStatus = false;
		
		private volatile boolean bSetRegion = false;
		
		private volatile boolean bLRStatus = false;
		private volatile boolean bLRChange = false;
		
		/**
		 * Last requested left, top, right and bottom; starts at all zeros.
		 */
		private int [] i3DRegion = new int[4];
		private volatile int iXOffAdd = 0;
		private boolean bXOffDefault = false;
		
		/**
		 * Runs on whichever thread calls it, either the worker or the caller of saveXOff. For
		 * MSG_ETK_OK the X, Y and Z bundle values come from the latest GetEye array.
		 */
		private void sendMsg(int index)
		{
			if(mParentThread!=null)
			{
				Message msg= new Message();  
	            
	            msg.what = index; 
	            
	            if(index==MSG_ETK_OK)
	            {
		            Bundle b = new Bundle();
		            b.putInt("X",mAUO3DThread.eyePos[0]);
		            b.putInt("Y",mAUO3DThread.eyePos[1]);
		            b.putInt("Z",mAUO3DThread.eyePos[2]);
		            msg.setData(b);  
	            }
	            
	            //向Handler发送消息,更新UI  
	            mParentThread.sendMessage(msg);  
			
			}
		}
		
		@Override
		public void run()
		{
	
			// Each pass handles pending requests in a fixed order: 3D switch, region, left/right
			// swap, X offset, then tracking. Every request flag is cleared after its native call
			// whether or not the call succeeded, so a failed request is not retried.
			while(bRunThread)
			{
				if(bSet3D)
				{
					if (AUO3D.Set3D(iI2cId,b3DStatus)!=0x01)
					{	
						sLogString =  "AUO3D Set 3D Error!" ;
						
						sendMsg(MSG_SET_3D_ERROR);
						
						Log.d(sLogTag,sLogString);
					}		
					
					bSet3D = false;
				} 
				
				if(bSetRegion)
				{
					if (AUO3D.Set3DWindows(iI2cId,i3DRegion[0],i3DRegion[1],i3DRegion[2],i3DRegion[3])!=0x01)
					{	
						sLogString =  "AUO3D Set 3D Windows Error!" ;
						
						sendMsg(MSG_SET_3D_REGION_ERROR);
						
						Log.d(sLogTag,sLogString);
					}			
					
					bSetRegion = false;			
				}
				
				if(bLRChange)
				{
					if (AUO3D.SetLRChange(bLRStatus)!=0x01)
					{	
						sLogString =  "AUO3D Set LR Change Error!" ;
						
						sendMsg(MSG_SET_3D_REGION_ERROR);
						
						Log.d(sLogTag,sLogString);
					}			
					
					bLRChange = false;
					
				}
				
				if(iXOffAdd!=0)
				{
					if (AUO3D.SetXOffAdd(iXOffAdd)!=0x01)
					{	
						sLogString =  "AUO3D Set X-Off Error!" ;
						
						sendMsg(MSG_SET_X_OFF_ERROR);
						
						Log.d(sLogTag,sLogString);
					}			
					
					iXOffAdd = 0;					
				}				
				
				// The camera is opened lazily on the first tracking pass. If opening fails,
				// tracking is switched off and continue skips the rest of the pass.
				if(bETKStatus)
				{
					if(!bInitCamera) 
					{
						int iResult = AUO3D.InitCamera(iCamId,iI2cId,iCamWidth,iCamHeight);
						
						if (iResult!=0x01)
						{
							bInitCamera = false; 
							
							bETKStatus = false;
							
							sLogString =  "AUO3D Init Camera Error!" ;
							
							sendMsg(MSG_CAMERA_ERROR);
							
							Log.d(sLogTag,sLogString);
							
							continue;
						}						
						else
							bInitCamera = true; 
					}	
					
					// If this call fails, tracking is turned off but the camera stays open until
					// the else branch below releases it on a later pass.
					int iResult = AUO3D.ExecuteETK();
					
					if (iResult!=0x01)
					{
						bETKStatus = false;		
						
						sLogString =  "AUO3D Execute Eye Tracking Error!" ;
						
						sendMsg(MSG_CAMERA_ERROR);
						
						Log.d(sLogTag,sLogString);
						
						continue;
					}
					else
					{
						eyePos = AUO3D.GetEye();
						
						// A Z of -1 means no eyes. OK is sent on every frame that finds eyes, but
						// NG only on the change from found to lost: found, found, lost, lost,
						// found gives OK, OK, NG, OK.
						if(eyePos[2] != -1)
						{
							sendMsg(MSG_ETK_OK);
							bETKResult = true;
						}
						else
						{
							if(bETKResult)
							{
								sendMsg(MSG_ETK_NG);
								bETKResult = false;
							}
						}				
						
						if(bShowCamera)
						{
							Canvas c = null;
							
							// If the frame cannot be fetched, this frame is not drawn but tracking
							// stays on for the next pass.
							int iRtn = GetImage(0,mFrameBufferArgb);
							
							if(iRtn!=0x01)
							{	
								
								sLogString =  "Get Image Failed!" ;
								
								sendMsg(MSG_CAMERA_ERROR);
								
								Log.d(sLogTag,sLogString);
								
								continue;
							} 
							else
							{	
								// lockCanvas can return null when the surface is not ready, and
								// then the frame is skipped. The finally block posts the canvas
								// even if drawing throws.
								try 
								{
									c = mShCamera.lockCanvas();
								
									if(c!=null)
									{
										doDraw(c,null, eyePos );
									}
									
								}
								finally 
								{
									
									if(c!=null)
									{
										mShCamera.unlockCanvasAndPost(c);
									}	
								}
							}	
						}						
					}
					
					
				}
				else
				{
					// If ReleaseCamera fails, bInitCamera stays true and the release is retried on
					// every pass; AUOCloseCamera keeps waiting until it succeeds.
					if(bInitCamera)
					{
						int iResult = AUO3D.ReleaseCamera();
						
						if (iResult==0x01)
							bInitCamera = false;						
					}				
				}
			}
			// turn 3D off when the thread stops
			if(b3DStatus) 
			{
				// The state is cleared before the call, so the flag reads as off after the thread
				// ends.
				b3DStatus = false;
				AUO3D.Set3D(iI2cId,b3DStatus);
			}	
			
			Log.d(sLogTag,"AUO3D Thread Stopped!" );
		}
		
		private Bitmap mBitmap = null;
		private ByteBuffer mFrameBufferArgb = null;
		private SurfaceHolder mShCamera;
		
		/**
		 * rewind is needed because copyPixelsFromBuffer reads from the buffer's position and
		 * advances it, so later frames would otherwise start at the end. Example: on a 1280x960
		 * surface the scale is 2, and an eye at (100, 200) is drawn at (200, 400) with radius 2.
		 */
		private void doDraw(Canvas c,Canvas c_L,int [] eye)
		{
			mFrameBufferArgb.rewind();
			mBitmap.copyPixelsFromBuffer(mFrameBufferArgb);
				
			c.drawBitmap(mBitmap, scale, null);		
			
			if((eye[3]!=0)&&(eye[5]!=0))		
			{
				c.drawCircle(scaleX*eye[3], scaleY*eye[4],   2, mPaint);
				c.drawCircle(scaleX*eye[5], scaleY*eye[6], 2, mPaint);			
				
			}
		}
		
		public AUO3DThread getThread()
		{
			return this;
		}
		
		public String getThreadString()
		{
			return sLogString;
		}
		
		public void setRun(boolean bRun)
		{
			bRunThread = bRun;
		}
		
		/**
		 * Only a change of state queues a switch, so set3D(true) twice queues one native call.
		 */
		public void set3D(boolean b3D)
		{
			if(b3DStatus!=b3D)
			{
				b3DStatus = b3D;
				
				bSet3D = true;
			}
			
		}
		
		public void setETK(boolean bETK)
		{
			bETKStatus = bETK;
		}
		
		/**
		 * Queues the region only when it differs from the stored one; an unchanged rectangle
		 * causes no native call.
		 */
		public void set3DRegion(int iLeft,int iTop,int iRight,int iBottom)
		{
			if((i3DRegion[0]!=iLeft)||(i3DRegion[1]!=iTop)||(i3DRegion[2]!=iRight)||(i3DRegion[3]!=iBottom))
			{
				i3DRegion[0] = iLeft;
				i3DRegion[1] = iTop;
				i3DRegion[2] = iRight;
				i3DRegion[3] = iBottom;
				
				bSetRegion = true;
			}
		}
		
		public void setLRChange(boolean bChange)
		{
			if(bLRStatus!=bChange)
			{
				bLRStatus = bChange;
				
				bLRChange = true;
			}
		}

		/**
		 * When showing is turned off, the previous holder and scale are kept. Example: a 1280x720
		 * surface over the 640x480 camera gives scaleX 2.0 and scaleY 1.5.
		 */
		public void setShowCamera(boolean bShow,SurfaceHolder sfh,int iWidth,int iHeight)
		{
			bShowCamera = bShow;
			
			if(bShowCamera)
			{
				mShCamera = sfh;
				
				iSfWidth = iWidth;
				iSfHeight = iHeight;
				
				mPaint.setColor(Color.GREEN);
				scale.reset();
				scaleX = (float)iSfWidth/iCamWidth;
				scaleY = (float)iSfHeight/iCamHeight;
				scale.postScale(scaleX, scaleY);				
			}
		}
		
		public void setXOffAdd(int iAdd)
		{
			iXOffAdd = iAdd;
		}
		
		public void setXOffDefault()
		{
			bXOffDefault = true;
		}
		
		/**
		 * Refuses while tracking or 3D is on and reports MSG_SET_X_OFF_ERROR; otherwise it returns
		 * true only when RestoreConfig returns 1.
		 */
		public boolean saveXOff()
		{
			boolean bRtn = false;
			
			if(bETKStatus) 
			{
				sLogString =  "Save X-Off Fail - Camera do not close!" ;
				
				sendMsg(MSG_SET_X_OFF_ERROR);
				
				Log.d(sLogTag,sLogString);
			}
			else if(b3DStatus) 
			{
				sLogString =  "Save X-Off Fail - 3D do not close!" ;
				
				sendMsg(MSG_SET_X_OFF_ERROR);
				
				Log.d(sLogTag,sLogString);
			}
			else
			{
				if (AUO3D.RestoreConfig()!=0x01)
				{	
					sLogString =  "Save X-Off Fail!" ;
					
					sendMsg(MSG_SET_X_OFF_ERROR);
					
					Log.d(sLogTag,sLogString);
				}	
				else
					bRtn = true;
			}		
			
			return bRtn;
		}
		
		
	}

}
