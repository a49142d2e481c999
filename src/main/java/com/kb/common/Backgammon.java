/*
 * Singleton that sets up and tears down the Android side of a game whose logic runs in native
 * code. init builds the layout, the manager singletons, the text field, the shake sensor and the
 * photo picker. Once the layout is measured, a posted task sets up the native scene and adds the
 * GL view, whose surface creation then starts the native core. All calls into native code are
 * queued through execute onto the GL thread and dropped while no GL view exists. The initialized
 * and pauseGLView flags gate pause, resume and state saving so the native pause and resume calls
 * alternate rather than repeat.
 */
package com.kb.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.ads.AdsManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;

import com.kb.billing.Market;
import com.kb.notifications.FCMService;
import com.kb.notifications.LocalNotification;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class Backgammon {
    private static final String TAG = "Backgammon";

    private static final int RESULT_PICTURE_FROM_CAMERA_CROP = 101;
    /**
     * Request code for the ACTION_GET_CONTENT pick started in choiceAvatarFromGallery and matched
     * again in activityResult.
     */
    private static final int RESULT_PICTURE_FROM_GALLERY_CROP = 102;
    /**
     * Created lazily by getInstance and cleared by disposeInstance, so after a reboot the next
     * getInstance builds a fresh object with all flags reset.
     */
    private static Backgammon _instance;
    private RelativeLayout parentLayout;
    private GLView glView = null;
    /**
     * initialized turns true only inside the posted layout task, and pause and resume do nothing
     * before then; pauseGLView is true while the native core is in its paused state.
     */
    public boolean initialized = false, pauseGLView = false;
    /**
     * Pixel gap between the root view's height and the bottom of the visible frame, updated only
     * when the gap exceeds 100.
     */
    public int keyboardHeight = 0;

    EditTextBackEvent editText = null;
    private static ActivityResultLauncher<PickVisualMediaRequest> imagePicker;
    private ShakeListener shakeDetector;
    private SensorManager sensor;
    private Sensor accelerometer;

    /**
     * Queued rather than called directly so the quit runs on the GL thread; dropped if glView is
     * already null. Waits for it (a second at most): a GL view that leaves its window, as it does
     * when a reboot sets the new content, ends its GL thread with what is still queued.
     */
    private void disposeCore() {
        if (glView == null) {return;}
        CountDownLatch quit = new CountDownLatch(1);
        execute(() -> {
            Native.QuitApplication(NativeManager.Instance);
            quit.countDown();
        });
        // If the wait times out or is interrupted, disposal continues, and the quit may not have
        // run by then.
        try {quit.await(1, TimeUnit.SECONDS);} catch (InterruptedException exception) { Log.e(TAG, exception.toString()); }
    }

    /**
     * Does nothing when no instance exists; nulling the field after Dispose is what lets
     * getInstance create a new one.
     */
    public static void disposeInstance() {
        if (_instance != null) {
            _instance.Dispose();
            _instance = null;
        }
    }

    public static Backgammon getInstance() {
        if (_instance == null) {_instance = new Backgammon();}
        return _instance;
    }

    /**
     * Runs from the GL view's surface callback, so it is on the GL thread with glView already set.
     * The version needs at least three numeric dot-separated parts: "2.5.13" gives major 2, minor
     * 5, patch 13. Fewer parts throw ArrayIndexOutOfBoundsException, and non-numbers throw
     * NumberFormatException.
     */
    private void initCore() {
        LocalNotification.clearNotifications();
        requestFCMToken();
        String version = Utils.GetVersion();
        String[] components = version.split("\\.");
        int major = Integer.parseInt(components[0]);
        int minor = Integer.parseInt(components[1]);
        int patch = Integer.parseInt(components[2]);
        int build = Utils.GetBuild();
        Native.InitCore(NativeManager.Instance, Utils.GetAppName(), version, major, minor, patch, build);
        FCMService.processIntent(null);
    }

    /**
     * Runs after layout, so the measured sizes are real. Sizes in points are pixels divided by
     * scale: 1080 by 1920 at scale 3 gives 360 by 640. If the package lookup fails, InitScene is
     * skipped, but the caller still adds the GL view.
     */
    private void initScene() {
        PackageInfo pInfo = null;
        try {pInfo = Utils.context.getPackageManager().getPackageInfo(Utils.context.getPackageName(), 0);} catch (PackageManager.NameNotFoundException exception) { Log.e(TAG, exception.toString()); return; }
        String language = Locale.getDefault().getLanguage();
        int scale = (int) Utils.getScreenDimensions().get("scale");
        int width = parentLayout.getMeasuredWidth();
        int height = parentLayout.getMeasuredHeight();
        float physWidth = width / (float) scale;
        float physHeight = height / (float) scale;
        String appPath = Utils.GetAppPath(Utils.context);
        String cachePath = Utils.GetCachePath(Utils.context);
        String sourceDir = pInfo.applicationInfo.sourceDir;
        Native.InitScene(NativeManager.Instance, ResourceManager.getInstance().getAssetManager(),appPath, cachePath, sourceDir, width, height, physWidth, physHeight, scale, (Boolean) Utils.getScreenDimensions().get("tablet"), language, Utils.getTimeZoneOffset());
    }

    public static boolean isAllocated() {return _instance != null;}

    public static boolean isInitialized() {return _instance != null && _instance.initialized;}

    /**
     * Each getInstance call only creates that manager up front, and the returned object is
     * discarded.
     */
    private void loadEssentials() {
        AdsManager.getInstance();
        HTTPClient.getInstance();
        TCPClient.getInstance();
        Market.getInstance();
        SoundManager.getInstance();
        SocialNetworkManager.getInstance();
        InstallReferrer.getInstance();
    }

    /**
     * Queued through execute so it runs on the GL thread; resumeCore calls the matching native
     * steps in the same order.
     */
    private void pauseCore() {
        Log.i(TAG, "Pause Application");
        Native.ResignActive(NativeManager.Instance);
        Native.EnterBackground(NativeManager.Instance);
        LocalNotification.registerNotifications();
    }

    private void resumeCore() {
        Native.BecomeActive(NativeManager.Instance);
        Native.EnterForeground(NativeManager.Instance);
        LocalNotification.clearNotifications();
    }

    /**
     * Shake events are forwarded to the core on the GL thread; the listener is registered once the
     * scene is set up and again in each resume.
     */
    private void setAccelerometer() {
        sensor = (SensorManager) Utils.context.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensor.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        shakeDetector = new ShakeListener(() -> execute(() -> Native.MotionShake(NativeManager.Instance)));
    }

    private void setContent() {
        Utils.context.setContentView(R.layout.activity_backgammon);
        parentLayout = Utils.context.findViewById(R.id.framelayoutSurface);
        // The posted task runs after the rest of init, so sensor and shakeDetector already exist
        // here. The initialized check keeps a later post from adding a second GL view.
        parentLayout.post(() -> {
            if (!initialized) {
                initScene();
                setGlView();
                initialized = true;
                sensor.registerListener(shakeDetector, accelerometer, SensorManager.SENSOR_DELAY_UI);
            }
        });
        // Fires on every layout pass. Root height 2400 with a visible bottom of 1500 gives 900,
        // which counts as a shown keyboard; gaps of 100 or less are ignored, and nothing is sent
        // when the keyboard hides.
        parentLayout.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            Rect r = new Rect();
            View contentView = Utils.context.getWindow().getDecorView();
            contentView.getWindowVisibleDisplayFrame(r);
            int heightDiff = (parentLayout.getRootView().getHeight() - r.bottom);
            if (heightDiff > 100) {
                keyboardHeight = heightDiff;
                execute(() -> Native.KeyboardShown(NativeManager.Instance));
            }
        });
    }

    //GLView and GLRenderer
    private void setGlView() {
        // The callback runs on the GL thread when the renderer's surface is created. It clears
        // disposed so touches start flowing, then starts the native core.
        glView = new GLView(Utils.context, () -> {
            glView.disposed = false;
            initCore();
        });

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Index 0 puts the GL view first among the layout's children, so it is drawn behind the
        // text field and any inflated overlay.
        parentLayout.addView(glView, 0, params);
    }

    private void setImagePicker() {
        // Registered on the activity's registry under a fixed key. A null uri means the user
        // picked nothing; a chosen image goes to Cropper as the string extra "path".
        imagePicker = Utils.context.getActivityResultRegistry().register("imagePicker", new ActivityResultContracts.PickVisualMedia(), uri -> {
            if (uri != null) {
                Log.d("PhotoPicker", "Selected URI: " + uri);
                Intent intent = new Intent(Utils.context, Cropper.class);
                // Pass uri as a string in the intent
                intent.putExtra("path", uri.toString());
                // Start the cropper intent
                Utils.context.startActivity(intent);
            } else {Log.d("PhotoPicker", "No media selected");}
        });
    }

    //    Text Input Field
    private void setInputView() {
        // The view with this id must be an EditTextBackEvent, or the assignment fails with a
        // ClassCastException.
        editText = Utils.context.findViewById(R.id.edittextInput);

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {execute(() -> Native.TextEntered(NativeManager.Instance, "" + editText.getText().toString()));}

            @Override
            public void afterTextChanged(Editable editable) {}

            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
        });

        editText.setOnEditorActionListener((TextView view, int actionId, KeyEvent eventKey) -> {
            // Matches both a hardware Enter, reported as IME_NULL with a key-down event, and the
            // Done action. Returning true consumes the event.
            if ((actionId == EditorInfo.IME_NULL && eventKey.getAction() == KeyEvent.ACTION_DOWN) || actionId == EditorInfo.IME_ACTION_DONE) {
                InputMethodManager imm = (InputMethodManager) Utils.context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                execute(() -> Native.KeyboardEntered(NativeManager.Instance));
                return true;
            }
            return false;
        });

        editText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Covers Enter and D-pad centre presses that reach the view as key events rather
                // than editor actions.
                if (event.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
                    InputMethodManager imm = (InputMethodManager) Utils.context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                    execute(() -> Native.KeyboardEntered(NativeManager.Instance));
                    return true;
                }
                return false;
            }
        });

        // Pressing back while the keyboard is open tells the core the keyboard closed.
        editText.setOnEditTextImeBackListener((ctrl, text) -> execute(() -> Native.KeyboardClosed(NativeManager.Instance)));

        // No fullscreen extract UI for the soft keyboard
        editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
    }

    public Backgammon() {}

    /**
     * Sets disposed first so touches stop being forwarded. disposeCore must run before glView is
     * nulled, since execute drops everything once glView is null.
     */
    public void Dispose() {
        if (glView != null) {glView.disposed = true;}
        AdsManager.destroyInstance();
        HTTPClient.disposeInstance();
        TCPClient.disposeInstance();
        Market.disposeInstance();
        SoundManager.disposeInstance();
        SocialNetworkManager.disposeInstance();
        ResourceManager.disposeInstance();
        disposeCore();
        glView = null;
        Log.i(TAG, "Backgammon Disposed");
    }

    /**
     * Returns true for an OK gallery result even when it carries no uri; any other request is left
     * to the caller by returning false.
     */
    public boolean activityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RESULT_PICTURE_FROM_GALLERY_CROP && resultCode == Activity.RESULT_OK) {
            final Uri uri = data.getData();
            if (uri != null) {
                Intent intent = new Intent(Utils.context, Cropper.class);
                // Pass uri as a string in the intent
                intent.putExtra("path", uri.toString());
                // Start the cropper intent
                Utils.context.startActivity(intent);

            }
            return true;
        }
        return false;
    }

    public void choiceAvatarFromGallery() {
        Intent pickPhotoIntent = new Intent(Intent.ACTION_GET_CONTENT);
        pickPhotoIntent.setType("image/*");
        Utils.context.startActivityForResult(pickPhotoIntent, RESULT_PICTURE_FROM_GALLERY_CROP);
    }

    public void cleanKeyboard() {
        if (editText == null) {return;}
        editText.setText("");
    }

    // Runs the task on the GL thread
    public void execute(Runnable r) {
        // Tasks are silently dropped before the GL view is created and after Dispose.
        if (glView == null) {return;}
        glView.queueEvent(r);
    }

    public void hideKeyboard() {
        if (editText == null) {return;}
        InputMethodManager imm = (InputMethodManager) Utils.context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * setContent must come first because setInputView looks up the field in the new layout;
     * setAccelerometer only has to finish before the task posted by setContent runs.
     */
    public void init() {
        setContent();
        loadEssentials();
        setInputView();
        setAccelerometer();
        setImagePicker();
    }

    /**
     * Pauses the core without pausing the view and sets the flag. A later pause then skips both
     * the native pause and glView.onPause, while resume still runs its full path.
     */
    public void onSaveInstanceState() {
        if (!pauseGLView) {
            pauseGLView = true;
            execute(() -> pauseCore());
        }
    }

    /**
     * Before initialization the sensor listener and GL view are not in use, so the early return
     * skips all of this.
     */
    public void pause() {
        if (!initialized) {return;}
        SoundManager.getInstance().suspend();
        sensor.unregisterListener(shakeDetector);
        if (!pauseGLView) {
            execute(() -> pauseCore());
            pauseGLView = true;
            glView.onPause();
        }
        Log.i(TAG, "Pause Application");
    }

    /**
     * Both UI steps are posted to the UI thread, so this may be called from another thread. The
     * overlay shows for 2000 ms; then the instance is disposed and a new one is built with init.
     */
    public void reboot() {
        Utils.context.runOnUiThread(() -> {
            LayoutInflater inflater = Utils.context.getLayoutInflater();
            inflater.inflate(R.layout.layout_reboot, parentLayout);
        });
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The timer's one task: its thread ends with it.
                timer.cancel();
                Utils.context.runOnUiThread(() -> {
                    disposeInstance();
                    getInstance().init();
                });
            }
        }, 2000);
    }

    public void requestFCMToken() {
        String token = FCMService.getToken();
        // FCMService.getToken must not return null; an empty token is skipped.
        if (token.length() > 0) {getInstance().execute(() -> Native.NewNotificationToken(NativeManager.Instance, token));}
    }

    /**
     * Re-registers the shake listener that pause removed. The view and core are resumed only if a
     * pause or state save set pauseGLView.
     */
    public void resume() {
        if (!initialized) {return;}
        SoundManager.getInstance().resume();
        Market.getInstance().resume();
        sensor.registerListener(shakeDetector, accelerometer, SensorManager.SENSOR_DELAY_UI);
        if (pauseGLView) {
            pauseGLView = false;
            glView.onResume();
            execute(() -> resumeCore());
            Log.i(TAG, "Resume Application");
        }
    }

    /**
     * Relies on init having run setImagePicker, since imagePicker is only assigned there.
     */
    public void showCameraOrGallery() {
        imagePicker.launch(new PickVisualMediaRequest.Builder()
                .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                .build());
    }

    /**
     * length caps typing through a filter and truncates longer text, and the cursor sits
     * cursorOffset characters before the end. With length 10, a 12-character text and offset 2, it
     * shows 10 characters with the cursor at 8; "abc" with offset 1 puts it at 2. A null or empty
     * text leaves the old content. cursorOffset must not exceed the shown length, or setSelection
     * throws.
     */
    public void showKeyboard(int length, String text, int cursorOffset, int inputType) {
        if (editText == null) {return;}
        InputMethodManager imm = (InputMethodManager) Utils.context.getSystemService(Context.INPUT_METHOD_SERVICE);
        editText.requestFocus();
        imm.showSoftInput(editText, 0);

        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(length);
        editText.setFilters(FilterArray);
        editText.setInputType(inputType);
        if (text != null && text.length() > 0) {
            if (text.length() > length) {
                editText.setText(text.substring(0, length));
                editText.setSelection(length - cursorOffset);
            } else {
                editText.setText(text);
                editText.setSelection(text.length() - cursorOffset);
            }
        }
    }

    private void cropImage(Uri uri){
    }
}
