package ru.vellanix.apps.ultima.player;

import android.content.Context;
import android.os.Process;

import java.util.Arrays;
import java.util.List;

import ru.vellanix.apps.ultima.R;

/**
 * Decides which callers may browse the music service: this app, the system, and the car and wear
 * companion apps when the package really belongs to the calling uid.
 */
public final class PackageValidator {

    private final List<String> mAllowedPackages;

    public PackageValidator(Context context) {
        mAllowedPackages = Arrays.asList(
                context.getResources().getStringArray(R.array.allowed_media_browser_packages));
    }

    public boolean isCallerAllowed(Context context, String packageName, int uid) {
        if (uid == Process.myUid() || uid == Process.SYSTEM_UID) {
            return true;
        }
        if (!mAllowedPackages.contains(packageName)) {
            return false;
        }
        String[] packages = context.getPackageManager().getPackagesForUid(uid);
        return packages != null && Arrays.asList(packages).contains(packageName);
    }
}
