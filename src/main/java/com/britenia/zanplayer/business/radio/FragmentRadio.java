/*
 * Builds the radio page: it inflates the layout, sends back-button taps to the activity callback,
 * and fills the channel list with categories from RadioCategoryLoader. Selecting a channel row
 * fetches that channel's songs through ChannelSongLoader. The player's playlist is then swapped
 * for those songs, and playback starts at the first one. The adapter is the state shared by both
 * loaders: the category results fill it, and its channel-select callback starts the song request.
 */
package com.britenia.zanplayer.business.radio;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.britenia.zanplayer.base.BaseFragment;
import com.britenia.zanplayer.business.column.ColumnItem;
import com.britenia.zanplayer.business.player.PlayerTask;
import com.britenia.zanplayer.business.player.PlayerManager2;
import com.britenia.zanplayer.business.remote.ChannelSongLoader;
import com.britenia.zanplayer.business.remote.RadioCategoryLoader;
import com.zms.android.R;

import java.util.ArrayList;

public class FragmentRadio extends BaseFragment {

    private RadioAdapter radioAdapter = null;
    private ListView radioListView = null;
    private RadioCategoryLoader columnLoader = null;

    private ImageButton backButton;
    private TextView titleView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_page_radio, container, false);

        backButton = (ImageButton)view.findViewById(R.id.btn_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // activityCallback comes from BaseFragment; when it is null the back button does
                // nothing.
                if ( activityCallback != null )
                    activityCallback.goBack();
            }
        });

        titleView = (TextView)view.findViewById(R.id.textview_title);
        titleView.setText("电台");
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        // The adapter is created and attached before any categories are requested, so the category
        // listener always has an adapter to fill.
        radioAdapter = new RadioAdapter(getActivity());
        radioListView = (ListView) view.findViewById(R.id.radio_content_list);
        radioListView.setAdapter(radioAdapter);

        columnLoader = new RadioCategoryLoader(getActivity());
        columnLoader.setListener(new RadioCategoryLoader.CategoryListener() {
            @Override
            public void onCategories(ColumnItem categories) {
                // A null result leaves the list as it was; setItems also ignores an empty list, so
                // rows already shown stay.
                if ( categories != null ) {
                    radioAdapter.setItems(categories.items);
                }
            }
        });
        // The request is made only after the listener is set, so the result can reach the adapter.
        columnLoader.requestCategories();

        // RadioAdapter calls this only for tapped rows whose type is 2, before it moves its
        // playing indicator.
        radioAdapter.setOnChannelSelectListener(new RadioAdapter.OnChannelSelectListener() {
            @Override
            public void onChannelSelect(ColumnItem channelItem) {
                if ( channelItem != null ) {
                    String channelId = channelItem.channelId;
                    // A channel with a null or empty id is skipped, so no songs are requested and
                    // the current playlist keeps playing.
                    if ( channelId == null || channelId.length() <= 0 )
                        return;
                    // Each selection makes its own loader and listener, so each tap issues a
                    // separate request.
                    final ChannelSongLoader loader = new ChannelSongLoader(getActivity());
                    loader.setListener(new ChannelSongLoader.ChannelSongListener() {
                        @Override
                        public void onChannelSongs(ArrayList<PlayerTask> songs) {
                            // getActivity() is checked again here because the songs arrive after the
                            // request, and its application context is needed for the player.
                            if ( getActivity() != null ) {
                                PlayerManager2 pm = PlayerManager2.getInstance(getActivity().getApplicationContext());
                                // The old playlist is cleared, then replaced with the channel's
                                // songs, and index 0 starts the first song of the new list.
                                pm.clearPlaylist();
                                pm.replacePlaylist(songs);
                                pm.playAt(0);
                            }
                        }
                    });
                    // Both the channel type and its id are passed, so the loader can tell which
                    // kind of channel to fetch.
                    loader.requestChannelSongs(channelItem.channelType, channelItem.channelId);
                }
            }
        });

        return view;
    }

}
