/*
 * Builds the albums tab as a vertical stack of three ColumnTemplateView modules, each loaded with
 * the host's activityCallback and a fixed pair of numbers. A NetworkStatusReceiver is created and
 * registered in onResume, then unregistered and dropped in onPause. Any network change reported in
 * between releases all three modules. onNetworkChanged relies on onCreateView having already
 * assigned the module fields.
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
 * "专辑" 分页
 */
public class FragmentPageAlbums extends BaseFragment implements NetworkStatusReceiver.Listener{

    /**
     * Holds the receiver only between onResume and onPause. It is null outside that span.
     */
    private NetworkStatusReceiver networkReceiver;

    private int pageType = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_page_albums, container, false);
        LinearLayout layoutContainer = (LinearLayout)view.findViewById(R.id.framelayout_container);

        // Modules are added to the container in creation order, which sets their order on screen
        // from top to bottom.
        moduleFirst = new ColumnTemplateView(getActivity());
        moduleFirst.loadModule(getActivity(), activityCallback, 3, 1);
        layoutContainer.addView(moduleFirst);

        moduleSecond = new ColumnTemplateView(getActivity());
        moduleSecond.loadModule(getActivity(), activityCallback, 4, 1);
        layoutContainer.addView(moduleSecond);

        moduleThird = new ColumnTemplateView(getActivity());
        moduleThird.loadModule(getActivity(), activityCallback, 5, 1);
        layoutContainer.addView(moduleThird);

        return view;
    }

    ColumnTemplateView moduleFirst;
    ColumnTemplateView moduleSecond;
    ColumnTemplateView moduleThird;

    @Override
    public void onResume() {
        super.onResume();

        networkReceiver = new NetworkStatusReceiver(this);
        NetworkStatusReceiver.register(getActivity(), networkReceiver);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters the same instance registered in onResume. Clearing the field lets the next
        // onResume create a fresh receiver.
        NetworkStatusReceiver.unregister(getActivity(), networkReceiver);
        networkReceiver = null;
    }

    @Override
    public void onNetworkChanged(String networkInfo) {
        // All three fields must be set, so this depends on onCreateView having run before the
        // receiver was registered.
        moduleFirst.release();
        moduleSecond.release();
        moduleThird.release();
    }

    @Override
    public void onUnknownNetwork() {

    }
}
