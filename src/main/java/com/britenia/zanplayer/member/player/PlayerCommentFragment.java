/*
 * Provides the comment page of the player screen; it only inflates its layout, and its network
 * callbacks do nothing.
 */
package com.britenia.zanplayer.member.player;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.britenia.zanplayer.base.BaseFragment;
import com.britenia.zanplayer.utils.NetworkStatusReceiver;
import com.zms.android.R;

public class PlayerCommentFragment extends BaseFragment
        implements NetworkStatusReceiver.Listener{

    private NetworkStatusReceiver networkReceiver;

    public PlayerCommentFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_player_comment, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onNetworkChanged(String curNetwork) {

    }

    @Override
    public void onUnknownNetwork() {

    }
}
