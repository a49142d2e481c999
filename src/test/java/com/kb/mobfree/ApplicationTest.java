/*
 * Checks the launch order. The scene is built once from the surface layout's measured size, in
 * pixels and divided by a scale. The core starts only once the GL surface exists, and it gets the
 * app name, the version string, the version's three parts and one combined number.
 */
package com.kb.mobfree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.view.View;

import com.kb.common.ShadowNative;

import org.junit.Test;

import java.util.List;

public class ApplicationTest extends GameTestCase {

    @Test
    public void launchBuildsTheSceneAtTheLayoutSizeThenStartsTheCoreWithTheVersion() throws Exception {
        View layout = activity.findViewById(R.id.framelayoutSurface);
        List<ShadowNative.Call> scenes = ShadowNative.calls("InitScene");
        assertEquals(1, scenes.size());
        // Arguments 4 and 5 are the size in pixels, 6 and 7 that size over the scale, and 8 the
        // scale itself.
        assertEquals(layout.getMeasuredWidth(), scenes.get(0).args[4]);
        assertEquals(layout.getMeasuredHeight(), scenes.get(0).args[5]);
        // The physical size is the pixels over the scale.
        int scale = (int) scenes.get(0).args[8];
        assertEquals((float) layout.getMeasuredWidth() / scale, scenes.get(0).args[6]);
        assertEquals((float) layout.getMeasuredHeight() / scale, scenes.get(0).args[7]);
        // The core waits for the GL surface.
        assertEquals(0, ShadowNative.calls("InitCore").size());

        startCore();

        // The combined version is 251 for 2.5.1.
        assertArrayEquals(new Object[] {"Backgammon", "2.5.1", 2, 5, 1, 251}, ShadowNative.calls("InitCore").get(0).args);
    }
}
