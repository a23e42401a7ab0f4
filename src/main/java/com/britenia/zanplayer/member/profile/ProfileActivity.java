/*
 * Builds the profile screen in onCreate, then loads the profile on every onResume through
 * UserProfileLoader, whose result fills the views and is kept in userInfo. The nickname goes out
 * through the shared LoginHelper, and its reply arrives at nicknameListener, which posts
 * ReloadState on success. That event comes back to onReloadEvent here and loads the profile once
 * more. The listener and the EventBus registration made in onCreate are both undone in onDestroy.
 */
package com.britenia.zanplayer.member.profile;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.britenia.zanplayer.api.model.ReloadState;
import com.britenia.zanplayer.base.ZanplayerApplication;
import com.britenia.zanplayer.business.column.ColumnItem;
import com.britenia.zanplayer.business.login.model.LoginErrorCodes;
import com.britenia.zanplayer.business.login.model.LoginHelper;
import com.britenia.zanplayer.business.login.model.LoginListener;
import com.britenia.zanplayer.business.remote.UserProfileLoader;
import com.britenia.zanplayer.main.BaseActivity;
import com.britenia.zanplayer.utils.AppUtils2;
import com.britenia.zanplayer.utils.ToastUtils;
import com.britenia.zanplayer.view.TXImageView;
import com.zms.android.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * 个人资料页面: the signed-in user's avatar and name, the bound phone, email and WeChat, the
 * nickname change, and the ways to the change screens. A changed profile is announced with
 * ReloadState, on which the drawer, the Mine tab and this page load the profile again.
 */
public class ProfileActivity extends BaseActivity implements View.OnClickListener {

	private TXImageView avatarImage;
	private TextView userNameText;
	private EditText nicknameEdit;
	private Button nicknameButton;
	private TextView phoneText;
	private TextView emailText;
	private TextView wechatText;
	private LoginHelper loginHelper;
	private UserProfileLoader profileLoader = null;
	/**
	 * The last profile shown; it is null until a load succeeds, and the WeChat row does nothing
	 * before then.
	 */
	private ColumnItem userInfo;

	/**
	 * Event 9 ends the nickname update that LoginHelper.updateNickName started; code 200 is its
	 * success.
	 */
	private final LoginListener nicknameListener = new LoginListener() {
		@Override
		public void onEvent(int event, int errorNo, Object eventExtra) {
			// Other events reaching this listener are ignored.
			if (event == 9) {
				if (errorNo == LoginErrorCodes.ACTIVATE_SUCCESS) {
					Toast.makeText(context, R.string.change_success, Toast.LENGTH_LONG).show();
					// The field is emptied only on success, so a refused name stays for another
					// try.
					nicknameEdit.setText("");
					EventBus.getDefault().post(new ReloadState(true));
				} else {
					// Any other code is turned into its message by LoginErrorCodes.
					ToastUtils.show(context, LoginErrorCodes.getActivateErrorString(errorNo));
				}
			}
		}
	};

	private void bindViews() {
		avatarImage = (TXImageView) findViewById(R.id.iv_avatar);
		userNameText = (TextView) findViewById(R.id.tv_username);
		nicknameEdit = (EditText) findViewById(R.id.et_nickname);
		nicknameButton = (Button) findViewById(R.id.btn_nickname);
		phoneText = (TextView) findViewById(R.id.tv_phone);
		emailText = (TextView) findViewById(R.id.tv_email);
		wechatText = (TextView) findViewById(R.id.tv_wechat);

		// The four rows and the button all go to onClick, which tells them apart by id.
		nicknameButton.setOnClickListener(this);
		findViewById(R.id.rl_phone).setOnClickListener(this);
		findViewById(R.id.rl_email).setOnClickListener(this);
		findViewById(R.id.rl_wechat).setOnClickListener(this);
		findViewById(R.id.rl_password).setOnClickListener(this);
	}

	private void showProfile(ColumnItem user) {
		userInfo = user;
		if (!TextUtils.isEmpty(user.avatarUrl)) {
			// The time parameter makes the url differ on every load, so a new avatar at the same
			// address is asked for again.
			avatarImage.loadImage(user.avatarUrl + "?t=" + System.currentTimeMillis(), R.drawable.profile_avatar);
		}
		if (AppUtils2.isValidMobile(user.phone)) {
			// Shows the first three and the last four digits, e.g. "12345678901" becomes
			// "123****8901".
			phoneText.setText(user.phone.substring(0, 3) + "****" + user.phone.substring(7, 11));
		} else {
			phoneText.setText("未绑定");
		}
		emailText.setText(TextUtils.isEmpty(user.email) ? "未绑定" : user.email);
		wechatText.setText(user.wechatBound ? "已绑定" : "未绑定");
	}

	private void submitNickname() {
		String nickname = nicknameEdit.getText().toString().trim();
		// Trimming first means a name of only spaces is refused too.
		if (nickname.isEmpty()) {
			ToastUtils.show(this, R.string.nickname_not_be_empty, Toast.LENGTH_LONG);
			nicknameEdit.requestFocus();
			return;
		}
		// 4 means no network: no request was sent.
		if (loginHelper.updateNickName(this, nickname) == 4) {
			ToastUtils.show(this, "网络未能成功连接,在线功能无法使用");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_nickname:
				submitNickname();
				break;
			case R.id.rl_phone:
				startActivity(new Intent(this, ChangePhoneActivity.class));
				break;
			case R.id.rl_email:
				startActivity(new Intent(this, ChangeEmailActivity.class));
				break;
			case R.id.rl_password:
				startActivity(new Intent(this, ChangePasswordActivity.class));
				break;
			case R.id.rl_wechat:
				// WeChat is offered for binding only once the profile says it is not bound; the
				// answer comes back through WXEntryActivity.
				if (userInfo != null && !userInfo.wechatBound) {
					ZanplayerApplication.getInstance().requestWxLogin();
				}
				break;
		}
	}

	@Subscribe
	public void onReloadEvent(ReloadState reloadState) {
		if (reloadState.isRefresh()) {
			// This also runs after this page's own nickname change, through the event that
			// nicknameListener posts.
			profileLoader.loadProfile(this);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate, which BaseActivity allows; bindViews and
		// setTitleText below need it in place.
		setContentView(R.layout.activity_profile);
		super.onCreate(savedInstanceState);
		setTitleText("个人资料");
		bindViews();
		profileLoader = new UserProfileLoader();
		profileLoader.setListener(new UserProfileLoader.UserProfileListener() {
			@Override
			public void onProfileLoaded(ColumnItem user) {
				// null when no load has succeeded yet
				if (user != null) {
					showProfile(user);
				}
			}
		});
		loginHelper = LoginHelper.getInstance(this);
		// Paired with removeListener in onDestroy, so a closed page receives no replies.
		loginHelper.addListener(nicknameListener);
		userNameText.setText(loginHelper.getUname());
		// Registered last, once profileLoader exists, since onReloadEvent uses it.
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Loaded on every return, so what a change screen saved shows here.
		profileLoader.loadProfile(this);
	}

	@Override
	protected void onDestroy() {
		loginHelper.removeListener(nicknameListener);
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}
}
