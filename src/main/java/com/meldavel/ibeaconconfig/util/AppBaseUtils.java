package com.meldavel.ibeaconconfig.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppBaseUtils {

    /**
     * The versionName of the manifest, or an empty string when the package can't be read.
     */
    public static String getVersionName(Context context) {
        try {
            String name = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }
}
