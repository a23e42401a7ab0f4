/*
 * Wraps a lyric display in a frame with two font-size buttons at the bottom corners and feeds it
 * lyric text. Text set directly or downloaded from a URL goes through setLyric. setLyric parses it
 * with LrcParser, hands the rows to the display and forwards row clicks to the listener given to
 * setLrcViewListener. A download stores its text in lyricText and applies it through a Handler
 * post. readLyricFile only returns file text, which the caller can pass to setLyric. Each
 * constructor calls init, which creates lrcView before any other method can use it.
 */
package com.britenia.zanplayer.widget.lrcview;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.britenia.zanplayer.utils.ScreenUtils;
import com.britenia.zanplayer.widget.lrcview.LyricView.OnRowClickListener;
import com.zms.android.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.List;

public class ZanLrcView extends FrameLayout {
	public static final String TAG = "ZanLrcView";

	public static final String LYRIC_DIR = "zanplayer/lyric/";
	
	private Context context = null;

	private LrcView lrcView;
	
	public OnRowClickListener lrcViewListener;

	private String lyricText;

	public ZanLrcView(Context context) {
		super(context);
		init(context);
	}

	private void onIncreaseFontClick(View view) {
		lrcView.increaseFontSize();
	}

	/**
	 * Returns null unless external storage is mounted. Otherwise it returns the zanplayer/lyric/
	 * folder under the storage root, creating it when absent.
	 */
	public static final File getLyricsDir() {
		String sdcardRoot = null;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			sdcardRoot = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
		} else {
			return null;
		}
		File lyricsDir = null;
		lyricsDir = new File(sdcardRoot + "/" + LYRIC_DIR);
		// 判断缓存文件夹是否存在
		if (!lyricsDir.exists()) {
			lyricsDir.mkdirs();
		}
		return lyricsDir;
	}

	private void onDecreaseFontClick(View view) {
		lrcView.reduceFontSize();
	}

	public void loadLyricFromUrl(String strLyricUrl) {
		// A null or empty URL does nothing.
		if (strLyricUrl == null || strLyricUrl.isEmpty()) {
			return;
		}

		AsyncHttpClient.getDefaultInstance().executeString(new AsyncHttpGet(strLyricUrl),
				new AsyncHttpClient.StringCallback() {
					@Override
					public void onCompleted(Exception e,
							AsyncHttpResponse response,
							String result) {
						// On failure the error is printed and the shown lyric stays as it was.
						if (e != null) {
							e.printStackTrace();
							return;
						}

						// The text goes through the field, so refreshTask applies whatever
						// lyricText holds when it runs.
						lyricText = result;
						handler.post(refreshTask);
					}
				});
	}

	/**
	 * Created during construction, so it posts to the looper of the thread that builds the view.
	 */
	private Handler handler = new Handler();
	// Applies the downloaded lyric on the UI thread
	private Runnable refreshTask = new Runnable(){
		@Override
		public void run() {

			setLyric(lyricText);
		}
	};
	

	public void init(Context context) {
		this.context = context;
		
		// Added first so the two buttons added after it are drawn over it.
		lrcView = new LrcView(this.context, null);
		addView(lrcView);
		
		// 20 dp converted to pixels, used as horizontal padding on both buttons.
		int paddingHorizontal = ScreenUtils.dipToPxFloat(context, 20);
		ImageView buttonIncreaseFont = new ImageView(this.context);
		buttonIncreaseFont.setAlpha(0.8f);
		buttonIncreaseFont.setPadding(paddingHorizontal, 0, paddingHorizontal, 0);
		buttonIncreaseFont.setImageResource(R.drawable.action_lyric_plus_font);
		FrameLayout.LayoutParams rp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		rp.gravity = Gravity.RIGHT | Gravity.BOTTOM;
		addView(buttonIncreaseFont, rp);

		ImageView buttonDecreaseFont = new ImageView(this.context);
		buttonDecreaseFont.setAlpha(0.8f);
		buttonDecreaseFont.setPadding(paddingHorizontal, 0, paddingHorizontal, 0);
		buttonDecreaseFont.setImageResource(R.drawable.action_lyric_reduce_font);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.LEFT | Gravity.BOTTOM;
		addView(buttonDecreaseFont, lp);

		buttonIncreaseFont.setOnClickListener(view -> onIncreaseFontClick(view));
		buttonDecreaseFont.setOnClickListener(view -> onDecreaseFontClick(view));
	}
	
	public String getLyric(){
		// Gives an empty string when there is no display.
		if(lrcView!=null)
			return lrcView.getContentLyrics();
		return "";
	}

	public void setLyric(String lrc) {
		lyricText = lrc;
		
		LyricParser parser = new LrcParser();

		// Parse may return null for empty text or on any parse error, and that null is passed to
		// setLrc unchanged.
		List<LrcRow> lyrics = parser.parse(lyricText);
		lrcView.setLrc(lyrics);

		// Each call installs a new listener that forwards through notifyRowClicked. This lets a
		// listener set later with setLrcViewListener still receive clicks.
		lrcView.setListener(new OnRowClickListener(){
				@Override
				public void onRowClick(int time, LrcRow row) {

					notifyRowClicked(time, row);
				}
		});
	}

	/**
	 * Reads the file as UTF-8, drops blank lines and ends every kept line with CRLF. For example,
	 * "a", "", "b" gives "a\r\nb\r\n". Any error gives an empty string.
	 */
	public String readLyricFile(String strLyricFile){
		try {
			String encoding = "utf-8";
			// 考虑到编码格式
			InputStreamReader read = new InputStreamReader(new FileInputStream(
					strLyricFile), encoding);
			BufferedReader bufferedReader = new BufferedReader(read);
			String lineTxt = null;
			String strLyric = "";
			while ((lineTxt = bufferedReader.readLine()) != null) {
				if (lineTxt.trim().equals("")) {
					continue;
				}
				// Repeated string concatenation, so time grows with file size times line count.
				strLyric += (lineTxt + "\r\n");
			}
			return strLyric;
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
	
	public void seekTo(long time){
		lrcView.seekTo(time);
	}
	
	public void setLrcViewListener(OnRowClickListener l) {  
        lrcViewListener = l;  
    } 
	
	/**
	 * Clicks are dropped while no listener is set.
	 */
	private void notifyRowClicked(int time, LrcRow row) {  
        if (lrcViewListener != null) {  
        	lrcViewListener.onRowClick(time, row);  
        } 
    }
	   
	public ZanLrcView(Context context, AttributeSet attrs) {
		super(context, attrs);

		init(context);
	}

	public ZanLrcView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init(context);
	}
}
