package com.kb.mobfree;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.kb.common.Backgammon;
import com.kb.common.ShadowNative;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as the host does and lays it out; startCore plays the GPU host's part. The
 * core's calls are read from its stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestCase {
    /**
     * In milliseconds. Every wait in these tests fails after this long.
     */
    protected static final long WAIT = 10000;

    protected ActivityController<Application> controller;
    protected Application activity;

    @Before
    public void startGame() throws Exception {
        // Cleared before the launch, so the calls a test counts are only those of its own run.
        ShadowNative.reset();
        // Runs before setup, so a subclass can put in place what the app reads while starting, as
        // PushTest does with its service.
        beforeLaunch();
        // setup takes the activity through create, start and resume. idle then runs what those
        // steps posted.
        controller = Robolectric.buildActivity(Application.class).setup();
        activity = controller.get();
        idle();
    }

    @After
    public void stopGame() {
        // A test may have destroyed the activity already (PushTest does), so it is only torn down
        // while alive.
        if (!activity.isDestroyed())
            controller.pause().stop().destroy();
    }

    /** What the device holds before the app starts. */
    protected void beforeLaunch() throws Exception {
    }

    /** The GL surface is created, which starts the core. */
    protected void startCore() throws InterruptedException {
        GpuHost.surfaceCreated(GpuHost.glView(activity));
        // The core starts off the main thread, so InitCore is awaited rather than read at once.
        await("InitCore", 1);
    }

    protected static void idle() {
        // Runs the tasks posted to the main looper so far, including ones those tasks post.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The system's permission dialog answers the app's latest request. */
    protected void answerPermissionRequest(int... grantResults) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The results pair with the requested names by index, so grantResults should have one
        // entry per name asked for.
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, grantResults);
        // dispatchRequestPermissionsResult is not public, so it is reached by reflection. It
        // delivers the answer as the system's reply would.
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, request.requestCode), ClassParameter.from(Intent.class, answer));
    }

    /** Runs the main thread's tasks until the condition holds (other threads' work included). */
    protected static void eventually(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + WAIT;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("The condition did not hold in time");
            // The sleep lets other threads post their work, and idle then runs it on the main
            // thread.
            Thread.sleep(10);
            idle();
        }
    }

    /** Waits until the core has run every call queued for it so far. */
    protected static void drainCoreCalls() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // Queued last, so once it runs, the calls queued before it have run.
        Backgammon.getInstance().execute(done::countDown);
        if (!done.await(WAIT, TimeUnit.MILLISECONDS))
            throw new AssertionError("The GL thread did not run the queued calls");
    }

    /** The core's calls to the method, once it has been called count times. */
    protected static List<ShadowNative.Call> await(String method, int count) throws InterruptedException {
        List<ShadowNative.Call> calls = ShadowNative.await(method, count, WAIT);
        // The shadow's await gives back fewer calls on timeout, and that becomes a failure here.
        if (calls.size() < count)
            throw new AssertionError(method + " was called " + calls.size() + " times, not " + count);
        return calls;
    }
}
