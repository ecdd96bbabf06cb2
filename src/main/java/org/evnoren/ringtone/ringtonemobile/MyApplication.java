/*
 * Keeps a static reference to the running application so that plain objects such as Ringtone can
 * reach resources, the cache folder and the content resolver. It also offers permission checks for
 * activities. Each check returns true only when everything is already granted. Otherwise it starts
 * the system permission request or settings screen and returns false, so the caller has to try
 * again after the user answers.
 */
package org.evnoren.ringtone.ringtonemobile;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import java.io.File;

/**
 * The application: holds the folder of ringtone files and checks the permissions the jobs need.
 */
public class MyApplication extends Application {

    /**
     * Set in onCreate, and null until the application has been created.
     */
    private static MyApplication instance;

    /**
     * The folder where ringtone files are kept.
     */
    public File cacheDir;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        cacheDir = getCacheDir();
    }

    /**
     * Whether the app may write system settings; when not, opens the screen where the user allows it.
     */
    public boolean hasSettingsPermission(Activity activity) {
        if (Settings.System.canWrite(this)) {
            return true;
        }
        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName()));
        activity.startActivity(intent);
        return false;
    }

    public boolean hasAllRequiredPermissions(Activity activity) {
        return hasPermissions(activity, Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public boolean hasExternalStoragePermission(Activity activity) {
        return hasPermissions(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Whether all the permissions are granted; when not, asks the activity for them.
     */
    private boolean hasPermissions(Activity activity, String... permissions) {
        for (String permission : permissions) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                // Requests the whole set, including permissions already granted, with request code
                // 0. The user's answer arrives later, so this call still reports false.
                activity.requestPermissions(permissions, 0);
                return false;
            }
        }
        return true;
    }
}
