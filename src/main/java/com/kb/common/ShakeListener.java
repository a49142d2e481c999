/*
 * Detects shakes from sensor events: each event updates a low-pass gravity estimate, the largest
 * axis of the remaining linear acceleration is compared with a threshold, and enough strong
 * samples inside a short window call the listener's onShake. Gravity, start time and move count
 * carry over between events in the instance.
 */
package com.kb.common;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

public class ShakeListener implements SensorEventListener
{  
    /**
     * Compared with the largest filtered axis, in the units of the sensor values received.
     */
    private static final int  MIN_SHAKE_ACCELERATION = 5;
    private static final int  MIN_MOVEMENTS = 2;
    /**
     * Window length in milliseconds, measured from the first strong sample.
     */
    private static final int  MAX_SHAKE_DURATION = 500;
    private float[] mLinearAcceleration = { 0, 0, 0 }; 
    private float[] mGravity = null;
    long startTime = 0;
    int moveCount = 0;
    
    private OnShakeListener mShakeListener;
    
    private static final int X = 0;
    private static final int Y = 1;
    private static final int Z = 2;    
 
    public interface OnShakeListener
    {
        void onShake();
    }
    
    public ShakeListener(OnShakeListener listener)
    {
        mShakeListener = listener;        
    }
    
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {        
    }

    private float getMaxCurrentLinearAcceleration()
    {    	
        // Takes the signed maximum, so only positive readings count: (-7, 1, 2) yields 2 and is
        // not a shake.
        float maxLinearAcceleration = mLinearAcceleration[X];
        if (mLinearAcceleration[Y] > maxLinearAcceleration)
            maxLinearAcceleration = mLinearAcceleration[Y];        
        if (mLinearAcceleration[Z] > maxLinearAcceleration)
            maxLinearAcceleration = mLinearAcceleration[Z];    
        return maxLinearAcceleration;
    }
    
    private void resetShakeDetection()
    {
        startTime = 0;
        moveCount = 0;        
    }

    private void setCurrentAcceleration(SensorEvent event)
    {    
        final float kAlpha = 0.8f;
        // Gravity starts as the first sample, so a device lying still reads no movement.
        if (mGravity == null)
            mGravity = event.values.clone();
        // Low-pass filter: gravity keeps 80% of its old value and takes 20% of the new sample.
        mGravity[X] = kAlpha * mGravity[0] + (1 - kAlpha) * event.values[X];
        mGravity[Y] = kAlpha * mGravity[1] + (1 - kAlpha) * event.values[Y];
        mGravity[Z] = kAlpha * mGravity[2] + (1 - kAlpha) * event.values[Z];
        // High-pass part: subtracting estimated gravity leaves linear acceleration.
        mLinearAcceleration[X] = event.values[X] - mGravity[X];
        mLinearAcceleration[Y] = event.values[Y] - mGravity[Y];
        mLinearAcceleration[Z] = event.values[Z] - mGravity[Z];
    }

    @Override
    public void onSensorChanged(SensorEvent event)
    {
        setCurrentAcceleration(event);
        final float maxLinearAcceleration = getMaxCurrentLinearAcceleration();
        
        if (maxLinearAcceleration > MIN_SHAKE_ACCELERATION)
        {
            final long now = System.currentTimeMillis();            
            
            // The first strong sample opens the window.
            if (startTime == 0)
                startTime = now;            
            
            long elapsedTime = now - startTime;
            
            // A strong sample arriving after 500 ms clears the count without being counted itself,
            // so the next strong sample opens a new window.
            if (elapsedTime > MAX_SHAKE_DURATION)
                resetShakeDetection();            
            else
            {
                moveCount++;
                // Fires on the third strong sample within the window: samples at 0, 100 and 200 ms
                // make moveCount 1, 2, 3, and onShake runs at 200 ms. Weak samples neither count
                // nor reset.
                if (moveCount > MIN_MOVEMENTS)
                {
                    mShakeListener.onShake();
                    // Reset after firing, so a shake that keeps going needs three more strong
                    // samples to fire again.
                    resetShakeDetection();
                }
            }
        }
    }
}
