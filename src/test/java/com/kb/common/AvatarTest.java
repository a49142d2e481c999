/*
 * Tests the avatar flow. A photo chosen through the system picker or the gallery is handed to the
 * Cropper activity as its URI string in the "path" extra. After rotating and cropping, the Cropper
 * sends the result to the core as JPEG bytes through SetImageDataToProfile. Robolectric shadows
 * stand in for the other apps: each test reads the intent the activity started and feeds a result
 * back. Other tests check that the picker still opens after a configuration change or a fresh
 * launch in the same process, and that a failed crop sends nothing.
 */
package com.kb.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.canhub.cropper.CropImageView;
import com.kb.mobfree.Application;
import com.kb.mobfree.GameTestCase;
import com.kb.mobfree.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class AvatarTest extends GameTestCase {

    @Test
    public void aPickedPhotoIsRotatedCroppedAndSentToTheCoreAsJpeg() throws Exception {
        startCore();
        Uri photo = photo();

        NativeManager.Instance.showImageLibrary();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.intent.getAction());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(photo));
        Intent crop = shadowOf(activity).getNextStartedActivity();
        assertEquals(Cropper.class.getName(), crop.getComponent().getClassName());
        assertEquals(photo.toString(), crop.getStringExtra("path"));

        Cropper cropper = Robolectric.buildActivity(Cropper.class, crop).setup().get();
        CropImageView view = cropper.findViewById(R.id.cropImageView_id_cropView);
        // Waits until the crop view reports an image rect, so that rotating and cropping act on a
        // loaded image.
        eventually(() -> view.getWholeImageRect() != null);
        cropper.findViewById(R.id.rotateButton_id_rotate).performClick();
        assertEquals(90, view.getRotatedDegrees());
        cropper.findViewById(R.id.cropButton_id_save).performClick();

        eventually(cropper::isFinishing);
        byte[] jpeg = (byte[]) await("SetImageDataToProfile", 1).get(0).args[0];
        Bitmap avatar = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // The source photo is 120 by 80, so equal sides show that the saved avatar was cropped to
        // a square.
        assertEquals(avatar.getWidth(), avatar.getHeight());
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the core received JPEG bytes and not the
        // source PNG.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
    }

    @Test
    public void aTurnKeepsTheGameAndItsPhotoPicker() {
        Configuration turned = new Configuration(activity.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        turned.screenWidthDp = 640;
        turned.screenHeightDp = 360;

        controller.configurationChange(turned);

        // The controller still holds the same activity, so the turn did not recreate it, and the
        // picker is requested from that same instance.
        assertSame(activity, controller.get());
        NativeManager.Instance.showImageLibrary();
        assertEquals(MediaStore.ACTION_PICK_IMAGES, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void theGameOpenedAgainInTheSameProcessStartsThePhotoPicker() {
        // Destroys the game and launches a new activity while NativeManager.Instance stays the
        // same; the picker must then start from the new activity.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(Application.class).setup();
        activity = controller.get();

        NativeManager.Instance.showImageLibrary();

        assertEquals(MediaStore.ACTION_PICK_IMAGES, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void aFailedCropClosesWithoutSending() throws Exception {
        startCore();
        Intent crop = new Intent(activity, Cropper.class).putExtra("path", photo().toString());
        Cropper cropper = Robolectric.buildActivity(Cropper.class, crop).setup().get();
        CropImageView view = cropper.findViewById(R.id.cropImageView_id_cropView);

        // Hands the Cropper a finished crop that carries an exception in place of an image,
        // without running the crop view at all.
        cropper.onCropImageComplete(view, new CropImageView.CropResult(null, null, null, null, new Exception("Out of memory"), new float[0], null, null, 0, 1));

        assertTrue(cropper.isFinishing());
        // Pending core calls are drained before the check, so an empty list means no
        // SetImageDataToProfile arrived.
        drainCoreCalls();
        assertTrue(ShadowNative.calls("SetImageDataToProfile").isEmpty());
    }

    @Test
    public void aPhotoFromTheGalleryOpensTheCropper() throws Exception {
        Uri photo = photo();

        // The gallery path asks with ACTION_GET_CONTENT rather than the photo picker, yet its
        // result leads to the same Cropper intent.
        Backgammon.getInstance().choiceAvatarFromGallery();
        Intent gallery = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(photo));

        Intent crop = shadowOf(activity).getNextStartedActivity();
        assertEquals(Cropper.class.getName(), crop.getComponent().getClassName());
        assertEquals(photo.toString(), crop.getStringExtra("path"));
    }

    /**
     * Writes a blank 120 by 80 PNG into the app's files directory and returns its file URI; its
     * non-square size lets the first test see the crop.
     */
    private Uri photo() throws IOException {
        File file = new File(activity.getFilesDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }
}
