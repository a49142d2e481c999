/*
 * Tests ShakeListener, which counts strong accelerometer readings within a time window and calls
 * its callback once for a shake. A reading made after the window has passed starts the count
 * again, and readings of gravity alone never count. The first test goes through the sensor
 * registered at launch, and the shake reaches the core as one MotionShake call; the others call
 * onSensorChanged directly.
 */
package com.kb.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

import com.kb.mobfree.GameTestCase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

public class ShakeTest extends GameTestCase {
    private SensorManager sensors;
    private Sensor accelerometer;

    @Override
    protected void beforeLaunch() {
        sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        // Added before the activity is built, so the app finds the sensor when it registers its
        // listener.
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
    }

    @Test
    public void threeStrongReadingsWithinHalfASecondAreOneShake() throws Exception {
        startCore();

        // One still reading and then four strong ones: the fourth does not start a second shake.
        shadowOf(sensors).sendSensorEventToListeners(still());
        for (int reading = 0; reading < 4; reading++)
            shadowOf(sensors).sendSensorEventToListeners(strong());

        // The shake reaches the core on its own thread, so the queue is drained before counting.
        drainCoreCalls();
        assertEquals(1, ShadowNative.calls("MotionShake").size());
    }

    @Test
    public void aReadingPastTheWindowStartsOver() {
        int[] shakes = new int[1];
        ShakeListener listener = new ShakeListener(() -> shakes[0]++);

        listener.onSensorChanged(still());
        listener.onSensorChanged(strong());
        listener.onSensorChanged(strong());
        // Moving startTime back by 600 ms puts the next reading past the half-second window
        // without sleeping.
        listener.startTime -= 600;
        listener.onSensorChanged(strong());
        // Two strong readings inside the first window and one past it make no shake.
        assertEquals(0, shakes[0]);

        listener.onSensorChanged(strong());
        listener.onSensorChanged(strong());
        listener.onSensorChanged(strong());
        // Three more strong readings in the new window make the one shake.
        assertEquals(1, shakes[0]);
    }

    @Test
    public void aDeviceLyingStillIsNoShake() {
        int[] shakes = new int[1];
        ShakeListener listener = new ShakeListener(() -> shakes[0]++);

        for (int reading = 0; reading < 5; reading++)
            listener.onSensorChanged(still());
        assertEquals(0, shakes[0]);
    }

    /** A push along x, the device lying flat. */
    private SensorEvent strong() {
        // 30 along x, against the 9.8 of gravity along z.
        return SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {30, 0, 9.8f}).build();
    }

    /** Gravity alone, the device lying flat. */
    private SensorEvent still() {
        return SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {0, 0, 9.8f}).build();
    }
}
