package com.evtetec.dcpi.swrveutils;

import android.os.Build;

import java.io.File;

/**
 * Tells whether the device looks rooted.
 */
public class RootCheckUtil {

    private static final String[] SU_FOLDERS = {
            "/system/bin/", "/system/xbin/", "/sbin/", "/system/sd/xbin/", "/data/local/bin/", "/data/local/xbin/"
    };

    /**
     * True when the build is signed with test keys or an su binary stands in a usual system folder.
     */
    public static boolean isDeviceRooted() {
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        for (String folder : SU_FOLDERS) {
            if (new File(folder + "su").exists()) {
                return true;
            }
        }
        return false;
    }
}
