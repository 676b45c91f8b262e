package com.norsafen.nettuneup.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class PackageManagerHelper {

    /**
     * Returns true only if the package manager finds the name; an unknown name yields false.
     */
    public static boolean isPackage(Context context, CharSequence pkg) {
        PackageManager pm = context.getPackageManager();
        try {
            // Only the lookup's success matters; the returned info is discarded.
            pm.getPackageInfo(pkg.toString(), PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            // ignore
        }

        return false;
    }

    /**
     * Gets the UID for a package.
     *
     * @param context the context.
     * @param pkg the package name.
     * @return the UID of the package, or -1 if it is not installed.
     */
    public static int getPackageUid(Context context, String pkg) {
        PackageManager pm = context.getPackageManager();
        try {
            // The uid comes from the application info attached to the package info.
            ApplicationInfo app = pm.getPackageInfo(
                    pkg, PackageManager.GET_META_DATA).applicationInfo;
            return app.uid;
        } catch (PackageManager.NameNotFoundException e) {
            // ignore
        }

        return -1;
    }

}
