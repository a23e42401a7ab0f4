/*
 * One grid cell showing a single ColumnItem. setup picks a layout by display type, looks up every
 * subview id (ids absent from that layout stay null, which is why bind checks them), and makes a
 * click open the bound item through MainPageCallback under kindPos. bind must follow setup; it
 * fills text, images and visibility according to the type chosen there.
 */
package com.britenia.zanplayer.business.column;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.britenia.zanplayer.business.mainpage.MainPageCallback;
import com.britenia.zanplayer.business.search.VideoWebActivity;
import com.britenia.zanplayer.main.MainActivity;
import com.britenia.zanplayer.view.TXImageView;
import com.zms.android.R;

import app.config.UrlConfig;

public class ShowTemplateView extends RelativeLayout {
	public static final String TAG = "ShowsModuleView";

	/**
	 * Display types chosen in setup; each selects a layout and the item fields bind reads.
	 */
	public static final int TYPE_ZERO = 0;
	public static final int TYPE_ONE = 1;
	public static final int TYPE_TWO = 2;
	public static final int TYPE_THREE = 3;
	public static final int TYPE_FOUR = 4;
	public static final int TYPE_FIVE = 5;
	public static final int TYPE_SIX = 6;
	
	private ColumnItem showNode;
	private Context context = null;
    private MainPageCallback columnCallback = null;
	private TXImageView image;
	private TextView title;
	private TextView boxHits;
	private TextView videoHits;
	private TextView duration;
	

	private TextView threeTitle;
	private TextView subtitle;
	private Button playButton;
	/**
	 * Set in setup and used by bind to pick which fields to show.
	 */
	private int showType;

	public ShowTemplateView(Context context) {
		super(context);
	}

	public void setup(Context context, MainPageCallback callback, int type, final int kindPos) {
		showType = type;
		columnCallback = callback;
		// Only a MainActivity is stored; the song play button passes this context to
		// VideoWebActivity.start.
		if(context instanceof MainActivity) this.context = (MainActivity)context;
		// add specific view
		if (type == TYPE_ONE) {
			LayoutInflater.from(context).inflate(
					R.layout.view_show_template_album, this);
		} else if (type == TYPE_TWO) {
			LayoutInflater.from(context).inflate(
					R.layout.view_show_template_singer, this);
		} else if (type == TYPE_THREE) {
			LayoutInflater.from(context).inflate(
					R.layout.view_show_template_song, this);
		} else if (type == TYPE_FOUR) {
			LayoutInflater.from(context).inflate(
					R.layout.view_show_template_song, this);
		} else if (type == TYPE_SIX) {
			LayoutInflater.from(context).inflate(
					R.layout.view_show_template_box, this);
		} else if (type == TYPE_FIVE) {
			LayoutInflater.from(context).inflate(
					R.layout.view_show_template_video, this);
		}

		// prepare all views
		image = (TXImageView) findViewById(R.id.image);
		title = (TextView) findViewById(R.id.title);
		
		boxHits = (TextView) findViewById(R.id.box_hits);
		videoHits = (TextView) findViewById(R.id.video_hits);
		duration = (TextView) findViewById(R.id.duration);
		
		subtitle = (TextView) findViewById(R.id.subtitle);
		threeTitle = (TextView) findViewById(R.id.threetitle);
		playButton = (Button) findViewById(R.id.button_mv);
		// The listener reads showNode at click time, so it opens whatever the latest bind set, and
		// reports kindPos rather than the display type.
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (columnCallback != null) {
					columnCallback.openPage(kindPos, showNode);
				}
			}
		});
	}

	public void bind(ColumnItem item) {
		// Stored even when null; a click then passes null to openPage.
		showNode = item;
		if (item != null) {
			// Loads the default placeholder first; the singer and video types load again below
			// with their own placeholder.
			if(image!=null) image.loadImageWithOptions(item.imageUrl, ImageView.ScaleType.CENTER_CROP, R.drawable.pic_bkd_default, true);
			if (showType == TYPE_ONE) {
				if(title != null) title.setText(item.albumTitle);
				if(subtitle != null){
					if(item.artistName!=null && item.artistName.length()>0){
						subtitle.setText(item.artistName);
						subtitle.setVisibility(VISIBLE);
					}
					else{
						subtitle.setVisibility(GONE);
					}
				}
			}
			else if(showType == TYPE_TWO){
				if(image!=null) image.loadImageWithOptions(item.imageUrl, ImageView.ScaleType.CENTER_CROP, R.drawable.pic_round_bkd_default, true);
				if(title != null) title.setText(item.artistName);
				if(subtitle != null) subtitle.setVisibility(GONE);
			}
			else if(showType == TYPE_SIX){
				 // Box type: title gets the box name and box_hits the hit count.
				 if(title != null) {
					 title.setText(item.boxName);
					 boxHits.setText(item.boxHits);
				 }
			}
			else if (showType == TYPE_THREE){
				if(title != null) title.setText(item.songName);
				if(playButton != null){
					// The play button shows only when the song has a video id.
					playButton.setVisibility(TextUtils.isEmpty(item.videoId) ? View.GONE : View.VISIBLE);
					playButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
	    					if(item.videoId!=null && !item.videoId.isEmpty()){
		    					// Builds the video page address from UrlConfig.WWW_HOST and the
		    					// id, e.g. id 42 gives path /video/42.html on that host; with no
		    					// id the button hides itself instead.
		    					String url = String.format("https://" + UrlConfig.WWW_HOST + "/video/%s.html", item.videoId);
		    					VideoWebActivity.start(context, url, item.songName, "");
	    					}
	    					else{
	    						playButton.setVisibility(View.GONE);
	    					}
						}
					});
				}
				
				if(subtitle != null){
					if(item.albumTitle!=null && item.albumTitle.length()>0){
						subtitle.setText(item.albumTitle);
						subtitle.setVisibility(VISIBLE);
					}
					else{
						subtitle.setVisibility(GONE);
					}
				}
				
				if(threeTitle != null){
					if(item.artistName != null && item.artistName.length()>0){
						// Shown after the song name as a suffix, e.g. artist X gives " - X".
						threeTitle.setText(" - " + item.artistName);
						threeTitle.setVisibility(VISIBLE);
					}
					else{
						threeTitle.setVisibility(GONE);
					}
				}
			}
			else if(showType == TYPE_FOUR){
				// Sheet type shows only the title; subtitle and third line are hidden.
				if(title != null) title.setText(item.sheetName);
				if(subtitle != null) subtitle.setVisibility(GONE);
				if(threeTitle != null) threeTitle.setVisibility(GONE);
			}
			else if(showType==TYPE_FIVE){
				if(image!=null) image.loadImageWithOptions(item.imageUrl, ImageView.ScaleType.CENTER_CROP, R.drawable.bg_empty_video, true);
				if(title != null){
					 title.setText(item.videoTitle);
					 videoHits.setText(item.videoHits);
					 duration.setText(item.videoDuration);
				}
				if(subtitle != null){
					if(item.artistName!=null && item.artistName.length()>0){
						subtitle.setText(item.artistName);
						subtitle.setVisibility(VISIBLE);
					}
					else{
						subtitle.setVisibility(GONE);
					}
				}
			}
		}
	}

	public ShowTemplateView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ShowTemplateView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
