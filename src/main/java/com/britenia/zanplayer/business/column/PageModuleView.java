/*
 * Hosts a web page inside a vertical LinearLayout and lets that page drive native features. init
 * inflates an AdvancedWebView, sets up zoom, JavaScript and the user agent, registers JsBridge
 * under the script name external, and loads the given URL, remembering its host. Page script calls
 * JsBridge on a WebView thread, so each UI action is posted to handler: showing, hiding or
 * resizing this view, playing an item, opening embedded video, filter, search or detail pages
 * through MainPageCallback, downloads and update checks. GetMyData hands out login data only while
 * the host recorded by onPageStarted matches the host of the first URL.
 */
package com.britenia.zanplayer.business.column;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ZoomButtonsController;

import com.britenia.zanplayer.base.ZanplayerApplication;
import com.britenia.zanplayer.business.download.model.DownloadModel;
import com.britenia.zanplayer.business.download.storage.StoragePaths;
import com.britenia.zanplayer.business.login.model.LoginHelper;
import com.britenia.zanplayer.business.mainpage.MainPageCallback;
import com.britenia.zanplayer.business.player.PlayerManager2;
import com.britenia.zanplayer.business.search.VideoWebActivity;
import com.britenia.zanplayer.business.update.UpdateChecker;
import com.britenia.zanplayer.main.MainActivity;
import com.zms.android.R;

