package com.kb.mobfree;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.widget.RelativeLayout;

import com.kb.common.GLView;

import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the GPU host's part under Robolectric, where no GL surface is ever created: the renderer's
 * surface and frame callbacks are run on the GL thread, as the system runs them.
 */
public final class GpuHost {
    private GpuHost() {
    }

    /** The game's GL view, which the scene set-up puts first in the layout. */
    public static GLView glView(Activity activity) {
        RelativeLayout layout = activity.findViewById(R.id.framelayoutSurface);
        return (GLView) layout.getChildAt(0);
    }

    /**
     * Runs onSurfaceCreated on the GL thread; the renderer gets null for both the GL object and
     * the config.
     */
    public static void surfaceCreated(GLView view) {
        // mRenderer is GLSurfaceView's private field, read by reflection because the view gives no
        // getter for it.
        GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(view, "mRenderer");
        view.queueEvent(() -> renderer.onSurfaceCreated(null, null));
    }

    /**
     * Queues one frame per call after any earlier event, so frames follow the surface creation.
     */
    public static void drawFrame(GLView view) {
        GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(view, "mRenderer");
        view.queueEvent(() -> renderer.onDrawFrame(null));
    }
}
