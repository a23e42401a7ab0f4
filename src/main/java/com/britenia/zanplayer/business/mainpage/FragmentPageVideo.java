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
 * Page of two column modules; any network change releases both.
 */
public class FragmentPageVideo extends BaseFragment implements NetworkStatusReceiver.Listener {

    // views
    ColumnTemplateView firstColumn;
    ColumnTemplateView secondColumn;

    private int pageType = 5;

    private NetworkStatusReceiver networkReceiver;

    @Override
    public void C0(Bundle savedInstanceState) {
        super.C0(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // get needed view
        View view = inflater.inflate(R.layout.fragment_page_recommend, container, false);

        LinearLayout ll = view.findViewById(R.id.framelayout_container);

        firstColumn = new ColumnTemplateView(j());
        firstColumn.loadModule(j(), activityCallback, 15, 6);
        ll.addView(firstColumn);

        secondColumn = new ColumnTemplateView(j());
        secondColumn.loadModule(j(), activityCallback, 16, 6);
        ll.addView(secondColumn);

        return view;
    }

    @Override
    public void Y0() {
        super.Y0();
        // A new receiver is made on each Y0. Z0 unregisters that same instance and clears it, so
        // the two must stay paired.
        networkReceiver = new NetworkStatusReceiver(this);
        NetworkStatusReceiver.register(j(), networkReceiver);
    }

    @Override
    public void Z0() {
        super.Z0();
        NetworkStatusReceiver.unregister(j(), networkReceiver);
        networkReceiver = null;
    }

    @Override
    public void onUnknownNetwork() {

    }

    @Override
    public void onNetworkChanged(String networkType) {
        // Both columns are set only in onCreateView, so a network event before view creation would
        // find them null.
        firstColumn.release();
        secondColumn.release();
    }
}
