/*
 * Checks what the GL view passes to the core. A touch before the surface exists is dropped; after
 * startCore, a drawn frame updates and renders the scene once, and each touch becomes one
 * TouchEvent call. resetCore first adds a reboot view to the layout, then quits the core and makes
 * a new Backgammon instance, which builds its scene again.
 */
package com.kb.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.kb.mobfree.GameTestCase;
import com.kb.mobfree.GpuHost;
import com.kb.mobfree.R;

import org.junit.Test;

import java.util.List;

public class ScreenTest extends GameTestCase {

    @Test
    public void framesAndTouchesReachTheCoreOnlyOnceTheSurfaceExists() throws Exception {
        GLView glView = GpuHost.glView(activity);
        long now = SystemClock.uptimeMillis();
        // Sent before startCore, so it must not reach the core; only the three later touches are
        // counted.
        glView.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));

        startCore();
        GpuHost.drawFrame(glView);
        glView.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 20, 0));
        glView.onTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 15, 25, 0));
        glView.onTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 15, 25, 0));

        List<ShadowNative.Call> touches = await("TouchEvent", 3);
        assertEquals(3, touches.size());
        // The first argument is the app's own action code (0 down, 1 move, 2 up), not
        // MotionEvent's; then 1 for this single-pointer event, and x and y as floats.
        assertArrayEquals(new Object[] {0, 1, 10f, 20f}, touches.get(0).args);
        assertArrayEquals(new Object[] {1, 1, 15f, 25f}, touches.get(1).args);
        assertArrayEquals(new Object[] {2, 1, 15f, 25f}, touches.get(2).args);
        assertEquals(1, ShadowNative.calls("UpdateScene").size());
        assertEquals(1, ShadowNative.calls("RenderScene").size());
    }

    @Test
    public void resetCoreShowsTheRebootScreenThenQuitsTheCoreAndStartsAFreshGame() throws Exception {
        startCore();
        Backgammon game = Backgammon.getInstance();
        ViewGroup layout = activity.findViewById(R.id.framelayoutSurface);
        int views = layout.getChildCount();

        NativeManager.Instance.resetCore();

        // The reboot screen is one more child of the surface layout, added before the quit reaches
        // the core.
        assertEquals(views + 1, layout.getChildCount());
        assertEquals(0, ShadowNative.calls("QuitApplication").size());
        // The quit and restart run off the test thread, so the test waits for the new instance.
        eventually(() -> Backgammon.isInitialized() && Backgammon.getInstance() != game);
        await("QuitApplication", 1);
        assertNotSame(game, Backgammon.getInstance());
        // Two scene builds: one at launch, one for the fresh game.
        assertEquals(2, ShadowNative.calls("InitScene").size());
    }
}
