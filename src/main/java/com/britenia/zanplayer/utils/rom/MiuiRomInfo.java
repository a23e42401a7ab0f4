package com.britenia.zanplayer.utils.rom;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.britenia.zanplayer.utils.log.LogUtils;

/**
 * RomInfo of a MIUI ROM, made by RomUtils from its version name (e.g. "V5", "V6"). apply opens
 * the screen where the user grants this app's permissions, such as the floating window: MIUI V5
 * keeps them in the app's details, later versions in MIUI's own permission editor.
 */
public class MiuiRomInfo implements RomInfo {

    private final String version;

    public MiuiRomInfo(String version) {
        this.version = version;
    }

    @Override
    public void apply(Context context) {
        String packageName = context.getPackageName();
        Intent intent;
        if ("V5".equals(version)) {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null));
        } else {
            intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
            intent.putExtra("extra_pkgname", packageName);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LogUtils.error(e);
        }
    }
}
