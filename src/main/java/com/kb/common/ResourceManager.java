package com.kb.common;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads the core's images: bitmaps from the assets or from files, which the core reads through
 * getConfig/getWidth/getHeight and releases with close, and textures as pixel arrays. A file that
 * can't be read gives null.
 */
public class ResourceManager {
    private static final String TAG = "ResourceManager";
    private static ResourceManager _instance;

    public static ResourceManager getInstance() {
        if (_instance == null)
            _instance = new ResourceManager();
        return _instance;
    }

    public static void disposeInstance() {
        _instance = null;
    }

    public AssetManager getAssetManager() {
        return Utils.context.getAssets();
    }

    /**
     * The night mode flag is not read: the assets hold one set of images for both modes.
     */
    public Bitmap open(String filename, int isnightmode) {
        return decodeAsset(filename);
    }

    public Bitmap openExternal(String filename) {
        return BitmapFactory.decodeFile(filename);
    }

    /**
     * The Bitmap.Config's ordinal: ALPHA_8 0, RGB_565 1, ARGB_4444 2, ARGB_8888 3.
     */
    public int getConfig(Bitmap bmp) {
        return bmp.getConfig().ordinal();
    }

    public int getWidth(Bitmap bmp) {
        return bmp.getWidth();
    }

    public int getHeight(Bitmap bmp) {
        return bmp.getHeight();
    }

    public void close(Bitmap bmp) {
        // The bitmap can't be used afterwards; the getters must not be called on it again.
        bmp.recycle();
    }

    /**
     * Width, height, then the ARGB pixels row by row.
     */
    public int[] loadTextureFromAssets(String filename) {
        return toTexture(decodeAsset(filename));
    }

    public int[] loadTextureFromExternal(String filename) {
        return toTexture(BitmapFactory.decodeFile(filename));
    }

    /**
     * Scales the image to scaledSizeX x scaledSizeY, cuts the originalSizeX x originalSizeY part at
     * offsetX, offsetY out of it and gives it as PNG.
     */
    public byte[] getScaledAndCroppedImage(String fileName, int originalSizeX, int originalSizeY, int scaledSizeX, int scaledSizeY, int offsetX, int offsetY) {
        Bitmap source = BitmapFactory.decodeFile(fileName);
        if (source == null)
            return null;

        // Example: scaled to 200x200, then offset 50,50 with size 100x100 gives the middle
        // 100x100. offset plus size must stay within the scaled size, or createBitmap throws.
        Bitmap scaled = Bitmap.createScaledBitmap(source, scaledSizeX, scaledSizeY, true);
        Bitmap cropped = Bitmap.createBitmap(scaled, offsetX, offsetY, originalSizeX, originalSizeY);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect.
        cropped.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    public void removeDirectory(String directory) {
        // Deletes depth first, since File.delete fails on a directory that is not empty; failures
        // are not reported.
        removeFile(new File(directory));
    }

    private void removeFile(File file) {
        // Null for a plain or missing file, which ends the recursion.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children)
                removeFile(child);
        }
        file.delete();
    }

    private Bitmap decodeAsset(String filename) {
        // The stream is closed either way; an asset that exists but doesn't decode gives null
        // without the warning.
        try (InputStream stream = getAssetManager().open(filename)) {
            return BitmapFactory.decodeStream(stream);
        } catch (IOException e) {
            Log.w(TAG, "No asset " + filename);
            return null;
        }
    }

    private int[] toTexture(Bitmap bitmap) {
        if (bitmap == null)
            return null;

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Example: a 4x3 image gives 14 ints: 4, 3, then 12 pixels.
        int[] texture = new int[2 + width * height];
        texture[0] = width;
        texture[1] = height;
        bitmap.getPixels(texture, 2, width, 0, 0, width, height);
        // Recycled here, so the caller keeps only the array.
        bitmap.recycle();
        return texture;
    }
}
