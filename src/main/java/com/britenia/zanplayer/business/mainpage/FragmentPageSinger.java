/*
 * Stacks three column views into the LinearLayout of the inflated singer layout and calls release
 * on all three whenever the network type changes. onCreateView builds each ColumnTemplateView,
 * calls loadModule with the activity, the shared activityCallback and two numbers, then appends
 * it. A new network receiver is registered in onStart and unregistered in onStop, so network
 * callbacks are tied to the started state.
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

public class FragmentPageSinger extends BaseFragment implements NetworkStatusReceiver.Listener {

    // views
    ColumnTemplateView firstColumn;
    ColumnTemplateView secondColumn;
    ColumnTemplateView thirdColumn;

    private int pageType = 4;

    private NetworkStatusReceiver networkReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // get needed view
        View view = inflater.inflate(R.layout.fragment_page_singer, container, false);

        // Columns are appended to this container in creation order, so the order of these blocks
        // is their order on screen.
        LinearLayout ll = view.findViewById(R.id.framelayout_container);
        firstColumn = new ColumnTemplateView(getActivity());
        firstColumn.loadModule(getActivity(), activityCallback, 10, 3);
        // Only this first column is given setChangeDate(true); the other two keep whatever
        // ColumnTemplateView uses by default.
        firstColumn.setChangeDate(true);
        ll.addView(firstColumn);

        secondColumn = new ColumnTemplateView(getActivity());
        secondColumn.loadModule(getActivity(), activityCallback, 11, 3);
        ll.addView(secondColumn);

        thirdColumn = new ColumnTemplateView(getActivity());
        thirdColumn.loadModule(getActivity(), activityCallback, 12, 3);
        ll.addView(thirdColumn);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A new receiver is made on each onStart. onStop unregisters that same instance and clears it, so
        // the two must stay paired.
        networkReceiver = new NetworkStatusReceiver(this);
        NetworkStatusReceiver.register(getActivity(), networkReceiver);
    }

    @Override
    public void onStop() {
        super.onStop();
        NetworkStatusReceiver.unregister(getActivity(), networkReceiver);
        networkReceiver = null;
    }

    @Override
    public void onUnknownNetwork() {

    }

    @Override
    public void onNetworkChanged(String networkType) {
        // The receiver that calls this is registered in onStart, which follows onCreateView, so
        // all three columns are set by then; every column is released on any network change.
        firstColumn.release();
        secondColumn.release();
        thirdColumn.release();
    }
}
