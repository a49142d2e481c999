/*
 * Static helpers for an Android app that read app and device facts, move legacy files, post
 * notifications, compute hashes and keep small settings in SharedPreferences. Almost every method
 * reads the static activity in context, so it must be assigned before they are called; the few
 * that take a Context parameter use that instead. Device UUIDs are kept in the auth_prefs file:
 * each is stored under a model-based key, and a semicolon-joined list of those keys is stored
 * under the group key. The write paths, storeDeviceUUID and dropDeviceUUID, notify the shared
 * backup manager. The preferred source and server region are stored in the activity's own
 * preferences file instead.
 */
package com.kb.common;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.backup.BackupManager;
import android.app.backup.RestoreObserver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.icu.util.TimeZone;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Display;

import androidx.core.app.NotificationCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.security.KeyManagementException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;

@SuppressWarnings("unused")
public class Utils {

    /**
     * Shared activity that most methods use for resources, system services and preferences; it is
     * public and non-final so startup code can assign it, and calls made while it is null fail
     * with NullPointerException.
     */
    @SuppressWarnings({"WeakerAccess", "CanBeFinal"})
    public static FragmentActivity context;

    private static final String TAG = "Utils";

    /**
     * Prefix of the per-device preference key; getDeviceKey appends the model name, so the key has
     * the form "device_" plus Build.MODEL.
     */
    private static final String AUTH_SINGLE_PREFIX_KEY = "device_";
    /**
     * Preference key whose value is the semicolon-separated list of every per-device key written
     * by storeDeviceUUID.
     */
    private static final String AUTH_GROUP_KEY = "device_list2";
    private static final String TRANSACTION_SINGLE_PREFIX_KEY = "transaction_";
    private static final String TRANSACTION_GROUP_KEY = "transaction_list";
    public static final String PREFS_KEY_AUTH = "auth_prefs";

    /**
     * The 62 letters and digits getRandomString draws from, each with equal chance.
     */
    private static final String ALLOWED_CHARACTERS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    /**
     * Screen facts computed on the first getScreenDimensions call and returned unchanged
     * afterwards, so a later rotation or display change is not reflected.
     */
    private static Map<String, Object> dimensionsMap;

    /** For backup/restore management. */
    private static BackupManager backupManager;


