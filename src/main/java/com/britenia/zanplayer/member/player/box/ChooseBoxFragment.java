/*
 * Lets a logged-in user add the songs in songIds to one of their existing boxes or to a new box
 * with a typed name; both paths send a GET to /box/boxm built by UrlConfig. When the view is
 * created it wires the buttons and list, then requests /box/userbox. Network callbacks parse the
 * JSON and post to the fragment's Handler, which refills the box list or reports the add result
 * with a toast. A successful add posts a RefreshState event, hides the keyboard and goes back.
 * While attached to a MainPageCallback host it hides the host's sliding panel, and it collapses
 * the panel again on destroy.
 */
package com.britenia.zanplayer.member.player.box;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.britenia.zanplayer.api.model.RefreshState;
import com.britenia.zanplayer.base.BaseFragment;
import com.britenia.zanplayer.business.login.model.LoginHelper;
import com.britenia.zanplayer.business.mainpage.MainPageCallback;
import com.britenia.zanplayer.business.player.PlayerManager2;
import com.britenia.zanplayer.model.BaseModel;
import com.britenia.zanplayer.model.BoxListModel;
import com.britenia.zanplayer.widget.slidinguppanel.SlidingUpPanelLayout;
import com.zms.android.R;

import app.api.ApiConstants;
import app.config.UrlConfig;
import app.display.JsonUtils;
import com.britenia.zanplayer.utils.AppUtils;

import org.greenrobot.eventbus.EventBus;

import java.util.HashMap;

/**
 * 选择歌单并添加歌曲的界面
 */

public class ChooseBoxFragment extends BaseFragment {
    /**
     * Set from getContext in onCreateView, so it is null before the view is created.
     */
    private Context context;
    private EditText nameInput;
    private Button createConfirmButton, createToggleButton;
    private LinearLayout createBoxLayout;
    private View rootView;
    private ProgressDialog progressDialog;
    /**
     * Login state captured once in initViews and read only by the create toggle; the request
     * methods check login again on their own.
     */
    private boolean loggedIn;
    private boolean ready;

    private BoxListAdapter boxAdapter;
    private TextView emptyView;

    // 播放器管理
    private PlayerManager2 playerManager = null;

    /**
     * Assigned in the /box/userbox callback and read by the handler and by list clicks; null until
     * the first response parses.
     */
    private BoxListModel boxList = null;

    // 主界面回调和状态
    protected MainPageCallback mainPageHost = null;
    /**
     * Sent unchanged as the songIds query parameter; null or empty leaves the parameter out.
     */
    private String songIds = null;

    /**
     * 初始化各按钮，并设置对应的监听处理函数
     */
    private void initViews() {
        // 处理逻辑是，如果当前未登录，那么直接跳出提示去登录
        loggedIn = LoginHelper.getInstance(context).hasBduss();

        // 创建歌单按钮，处理了创建歌单时是否需要登陆的情况
        createToggleButton = (Button) rootView.findViewById(R.id.btn_add);
        // A logged-out user with a host is sent to login with a toast; otherwise the create form
        // toggles and the button label names the next action.
        createToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!loggedIn && mainPageHost != null) {
                    mainPageHost.openLogin();
                    Toast.makeText(context, "请先登录再保存歌单", Toast.LENGTH_SHORT).show();
                    return;
                }
                createBoxLayout.setVisibility(createBoxLayout.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);

