/*
 * Activity that loads the image named by the "path" extra into a square crop view. The user can
 * rotate it by 90 degrees or save it; saving crops it asynchronously. The result is re-encoded as
 * JPEG, its bytes are queued to the native profile on the GL thread, and the activity finishes.
 * The completion listener is attached only between onStart and onStop.
 */
package com.kb.common;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.canhub.cropper.CropImageOptions;
import com.canhub.cropper.CropImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class Cropper extends Activity implements CropImageView.OnCropImageCompleteListener {
    private CropImageView cropImage;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cropper);

        Button saveButton = findViewById(R.id.cropButton_id_save);
        Button rotateButton = findViewById(R.id.rotateButton_id_rotate);

        // The lambda reads cropImage only when clicked, after it has been assigned below. It asks
        // for a crop resized to fit 512 by 512.
        saveButton.setOnClickListener( v -> cropImage.croppedImageAsync(Bitmap.CompressFormat.PNG, 100, 512, 512, CropImageView.RequestSizeOptions.RESIZE_FIT, null));
        rotateButton.setOnClickListener( v -> cropImage.rotateImage(90));

        cropImage = findViewById(R.id.cropImageView_id_cropView);

        // The "path" extra must be present, since Uri.parse rejects null.
        Uri imageUri = Uri.parse(getIntent().getStringExtra("path"));
        cropImage.setImageUriAsync(imageUri);
        // Optional parameters for cropping
        CropImageOptions cropOptions = new CropImageOptions();
        cropOptions.fixAspectRatio = true;
        cropOptions.aspectRatioX = 1;
        cropOptions.aspectRatioY = 1;
        cropOptions.showProgressBar = false;
        cropImage.setImageCropOptions(cropOptions);

    }

    @Override
    public void onCropImageComplete(CropImageView view, CropImageView.CropResult result) {
        // On failure or a null bitmap, nothing is sent and the activity still finishes. The bitmap
        // is re-encoded as JPEG at quality 80, whatever format was asked for above.
        if(result.isSuccessful()){
            Bitmap croppedBitmap = result.getBitmap();
            if (croppedBitmap != null){
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                byte[] byteArray = stream.toByteArray();
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // If Backgammon has no GL view at this point, the bytes are dropped.
                Backgammon.getInstance().execute(() ->
                        Native.SetImageDataToProfile(
                                NativeManager.Instance,
                                byteArray,
                                byteArray.length
                        )
                );
            }
        }
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Attached only while started, so a crop completing after onStop is not delivered here.
        this.cropImage.setOnCropImageCompleteListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        this.cropImage.setOnCropImageCompleteListener(null);
    }
}
