/*
 * Shows the current track's song name, singer and album art from a PlayerTask, and tapping the art
 * opens that album's page. bindTask can be called before the view exists: it stores the task and
 * onCreateView applies it again once the views are found, while bindTask itself updates only views
 * that are not null. When the album image finishes loading, the image listener hands the bitmap to
 * the PlayerDragView as its blurred background. The network status callbacks are implemented with
 * empty bodies.
 */
package com.britenia.zanplayer.member.player;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.britenia.zanplayer.base.BaseFragment;
import com.britenia.zanplayer.business.column.ColumnItem;
import com.britenia.zanplayer.business.player.PlayerTask;
import com.britenia.zanplayer.main.MainActivity;
import com.britenia.zanplayer.utils.NetworkStatusReceiver;
import com.britenia.zanplayer.view.TXImageView;
import com.zms.android.R;

public class PlayerAlbumFragment extends BaseFragment implements NetworkStatusReceiver.Listener {

    public static final String TAG = "PlayerAlbumFragment";

    /**
     * Set only through bindTask; read by the album click handler and by onCreateView.
     */
    private PlayerTask task;

    private TXImageView albumImage;
    private TextView songText;
    private TextView singerText;

    private RelativeLayout albumControl;

    private NetworkStatusReceiver networkReceiver;

    /**
     * Set from outside through setDragView; while it is null, loaded album bitmaps are ignored.
     */
    private PlayerDragView dragView;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View layout = inflater.inflate(R.layout.fragment_player_album, container, false);

        albumImage = (TXImageView) layout.findViewById(R.id.tximage_albums);

        songText = (TextView) layout.findViewById(R.id.textview_song);
        singerText = (TextView) layout.findViewById(R.id.textview_singer);

        albumControl = (RelativeLayout) layout.findViewById(R.id.rl_albumcontrol);

        // The listener is attached before any loadImage call so that the first loaded bitmap also
        // reaches the drag view.
        albumImage.setListener(bitmapListener);

        albumImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {


                if (task != null) {

                    // Without an album id the tap does nothing; otherwise the player page is
                    // closed with goBack before the album page is opened.
                    if (!TextUtils.isEmpty(task.mAlbumId)) {

                        ColumnItem data = new ColumnItem();
                        data.albumId = task.mAlbumId;
                        data.albumTitle = task.mAlbumName;

                        if (PlayerAlbumFragment.this.activityCallback != null) {

                            PlayerAlbumFragment.this.activityCallback.goBack();
                            PlayerAlbumFragment.this.activityCallback.openPage(MainActivity.TYPE_ALBUM, data);
                        }
                    }

                }

            }
        });

        // Applies a task that was bound before the view was inflated.
        if (task != null) {

            bindTask(task);
        }

        return layout;
    }

    @Override
    public void onStart() {

        super.onStart();
    }

    @Override
    public void onStop() {

        super.onStop();
    }

    public void setDragView(PlayerDragView dragView) {

        this.dragView = dragView;
    }

    public void bindTask(PlayerTask task) {

        this.task = task;

        // A null task is stored, but the views keep showing whatever they showed before.
        if (task != null) {


            if (songText != null) {

                // Empty song or singer names leave the earlier text in place instead of blanking
                // it.
                if (!TextUtils.isEmpty(task.mSongName)) {

                    songText.setText(task.mSongName);
                }
            }

            if (singerText != null) {

                if (!TextUtils.isEmpty(task.mSingerName)) {

                    singerText.setText(task.mSingerName);
                }
            }

            if (albumImage != null) {

                if (!TextUtils.isEmpty(task.mAlbumUrl)) {

                    albumImage.loadImage(task.mAlbumUrl);

                } else {

                    // With no album URL, loadImage is called with an empty string instead of
                    // keeping the earlier image.
                    albumImage.loadImage("");
                }
            }
        }
    }

    @Override
    public void onUnknownNetwork() {

    }

    @Override
    public void onNetworkChanged(String netType) {

    }

    TXImageView.OnImageLoadListener bitmapListener = new TXImageView.OnImageLoadListener() {

        @Override
        public void onImageLoaded(TXImageView iv, Bitmap bitmap) {

            // Only a non-null bitmap from this fragment's own album image is forwarded, and only
            // once a drag view has been set.
            if (iv == PlayerAlbumFragment.this.albumImage) {

                if(bitmap != null){

                    if(PlayerAlbumFragment.this.dragView != null){

                        PlayerAlbumFragment.this.dragView.setBlurBackground(bitmap);
                    }
                }
            }
        }
    };

}
