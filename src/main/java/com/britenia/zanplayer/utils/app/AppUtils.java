/*
 * Static helpers that report app and device facts: an app-op check through AppOpsManager, a
 * writable storage folder, the installed version code and name, and a floating-window permission
 * check. Each method stands alone, and failures are logged through LogUtils and turned into a
 * default return value rather than thrown.
 */
package com.britenia.zanplayer.utils.app;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.britenia.zanplayer.base.ZanplayerApplication;
import com.britenia.zanplayer.utils.log.LogUtils;
import com.britenia.zanplayer.utils.rom.MiuiRomInfo;
import com.britenia.zanplayer.utils.rom.RomInfo;
import com.britenia.zanplayer.utils.rom.RomUtils;

import java.lang.reflect.Method;

public class AppUtils {

    /**
     * Calls the checkOp(int, int, String) method by reflection with the caller's uid and this
     * package name. The op counts as granted only when the result equals MODE_ALLOWED; a
     * reflection or security failure, or an API level below 19, yields false.
     */
    private static boolean checkAppOp(Context context, int op) {
        boolean gotOp = false;
        if (Build.VERSION.SDK_INT >= 19) {
            try {
                AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                Method method = manager.getClass().getMethod("checkOp", new Class[] { int.class, int.class, String.class});
                Integer result = (Integer) method.invoke(manager, op, Binder.getCallingUid(), context.getApplicationContext().getPackageName());
                gotOp = (result == AppOpsManager.MODE_ALLOWED);
            } catch (Exception e) {
                LogUtils.error(e);
            }
        } else {
            LogUtils.error("Below API 19 cannot invoke!");
        }
        return gotOp;
    }

    /**
     * Prefers a Zanplayer folder on external storage when it is mounted and writable, and
     * otherwise falls back to the internal files directory. Both results end with a slash, so
     * callers can append file names directly.
     */
    public static String getStoragePath() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
                && Environment.getExternalStorageDirectory().canWrite()) {
            return Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
                    + "Zanplayer" + "/";
        } else {
            return ZanplayerApplication.getApp().getFilesDir().getAbsolutePath() + "/";
        }
    }

    /**
     * Returns -1 when the package lookup fails, so callers can tell a failure from a real version
     * code.
     */
    public static int getVersionCode(Context context) {
        int versionCode = -1;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = pInfo.versionCode;

        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.error(Log.getStackTraceString(e));
        }
        return versionCode;
    }

    /**
     * Returns an empty string when the package lookup fails.
     */
    public static String getVersionName(Context context) {
        String versionName = "";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = pInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.error(Log.getStackTraceString(e));
        }
        return versionName;
    }

    /**
     * From KitKat on the answer is always true. On older releases only a MIUI ROM is checked, by
     * testing one bit of the application flags; any other ROM, or no detected ROM, counts as
     * allowed.
     */
    public static boolean hasFloatPermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return true;
        } else {
            RomInfo info = RomUtils.getRomInfo();
            if (info != null && info instanceof MiuiRomInfo) {
                return (context.getApplicationInfo().flags & 0x8000000) != 0;
            } else {
                return true;
            }
        }
    }
}
