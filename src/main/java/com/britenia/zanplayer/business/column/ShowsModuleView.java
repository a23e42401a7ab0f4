/*
 * Builds a grid of ShowTemplateView cells and fills them with items. buildGrid must run first: it
 * inflates one row layout per row, adds column cells of equal width to each, and keeps every cell
 * in templateViews in row-major order. setShows then binds items to cells in that order and hides
 * the cells left over.
 */
package com.britenia.zanplayer.business.column;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.britenia.zanplayer.business.mainpage.MainPageCallback;
import com.britenia.zanplayer.main.MainActivity;
import com.zms.android.R;

import app.display.AppBootstrap;
import app.common.core.ui.DisplayConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShowsModuleView extends LinearLayout {
	public static final String TAG = "ShowsModuleView";

	public static final int COLUMN_ZERO = 0;
	public static final int COLUMN_ONE = 1;
	public static final int COLUMN_TWO = 2;
	public static final int COLUMN_THREE = 3;
	private List<ColumnItem> showNodes;
	private Context context = null;
	private LayoutInflater inflater = null;
	/**
	 * Cells in the order buildGrid created them, row by row; setShows fills them in this order.
	 */
	private ArrayList<ShowTemplateView> templateViews = new ArrayList<ShowTemplateView>();
	
	public ShowsModuleView(Context context) {
		super(context);
	}

	public void buildGrid(Context context, MainPageCallback callback, int type, int row, int column){
		setOrientation(LinearLayout.VERTICAL);
		if(context instanceof MainActivity) this.context = (MainActivity)context;
		inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Screen width minus the gaps between cells, split evenly; column must be at least 1. E.g.
		// width 1080, spacing 20 and 3 columns give (1080 - 40) / 3 = 346.
		int maxWidth = (AppBootstrap.screenWidth - DisplayConstants.ITEM_SPACING * (column-1)) / column;
		for(int i = 0; i < row; i++){
			LinearLayout realRowView = (LinearLayout)inflater.inflate(R.layout.view_module_shows_row, null);
			addView(realRowView);			
			for(int j = 0; j < column; j++){
				ShowTemplateView templateView = new ShowTemplateView(this.context);
				// Maps the module type to a display type: 1 album, 2 song, 3 singer, 5 sheet, 4
				// box, 6 video, and passes the module type as kindPos so clicks report it. Other
				// types add the cell without calling setup.
				if(type == COLUMN_ONE){
					templateView.setup(this.context, callback, ShowTemplateView.TYPE_ONE, type);
				}
				else if(type == COLUMN_TWO){
					templateView.setup(this.context, callback, ShowTemplateView.TYPE_THREE, type);
				}
				else if(type == COLUMN_THREE){
					templateView.setup(this.context, callback, ShowTemplateView.TYPE_TWO, type);
				}
				else if(type == 5){
					templateView.setup(this.context, callback, ShowTemplateView.TYPE_FOUR, type);
				}
				else if(type == 4){
					templateView.setup(this.context, callback, ShowTemplateView.TYPE_SIX, type);
				}
				else if(type == 6){
					templateView.setup(this.context, callback, ShowTemplateView.TYPE_FIVE, type);
				}
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				 params.weight = 1.0f;
                 // Half a gap on each inner side: the first cell has only a right margin, the last
                 // only a left one, middle cells both, so a row's margins total spacing * (column
                 // - 1), matching the width calculation. A single column takes the first branch.
                 if (j == 0) {  
                     params.leftMargin = 0;  
                     params.rightMargin = DisplayConstants.ITEM_SPACING / 2;  
                 }   
                 else if (j == column - 1) {  
                     params.leftMargin = DisplayConstants.ITEM_SPACING / 2;  
                     params.rightMargin = 0;  
                 }  
                 else { 
                	 int margin = DisplayConstants.ITEM_SPACING / 2;
                	 params.leftMargin = margin;
                	 params.rightMargin = margin;
                 }  
                 params.width = maxWidth;
                 realRowView.addView(templateView, params);
                 templateViews.add(templateView);
			}
		}
	}
	
	public void setShows(ArrayList<ColumnItem> arrShows, boolean bChangeDate) {
		// Null or empty input returns at once and leaves the cells showing earlier items.
		if (arrShows == null || arrShows.isEmpty()) {
			return;
		}
		
		// Copied so shuffling never reorders the caller's list.
		showNodes = new ArrayList<ColumnItem>(arrShows);
		
		// Shuffles only when asked and when there are more items than cells, e.g. 10 items for 6
		// cells shows a random 6; otherwise order is kept.
		if (bChangeDate && showNodes.size() > 0 && showNodes.size() > templateViews.size()) {
			Collections.shuffle(showNodes); // 打乱顺序
		}
		
		int index = 0;
		for (ShowTemplateView view : templateViews) {
			if(index < showNodes.size()){
				view.setVisibility(View.VISIBLE);
				view.bind(showNodes.get(index));
				index++;
			} else {
				// INVISIBLE rather than GONE keeps the empty cell's width, so the remaining cells
				// stay aligned.
				view.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * The possibly shuffled copy from the last non-empty setShows, or null before one.
	 */
	List<ColumnItem> getListShowNodes(){
		return showNodes;
	}

	public ShowsModuleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ShowsModuleView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
