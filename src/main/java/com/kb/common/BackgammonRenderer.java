/*
 * Connects Android's GL surface callbacks to the native game shell through Native calls. When the
 * surface is created, the GL thread starts the shell. Each frame it then runs an update followed
 * by a render. Touch callbacks come from the UI thread and queue their Native calls onto the GL
 * thread through Backgammon.mGLView. StartApplication clears the disposed flag and QuitApplication
 * sets it, so after quitting, frames and touches do nothing. Pause and resume move the shell
 * between active and background states and switch local notifications.
 */
package com.kb.common;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.kb.mobfree.Application;
import com.kb.notifications.FCMService;
import com.kb.notifications.LocalNotification;

import java.util.Locale;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class BackgammonRenderer implements GLSurfaceView.Renderer {
	
	final static private String TAG = "BackgammonRenderer";

	/**
	 * Set before the shell quits, so frames and touches that arrive later skip every Native call.
	 */
	public boolean disposed;
	
	/**
	 * GLSurfaceView calls this on the GL thread each time it creates a surface, so the shell is
	 * set up again whenever the GL context is recreated.
	 */
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		Log.i(TAG, "The surface is created. Start the game core...");
        StartApplication();
	}

	public void onSurfaceChanged(GL10 gl, int width, int height) {
	}

	public void onDrawFrame(GL10 gl) {
		if (disposed) return;
		
        // Update runs before render so the frame draws the state it just advanced.
        Native.ShellUpdateScene(NativeManager.Instance);
        Native.ShellRenderScene();
	}
	
	/**
	 * Action code 0 marks a press; move sends 1 and release sends 2. Nothing is sent while mGLView
	 * is null.
	 */
	public void onTouchDown(final int pointerId, final float posX, final float posY) {
		if (disposed) return;
		
		if (Backgammon.mGLView != null) {
			Backgammon.mGLView.queueEvent(new Runnable() {
				public void run() {
					Native.TouchEvent(NativeManager.Instance, 0, pointerId, posX, posY);
				}
			});
		}
	}
	
	public void onTouchUp(final int pointerId, final float posX, final float posY) {
		if (disposed) return;
		
		if (Backgammon.mGLView != null) {
			Backgammon.mGLView.queueEvent(new Runnable() {
				public void run() {
					Native.TouchEvent(NativeManager.Instance, 2, pointerId, posX, posY);
				}
			});
		}
	}
	
	public void onTouchMove(final int pointerId, final float posX, final float posY) {
		if (disposed) return;
		
		if (Backgammon.mGLView != null) {
			Backgammon.mGLView.queueEvent(new Runnable() {
				public void run() {
					Native.TouchEvent(NativeManager.Instance, 1, pointerId, posX, posY);
				}
			});
		}
	}
	
	/**
	 * NetClient.Instance is replaced before native init. If the package lookup fails, the method
	 * returns before the shell is set up, so the shell is not started.
	 */
	public void StartApplication() {
		disposed = false;
		
		NetClient.Instance = new NetClient();
		 
		LocalNotification.clearNotifications();
		
		PackageInfo packInfo = null;
		try {
			packInfo = Utils.context.getPackageManager().getPackageInfo(Utils.context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, e.toString());
			return;
		}
		
		// A null or empty token is not forwarded.
		String token = FCMService.getToken();
		if (token != null && token.length() > 0) {
			Native.NewNotificationToken(NativeManager.Instance, token);
		}
		
		// The language code of the default locale, for example "en".
		String lang = Locale.getDefault().getLanguage();

        Native.ShellInitApplication(NativeManager.Instance, Utils.context.getAssets(), 
        		Utils.GetAppPath(Utils.context), Utils.GetCachePath(Utils.context), Utils.GetAppName(Utils.context),
        		Application.application.screenWidth, Application.application.screenHeight,
        		Application.application.screenWidthPt, Application.application.screenHeightPt,
        		Utils.GetVersion(Utils.context),
        		packInfo.applicationInfo.sourceDir,
        		Application.application.isTablet, Application.application.isWideScreen,
        		lang
        		);
	}
	
	public void QuitApplication() {
		Log.e(TAG, "Quit Application");
		disposed = true;
		Native.ShellQuitApplication(NativeManager.Instance);
	}
	
	public void PauseApplication() {
		Log.e(TAG, "Pause Application");
		
		// The shell goes inactive and then to the background. ResumeApplication reverses this,
		// going active then foreground, and clears the notifications registered here.
		Native.ShellResignActive(NativeManager.Instance);
	    Native.ShellEnterBackground(NativeManager.Instance);
		
		LocalNotification.registerNotifications();
	}
	
	public void ResumeApplication() {
		Log.e(TAG, "Resume Application");
		
		Native.ShellBecomeActive(NativeManager.Instance);
	    Native.ShellEnterForeground(NativeManager.Instance);
		
		LocalNotification.clearNotifications();
	}
}
