/*
 * Supplies a new, empty VolumeShaper configuration builder from one static factory method.
 */
package com.kb.common;

import android.media.VolumeShaper;

public abstract class VolumeShaperConfigs {

    public static VolumeShaper.Configuration.Builder createConfigurationBuilder() {
        return new VolumeShaper.Configuration.Builder();
    }
}
