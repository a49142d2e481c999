/*
 * Hosts the game's OpenGL ES 2 surface. It turns Android multi-touch events into renderer touch
 * calls and forwards lifecycle calls to its BackgammonRenderer; quitting also tears down the
 * shared network client.
 */
package com.kb.common;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

public class BackgammonSurfaceView extends GLSurfaceView {

	public BackgammonRenderer mRenderer;

    public BackgammonSurfaceView(Context context) {
        super(context);
        
        // Must be called before setRenderer so the context is created for GLES 2.
        setEGLContextClientVersion(2);

        mRenderer = new BackgammonRenderer();
        setRenderer(mRenderer);
    }
    
    public boolean onTouchEvent(MotionEvent event) {
        int actionMasked = event.getActionMasked();
        int pointerIndex = event.getActionIndex();
        int pointerId = event.getPointerId(pointerIndex);

        float posX = event.getX(pointerIndex);
		float posY = event.getY(pointerIndex);
        
        if (actionMasked == MotionEvent.ACTION_DOWN || actionMasked == MotionEvent.ACTION_POINTER_DOWN) {
        	// Pointer ids are shifted by one, so Android pointer id 0 reaches the renderer as 1.
        	mRenderer.onTouchDown(pointerId+1, posX, posY);
        } else if (actionMasked == MotionEvent.ACTION_MOVE) {
        	// A move carries every pointer.
        	for (int i = 0; i < event.getPointerCount(); i++)
        		mRenderer.onTouchMove(event.getPointerId(i)+1, event.getX(i), event.getY(i));
        } else if (actionMasked == MotionEvent.ACTION_UP || actionMasked == MotionEvent.ACTION_POINTER_UP || actionMasked == MotionEvent.ACTION_CANCEL) {
        	// Cancel is reported as a release, so the native side sees an end for every touch.
        	mRenderer.onTouchUp(pointerId+1, posX, posY);
        }
     	
    	// Every event is consumed, including action kinds not handled above.
    	return true;               
	}
    
    public void QuitApplication() {
    	mRenderer.QuitApplication();
    	// Destroy disconnects and sets NetClient.Instance to null, so a later StartApplication
    	// builds a new client.
    	if (NetClient.Instance != null) NetClient.Instance.Destroy();
	}
    
    public void PauseApplication() {
    	mRenderer.PauseApplication();
    	
    }
    
    public void ResumeApplication() {
    	mRenderer.ResumeApplication();
    }
}
