/*
 * Shows the user's favorite albums in a list that can switch into an edit mode for removing
 * several at once. onCreateView wires the tab buttons, builds an AlbumAdapter whose callbacks
 * update the delete and select-all labels and switch between the list, empty and loading panels,
 * and registers a listener on the shared FavoriteAlbumStore. A logged-in user triggers syncRemote
 * and sees the loading frame until onSyncDone or onSyncFailed passes the store's list to
 * setAlbumData. Otherwise the stored list is shown at once. The store listener is removed in
 * onDestroyView, and the host callback is captured in onAttach.
 */
package com.britenia.zanplayer.business.favoritepage;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.britenia.zanplayer.business.box.AlbumAdapter;
import com.britenia.zanplayer.business.column.ColumnItem;
import com.britenia.zanplayer.business.login.model.LoginHelper;
import com.britenia.zanplayer.business.mainpage.MainPageCallback;
import com.zms.android.R;

import app.favorites.FavoriteAlbumStore;
import com.britenia.zanplayer.main.MainActivity;
import com.britenia.zanplayer.utils.AppUtils;

import java.util.ArrayList;

public class FragmentFavoriteAlbums extends Fragment
{
    private ListView listView;
    private LinearLayout listContainer;
    private View emptyPanel;
    private TextView emptyText;
    private View loadingFrame;
    private Button editButton;
    private Button selectAllButton;
    private Button deleteButton;
    private Button songSearchButton;
    private Button albumSearchButton;
    private Button singerSearchButton;
    private Button boxSearchButton;
    private LinearLayout bottomBar;
    private AlbumAdapter favoriteAdapter;
    private boolean loggedIn;
    private FavoriteAlbumStore albumManager;
    private FavoriteAlbumStore.FavoriteListener albumListener;
    /**
     * Stays null unless the host context implements MainPageCallback, so every navigation click
     * checks it and does nothing without a host.
     */
    private MainPageCallback listener = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View arrCategoryView = inflater.inflate(R.layout.fragment_page_favorite_album, container, false);
        // The top padding equals the status bar height so content starts below it; it is applied
        // only when the layout contains ll_base.
        if (arrCategoryView.findViewById(R.id.ll_base) != null) {
            int arrOutRect = AppUtils.getStatusBarHeight(getActivity());
            arrCategoryView.findViewById(R.id.ll_base).setPadding(0, arrOutRect, 0, 0);
        }
        listContainer = (LinearLayout) arrCategoryView.findViewById(R.id.linearlayout_listviewcontainer);
        emptyPanel = arrCategoryView.findViewById(R.id.listview_emptypanel);
        emptyText = (TextView) arrCategoryView.findViewById(R.id.textview_emptypanel_text1);
        emptyText.setText("你还没有收藏过任何专辑");

        bottomBar = (LinearLayout) arrCategoryView.findViewById(R.id.relativelayout_bottom);
        loadingFrame = arrCategoryView.findViewById(R.id.loading_frame);

