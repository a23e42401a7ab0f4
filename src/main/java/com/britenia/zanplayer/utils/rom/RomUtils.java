/*
 * Detects a MIUI ROM by reading a system property through the getprop shell command, and wraps a
 * non-empty value in MiuiRomInfo. A missing property, empty output or a failed read yields null.
 */
package com.britenia.zanplayer.utils.rom;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import com.britenia.zanplayer.utils.log.LogUtils;

public class RomUtils {

    public static final String PROP_MIUI_VERSION = "ro.miui.ui.version.name";

    public static RomInfo getRomInfo() {
        String version = getSystemProperty(PROP_MIUI_VERSION);
        if (version != null && version.length() > 0) {
            return new MiuiRomInfo(version);
        }
        return null;
    }

    /**
     * Runs getprop in a child process and returns its first output line. It returns null when
     * there is no output or on any failure, and the reader is closed and the process destroyed on
     * every path.
     */
    private static String getSystemProperty(String propName) {
        String line;
        BufferedReader input = null;
        java.lang.Process p = null;
        try {
            p = Runtime.getRuntime().exec("getprop " + propName);
            input = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
            line = input.readLine();
            input.close();
        } catch (Exception ex) {
            LogUtils.error(ex);
            return null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    LogUtils.error(e);
                }
            }
            if (p != null) {
                p.destroy();
            }
        }
        return line;
    }
}
