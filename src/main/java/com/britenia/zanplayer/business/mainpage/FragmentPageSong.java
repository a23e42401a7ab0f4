/*
 * Stacks three column views into the LinearLayout of the inflated song layout and calls release on
 * all three whenever the network type changes. Each ColumnTemplateView gets loadModule with the
 * activity, the shared activityCallback and two numbers before being appended. A fresh network
 * receiver lives from onStart to onStop.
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

public class FragmentPageSong extends BaseFragment implements NetworkStatusReceiver.Listener {

    // views
    ColumnTemplateView firstColumn;
    ColumnTemplateView secondColumn;
    ColumnTemplateView thirdColumn;

    private int pageType = 3;

    private NetworkStatusReceiver networkReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // get needed view
        View view = inflater.inflate(R.layout.fragment_page_song, container, false);

        LinearLayout ll = view.findViewById(R.id.framelayout_container);

        // Added first, so this column sits above firstColumn and secondColumn on screen despite
        // its name; the screen order is third, first, second.
        thirdColumn = new ColumnTemplateView(getActivity());
        thirdColumn.loadModule(getActivity(), activityCallback, 8, 2);
        ll.addView(thirdColumn);

        firstColumn = new ColumnTemplateView(getActivity());
        firstColumn.loadModule(getActivity(), activityCallback, 6, 2);
        // Only this column gets setChangeDate(true), and it is the one shown second.
        firstColumn.setChangeDate(true);
        ll.addView(firstColumn);

        secondColumn = new ColumnTemplateView(getActivity());
        secondColumn.loadModule(getActivity(), activityCallback, 7, 2);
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
        // Releases all three columns on any network change; they are set in onCreateView, which
        // runs before onStart registers the receiver.
        firstColumn.release();
        secondColumn.release();
        thirdColumn.release();
    }
}