                nameInput.requestFocus();
                if (createBoxLayout.getVisibility() == View.GONE)
                    createToggleButton.setText("新建歌单");
                else
                    createToggleButton.setText("取消新建");
            }
        });

        // 创建歌单逻辑
        createBoxLayout = (LinearLayout) rootView.findViewById(R.id.rl_createbox);
        createConfirmButton = (Button) rootView.findViewById(R.id.btn_create);
        nameInput = (EditText) rootView.findViewById(R.id.et_title);

        createConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = nameInput.getText().toString();
                // An empty name only returns focus to the input; no request is sent.
                if (TextUtils.isEmpty(name)) {
                    nameInput.requestFocus();
                    return;
                }

                // 创建歌单
                createBoxWithSongs(name);
            }
        });

        // 返回按钮
        ImageButton backButton = (ImageButton) rootView.findViewById(R.id.btn_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        boxAdapter = new BoxListAdapter(context);
        ListView listView = (ListView) rootView.findViewById(R.id.listview);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Ignores clicks before the list has loaded or past its end; the numeric box id is
                // turned into a string for the request.
                if (boxList == null || boxList.mItems == null || position >= boxList.mItems.size()) {
                    return;
                }
                addSongsToBox(boxList.mItems.get(position).boxId + "");
            }
        });
        listView.setAdapter(boxAdapter);
        // boxList is normally still null at this point, so this clears the adapter; rows arrive
        // when the boxListWhat message is handled.
        boxAdapter.replaceBoxes((boxList == null ? null : boxList.mItems));

        emptyView = (TextView) rootView.findViewById(R.id.textview_empty);
        listView.setEmptyView(emptyView);
    }

    /**
     * 添加歌曲到歌单
     *
     * @param boxId 需要添加的歌单id
     */
    private void addSongsToBox(String boxId) {
        // When not logged in, returns silently with no progress dialog or toast.
        if (!LoginHelper.getInstance(context).hasBduss()) {
            return;
        }

        HashMap<String, Object> params = new HashMap<String, Object>();
        // Only non-empty values become query parameters.
        if (!TextUtils.isEmpty(boxId))
            params.put("boxId", boxId);
        if (!TextUtils.isEmpty(songIds))
            params.put("songIds", songIds);

        // The progress dialog stays up until the handler receives a result code.
        showProgress("", "正在添加歌曲到歌单，请稍等");

        AsyncHttpGet request = new AsyncHttpGet(UrlConfig.buildUrl(context, "/box/boxm", params));
        AsyncHttpClient.getDefaultInstance().executeString(request, new AsyncHttpClient.StringCallback() {

            @Override
            public void onCompleted(Exception e, AsyncHttpResponse response, String result) {
                // Empty responses are dropped; a parsed model's error code is posted to the
                // handler as msg.obj, which moves result handling onto the handler's thread.
                if (result == null || result.length() == 0)
                    return;
                BaseModel model = (BaseModel) JsonUtils.fromJson(result, BaseModel.class);
                if (model != null) {
                    Message msg = new Message();
                    msg.obj = model.mErrorCode;
                    handler.sendMessage(msg);
                }
            }
        });
    }

    /**
     * Marks a box-list refresh message; add results leave what at its default of 0 and carry the
     * error code in obj instead.
     */
    private final int boxListWhat = 10002;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment,
     * normally the main thread, where toasts and view changes are allowed.
     */
    private final Handler handler = new Handler() {

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            // Any message with a non-null obj is treated as an add result; each branch hides the
            // progress dialog and shows a matching toast.
            if (msg.obj != null) {
                String errorCode = (String) msg.obj;

                if (ApiConstants.SUCCESS_CODE.equals(errorCode)) {// succed
                    hideProgress();
                    Toast.makeText(context, R.string.add_success, Toast.LENGTH_LONG).show();

                    // Broadcasts that box data changed so other subscribers can reload.
                    EventBus.getDefault().post(new RefreshState(true));

                    // 隐藏键盘，否则回退到列表时会有问题
                    InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(nameInput.getWindowToken(), 0);

                    // 回退到主界面
                    getActivity().onBackPressed();

                } else if (ApiConstants.ADD_EXIST.equals(errorCode)) {

                	hideProgress();                	
                    Toast.makeText(context, R.string.add_failed_exist, Toast.LENGTH_LONG).show();

                } else if (ApiConstants.ADD_FULL.equals(errorCode)) {
                	
                    hideProgress();
                    Toast.makeText(context, R.string.add_failed_full, Toast.LENGTH_LONG).show();
                    
                } else {                	
                    hideProgress();
                    Toast.makeText(context, R.string.add_failed, Toast.LENGTH_LONG).show();
                }

            } 
            // Checked separately from obj, because the list refresh is sent as an empty message.
            if (msg.what == boxListWhat) {
                if (boxAdapter != null)
                    boxAdapter.replaceBoxes((boxList == null ? null : boxList.mItems));
            }
        }
    };
    
    /**
     * 拉取当前用户的歌单列表
     */
    private void loadUserBoxes() {
        // Skips the request when not logged in, leaving the list empty.
        if (!LoginHelper.getInstance(context).hasBduss()) {
            return;
        }

        AsyncHttpGet request = new AsyncHttpGet(UrlConfig.buildUrl(context, "/box/userbox", null));
        AsyncHttpClient.getDefaultInstance().executeString(request, new AsyncHttpClient.StringCallback() {

            @Override
            public void onCompleted(Exception e, AsyncHttpResponse response, String result) {
                if (result == null || result.length() == 0)
                    return;
                // Parse failures are only logged, and no refresh message is sent.
                try {
                    boxList = (BoxListModel) JsonUtils.fromJson(result, BoxListModel.class);
                    handler.sendEmptyMessage(boxListWhat);

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * 创建歌单并添加歌曲到歌单
     *
     * @param name 需要创建的歌单名
     */
    private void createBoxWithSongs(String name) {
        if (!LoginHelper.getInstance(context).hasBduss()) {
            return;
        }

        HashMap<String, Object> params = new HashMap<String, Object>();
        // The name is URI-encoded before it goes into params; for example, "My List" becomes
        // "My%20List". songIds is passed as given.
        if (!TextUtils.isEmpty(name))
            params.put("name", Uri.encode(name));
        if (!TextUtils.isEmpty(songIds))
            params.put("songIds", songIds);

        showProgress("", "正在创建歌单并添加歌曲到歌单，请稍等");

        AsyncHttpGet request = new AsyncHttpGet(UrlConfig.buildUrl(context, "/box/boxm", params));
        AsyncHttpClient.getDefaultInstance().executeString(request, new AsyncHttpClient.StringCallback() {

            @Override
            public void onCompleted(Exception e, AsyncHttpResponse response, String result) {
                if (result == null || result.length() == 0)
                    return;
                BaseModel model = (BaseModel) JsonUtils.fromJson(result, BaseModel.class);
                if (model != null) {
                    Message msg = new Message();
                    msg.obj = model.mErrorCode;
                    handler.sendMessage(msg);
                }
            }
        });
    }

    private void showProgress(String title, String content) {

    	 // One ProgressDialog is reused for later requests; each call resets its title, message
    	 // and key listener before showing it.
    	 if (progressDialog == null)
         	progressDialog = new ProgressDialog(getActivity());
         
         progressDialog.setTitle(title);
         progressDialog.setMessage(content);
         progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
             @Override
             public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {

                 // Consuming back keeps the dialog from being cancelled while a request is
                 // pending.
                 if (keyCode == KeyEvent.KEYCODE_BACK) {
                     return true;
                 }
                 return false;
             }
         });
         progressDialog.setIndeterminate(true);
         progressDialog.show();
    }

    private void hideProgress() {

    	// Null-safe, since the dialog exists only after the first showProgress call.
    	if (progressDialog != null)
    		progressDialog.dismiss();
    }

    /**
     * Leaves songIds null, so requests from this instance omit that parameter.
     */
    public ChooseBoxFragment() {
        ready = true;
    }

    /**
     * 该方法生成Fragment使用，songId为传入进来的参数，便于下一步处理保存
     *
     * @param songIds 音乐的Id, 通过Id可以获取Song的信息
     */
    @SuppressLint("ValidFragment")
    public ChooseBoxFragment(String songIds) {
        super();
        ready = true;
        // The ids are stored for both addSongsToBox and createBoxWithSongs.
        this.songIds = songIds;
    }

    /**
     * 创建Fragment时初始化主视图，同时初始化按钮响应事件
     *
     * @param inflater 用于加载布局
     * @param container 传入的容器
     * @param savedInstanceState 保存的状态
     * @return 创建Fragment时对应的视图
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false, because the fragment framework adds the returned view
        // to the container.
        rootView = inflater.inflate(R.layout.dialog_choosebox_dialog, container, false);

        // 为状态栏留出顶部间距
        if (rootView.findViewById(R.id.ll_base) != null) {
            // Pads the top of ll_base by the status-bar height, only when that view exists in the
            // layout.
            rootView.findViewById(R.id.ll_base).setPadding(0, AppUtils.getStatusBarHeight(getActivity()), 0, 0);
        }
        // Must be set before initViews and loadUserBoxes, which use it for LoginHelper, the
        // adapter and the request URLs.
        context = getContext();

        // 初始化各按钮的点击监听函数
        initViews();

        // 发送Http获取歌单列表
        loadUserBoxes();

        TextView textview_title = (TextView) rootView.findViewById(R.id.textview_title);
        textview_title.setText("2. 选择已有歌单");
        return rootView;
    }

    /**
     * 恢复主界面的播放面板
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Returns the host's panel to its collapsed state, undoing the HIDDEN set in onAttach.
        if (mainPageHost != null) {
            mainPageHost.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * 当Attach时更新主界面显示和回调
     *
     * @param activity 当前界面
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // Only a host that implements MainPageCallback is kept; otherwise the login prompt and the
        // panel changes are skipped.
        if (activity instanceof MainPageCallback) {
            mainPageHost = (MainPageCallback) activity;
            if (mainPageHost != null) {
                mainPageHost.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
            }
        }
    }
}
