/*
 * Surface view that asks for a GLES 2 context, installs a GLRenderer with the caller's callback,
 * and forwards touches to the native core. Touches go out as begin, move or end events queued to
 * the GL thread. They are dropped while disposed is true, which holds from construction until
 * Backgammon's surface callback clears it and again after Dispose sets it. Pointer ids are raised
 * by one before being sent.
 */
package com.kb.common;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

// This class is OpenGLESv2 view supporting multi-touch events
public class GLView extends GLSurfaceView {
    public interface GLCallback {
        void onSurfaceCreated();
    }

    /**
     * Phase codes passed as the second argument of Native.TouchEvent.
     */
    private static final int TOUCH_BEGIN = 0;
    private static final int TOUCH_MOVE = 1;
    private static final int TOUCH_END = 2;

    public boolean disposed = true;

    public GLView(Context context, GLCallback callback) {
        super(context);
        setEGLContextClientVersion(2);
        // Asks to keep the EGL context across onPause so native GL resources can survive a pause
        // when the device allows it.
        setPreserveEGLContextOnPause(true);
        setRenderer(new GLRenderer(callback));
    }

    private void touchDown(int pi, float x, float y) {
        if (disposed) {return;}
        queueEvent(() -> Native.TouchEvent(NativeManager.Instance, TOUCH_BEGIN, pi, x, y));
    }

    private void touchMove(int pi, float x, float y) {
        if (disposed) {return;}
        queueEvent(() -> Native.TouchEvent(NativeManager.Instance, TOUCH_MOVE, pi, x, y));
    }

    private void touchUp(int pi, float x, float y) {
        if (disposed) {return;}
        queueEvent(() -> Native.TouchEvent(NativeManager.Instance, TOUCH_END, pi, x, y));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        int index = event.getActionIndex();
        // Pointer id 0 goes out as 1, so the native side sees ids starting at 1.
        int pi = event.getPointerId(index);
        float x = event.getX(index);
        float y = event.getY(index);

        switch (action) {
            // Down and up events report only the pointer at the action index.
            case MotionEvent.ACTION_DOWN: case MotionEvent.ACTION_POINTER_DOWN: touchDown(pi+1, x, y); break;
            // A move carries every pointer.
            case MotionEvent.ACTION_MOVE: for (int i = 0; i < event.getPointerCount(); i++) touchMove(event.getPointerId(i)+1, event.getX(i), event.getY(i)); break;
            case MotionEvent.ACTION_UP: case MotionEvent.ACTION_POINTER_UP: case MotionEvent.ACTION_CANCEL: touchUp(pi+1, x, y); break;
        }

        // Always consumes the event so the rest of the gesture keeps arriving here.
        return true;
    }
}
