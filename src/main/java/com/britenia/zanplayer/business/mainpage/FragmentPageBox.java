/*
 * Builds the box tab from two ColumnTemplateView modules, loaded with the pairs 22,4 and 21,4 and
 * stacked in that order. Each onResume registers a new NetworkStatusReceiver, and each onPause
 * unregisters it and drops it. When the network changes in between, onNetworkChanged releases both
 * modules. The module fields are assigned in onCreateView, and the release calls need them.
 */
package com.britenia.zanplayer.business.mainpage;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.britenia.zanplayer.base.BaseFragment;
import com.britenia.zanplayer.business.column.ColumnTemplateView;
import com.britenia.zanplayer.utils.NetworkStatusReceiver;
import com.zms.android.R;

/**
 * "歌单" 分页
 */
public class FragmentPageBox extends BaseFragment implements NetworkStatusReceiver.Listener{

    private NetworkStatusReceiver networkReceiver;

    private int pageType = 7;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_page_boxes, container, false);
        LinearLayout layoutContainer = (LinearLayout)view.findViewById(R.id.framelayout_container);
        // Modules fill the container top to bottom in the order they are added here.
        moduleFirst = new ColumnTemplateView(getActivity());
        moduleFirst.loadModule(getActivity(), activityCallback, 22, 4);
        layoutContainer.addView(moduleFirst);

        moduleSecond = new ColumnTemplateView(getActivity());
        moduleSecond.loadModule(getActivity(), activityCallback, 21, 4);
        layoutContainer.addView(moduleSecond);

        return view;
    }

    ColumnTemplateView moduleFirst;
    ColumnTemplateView moduleSecond;

    @Override
    public void onResume() {
        super.onResume();

        networkReceiver = new NetworkStatusReceiver(this);
        NetworkStatusReceiver.register(getActivity(), networkReceiver);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Removes the receiver created in the matching onResume. After this the field is null
        // until the next resume.
        NetworkStatusReceiver.unregister(getActivity(), networkReceiver);
        networkReceiver = null;
    }


    @Override
    public void onNetworkChanged(String networkInfo) {
        // Both modules must already exist, so this depends on onCreateView having completed.
        moduleFirst.release();
        moduleSecond.release();
    }

    @Override
    public void onUnknownNetwork() {

    }
}
