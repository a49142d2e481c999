/*
 * Checks the image and file helpers that NativeManager offers the core: it opens assets and
 * external files as bitmaps, reads their size and config, turns them into int arrays of size and
 * pixels, scales and crops an image to PNG bytes, and deletes directories. Every loader returns
 * null for a missing file rather than throwing. External images are written into the files
 * directory by the image helper before they are read.
 */
package com.kb.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.kb.mobfree.GameTestCase;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ResourcesTest extends GameTestCase {
    private final NativeManager manager = NativeManager.Instance;

    @Test
    public void imagesOpenFromTheAssetsAndFilesForTheCore() throws Exception {
        Bitmap board = manager.open("board.png", 0);
        // getConfig gives the ordinal of the Bitmap.Config, not the enum itself.
        assertEquals(Bitmap.Config.ARGB_8888.ordinal(), manager.getConfig(board));
        assertEquals(4, manager.getWidth(board));
        assertEquals(2, manager.getHeight(board));
        manager.close(board);
        // close recycles the bitmap, so it can't be drawn or read afterwards.
        assertTrue(board.isRecycled());

        int[] texture = manager.loadTextureFromAssets("board.png");
        // The array starts with width and height, then the pixels: board.png is 4 by 2, so its
        // first pixel is red and its last, magenta.
        assertEquals(4, texture[0]);
        assertEquals(2, texture[1]);
        assertEquals(Color.RED, texture[2]);
        assertEquals(Color.MAGENTA, texture[texture.length - 1]);

        String photo = image("photo.png", 8, 6);
        assertEquals(6, manager.getHeight(manager.openExternal(photo)));
        texture = manager.loadTextureFromExternal(photo);
        // 8 by 6 gives 48 pixels, plus the two size entries, 50 in all.
        assertEquals(8 * 6 + 2, texture.length);
        assertEquals(8, texture[0]);

        // The bytes decode as a 4 by 4 image here, the first two numbers after the path.
        byte[] png = manager.getScaledAndCroppedImage(photo, 4, 4, 16, 12, 2, 3);
        Bitmap cropped = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(4, cropped.getWidth());
        assertEquals(4, cropped.getHeight());
    }

    @Test
    public void anUnknownFileGivesNull() {
        String missing = new File(activity.getFilesDir(), "missing.png").getPath();

        // Each loader, the crop included, gives null for a missing asset or file.
        assertNull(manager.open("missing.png", 0));
        assertNull(manager.openExternal(missing));
        assertNull(manager.loadTextureFromAssets("missing.png"));
        assertNull(manager.loadTextureFromExternal(missing));
        assertNull(manager.getScaledAndCroppedImage(missing, 4, 4, 16, 12, 0, 0));
    }

    @Test
    public void aDirectoryIsRemovedWithAllItHolds() throws IOException {
        File dir = new File(activity.getFilesDir(), "downloads");
        assertTrue(new File(dir, "avatars").mkdirs());
        assertTrue(new File(dir, "avatars/1.png").createNewFile());

        // The nested folder and its file go too, not only an empty directory.
        manager.removeDirectory(dir.getPath());

        assertFalse(dir.exists());
    }

    /**
     * Writes a blank ARGB_8888 PNG of the given size into the files directory and returns its path
     * for the external loaders.
     */
    private String image(String name, int width, int height) throws IOException {
        File file = new File(activity.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }
}
