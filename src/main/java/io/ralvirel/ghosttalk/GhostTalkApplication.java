/*
 * Application class that keeps itself in a static field when created and starts Firebase before
 * any other code can use it. It reports the installed version name, with a fallback when the
 * package can't be found. It also lists which of the app's required runtime permissions are still
 * not granted.
 */
package io.ralvirel.ghosttalk;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.List;

public class GhostTalkApplication extends Application {

    /**
     * Permissions explained by PermissionFragment: telephone, storage, contacts and SMS.
     */
    private static final String[] REQUIRED_PERMISSIONS = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.SEND_SMS
    };

    private static GhostTalkApplication instance;

    public static GhostTalkApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Until this runs, getInstance returns null, which AppData checks before it reads
        // preferences.
        instance = this;
        // Must run before AppData or any other Firebase use.
        FirebaseApp.initializeApp(this);
    }

    /**
     * versionName of the installed package, dot separated numbers.
     */
    public String getVersion() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Fallback when the package manager can't find this package.
            return "0.0.0";
        }
    }

    /**
     * @return the required permissions not granted yet, or null when all are granted
     */
    public String[] checkRequiredPermissions() {
        List<String> missing = new ArrayList<>();
        for (String permission : REQUIRED_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // Null rather than an empty array, so callers test for null to see that all are granted.
        return missing.isEmpty() ? null : missing.toArray(new String[0]);
    }
}
