/*
 * Builds the filter bar for one column page: a search button, two preset filter buttons and an
 * all-filters button, all acting through a MainPageCallback. The constructors inflate nothing;
 * loadModule inflates the layout into this view, wires the buttons, and then fills the preset
 * queries and labels by column show type. Search opens a search whose kind depends on the show
 * type, the preset buttons pass their stored query to openFilter, and the all button passes an
 * empty query. loadModuleWithUrl ignores its URL and does the same as loadModule.
 */
package com.britenia.zanplayer.business.column;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.britenia.zanplayer.business.mainpage.MainPageCallback;
import com.britenia.zanplayer.business.search.FragmentSearch;
import com.britenia.zanplayer.main.MainActivity;
import com.zms.android.R;

public class ColumnFilterView extends FrameLayout implements ColumnModuleLoader {
    public static final String TAG = "ColumnTemplateView";
    public static final int FILTER_TYPE_NONE = 0;
    public static final int FILTER_TYPE_GENRE = 1;
    public static final int FILTER_TYPE_LANGUAGE = 2;
    public static final int FILTER_TYPE_AREA = 3;
    public static final int FILTER_TYPE_EXTRA = 4;

    private Context activity = null;
    private MainPageCallback callback = null;
    private View searchButton = null;
    private Button hotFilter1Button = null;
    private Button hotFilter2Button = null;
    private Button allFilterButton = null;
    private String hotFilter1Query = "";
    private String hotFilter2Query = "";
    
    /**
     * Chooses the search kind and the preset queries, and is passed as the first argument of every
     * openFilter call.
     */
    private int columnShowType = 0;
    
    public ColumnFilterView(Context context) {
        super(context);
    }

    public ColumnFilterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ColumnFilterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void loadModule(Context activity, MainPageCallback callback, int columnId, final int aColumnShowType) {
        // Kept in a field because the click handlers read it when tapped, not when they are
        // created.
        columnShowType = aColumnShowType;
        this.callback = callback;
        // The context is kept only when it is a MainActivity; otherwise the field stays null.
        if (activity instanceof MainActivity) {
            this.activity = (MainActivity) activity;
        }
        LayoutInflater thisInflater = LayoutInflater.from(activity);
        thisInflater.inflate(R.layout.view_column_filter, this);
        searchButton = findViewById(R.id.button_search);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no callback set, taps on any of the buttons do nothing.
                if (ColumnFilterView.this.callback != null) {
                    // Show type 1 (album) searches albums, type 3 (singer) searches singers, and every
                    // other type searches songs.
                    switch (columnShowType) {
                    case 1:
                        ColumnFilterView.this.callback.openSearch(FragmentSearch.TYPE_ALBUM, "");
                        break;
                    case 3:
                        ColumnFilterView.this.callback.openSearch(FragmentSearch.TYPE_SINGER, "");
                        break;
                    default:
                        ColumnFilterView.this.callback.openSearch(FragmentSearch.TYPE_SONG, "");
                        break;
                    }
                }
            }
        });
        hotFilter1Button = (Button) findViewById(R.id.button_hotfilter1);
        hotFilter1Button.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (ColumnFilterView.this.callback != null) {
                    // Reads hotFilter1Query at tap time, so the value set by the switch below is
                    // the one sent.
                    ColumnFilterView.this.callback.openFilter(columnShowType, hotFilter1Query);
                }
            }
        });
        hotFilter2Button = (Button) findViewById(R.id.button_hotfilter2);
        hotFilter2Button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ColumnFilterView.this.callback != null) {
                    ColumnFilterView.this.callback.openFilter(columnShowType, hotFilter2Query);
                }
            }
        });
        allFilterButton = (Button) findViewById(R.id.button_allfilter);
        allFilterButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ColumnFilterView.this.callback != null) {
                    // Same call as the preset buttons, but with an empty query string.
                    ColumnFilterView.this.callback.openFilter(columnShowType, "");
                }
            }
        });
        
        // Runs after the listeners are set, which works because they read the query fields on each
        // tap; e.g. for show type 3 the first preset button sends openFilter(3,
        // "sort=0&area=101&gender=0&initial=0&type=0").
        switch (columnShowType) {
        case 6:
            hotFilter1Query = "sort=0&type=1703";
            hotFilter1Button.setText("MV");
            hotFilter2Query = "sort=0&type=1701";
            hotFilter2Button.setText("投影");
            break;
        case 3:
            hotFilter1Query = "sort=0&area=101&gender=0&initial=0&type=0";
            hotFilter1Button.setText("内地");
            hotFilter2Query = "sort=0&area=102&gender=0&initial=0&type=0";
            hotFilter2Button.setText("港台");
            break;
        case 2:
            hotFilter1Query = "sort=0&genre=0&initial=0&type=0&tempo=0&lang=301";
            hotFilter1Button.setText("国语");
            hotFilter2Query = "sort=1&genre=0&initial=0&type=0&tempo=0&lang=0";
            hotFilter2Button.setText("人气");
            break;
        case 1:
            hotFilter1Query = "type=0&lang=0&genre=402&initial=0&sort=0";
            hotFilter1Button.setText("古典");
            hotFilter2Query = "type=0&lang=0&genre=404&initial=0&sort=0";
            hotFilter2Button.setText("流行");
            break;
        case 0:
            // Show type 0 leaves only the search button visible.
            hotFilter1Button.setVisibility(View.GONE);
            hotFilter2Button.setVisibility(View.GONE);
            allFilterButton.setVisibility(View.GONE);
            break;
        // Other show types keep the layout's labels and empty queries, so both preset buttons then
        // send the same empty query as the all button.
        default:
            break;
        }
    }
    
    @Override
    public void loadModuleWithUrl(Context context, MainPageCallback callback, final int columnId, final int columnShowType,
            String columnUrl) {
        // The columnUrl is not used; loading is identical to loadModule.
        loadModule(context, callback, columnId, columnShowType);
    }

    @Override
    public void release() {

    }

}
