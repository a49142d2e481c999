package com.kb.mobfree;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.kb.common.ShadowNative;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/**
 * Starts the app as the host does and lays it out; startCore plays the GPU host's part. The
 * core's calls are read from its stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestCase {
    protected static final long WAIT = 10000;

    protected ActivityController<Application> controller;
    protected Application activity;

    @Before
    public void startGame() {
        ShadowNative.reset();
        controller = Robolectric.buildActivity(Application.class).setup();
        activity = controller.get();
        idle();
    }

    @After
    public void stopGame() {
        if (!activity.isDestroyed())
            controller.pause().stop().destroy();
    }

    /** The GL surface is created, which starts the core. */
    protected void startCore() throws InterruptedException {
        GpuHost.surfaceCreated(GpuHost.glView(activity));
        await("InitCore", 1);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The core's calls to the method, once it has been called count times. */
    protected static List<ShadowNative.Call> await(String method, int count) throws InterruptedException {
        List<ShadowNative.Call> calls = ShadowNative.await(method, count, WAIT);
        if (calls.size() < count)
            throw new AssertionError(method + " was called " + calls.size() + " times, not " + count);
        return calls;
    }
}
