/*
 * Shows the user's favorite singers in a list page with tabs to the other favorite categories, a
 * back button, and a multi-select mode for deleting entries. onCreateView wires everything
 * together: it builds a SingerAdapter for the ListView and registers a listener with the shared
 * FavoriteSingerManager, whose load and change events push singer lists into the adapter through
 * showSingers. The adapter's own callbacks then drive what is on screen: onDataChanged swaps
 * between the list and the empty panel, and onSelectionChanged updates the footer labels. Edit
 * mode changes go through setEditMode, and onDestroyView removes the listener that onCreateView
 * added.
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

import com.britenia.zanplayer.business.box.SingerAdapter;
import com.britenia.zanplayer.business.column.ColumnItem;
import com.britenia.zanplayer.business.login.model.LoginHelper;
import com.britenia.zanplayer.business.mainpage.MainPageCallback;
import com.zms.android.R;

import com.britenia.zanplayer.main.MainActivity;
import com.britenia.zanplayer.utils.AppUtils;
import app.favorites.FavoriteSingerManager;

import java.util.ArrayList;

public class FragmentFavoriteSinger extends Fragment {

    /**
     * In every state this class sets, exactly one of the list container, the empty panel and the
     * loading frame is visible. The bottom bar is shown only while in edit mode.
     */
    private LinearLayout listContainer;
    private View emptyPanel;
    private TextView emptyText;
    private LinearLayout bottomBar;
    private View loadingFrame;

    private ListView listView;
    private SingerAdapter singerAdapter;
    /**
     * Shared instance from getInstance. The listener is added to it in onCreateView and removed in
     * onDestroyView.
     */
    private FavoriteSingerManager singerLoader;
    private FavoriteSingerManager.SingerListener singerListener;

    private Button editButton;
    private Button selectAllButton;
    private Button deleteButton;

    private Button songSearchButton;
    private Button albumSearchButton;
    private Button singerSearchButton;
    private Button boxSearchButton;

    /**
     * Set in onAttach only when the host activity implements MainPageCallback. While it is null,
     * every navigation click does nothing.
     */
    private MainPageCallback mainPageCallback = null;

    /**
     * Removes each listed singer from the manager's favorites, then drops the adapter's selected
     * rows. A null or empty list does nothing. Each ColumnItem passed to removeFavorite has only
     * its id filled in. If singerLoader is null, the manager is skipped but the rows are still
     * removed. Call this only after onCreateView, because singerAdapter and editButton are created
     * there.
     */
    public void deleteSelectedSingers(ArrayList<String> vecAuthorId) {
        if (vecAuthorId != null && vecAuthorId.size() > 0) {
            // remove from favorites
            for (String authorId : vecAuthorId) {
                ColumnItem singer = new ColumnItem();
                singer.id = authorId;
                if (singerLoader != null) {
                    singerLoader.removeFavorite(singer, false);
                }
            }
            // remove from list
            singerAdapter.removeSelectedItems();
            editButton.setText(singerAdapter.isEditMode() ? "完成" : "多选");
        }
    }

    /**
     * Calls that arrive before onCreateView has built the adapter are ignored. A null list is
     * passed to the adapter as null.
     */
    public void showSingers(ArrayList<ColumnItem> arrData) {
        if (singerAdapter == null) {
            return;
        }
        if (arrData == null) {
            singerAdapter.setData(null);
        } else {
            singerAdapter.setData(arrData);
        }
    }

    public FragmentFavoriteSinger() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_page_favorite_album, container, false);

        // Adds top padding equal to the status bar height so the header sits below the bar. This
        // is skipped when the layout has no ll_base view.
        if (view.findViewById(R.id.ll_base) != null) {
            view.findViewById(R.id.ll_base).setPadding(0, AppUtils.getStatusBarHeight(getActivity()), 0, 0);
        }

        listContainer = (LinearLayout) view.findViewById(R.id.linearlayout_listviewcontainer);
        emptyPanel = view.findViewById(R.id.listview_emptypanel);
        emptyText = (TextView) view.findViewById(R.id.textview_emptypanel_text1);
        emptyText.setText("你还没有关注过任何歌手");
        bottomBar = (LinearLayout) view.findViewById(R.id.relativelayout_bottom);
        loadingFrame = view.findViewById(R.id.loading_frame);

        // header search buttons
        songSearchButton = (Button) view.findViewById(R.id.song_search_result);
        albumSearchButton = (Button) view.findViewById(R.id.album_search_result);
        singerSearchButton = (Button) view.findViewById(R.id.singer_search_result);
        boxSearchButton = (Button) view.findViewById(R.id.box_search_result);
        // The singer tab is the current page, so it is marked selected and gets no click listener.
        // Tapping it does nothing.
        singerSearchButton.setSelected(true);

        // Tab indices passed to openFavorites are 1 for songs, 0 for albums and 3 for boxes.
        songSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each header button goes back before switching tabs. All of them do nothing when
                // the host does not implement MainPageCallback.
                if (mainPageCallback != null) {
                    mainPageCallback.goBack();
                    mainPageCallback.openFavorites(1);
                }
            }
        });
        albumSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mainPageCallback != null) {
                    mainPageCallback.goBack();
                    mainPageCallback.openFavorites(0);
                }
            }
        });
        boxSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mainPageCallback != null) {
                    mainPageCallback.goBack();
                    mainPageCallback.openFavorites(3);
                }
            }
        });

        // back button
        ImageButton backButton = (ImageButton) view.findViewById(R.id.btn_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mainPageCallback != null) {
                    mainPageCallback.goBack();
                }
            }
        });

        editButton = (Button) view.findViewById(R.id.btn_edit);
        // Taps are ignored while the list is empty, so edit mode can only start when there is at
        // least one row.
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (singerAdapter != null && singerAdapter.getCount() > 0) {
                    setEditMode(!singerAdapter.isEditMode());
                }
            }
        });

        TextView titleText = (TextView) view.findViewById(R.id.textview_title);
        titleText.setText("我的收藏");

        // footer buttons
        selectAllButton = (Button) view.findViewById(R.id.chk_select_all);
        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After toggling, the list is redrawn so each row's check state matches the
                // adapter.
                singerAdapter.toggleSelectAll();
                singerAdapter.notifyDataSetChanged();
            }
        });
        deleteButton = (Button) view.findViewById(R.id.chk_delete_select);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteSelectedSingers(singerAdapter.getSelectedIds());
            }
        });

        singerAdapter = new SingerAdapter(getActivity());
        singerAdapter.setListener(new SingerAdapter.SingerListener() {
            @Override
            public void onItemClick(ColumnItem singer) {
                if (mainPageCallback != null) {
                    mainPageCallback.openPage(MainActivity.TYPE_SINGER, singer);
                }
            }

            @Override
            public void onSelectionChanged() {
                // With nothing selected, the delete button is grey (0xFF333333) and shows its
                // plain label. Otherwise it turns green and shows the count; for example, 3
                // selected gives 删除(3). The select-all label then reflects isAllSelected.
                int selectedCount = singerAdapter.getSelectedCount();
                if (selectedCount == 0) {
                    deleteButton.setTextColor(0xFF333333);
                    deleteButton.setText("删除");
                    selectAllButton.setText(R.string.text_select_all);
                } else {
                    deleteButton.setTextColor(getResources().getColor(R.color.main_green_color));
                    deleteButton.setText("删除(" + selectedCount + ")");
                    selectAllButton.setText(singerAdapter.isAllSelected() ? "取消全选" : "全选");
                }
            }

            @Override
            public void onDataChanged() {
                // An empty list forces edit mode off, which clears the selection and hides the
                // bottom bar. It also hides the edit button, so edit mode cannot restart until
                // rows return.
                if (singerAdapter.getCount() == 0) {
                    setEditMode(false);
                    emptyPanel.setVisibility(View.VISIBLE);
                    listContainer.setVisibility(View.GONE);
                    loadingFrame.setVisibility(View.GONE);
                    editButton.setVisibility(View.GONE);
                } else {
                    emptyPanel.setVisibility(View.GONE);
                    listContainer.setVisibility(View.VISIBLE);
                    loadingFrame.setVisibility(View.GONE);
                    editButton.setVisibility(View.VISIBLE);
                }
            }
        });

        listView = (ListView) view.findViewById(R.id.listview);
        listView.setAdapter(singerAdapter);

        singerLoader = FavoriteSingerManager.getInstance(getActivity());
        // onLoaded ends the loading state and shows getSingers. onChanged refreshes from
        // getCachedSingers without changing which panel is visible.
        singerListener = new FavoriteSingerManager.SingerListener() {
            @Override
            public void onInitialized() {
            }

            @Override
            public void onLoaded() {
                listContainer.setVisibility(View.VISIBLE);
                emptyPanel.setVisibility(View.GONE);
                loadingFrame.setVisibility(View.GONE);
                showSingers(singerLoader.getSingers());
            }

            @Override
            public void onChanged() {
                showSingers(singerLoader.getCachedSingers());
            }
        };
        // The listener is registered before the load below starts, so a completed load is not
        // missed.
        singerLoader.addListener(singerListener);

        // When hasBduss is true, the favorites are loaded and only the loading frame stays visible
        // until onLoaded runs. Otherwise the manager's current list is shown at once.
        if (LoginHelper.getInstance(getActivity()).hasBduss()) {
            singerLoader.loadFavorites();
            listContainer.setVisibility(View.GONE);
            emptyPanel.setVisibility(View.GONE);
            loadingFrame.setVisibility(View.VISIBLE);
        } else {
            showSingers(singerLoader.getSingers());
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with addListener in onCreateView, so later manager events do not reach the views
        // of a destroyed view hierarchy.
        singerLoader.removeListener(singerListener);
    }

    /**
     * A request for the mode the adapter is already in returns at once, so repeated false calls
     * from onDataChanged do not clear the selection again. Leaving edit mode clears the selection
     * before switching the mode off, so no picks carry into the next session. In both cases the
     * list is redrawn at the end.
     */
    public void setEditMode(boolean bIsEdit) {
        if (singerAdapter.isEditMode() == bIsEdit) {
            return;
        }
        if (bIsEdit) {
            singerAdapter.setEditMode(true);
            //show bottom control
            bottomBar.setVisibility(View.VISIBLE);
            editButton.setText("取消");
        } else {
            singerAdapter.clearSelection();
            singerAdapter.setEditMode(false);
            bottomBar.setVisibility(View.GONE);
            editButton.setText("多选");
        }

        singerAdapter.notifyDataSetChanged();
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        if (activity instanceof MainPageCallback) {
            mainPageCallback = (MainPageCallback) activity;
        }
    }
}
