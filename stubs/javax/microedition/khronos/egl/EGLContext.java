// Stand-in for the device's EGL entry point, ahead of the platform's class on the class path.
// Robolectric, the Android host here, loads javax classes as they are, so the platform's class
// would load a GPU driver that this machine doesn't have. No display can be had here: getEGL gives
// none, and its callers (the cropper asking for the largest texture) fall back as without EGL.
package javax.microedition.khronos.egl;

import javax.microedition.khronos.opengles.GL;

public abstract class EGLContext {
    /**
     * Unlike Android's getEGL, which always gives the same EGL object.
     */
    public static EGL getEGL() {
        return null;
    }

    public abstract GL getGL();
}
