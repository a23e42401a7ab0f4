/*
 * Fetches the version reply on the shared AsyncHttpClient, turns a 200 reply into VersionInfo, and
 * hands the result to report on the UI thread. report then picks one of three outcomes: a failure
 * toast, an up-to-date toast, or an update dialog, and a quiet check skips both toasts. Version
 * names are compared part by part through compareVersions and leadingNumber.
 */
package com.britenia.zanplayer.business.update;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.britenia.zanplayer.utils.CommonDialog;
import com.britenia.zanplayer.utils.ToastUtils;
import com.britenia.zanplayer.utils.app.AppUtils;

import app.config.UrlConfig;
import app.display.JsonUtils;

/**
 * Reads the latest version from UrlConfig.VERSION_URL, a JSON object
 * {"versionName":"1.1","versionCode":2,"url":"https://.../app.apk","description":"..."}, and
 * compares its versionName with the installed one. A newer version is offered in a dialog whose
 * positive button opens its url. A quiet check says nothing when up to date or on error.
 */
public class UpdateChecker {

    /**
     * Holds the reply keys that report reads, filled by name from the JSON.
     */
    private static class VersionInfo {
        String versionName;
        String url;
        String description;
    }

    private final Activity activity;

    public UpdateChecker(Activity activity) {
        this.activity = activity;
    }

    public void check(final boolean quiet) {
        AsyncHttpGet req = new AsyncHttpGet(UrlConfig.VERSION_URL);
        AsyncHttpClient.getDefaultInstance().executeString(req, new AsyncHttpClient.StringCallback() {
            @Override
            public void onCompleted(Exception e, AsyncHttpResponse source, String result) {
                // A transport error, a missing response or any status other than 200 leaves info
                // null, which report shows as a failed check.
                final VersionInfo info = (e == null && source != null && source.code() == 200)
                        ? JsonUtils.fromJson(result, VersionInfo.class) : null;
                // The toast and the dialog are shown from the UI thread, so the result is posted
                // there.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        report(info, quiet);
                    }
                });
            }
        });
    }

    private void report(final VersionInfo info, boolean quiet) {
        // The screen may have closed while the request was out, and then nothing is shown for it.
        if (activity.isFinishing()) {
            return;
        }
        if (info == null || TextUtils.isEmpty(info.versionName)) {
            if (!quiet) {
                ToastUtils.show(activity, "检查更新失败，请稍后再试");
            }
            return;
        }
        // Equal counts as current: a remote "2.0" against an installed "2" compares as 0, so no
        // update is offered.
        if (compareVersions(info.versionName, AppUtils.getVersionName(activity)) <= 0) {
            if (!quiet) {
                ToastUtils.show(activity, "已是最新版本");
            }
            return;
        }
        CommonDialog dialog = new CommonDialog(activity, "发现新版本 " + info.versionName,
                info.description, "立即更新", "以后再说");
        dialog.setCallback(new CommonDialog.ButtonCallback() {
            @Override
            public boolean onButtonClick(Dialog dialog, int whichButton) {
                // Only the positive button opens the url, and only when the url is present; the
                // other button does nothing more here.
                if (whichButton == BUTTON_POSITIVE && !TextUtils.isEmpty(info.url)) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(info.url)));
                }
                return true;
            }
        });
        dialog.show();
    }

    /**
     * Compares dotted version names part by part as numbers, e.g. "1.10" > "1.9" and "1.0.1" >
     * "1.0"; a missing part or a part without digits counts as 0.
     */
    static int compareVersions(String a, String b) {
        String[] pa = a == null ? new String[0] : a.trim().split("\\.");
        String[] pb = b == null ? new String[0] : b.trim().split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            long na = i < pa.length ? leadingNumber(pa[i]) : 0;
            long nb = i < pb.length ? leadingNumber(pb[i]) : 0;
            if (na != nb) {
                return na < nb ? -1 : 1;
            }
        }
        return 0;
    }

    private static long leadingNumber(String part) {
        int end = 0;
        // At most 18 digits are read, which always fits a long; "3rc1" gives 3, while "rc" or an
        // empty part gives 0.
        while (end < part.length() && end < 18 && Character.isDigit(part.charAt(end))) {
            end++;
        }
        return end == 0 ? 0 : Long.parseLong(part.substring(0, end));
    }
}
