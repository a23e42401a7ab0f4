/*
 * On attach, keeps the host context as activityCallback if it implements MainPageCallback;
 * otherwise the field stays null, so subclasses must check it before calling.
 */
package com.britenia.zanplayer.base;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.britenia.zanplayer.business.mainpage.MainPageCallback;

public class BaseFragment extends Fragment {

    protected MainPageCallback activityCallback = null;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof MainPageCallback) {
            activityCallback = (MainPageCallback) context;
        }
    }
}