        songSearchButton = (Button) arrCategoryView.findViewById(R.id.song_search_result);
        albumSearchButton = (Button) arrCategoryView.findViewById(R.id.album_search_result);
        singerSearchButton = (Button) arrCategoryView.findViewById(R.id.singer_search_result);
        boxSearchButton = (Button) arrCategoryView.findViewById(R.id.box_search_result);
        // Marks the album tab as the current one, because this page lists albums.
        albumSearchButton.setSelected(true);
        // Each tab first leaves this page with goBack and then opens favorites at an index. Across
        // both favorite fragments, 0 is the album tab, 1 the song tab, 2 the singer tab and 3 the
        // box tab.
        songSearchButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View snTimedQueue)
            {
                if (listener != null)
                {
                    listener.goBack();
                    listener.openFavorites(1);
                }

            }
        });
        singerSearchButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View snTimedQueue)
            {
                if (listener != null)
                {
                    listener.goBack();
                    listener.openFavorites(2);
                }

            }
        });
        boxSearchButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View snTimedQueue)
            {
                if (listener != null)
                {
                    listener.goBack();
                    listener.openFavorites(3);
                }

            }
        });

        ImageButton btnBack = (ImageButton) arrCategoryView.findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View snTimedQueue)
            {
                if (listener != null)
                {
                    listener.goBack();
                }

            }
        });

        editButton = (Button) arrCategoryView.findViewById(R.id.btn_edit);
        editButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View snTimedQueue)
            {
                // Edit mode toggles only when the adapter has rows, so taps on an empty list are
                // ignored.
                if (favoriteAdapter == null || favoriteAdapter.getCount() <= 0)
                {
                    return;
                }
                setEditMode(!favoriteAdapter.isEditMode());
            }
        });

        TextView textview_title = (TextView) arrCategoryView.findViewById(R.id.textview_title);
        textview_title.setText("我的收藏");

        selectAllButton = (Button) arrCategoryView.findViewById(R.id.chk_select_all);
        selectAllButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View snTimedQueue)
            {
                // notifyDataSetChanged redraws the rows so their selection state matches after the
                // toggle.
                favoriteAdapter.toggleSelectAll();
                favoriteAdapter.notifyDataSetChanged();
            }
        });
        deleteButton = (Button) arrCategoryView.findViewById(R.id.chk_delete_select);
        deleteButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View snTimedQueue)
            {
                // Albums are removed immediately with the selected ids. Unlike the box page, no
                // confirmation dialog is shown.
                cancelFavoriteAlbums(favoriteAdapter.getSelectedAlbumIds());
            }
        });

        favoriteAdapter = new AlbumAdapter(getActivity());
        favoriteAdapter.setListener(new AlbumAdapter.AlbumListener()
        {
            @Override
            public void onItemClick(ColumnItem arrColItem)
            {
                if (listener != null)
                {
                    listener.openPage(MainActivity.TYPE_ALBUM, arrColItem);
                }
            }

            @Override
            public void onSelectionChanged()
            {
                // The labels follow the selection count. With n = 3 the delete button turns green
                // and reads "删除(3)", and the select-all text depends on isAllSelected. With n = 0
                // both labels and the delete color reset.
                int n = favoriteAdapter.getSelectedCount();
                if (n == 0)
                {
                    deleteButton.setTextColor(0xFF333333);
                    deleteButton.setText("删除");
                    selectAllButton.setText(R.string.text_select_all);
                } else
                {
                    deleteButton.setTextColor(getResources().getColor(R.color.main_green_color));

                    deleteButton.setText("删除(" + n + ")");

                    selectAllButton.setText(favoriteAdapter.isAllSelected() ? "取消全选" : "全选");
                }
            }

            @Override
            public void onDataChanged() {
                // An empty list first leaves edit mode, which clears the selection and hides the
                // bottom bar, and then hides the edit button so edit mode cannot be re-entered.
                if (favoriteAdapter.getCount() == 0)
                {
                    setEditMode(false);
                    emptyPanel.setVisibility(View.VISIBLE);
                    listContainer.setVisibility(View.GONE);
                    loadingFrame.setVisibility(View.GONE);
                    editButton.setVisibility(View.GONE);
                } else
                {
                    emptyPanel.setVisibility(View.GONE);
                    listContainer.setVisibility(View.VISIBLE);
                    loadingFrame.setVisibility(View.GONE);
                    editButton.setVisibility(View.VISIBLE);
                }
            }
        });

        listView = (ListView) arrCategoryView.findViewById(R.id.listview);
        listView.setAdapter(favoriteAdapter);

        // Login state is read once, when the view is created. A later login change does not switch
        // between syncing and the stored list until the view is rebuilt.
        loggedIn = LoginHelper.getInstance(getActivity()).hasBduss();
        albumManager = FavoriteAlbumStore.getInstance(getActivity());
        albumListener = new FavoriteAlbumStore.FavoriteListener()
        {
            @Override
            public void onSyncDone()
            {
                listContainer.setVisibility(View.VISIBLE);
                emptyPanel.setVisibility(View.GONE);
                loadingFrame.setVisibility(View.GONE);
                setAlbumData(albumManager.getAlbumList());
            }

            @Override
            public void onListChanged()
            {
                // Reloads the adapter from the store's current list whenever the store reports a
                // change.
                setAlbumData(albumManager.getAlbumList());
            }

            @Override
            public void onSyncFailed()
            {
                // Falls back to the stored list when the server sync does not complete.
                listContainer.setVisibility(View.VISIBLE);
                emptyPanel.setVisibility(View.GONE);
                loadingFrame.setVisibility(View.GONE);
                setAlbumData(albumManager.getAlbumList());
            }
        };
        // The listener is registered for the lifetime of this view and removed again in
        // onDestroyView.
        albumManager.addListener(albumListener);

        // Logged-in users load their favorites from the server first
        if (loggedIn)
        {
            // The result arrives through onSyncDone or onSyncFailed. The loading frame stays
            // visible until then.
            albumManager.syncRemote();
            listContainer.setVisibility(View.GONE);
            emptyPanel.setVisibility(View.GONE);
            loadingFrame.setVisibility(View.VISIBLE);
        } else
        {
            // Without login no sync runs, and the list the store already holds is shown directly
            // without the loading frame.
            setAlbumData(albumManager.getAlbumList());
        }

        return arrCategoryView;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        albumManager.removeListener(albumListener);
    }

    /**
     * Does nothing when the adapter is already in the requested mode. Leaving edit mode clears the
     * selection before switching the mode off, so re-entering starts with nothing selected.
     */
    public void setEditMode(boolean bIsEdit)
    {
        if (favoriteAdapter.isEditMode() == bIsEdit)
        {
            return;
        }
        if (bIsEdit)
        {
            favoriteAdapter.setEditMode(true);
            bottomBar.setVisibility(View.VISIBLE);
            editButton.setText("取消");
        } else
        {
            favoriteAdapter.clearSelection();
            favoriteAdapter.setEditMode(false);
            bottomBar.setVisibility(View.GONE);
            editButton.setText("多选");
        }

        favoriteAdapter.notifyDataSetChanged();
    }

    /**
     * Returns without touching the adapter for a null or empty list. For ids ["a", "b"] it builds
     * two minimal ColumnItems whose id and albumId are each the id, calls removeFavorite twice and
     * then removeSelected once.
     */
    public void cancelFavoriteAlbums(ArrayList<String> vecAlbumId)
    {
        if (vecAlbumId == null || vecAlbumId.size() <= 0)
        {
            return;
        }

        for (String sAlbumID : vecAlbumId)
        {
            ColumnItem arrColItem = new ColumnItem();
            arrColItem.id = arrColItem.albumId = sAlbumID;
            if (albumManager != null)
            {
                albumManager.removeFavorite(arrColItem, false);
            }
        }

        favoriteAdapter.removeSelected();
        // The label depends on whether the adapter is still in edit mode after the rows are
        // removed.
        editButton.setText(favoriteAdapter.isEditMode() ? "完成" : "多选");
    }

    /**
     * Calls made before the adapter exists are ignored. A null list is passed to setData
     * unchanged, so both branches make the same call.
     */
    public void setAlbumData(ArrayList<ColumnItem> arrData)
    {
        if (favoriteAdapter == null)
        {
            return;
        }
        if (arrData == null)
        {
            favoriteAdapter.setData(null);
        } else
        {
            favoriteAdapter.setData(arrData);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only a host that implements MainPageCallback becomes the listener.
        if (context instanceof MainPageCallback)
        {
            listener = (MainPageCallback) context;
        }
    }
}
