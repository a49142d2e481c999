/*
 * Fetches the referrer the app was installed from and passes it to the native core. One shared
 * instance holds the client from startConnection until the setup callback, which reads the
 * referrer only on an OK answer and ends the connection whether or not the read worked.
 */
package com.kb.common;

import android.os.RemoteException;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;

/**
 * Asks the store for the referrer the app was installed from and hands it to the core.
 */
public class InstallReferrer implements InstallReferrerStateListener {
    private static final String TAG = "InstallReferrer";
    private static InstallReferrer _instance;
    private InstallReferrerClient referrerClient;

    public static InstallReferrer getInstance() {
        if (_instance == null)
            _instance = new InstallReferrer();
        return _instance;
    }

    public void startConnection() {
        // Utils.context must be set before this runs; calling it again replaces the client that
        // the callback will read.
        referrerClient = InstallReferrerClient.newBuilder(Utils.context).build();
        referrerClient.startConnection(this);
    }

    @Override
    public void onInstallReferrerSetupFinished(int responseCode) {
        if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
            try {
                String referrer = referrerClient.getInstallReferrer().getInstallReferrer();
                Log.i(TAG, "Referrer: " + referrer);
                // The call into the core goes through Backgammon's execute, as FCMService's calls
                // into Native do.
                Backgammon.getInstance().execute(() -> Native.Referrer(NativeManager.Instance, referrer));
            } catch (RemoteException e) {
                Log.e(TAG, "Referrer is unavailable: " + e);
            }
        } else {
            Log.i(TAG, "Referrer service is unavailable. Response code: " + responseCode);
        }
        referrerClient.endConnection();
    }

    @Override
    public void onInstallReferrerServiceDisconnected() {
        // Only logged: no reconnect is tried, and no referrer reaches the core.
        Log.i(TAG, "Disconnected from referrer service.");
    }
}
