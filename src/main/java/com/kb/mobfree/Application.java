package com.kb.mobfree;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.kb.common.Backgammon;
import com.kb.common.Permissions;
import com.kb.common.SocialNetworkManager;
import com.kb.common.Utils;

/**
 * The launcher activity: hosts the game singleton and forwards the activity's lifecycle, results
 * and permission answers to it.
 */
public class Application extends FragmentActivity {

    static {
        // The native game core; its JNI entry points are declared in com.kb.common.Native.
        System.loadLibrary("backgammon");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set first: shared code such as ResourceManager, InstallReferrer and LocalNotification
        // reaches the activity through Utils.context.
        Utils.context = this;
        Utils.ValidateFiles(this);
        Utils.restorePreferences();
        Utils.enableTLSv12();
        Utils.createNotificationChannels();

        // Both register activity result launchers, which must happen before the activity starts.
        Permissions.getInstance();
        Backgammon.getInstance().init();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Backgammon.getInstance().pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Backgammon.getInstance().resume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets the game save its state whenever the system saves the activity's.
        Backgammon.getInstance().onSaveInstanceState();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Backgammon returns whether it took the result; a result it leaves goes to the social
        // networks.
        if (!Backgammon.getInstance().activityResult(requestCode, resultCode, data)) {
            SocialNetworkManager.getInstance().activityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission answers go only to Permissions, after the fragment activity's own handling.
        Permissions.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        // The singletons are dropped before super.onDestroy, so the next onCreate's getInstance
        // calls build new ones.
        Backgammon.disposeInstance();
        Permissions.dispose();
        super.onDestroy();
    }
}
