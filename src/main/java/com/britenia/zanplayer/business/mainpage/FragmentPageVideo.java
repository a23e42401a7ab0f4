/*
 * Stacks two column views into the LinearLayout of the inflated fragment_page_recommend layout and
 * calls release on both when the network type changes. Each ColumnTemplateView gets loadModule
 * with the activity, the shared activityCallback and two numbers, then is appended. A network
 * receiver is registered in onStart and unregistered in onStop.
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

public class FragmentPageVideo extends BaseFragment implements NetworkStatusReceiver.Listener {

    // views
    ColumnTemplateView firstColumn;
    ColumnTemplateView secondColumn;

    private int pageType = 5;

    private NetworkStatusReceiver networkReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // get needed view
        View view = inflater.inflate(R.layout.fragment_page_recommend, container, false);

        // firstColumn is added before secondColumn, so it appears above it; neither column gets
        // setChangeDate.
        LinearLayout ll = view.findViewById(R.id.framelayout_container);

        firstColumn = new ColumnTemplateView(getActivity());
        firstColumn.loadModule(getActivity(), activityCallback, 15, 6);
        ll.addView(firstColumn);

        secondColumn = new ColumnTemplateView(getActivity());
        secondColumn.loadModule(getActivity(), activityCallback, 16, 6);
        ll.addView(secondColumn);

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
        // Both columns are released on any network change; they exist because onCreateView runs
        // before onStart registers the receiver.
        firstColumn.release();
        secondColumn.release();
    }
}
