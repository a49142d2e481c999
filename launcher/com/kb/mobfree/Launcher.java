package com.kb.mobfree;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.kb.common.GLView;
import com.kb.common.ShadowNative;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in Robolectric, the Android host here, and plays the GPU host's part: the GL
 * surface is created, a few frames are drawn and the screen is touched. The native core's
 * stand-in prints what the core receives ("core <- ..."). Not a test: README tells how to run it.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    private static final long WAIT = 10000;

    @Test
    public void launch() throws Exception {
        Application activity = Robolectric.buildActivity(Application.class).setup().get();
        // Runs the tasks the activity's start posted to the main looper before the GL view is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Application started: " + activity.getClass().getName());

        GLView glView = GpuHost.glView(activity);
        GpuHost.surfaceCreated(glView);
        // The core's calls come from the GL thread, so each step waits for them; WAIT bounds each
        // wait.
        ShadowNative.await("InitCore", 1, WAIT);

        for (int frame = 0; frame < 3; frame++)
            GpuHost.drawFrame(glView);
        ShadowNative.await("RenderScene", 3, WAIT);

        long now = SystemClock.uptimeMillis();
        // Down and up at the same point 50 ms apart make a tap, which the core receives as two
        // touch events.
        glView.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 120, 80, 0));
        glView.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 120, 80, 0));
        ShadowNative.await("TouchEvent", 2, WAIT);
        // InitScene is never awaited, so its count is whatever had arrived by now.
        System.out.println("The core received: " + ShadowNative.calls("InitScene").size() + " InitScene, "
                + ShadowNative.calls("InitCore").size() + " InitCore, "
                + ShadowNative.calls("RenderScene").size() + " frames, "
                + ShadowNative.calls("TouchEvent").size() + " touch events");
    }
}