    /**
     * Return the application version (the version name).
     */
    public static String GetVersion() {

        // The version name comes from this package's PackageInfo; if the lookup throws
        // NameNotFoundException the trace is printed and "0.0" is returned.
        String packageName = context.getPackageName();
        String versionName = "0.0";

        try {
            versionName = context.getPackageManager()
                    .getPackageInfo(packageName, 0).versionName;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionName;
    }

    /**
     * Return the application build number (the version code).
     */
    public static int GetBuild() {

        // Same lookup as GetVersion but reads versionCode, falling back to 0 when the package
        // cannot be found.
        String packageName = context.getPackageName();
        int versionCode = 0;

        try {
            versionCode = context.getPackageManager()
                    .getPackageInfo(packageName, 0).versionCode;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionCode;
    }

    /**
     * Return the name of application.
     */
    public static String GetAppName() {
        return context.getString(R.string.app_name);
    }

    /**
     * Return the containing path of application.
     */
    public static String GetAppPath(Context context) {
        return context.getFilesDir().getPath();
    }

    /**
     * Return a path to application files in the Ancient (very old) Android versions.
     */
    public static String GetOldAppPath(Context context) {
        // Builds the legacy location under external storage, for example /Android/data/ plus the
        // package name under the storage root, which ValidateFiles scans for data to move.
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + context.getPackageName();
    }

    /**
     * Return a path to application cache.
     * @param context Running context
     */
    public static String GetCachePath(Context context) {
        return context.getCacheDir().getPath();
    }

    /**
     * Return the ID of needed string resource.
     *
     * @param context Running context
     * @param name Unique string identifier name
     */
    public static int GetResourceId(Context context, String name) {

        // getIdentifier returns 0 when no string resource has this name, so callers must treat 0
        // as not found.
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }

    /**
     * Return the string from embedded resource.
     *
     * @param context Running context
     * @param name Unique string identifier name
     */
    public static String GetResourceString(Context context, String name) {
        try {
            // A missing name yields id 0, and getString(0) throws, which the catch turns into the
            // fallback message instead of an exception.
            return context.getString(context.getResources().getIdentifier(name, "string", context.getPackageName()));

        } catch (Exception e) {

            return "\uD83D\uDE44Undefined message";
        }
    }

    /**
     * Validating whether the files exist and recover them in case they are moved from the old path.
     */
    public static boolean ValidateFiles(Context context) {

        // Migration only runs when the internal files directory exists and holds fewer than two
        // entries, treating a near-empty directory as a fresh install that may still have data at
        // the legacy path.
        String appPath = GetAppPath(context);
        File appDir = new File(appPath);
        if (appDir.isDirectory() && appDir.listFiles().length < 2) {

            File oldAppDir = new File(GetOldAppPath(context));
            if (oldAppDir.exists() && oldAppDir.isDirectory()) {

                Log.i(TAG, "The Ancient storage has been detected. Trying to restore data...");
                // Every top-level entry except those whose name contains "Caches" is moved, not
                // copied, because bRemove is true, so each source is deleted once its copy
                // succeeds; the method returns true in every case, including when nothing is
                // migrated.
                File[] oldDirContent = oldAppDir.listFiles();

                for (File file : oldDirContent) {
                    String fileName = file.getName();

                    if (!fileName.contains("Caches")) {

                        copyFileOrDirectory(file.getPath(), appPath, true);

                        Log.i(TAG, "File " + fileName + " was copied.");
                    }
                }
            }
        }

        return true;
    }

    /**
     * This method converts byte array into a hexadecimal string.
     */
    public static String bytesToHex(byte[] bytes) {
        // Each byte becomes two uppercase hex digits: the high nibble first, then the low one, for
        // example byte -1 gives v = 255 and "FF", and byte 10 gives "0A".
        char[] hexArray = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
        char[] hexChars = new char[bytes.length * 2];

        int v;
        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF turns a negative byte into 0 to 255 before shifting, so v >>> 4
            // always indexes 0 to 15.
            v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }

        return new String(hexChars);

    }

    /**
     * Copy a single file.
     *
     * @param src Source file to copy.
     * @param dst Destination file.
     * @param bRemove Remove the source file if it is true.
     * @throws IOException Operation error
     */
    public static void copyFile(File src, File dst, boolean bRemove) throws IOException {

        // Creates any missing parent directories and the destination file before opening channels,
        // so the copy works into a directory tree that does not exist yet.
        if (!dst.getParentFile().exists())
            dst.getParentFile().mkdirs();

        if (!dst.exists())
            dst.createNewFile();

        FileChannel inChannel = null;
        FileChannel outChannel = null;

        // Copies the whole source length with a single channel transfer, writing from offset 0 of
        // the destination; both channels are closed in finally even if the transfer throws.
        try {
            inChannel = new FileInputStream(src).getChannel();
            outChannel = new FileOutputStream(dst).getChannel();
            outChannel.transferFrom(inChannel, 0, inChannel.size());
        } finally {

            if (inChannel != null)
                inChannel.close();

            if (outChannel != null)
                outChannel.close();
        }

        // The source is deleted only after the copy returned without an exception, so a failed
        // copy keeps the original.
        if (bRemove)
            src.delete();
    }

    /**
     * Relocating a file or folder, typically from one place on the device to another.
     * @param srcFileOrDirPath A path to the source file or folder
     * @param newFileOrDirPath A target path
     */
    public static void copyFileOrDirectory(String srcFileOrDirPath, String newFileOrDirPath, boolean bRemove) {

        try {
            File src = new File(srcFileOrDirPath);
            // The destination is the source's name placed inside the target path, for example
            // /old/dir plus target /new gives /new/dir, and its child f becomes /new/dir/f through
            // the recursive call.
            File dst = new File(newFileOrDirPath, src.getName());

            if (src.isDirectory()) {
                String files[] = src.list();

                for (String fileName : files) {

                    //src1 contains the path of file or directory
                    String src1 = (new File(src, fileName)).getPath();
                    // The recursive call receives dst itself as the new parent, so the directory
                    // tree is mirrored level by level.
                    String dst1 = dst.getPath();

                    copyFileOrDirectory(src1, dst1, bRemove);
                }

                // When moving, the directory is deleted after its children; File.delete removes
                // only empty directories, so it stays if any child could not be moved.
                if (bRemove)
                    src.delete();

            } else {
                copyFile(src, dst, bRemove);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Creating app notifications channels.
     */
    public static void createNotificationChannels() {

        // Notification channels exist only from Android O; below that this does nothing, and
        // generateNotification's channel id is then not used for routing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            // Both channels share these attributes, which mark the sound as an alarm-usage
            // sonification.
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .build();

            // Main channel
            Uri mainSound = Uri.parse("android.resource://com.kb.mobfree/" + R.raw.ready);

            // The main channel's id comes from a string resource, and generateNotification posts
            // to the same id, so this method has to run on O and later before notifications are
            // shown there.
            NotificationChannel mainChannel = new NotificationChannel(context.getString(R.string.notification_main_channel_id),
                    "Main", NotificationManager.IMPORTANCE_DEFAULT);
            mainChannel.enableLights(true);
            mainChannel.setSound(mainSound, audioAttributes);
            mainChannel.setLightColor(Color.GREEN);

            notificationManager.createNotificationChannel(mainChannel);

            // News channel
            Uri newsSound = Uri.parse("android.resource://com.kb.mobfree/" + R.raw.notify);

            // The news channel uses high importance, so its notifications can appear as heads-up
            // alerts, unlike the default-importance main channel.
            NotificationChannel newsChannel = new NotificationChannel(context.getString(R.string.notification_news_channel_id),
                    "News", NotificationManager.IMPORTANCE_HIGH);
            newsChannel.enableLights(true);
            newsChannel.setSound(newsSound, audioAttributes);
            newsChannel.setLightColor(Color.RED);

            notificationManager.createNotificationChannel(newsChannel);
        }
    }

    /**
     * Delete device identification data.
     */
    public static void dropDeviceUUID() {
        // Putting null for a key in SharedPreferences removes it, so this deletes this model's
        // UUID; its key remains in the group list, which getListDevices handles by skipping keys
        // with no value.
        SharedPreferences sharedPref = context.getSharedPreferences(Utils.PREFS_KEY_AUTH, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(getDeviceKey(), null);
        editor.apply();

        // Tells the backup service the preferences changed so the removal is included in the next
        // backup.
        getBackupManager().dataChanged();
    }

    /**
     * Update the security provider and initialize a TLS 1.2 context.
     */
    public static void enableTLSv12() {

        try {
            // Lets Google Play services update the platform security provider; if Play services is
            // missing or needs repair, the exception is printed and the TLS 1.2 context is not
            // built.
            ProviderInstaller.installIfNeeded(context);

            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
            sslContext.init(null, null, null);
            sslContext.createSSLEngine();

        } catch (GooglePlayServicesRepairableException |
                NoSuchAlgorithmException |
                KeyManagementException |
                GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        }
    }

    /**
     * Generate a local notification on the mobile device.
     */
    public static void generateNotification(Context context, String message, Intent intent) {

        // The timestamp is set one second ahead and doubles as the notification id, so each call
        // gets its own id and notifications do not replace one another unless two calls fall in
        // the same millisecond.
        long time = System.currentTimeMillis() + 1000;

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // With these flags, tapping the notification brings an existing instance of the target
        // activity to the front instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // From Android S a PendingIntent must state its mutability, so FLAG_MUTABLE is added
        // there; FLAG_UPDATE_CURRENT makes a later call with a matching intent and request code 0
        // update the extras of the existing PendingIntent.
        int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                : PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent pendIntent = PendingIntent.getActivity(context, 0, intent, flag);

        Uri sound = Uri.parse("android.resource://com.kb.mobfree/" + R.raw.ready);
        String channelId = context.getString(R.string.notification_main_channel_id);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId);
        notificationBuilder.setSmallIcon(R.drawable.ic_status_bar_icon);
        notificationBuilder.setColor(context.getResources().getColor(R.color.colorNotificationLed));
        notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher_round));
        notificationBuilder.setContentTitle(context.getString(R.string.notification_title));
        notificationBuilder.setContentText(message);
        notificationBuilder.setTicker(message);
        notificationBuilder.setContentIntent(pendIntent);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setSound(sound);
        notificationBuilder.setDefaults(5);
        notificationBuilder.setWhen(time);

        // The long millisecond time is truncated to int for the id; only uniqueness between calls
        // matters here.
        notificationManager.notify((int) time, notificationBuilder.build());

        Log.i("LocalNotification", "Notification is generated.");
    }

    /**
     * Getting the list of installed apps.
     */
    public static String[] getAllInstalledApps() {

        // Uses the activity's currently available context and throws NullPointerException if there
        // is none, before the package manager is queried.
        Context context = Utils.context.peekAvailableContext();
        Objects.requireNonNull(context);
        List<ApplicationInfo> packages = context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
        List<String> retPckg = new ArrayList<>();

        // Keeps only packages that have the installed flag set and do not have the system flag, so
        // preinstalled system apps are left out of the returned package names.
        for (ApplicationInfo pckg : packages)
            if ((pckg.flags & ApplicationInfo.FLAG_INSTALLED) == ApplicationInfo.FLAG_INSTALLED)
                if ((pckg.flags & ApplicationInfo.FLAG_SYSTEM ) != ApplicationInfo.FLAG_SYSTEM)
                    retPckg.add(pckg.packageName);

        return retPckg.toArray(new String[retPckg.size()]);
    }

    /**
     * Return instance of the backup manager.
     */
    public static BackupManager getBackupManager() {

        // Created lazily on first use and reused afterwards; the instance is tied to the static
        // activity that was current at that moment.
        if (backupManager == null)
            backupManager = new BackupManager(context);

        return backupManager;
    }

    /**
     * Return the screen density from a string resource value.
     */
    public static String getCurrentScreenDensity() {

        // The value depends on which qualified values folder the system picks for this device,
        // which is how getScreenDimensions learns the density bucket and the tablet flag.
        return context.getResources().getString(R.string.resources_scale);
    }

    /**
     * Return a key id of a device UUID.
     */
    private static String getDeviceKey() {

        // One key per model name, for example "device_" followed by the Build.MODEL value, so
        // storing again on the same model overwrites the earlier UUID.
        return AUTH_SINGLE_PREFIX_KEY + Build.MODEL;
    }

    /**
     * Return the device UUID stored in SharedPreferences.
     */
    public static String getDeviceUUID() {

        return getDeviceUUID(getDeviceKey());
    }

    /**
     * Return a list of stored device UUID.
     */
    public static String[] getListDevices() {

        // Splits the stored key list on ";" and looks each key up, adding only keys that still
        // have a value; an absent list yields an empty array.
        List<String> devices = new ArrayList<>();
        SharedPreferences sharedPref = context.getSharedPreferences(Utils.PREFS_KEY_AUTH, Context.MODE_PRIVATE);

        if (sharedPref != null) {
            String list = sharedPref.getString(AUTH_GROUP_KEY, null);

            if (list != null) {

                for (String item : list.split(";")) {

                    String ret = getDeviceUUID(item);

                    if (ret != null)
                        devices.add(ret);
                }
            }
        }

        return devices.toArray(new String[devices.size()]);
    }

    /**
     * Return a string representation of locales.
     */
    public static String[] getLocales() {

        // Only language codes are collected, for example a locale list of English then German
        // gives ["en", "de"]; before Android N only the single configured locale is available.
        List<String> locales = new ArrayList<>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            for (int itr = 0; itr < context.getResources().getConfiguration().getLocales().size(); itr++) {

                locales.add(context.getResources().getConfiguration().getLocales().get(itr).getLanguage());
            }

        } else {
            //noinspection deprecation
            locales.add(context.getResources().getConfiguration().locale.getLanguage());
        }

        return locales.toArray(new String[locales.size()]);
    }

