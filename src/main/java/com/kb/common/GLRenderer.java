/*
 * GLSurfaceView calls this renderer on its GL thread. Each frame advances and then draws the
 * native scene unless disposed is set. Surface creation is handed to the callback the view
 * supplied, which for Backgammon starts the native core.
 */
package com.kb.common;

import android.opengl.GLSurfaceView;
import android.util.Log;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

// Renderer that updates and draws the native game scene
public class GLRenderer implements GLSurfaceView.Renderer {
    private static final String TAG = "BackgammonRenderer";
    private GLView.GLCallback viewCallback;
    public boolean disposed;

    public GLRenderer(GLView.GLCallback cb) {viewCallback = cb;}

    @Override
    public void onDrawFrame(GL10 gl10) {
        if (disposed) {return;}

        // Update the game core
        Native.UpdateScene(NativeManager.Instance);
        // Render the game core
        Native.RenderScene();
    }

    @Override
    public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
        Log.i(TAG, "The surface is created. Start the game core...");
        // GLSurfaceView calls this again whenever it has to recreate the EGL context, so the
        // callback can run more than once.
        viewCallback.onSurfaceCreated();
    }

    @Override
    public void onSurfaceChanged(GL10 gl10, int width, int height) {}
}
