/*
 * Contract for ROM-specific behaviour applied with a Context.
 */
package com.britenia.zanplayer.utils.rom;

import android.content.Context;

public interface RomInfo {
    public void apply(Context context);
}