    /**
     * Return a preferred source ID.
     */
    public static int getPreferredSourceId() {

        // It's 0 by default
        int preferredSourceId = 0;

        // Read from the activity's own preferences file, not auth_prefs, and 0 is returned when
        // nothing was stored by setPreferredSourceId.
        SharedPreferences sharedPref = context.getPreferences(Context.MODE_PRIVATE);
        if (sharedPref != null)
            preferredSourceId = sharedPref.getInt("preferred_source_id", 0);

        return preferredSourceId;
    }

    /**
     * Return a random string.
     *
     * @param len String length
     */
    public static String getRandomString(int len) {

        // A length of 0 gives an empty string, while a negative length makes the StringBuilder
        // constructor throw.
        Random rnd = new Random();
        StringBuilder sb = new StringBuilder(len);

        for( int i = 0; i < len; i++ )
            sb.append(ALLOWED_CHARACTERS.charAt(rnd.nextInt(ALLOWED_CHARACTERS.length())));

        return sb.toString();
    }

    /**
     * Get region code.
     */
    public static String getRegionCode() {

        // The country comes from the first locale in the list and is an empty string when that
        // locale has no country set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            return context.getResources().getConfiguration().getLocales().get(0).getCountry();

        } else {
            //noinspection deprecation
            return context.getResources().getConfiguration().locale.getCountry();
        }
    }

    /**
     * Return the screen dimensions.
     */
    public static Map<String, Object> getScreenDimensions() {

        if (dimensionsMap == null) {
            // Real size includes system bars; if the device is held in portrait the two sides are
            // swapped, so x always holds the longer side, for example 1080 x 2340 becomes 2340 x
            // 1080.
            Display display = context.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getRealSize(size);
            // Reset orientation.
            if (size.x < size.y) {
                int w = size.y;
                size.y = size.x;
                size.x = w;
            }

            float density  = context.getResources().getDisplayMetrics().density;

            /*
             * The scale and the tablet flag depend on the density qualifier
             * of the resources in use; "large-" qualifiers mark tablets.
             */
            boolean isTablet = false;
            int scale = 2;

            // Resource bucket mapping: xhdpi gives scale 2, xxhdpi gives 3, large-mdpi gives 1 and
            // tablet, large-xhdpi gives 2 and tablet, and any other value gives 1.
            if (getCurrentScreenDensity().contentEquals("xhdpi")) {

                // Default value
            } else if (getCurrentScreenDensity().contentEquals("xxhdpi")) {

                scale = 3;
            } else if (getCurrentScreenDensity().contentEquals("large-mdpi")) {

                isTablet = true;
                scale = 1;
            } else if (getCurrentScreenDensity().contentEquals("large-xhdpi")) {

                // Default scale value
                isTablet = true;
            } else {

                scale = 1;
            }

            // Pixels are divided by density to get density-independent points, for example 2340 x
            // 1080 pixels at density 3.0 give 780 x 360.
            PointF sizePoints = new PointF(size.x / density, size.y / density);

            // The map holds a Point under "size", a PointF under "sizePoints", an Integer under
            // "scale" and a Boolean under "tablet"; callers must cast each value accordingly.
            dimensionsMap = new HashMap<>();
            dimensionsMap.put("size", size);
            dimensionsMap.put("sizePoints", sizePoints);
            dimensionsMap.put("scale", scale);
            dimensionsMap.put("tablet", isTablet);
        }

        return dimensionsMap;
    }

    /**
     * Getting the preferred code region (default is zero).
     */
    public static int getServerRegion() {

        int regionCode = 0;

        // Uses the same activity preferences file as setServerRegion and returns 0 when no region
        // was stored.
        SharedPreferences sharedPref = context.getPreferences(Context.MODE_PRIVATE);
        if (sharedPref != null)
            regionCode = sharedPref.getInt("server_region", 0);

        return regionCode;
    }

    /**
     * Calculate SHA1 hash of an input string.
     */
    public static String getSha1Hex(String clearString) {

        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
            // The input is encoded as UTF-8; any exception prints a trace and makes the method
            // return null, and a null input ends there too.
            messageDigest.update(clearString.getBytes("UTF-8"));
            byte[] bytes = messageDigest.digest();
            StringBuilder result = new StringBuilder();

            for (byte digit : bytes) {
                // Adding 0x100 forces three hex digits and substring(1) drops the leading 1,
                // keeping a leading zero, for example byte 0x0A gives "10a" and then "0a"; output
                // is lowercase, unlike bytesToHex.
                result.append(Integer.toString((digit & 0xff) + 0x100, 16).substring(1));
            }

            return result.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Getting the SIM operator name.
     */
    public static String getSimOperatorName() {

        // Returns the operator name reported for the SIM, which may be empty when no SIM is
        // present.
        return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
                .getSimOperatorName();
    }

    /**
     * Return the client time zone offset in seconds.
     */
    public static int getTimeZoneOffset() {

        Date date = new Date();
        double offset;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The offset for the current instant includes daylight saving; milliseconds are
            // divided by 1000, for example UTC+3 gives 10800000 / 1000 = 10800 seconds.
            offset = TimeZone.getDefault().getOffset(date.getTime()) / 1000.0;
        } else {
            // Minutes west of UTC, converted to seconds east of UTC
            //noinspection deprecation
            offset = -date.getTimezoneOffset() * 60.0;
        }

        return (int) offset;
    }

    /**
     * Return the current timestamp.
     */
    public static String getTimestamp() {

        // Seconds since the Unix epoch, truncated to int, returned as a decimal string.
        return String.valueOf((int) (System.currentTimeMillis() / 1000.0));
    }

    /**
     * Return the total memory size.
     */
    public static long getTotalMemory() {

        // Measures the filesystem holding the system root directory, not RAM.
        StatFs stat = new StatFs(Environment.getRootDirectory().getAbsolutePath());
        long bytesTotal;

        //noinspection deprecation
        bytesTotal = (long) stat.getBlockCount() * (long) stat.getBlockSize();

        return bytesTotal;
    }

    /**
     * Calculating hash for the input string.
     */
    public static String hmacSha1(String value, String key)
            throws java.security.InvalidKeyException, NoSuchAlgorithmException {

        String type = "HmacSHA1";
        // Key and value are turned into bytes with the platform default charset, so the result
        // depends on that charset for non-ASCII input.
        SecretKeySpec secret = new SecretKeySpec(key.getBytes(), type);
        Mac mac = Mac.getInstance(type);
        mac.init(secret);

        byte[] bytes = mac.doFinal(value.getBytes());

        // Base64.DEFAULT wraps long output and ends it with a newline, so callers comparing this
        // string must expect the trailing line break.
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }

    /**
     * Initiate data restore procedure.
     */
    public static void restorePreferences() {

        // Check whether preferences exist.
        SharedPreferences sharedPref = context.getSharedPreferences(Utils.PREFS_KEY_AUTH, Context.MODE_PRIVATE);

        // Only when no auth preferences are stored is a restore requested, and only below
        // Android P.
        if (sharedPref.getAll().isEmpty()) {

            // Restore is requested only when auth_prefs holds no entries and the device is below
            // Android P; the observer adds nothing beyond the default callback.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
                getBackupManager().requestRestore(
                        new RestoreObserver() {
                            @Override
                            public void restoreFinished(int error) {
                                super.restoreFinished(error);
                            }
                        });
        }
    }

    /**
     * Set a preferred source ID.
     *
     * @param preferredSourceId Source ID
     */
    public static void setPreferredSourceId(int preferredSourceId) {

        SharedPreferences sharedPreferences = context.getPreferences(Context.MODE_PRIVATE);

        // Written asynchronously with apply, so the new value is visible to getPreferredSourceId
        // at once but reaches disk later.
        if (sharedPreferences != null)
            sharedPreferences.edit().putInt("preferred_source_id", preferredSourceId).apply();
    }

    /**
     * Setting a preferred code region.
     *
     * @param serverRegion Server region code.
     */
    public static void setServerRegion(int serverRegion) {

        SharedPreferences sharedPreferences = context.getPreferences(Context.MODE_PRIVATE);

        if (sharedPreferences != null)
            sharedPreferences.edit().putInt("server_region", serverRegion).apply();
    }

    /**
     * Show the alert dialog to change servers region and store the given region code if confirmed.
     *
     * @param message Text message
     * @param serverRegion Server region code
     */
    public static void showChangeRegion(String message, int serverRegion) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setMessage(message);
        // Cancel just closes the dialog; only the confirm button stores the region through
        // setServerRegion.
        alertDialogBuilder.setNegativeButton(context.getString(R.string.region_cancel), (dialog, which) -> {
        });
        alertDialogBuilder.setPositiveButton(context.getString(R.string.region_confirm), (dialog, which) -> {
            // Store the selected region code
            setServerRegion(serverRegion);
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Store the device UUID to SharedPreferences.
     */
    public static void storeDeviceUUID(String value) {

        // A null value is ignored, so it never clears an entry; dropDeviceUUID does that.
        if (value == null)
            return;

        String modifiedKey = getDeviceKey();
        List<String> items = new ArrayList<>();

        SharedPreferences sharedPref = context.getSharedPreferences(Utils.PREFS_KEY_AUTH, Context.MODE_PRIVATE);
        if (sharedPref != null) {

            // The existing key list is loaded into a mutable list, since Arrays.asList alone could
            // not accept the add below.
            String list = sharedPref.getString(AUTH_GROUP_KEY, null);
            if (list != null)
                items = new ArrayList<>(Arrays.asList(list.split(";")));
        }

        SharedPreferences.Editor editor = context.getSharedPreferences(Utils.PREFS_KEY_AUTH, Context.MODE_PRIVATE).edit();

        // Add a key to a list
        boolean contains = false;

        // The current model key is appended only if absent, so repeated stores on one model keep
        // the list free of duplicates, for example "device_A" becomes "device_A;device_B" on model
        // B.
        for (String item : items) {

            if (item.contentEquals(modifiedKey)) {
                contains = true;
                break;
            }
        }

        if (!contains)
            items.add(modifiedKey);

        // Store list of devices and their value
        editor.putString(AUTH_GROUP_KEY, TextUtils.join(";", items));
        editor.putString(modifiedKey, value);
        editor.apply();

        // Marks the preferences as changed so the backup service includes the new UUID and key
        // list.
        getBackupManager().dataChanged();
    }

    /**
     * Return the device UUID from SharedPreferences by requested key.
     */
    private static String getDeviceUUID(String key) {

        // Returns null when the key has no stored value, which getListDevices uses to skip removed
        // entries.
        SharedPreferences sharedPref = context.getSharedPreferences(Utils.PREFS_KEY_AUTH, Context.MODE_PRIVATE);
        String value = null;

        if (sharedPref != null)
            value = sharedPref.getString(key, null);

        return value;
    }
}
