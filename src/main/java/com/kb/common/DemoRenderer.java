/*
 * Bridges a GLSurfaceView to a native core: each frame calls the native update and render, and
 * Android pointer events become native began, moved and ended calls. The touch handlers only check
 * state and queue a Runnable onto the GL thread. The touch table is therefore read and written on
 * the same thread that creates it in onSurfaceCreated. Each Android pointer id maps to a
 * renderer-issued touch id and its last position, at most two at a time. StartApplication gathers
 * display, package and locale data for native initialization, and the pause, resume and quit
 * methods forward lifecycle changes to the native side.
 */
package com.kb.common;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;

import com.kb.mobfree.Application;
import com.kb.mobfree.GCMIntentService;
import com.kb.mobfree.LocalNotification;

import java.util.Hashtable;
import java.util.Locale;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class DemoRenderer implements GLSurfaceView.Renderer
{	
	// global members
	private static int MaxTouchCount = 2;
	
	/**
	 * Set by QuitApplication and cleared by StartApplication; while true, onDrawFrame and the
	 * touch handlers skip their native calls.
	 */
	public boolean disposed;
	/**
	 * Keyed by Android pointer id; each value holds the id sent to the native side plus the last
	 * position reported, which onTouchMove needs as its from-point.
	 */
	private Hashtable<Integer, HistoryTouch> _touches;
	class HistoryTouch
	{
		public int touchId;
		public float posX;
		public float posY;
		
		public HistoryTouch(int _touchId, float _posX, float _posY)
		{
			touchId = _touchId;
			posX = _posX;
			posY = _posY;
		}
		
		public void setPos(float _posX, float _posY)
		{
			posX = _posX;
			posY = _posY;
		}
	}
	
	/**
	 * Reset to 0 in onSurfaceCreated, so the first touch after each surface creation gets id 1.
	 */
	private int _lastUsedTouchId;
	public int getNextTouchId()
	{
		_lastUsedTouchId++;
		// wrap around before the id grows too large
		if (_lastUsedTouchId >= 0x40000000)
			_lastUsedTouchId = 1;
		return _lastUsedTouchId;
	}
	
	/////////////For Renderer interface
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{	
		// Runs on every surface creation: any touch tracked before is dropped and StartApplication
		// initializes the native side again.
		_lastUsedTouchId = 0;
		_touches = new Hashtable<Integer, HistoryTouch>();
		
		this.StartApplication();		
	}

	public void onSurfaceChanged(GL10 gl, int w, int h)
	{
	}

	public DemoRenderer getDemoRenderer()
	{
		return this;
	}
	
	public void onDrawFrame(GL10 gl)
	{
		if(!disposed)
		{
			Native.ShellUpdateScene( NativeManager.Instance );
			Native.ShellRenderScene();
		}
	}

	public void onTouchDown(final MotionEvent event)
	{
		if(!disposed)
		{
			final MotionEvent touchDownEvent = event;

			// Checked here to avoid queueing useless work, and checked again inside the Runnable
			// because touches may be added or removed between queueing and running.
			if (this._touches != null && this._touches.size() < DemoRenderer.MaxTouchCount && Backgammon.mGLView != null)
			{				
				Backgammon.mGLView.queueEvent(new Runnable()
				{
					@Override
					public void run()
					{
						int index = touchDownEvent.getActionIndex();
						int id = touchDownEvent.getPointerId(index);
						
						// A pointer already in the table is not registered twice, so a repeated
						// down for the same id sends no second TouchBegan.
						if (!_touches.containsKey(id) && _touches.size() < DemoRenderer.MaxTouchCount)
						{
							int touchId = getNextTouchId();
							
							float posX = touchDownEvent.getX(index);
							float posY = touchDownEvent.getY(index);
							
							Log.e("", "down " + id + " index " + index);				

							_touches.put(id, new HistoryTouch(touchId, posX, posY));
							Native.TouchBegan(NativeManager.Instance, touchId, posX, posY);
						}	    					    				
					}
				});
			}		    				    				
		}
	}

	public void onTouchUp(final MotionEvent event)
	{
		if(!disposed)
		{
			final MotionEvent touchUpEvent = event;

			if (_touches != null && Backgammon.mGLView != null)
			{
				Backgammon.mGLView.queueEvent(new Runnable()
				{
					@Override
					public void run()
					{
						int index = touchUpEvent.getActionIndex();
						int id = touchUpEvent.getPointerId(index);
						
				        float posX = touchUpEvent.getX(index);
				        float posY = touchUpEvent.getY(index);
									    
					    Log.e("", "up " + id + " index " + index + " count " + touchUpEvent.getPointerCount());		
					    
					    // with a single tracked touch, end that one
					    if (_touches.size() == 1 && !_touches.contains(id))
					    {
					    	for(int touchId : _touches.keySet())
					    	{
					    		id = touchId;
					    		break;
					    	}
					    }
					    		
					    // An up for a pointer that was never tracked, such as a third finger,
					    // sends nothing.
					    if (_touches.containsKey(id))
					    {	
							HistoryTouch touch = _touches.get(id);
				    		
					        // The native side receives the renderer-issued id, not the Android
					        // pointer id, together with the release position.
					        Native.TouchEnded(NativeManager.Instance, touch.touchId, posX, posY);
					        
							_touches.remove(id);
					    }
					}
				});
			}		    
		}
	}

	public void onTouchMove(final MotionEvent event)
	{
		if(!disposed)
		{
			final MotionEvent touchMoveEvent = event;

			if (_touches != null && Backgammon.mGLView != null)
			{
				Backgammon.mGLView.queueEvent(new Runnable()
				{
					@Override
					public void run()
					{
						int index = touchMoveEvent.getActionIndex();
						int id = touchMoveEvent.getPointerId(index);
					    
						if (_touches.containsKey(id))
						{	
							HistoryTouch touch = _touches.get(id);
							
					        float posX = touchMoveEvent.getX(index);
					        float posY = touchMoveEvent.getY(index);
					        
					        // Sends the stored previous position and the new one, then stores the
					        // new one so the next move starts from it.
					        Native.TouchMoved(NativeManager.Instance, touch.touchId, touch.posX, touch.posY, posX, posY);
					        
					        touch.setPos(posX, posY);				     
					    }
					}
				});
			}
	    }
	}
	/////////////////////////////////
	
	public void StartApplication()
	{
		// Cleared before anything else, even when the package lookup below returns early without
		// initializing the native side.
		this.disposed = false;

		// A fresh NetClient replaces any previous instance on each surface creation.
		NetClient.Instance = new NetClient();
		
		if(GCMIntentService.Instance != null)
			GCMIntentService.Instance.Init();
		
		String ModelName = Build.DEVICE;
		
		Log.e("", "DEVICE: "+ModelName);
		
		Display display = Backgammon.backgammon.getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = Backgammon.backgammon.getResources().getDisplayMetrics();
	
		int width = display.getWidth();
		int height = display.getHeight();
		
		boolean isTablet = Utils.IsTabletDevice(Backgammon.backgammon);
	    boolean wideScreen = Utils.IsWideScreen(Backgammon.backgammon);
	    
	    // Two device name matches force tablet mode and take 48 pixels off the height; an
	    // 800-pixel-high display, for example, is passed on as 752.
	    if(ModelName.contains("GT-P75"))
	    {
	    	isTablet = true;
	    	height = height - 48;
	    }
	    else if(ModelName.contains("SHW-M380"))
	    {
	    	isTablet = true;
	    	height = height - 48;
	    }
	    
		PackageInfo pif = null;
		try 
		{
			pif = Backgammon.backgammon.getPackageManager().getPackageInfo(Backgammon.backgammon.getPackageName(), 0);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			Log.e("", e.toString());
			// Without package info the native initialization is skipped entirely.
			return;
		}
		
		// Only the language code of the default locale is passed, for example "en" for English
		// (United States).
		Locale currentLocale = Locale.getDefault();
		String locale = currentLocale.getLanguage();
		
		Native.ShellInitApplication
		( 
		  NativeManager.Instance,
		  Utils.GetAppPath(Backgammon.backgammon), 
		  Utils.GetCachePath(Backgammon.backgammon),
		  Utils.GetAppName(Backgammon.backgammon), 
		  width, 
		  height, 
		  metrics.density, 
		  Utils.GetVersion(Backgammon.backgammon),
		  pif.applicationInfo.sourceDir,
		  isTablet,
		  wideScreen,
		  locale
		);
	}  
	
	public void QuitApplication()
	{
		Log.e("", "Quit Application");
		
		// Set before shutting down the native side so that later onDrawFrame calls and later touch
		// handlers no longer call into it.
		this.disposed = true;
		
		Native.ShellQuitApplication( NativeManager.Instance );
	}
	
	public void PauseApplication()
	{
		Log.e("", "Pause Application");
		
		// Pausing resigns active before entering background, while ResumeApplication becomes
		// active before entering foreground.
		Native.ShellResignActive( NativeManager.Instance );
		
		Native.ShellEnterBackground( NativeManager.Instance );
		
		restartNotify();
	}
	
	public void ResumeApplication()
	{
		Log.e("", "Resume Application");
		
		Native.ShellBecomeActive( NativeManager.Instance );
		
		Native.ShellEnterForeground( NativeManager.Instance );
		
		clearNotify();
	}
	
	private void restartNotify()
	{
		// The native bonus time is multiplied by 1000 and handed to Utils.generateAlarm with an
		// intent aimed at LocalNotification.
		long bonusTime = Native.GetBonusTime() * 1000;
		Intent alarmIntent = new Intent(Application.application, LocalNotification.class);
		Utils.generateAlarm(Application.application, alarmIntent, bonusTime);
	}
	
	private void clearNotify()
	{
		Intent alarmIntent = new Intent(Application.application, LocalNotification.class);
		// Same intent as restartNotify, but passes 0 where restartNotify passes the bonus delay.
		Utils.generateAlarm(Application.application, alarmIntent, 0);
	}
}