import im.delight.android.webview.AdvancedWebView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class PageModuleView extends LinearLayout implements AdvancedWebView.Listener {
	public static final String TAG = "PageModuleView";
	/**
	 * openHome compares the page's show type with these for types 1 to 3; types 4 to 6 are matched
	 * as literals.
	 */
	public static final int CODE_ZERO = 0;
	public static final int CODE_ONE = 1;
	public static final int CODE_TWO = 2;
	public static final int CODE_THREE = 3;
	private Context context = null;
	private LayoutInflater inflater = null;
	private AdvancedWebView webView;
    private MainPageCallback columnCallback;
	/**
	 * Created with the view, so posted Runnables run on the thread that constructed it, which
	 * moves bridge calls off the WebView's script thread.
	 */
	private Handler handler = new Handler();
	/**
	 * Host of the URL passed to init; stays null when init gets no URL, which makes isTrustedPage
	 * false for every page.
	 */
	private String trustedHost = null;
	/**
	 * Written by onPageStarted and read from the script thread in isTrustedPage, hence volatile.
	 */
	private volatile String currentHost = null;
    /**
     * Read in GetMyData; when null, GetMyData returns an empty string.
     */
    LoginHelper loginHelper = LoginHelper.getInstance((Activity)context);

    public PageModuleView(Context context) {
        super(context);
    }
    
    /**
     * Must be called once after construction. The view stays GONE until page script calls show().
     */
    public void init(Context context, MainPageCallback callback, String strUrl) {
    	setVisibility(GONE);
    	setOrientation(VERTICAL);
    	// Only a MainActivity is kept; the following lines cast and use this.context, so callers
    	// pass a MainActivity.
    	if(context instanceof MainActivity) this.context = (Activity)context;
    	columnCallback = callback;
    	inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	webView = (AdvancedWebView)inflater.inflate(R.layout.view_module_page, null);
		addView(webView);
		//webview基本参数设置
		webView.setListener((Activity)this.context, this);
		WebSettings webSettings = webView.getSettings();
        webSettings.setSupportZoom(true);  
        webSettings.setBuiltInZoomControls(true);  
        webSettings.setUseWideViewPort(true); 
        // Build.VERSION.SDK is the API level as a string, e.g. "11". From level 11 the on-screen
        // zoom buttons are hidden through setDisplayZoomControls by reflection; older levels swap
        // in a hidden ZoomButtonsController instead. Pinch zoom stays enabled either way.
        if(Integer.parseInt(android.os.Build.VERSION.SDK) >= 11) {
        	webSettings.setJavaScriptEnabled(true);
        	callSettingsMethod(webView.getSettings(), new Object[]{false});    
        }
        else {
        	webSettings.setJavaScriptEnabled(true);
        	setZoomControlGone(webView); 
        }
        // Appends a marker to the default user agent, e.g. agent X becomes "X; zanplayer=1", so
        // served pages see that they run inside the app.
        webSettings.setUserAgentString(webSettings.getUserAgentString()+"; zanplayer=1");  //设置UA
        // Page script reaches the @JavascriptInterface methods of JsBridge as the global object
        // external.
        webView.addJavascriptInterface(new JsBridge(), "external");
        if(strUrl != null && strUrl.length() > 0){
        	// The first loaded host becomes the only host GetMyData will serve; later navigations
        	// do not change it.
        	trustedHost = hostOf(strUrl);
        	webView.loadUrl(strUrl);
        }
    }
    
    /**
     * Methods called from page script. They run on a WebView background thread, so anything
     * touching views or app components is wrapped in handler.post, and each catches exceptions so
     * a script call does not throw back into the page.
     */
    public class JsBridge{
    	@JavascriptInterface
    	public String GetMyData(){
    		try{
	    		String strMyData = "";
	    		// Login data is returned only when a login token is present and the page now
	    		// loading has the same host as the first URL; otherwise the script gets an empty
	    		// string.
	    		if(loginHelper!=null && loginHelper.hasBduss() && isTrustedPage()){
    	    		JSONObject json = new JSONObject();
    	    		try {
    					json.put("LoginToken", loginHelper.getEncryptedBduss());
    					json.put("Bduss", loginHelper.getBdussOrPlaceholder());
    					json.put("Uin", loginHelper.getUid());
    				} catch (JSONException e) {
    					e.printStackTrace();
    				}
    	    		strMyData = json.toString();
	    		}
	    		return strMyData;
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    		// Reached only when building the JSON threw something other than JSONException.
    		return "";
    	}
    	
    	@JavascriptInterface
    	public void show(){
    		try{
	    		// Visibility changes must happen on the UI thread, so they are posted rather than
	    		// made here.
	    		handler.post(new Runnable() {
	    			public void run() {
	    				setVisibility(VISIBLE);
	    			}
	    		});
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    	
    	@JavascriptInterface
    	public void hide(){
    		try{
	    		handler.post(new Runnable() {
	    			public void run() {
	    				setVisibility(GONE);
	    			}
	    		});
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    	
    	@JavascriptInterface
    	public void play(String strId, String strPicUrl){
    		try {
    			final String id = strId;
    			final String picUrl = strPicUrl;
    			handler.post(new Runnable() {
	    			public void run() {
	    				// Acts only once init received a callback; queues the item with its
	    				// picture URL, then plays it by the same id.
	    				if(columnCallback!=null){
	    					PlayerManager2 playerController = PlayerManager2.getInstance((Activity)context);
	    					playerController.addTask(id, picUrl, "", null);
	    					playerController.playById(id);
	    				}
	    			}
	    		});
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    	}
	    }
    	
    	@JavascriptInterface
    	public void openEmbedUrl(String strEmbedUrl, String strTitle, String strSubTitle){
    		try {
    			final String embedUrl = strEmbedUrl;
    			final String title = strTitle;
    			final String subTitle = strSubTitle;
    			handler.post(new Runnable() {
	    			public void run() {
	    				// A null or empty embed URL is dropped without opening anything.
	    				if(embedUrl!=null && !embedUrl.isEmpty()){
	    					VideoWebActivity.start((Activity)context, embedUrl, title, subTitle);
	    				}
	    			}
	    		});
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    	}
    	}
    	
    	@JavascriptInterface
    	public void openFilter(int showType, String strUrl){
    		try {
	    		final int iShowType = showType;
	    		final String strUrlAddr = strUrl;
	    		handler.post(new Runnable() {
	    			public void run() {
	    				if(columnCallback!=null){
	    					columnCallback.openFilter(iShowType, strUrlAddr);
	    				}
	    			}
	    		});
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    	
    	@JavascriptInterface
    	public void openHome(int showType, String strUrl, String strTitle, String strSubTitle){
    		try {
	    		final int iShowType = showType;
	    		final String strUrlAddr = strUrl;
	    		final String strShowTitle = strTitle;
	    		final String strShowSubTitle = strSubTitle;
	    		handler.post(new Runnable() {
	    			public void run() {
	    				if(columnCallback != null){
	    					// Builds an item holding only the fields for the page type, e.g.
	    					// openHome(2, "123", "Song", null) sets songId "123" and songName
	    					// "Song"; null arguments leave a field at its default. Type 6 stores
	    					// the subtitle as imageUrl. Unknown types pass an empty item, still
	    					// with their type.
	    					ColumnItem showNode = new ColumnItem();
	    					switch (iShowType) {
	    					case CODE_ONE:
	    						if(strUrlAddr != null) showNode.albumId = strUrlAddr;
	    						if(strShowTitle != null) showNode.albumTitle = strShowTitle;
	    						break;
	    					case CODE_TWO:
	    						if(strUrlAddr != null) showNode.songId = strUrlAddr;
	    						if(strShowTitle != null) showNode.songName = strShowTitle;
	    						break;
	    					case CODE_THREE:
	    						if(strUrlAddr != null) showNode.artistId = strUrlAddr;
	    						if(strShowTitle != null) showNode.artistName = strShowTitle;
	    						break;
	    					case 4:
	    						if(strUrlAddr != null) showNode.boxId = strUrlAddr;
	    						if(strShowTitle != null) showNode.boxName = strShowTitle;
	    						break;
	    					case 5:
	    						if(strUrlAddr != null) showNode.sheetId = strUrlAddr;
	    						if(strShowTitle != null) showNode.sheetName = strShowTitle;
	    						break;
	    					case 6:
	    						if(strUrlAddr != null) showNode.videoId = strUrlAddr;
	    						if(strShowTitle != null) showNode.videoTitle = strShowTitle;
	    						if(strShowSubTitle != null) showNode.imageUrl = strShowSubTitle;
								break;
							default:
								break;
	    					}
		    				columnCallback.openPage(iShowType, showNode);
	    				}
	    			}
	    		});
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    	
    	@JavascriptInterface
    	public void search(int type, String strUrl){
    		try {
	    		final int iShowType = type;
	    		final String strUrlAddr = strUrl;
	    		handler.post(new Runnable() {
	    			public void run() {
	    				if(columnCallback!=null){
	    					columnCallback.openSearch(iShowType, strUrlAddr);
	    				}
	    			}
	    		});
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    	
    	@JavascriptInterface
    	public void download(String strName, String strUrl){
    		try {
	    		final String strFileName = strName;
	    		final String strDownloadUrl = strUrl;
	    		handler.post(new Runnable() {
	    			public void run() {
	    				// The third argument is the download directory plus name, an underscore
	    				// and the URL, e.g. name a.mp3 and URL u give <dir>a.mp3_u. Unlike the
	    				// other actions this runs whether or not a callback was given.
	    				DownloadModel.getInstance(ZanplayerApplication.getInstance()).createTask(null, strFileName, StoragePaths.getDownloadDir() + strFileName + "_" + strDownloadUrl, "", "", 0L);
	    			}
	    		});
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    	
    	@JavascriptInterface
        public void titleChange(String strTitle) {
    	}
    	
    	@JavascriptInterface
        public void sizeChange(int height) {
    		try {
                // The height goes straight into layout params, so it is taken as pixels;
                // setContentHeight ignores zero or negative values.
                final int pxValue = height;
                handler.post(new Runnable() {
                	public void run() {
                		setContentHeight(pxValue);
                    }
                });
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    	
    	@JavascriptInterface
    	public void checkUpgrade(){
    		try {
	    		 handler.post(new Runnable() {
	    			public void run() {
	    				// check(false) runs on the handler's thread with this view's activity.
	    				new UpdateChecker((Activity)context).check(false);
	    			}
	    		});
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    	
    	@JavascriptInterface
    	public void toastMessage(String msg){
    		Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    	}
    }
    
	/**
	 * Of the Listener callbacks only onPageStarted keeps state; the others do nothing.
	 */
	@Override
	public void onPageFinished(String url) {
	}

	@Override
	public void onExternalPageRequest(String url) {
	}

	@Override
	public void onDownloadRequested(String url, String userAgent, String contentDisposition,
			String mimetype, long contentLength) {
	}

	@Override
	public void onPageStarted(String url, Bitmap favicon) {
		// Updated for every page load, so once navigation moves to another host GetMyData stops
		// returning login data.
		currentHost = hostOf(url);
	}

	private static String hostOf(String url) {
		// Null for a null URL, and Uri.getHost is null for URLs without an authority such as
		// about:blank; a null host never matches.
		return url == null ? null : Uri.parse(url).getHost();
	}

	private boolean isTrustedPage() {
		String host = currentHost;
		// Case-insensitive match: trusted host a.b accepts a page on A.B but not one on x.a.b.
		return trustedHost != null && trustedHost.equalsIgnoreCase(host);
	}

	@Override
	public void onPageError(int errorCode, String description, String failingUrl) {
	}
	
	// 通过反射调用setDisplayZoomControls
	public void callSettingsMethod(WebSettings v, Object[] args) {
		// Scans the public methods of the runtime WebSettings class and invokes the first one
		// named setDisplayZoomControls with false, then stops. If no such method exists nothing
		// happens; failures are only printed.
		Class clz = v.getClass();
		try {
			Class[] argsClass = new Class[args.length];
			for (int i = 0, j = args.length; i < j; i++) {
				argsClass[i] = args[i].getClass();
			}

			Method[] methodList = clz.getMethods();

			for (int i = 0; i < methodList.length; i++) {
				Method method = methodList[i];
				if (method.getName().equals("setDisplayZoomControls")) {
					try {
						method.invoke(v, new Object[] { false });
					} catch (Exception e) {
						e.printStackTrace();
					}
					return;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setContentHeight(int iHeight) {
		try {
			// Zero or negative heights are ignored.
			if (iHeight > 0 && webView != null) {
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) webView.getLayoutParams();
				if (params != null) {
					params.height = iHeight;
					webView.setLayoutParams(params);
				}

				// This view takes the same height as the web view, so the page's reported content
				// height sizes the whole module.
				LinearLayout.LayoutParams selfParams = (LinearLayout.LayoutParams) getLayoutParams();
				if (selfParams != null) {
					selfParams.height = params.height;
					setLayoutParams(selfParams);
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 通过反射取消缩放按钮
	public void setZoomControlGone(View view) {
		// Replaces WebView's private mZoomButtonsController with a new controller whose zoom
		// controls are GONE, so the buttons never appear. If the field does not exist the
		// exception is printed and the WebView is left unchanged.
		Field f;
		try {
			f = WebView.class.getDeclaredField("mZoomButtonsController");
			f.setAccessible(true);

			ZoomButtonsController zbc = new ZoomButtonsController(view);
			zbc.getZoomControls().setVisibility(GONE);
			try {
				f.set(view, zbc);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}

		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Layout inflation constructors; init must still be called before use.
	 */
	public PageModuleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public PageModuleView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
