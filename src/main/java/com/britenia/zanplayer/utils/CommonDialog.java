/*
 * Shows a fixed-size, centered alert dialog with a title, a body and either one button or two. The
 * constructors that take singleButtonText set singleText, which selects the single-button row. The
 * two-button constructors leave singleText null, so the two-button row is shown instead. All texts
 * must be given at construction, because onCreate inflates the layout and initViews copies them
 * into the views only then. Each button click asks the callback, if one is set, whether to close
 * the dialog. The back key is swallowed unless dismissOnBack is true.
 */
package com.britenia.zanplayer.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zms.android.R;

public class CommonDialog extends AlertDialog {
	/**
	 * onButtonClick receives the dialog and one of the BUTTON_ constants, and its return value
	 * decides whether the dialog is dismissed.
	 */
	public interface ButtonCallback {
		int BUTTON_POSITIVE = 0;
		int BUTTON_NEGATIVE = 1;
		int BUTTON_SINGLE = 2;

		boolean onButtonClick(Dialog dialog, int whichButton);
	}

	private LinearLayout singleButtonLayout;
	private LinearLayout twoButtonLayout;
	private TextView singleButton;
	private TextView titleView;
	private TextView bodyView;
	private TextView positiveButton;
	private TextView negativeButton;
	private Context context;
	private String titleText;
	private String bodyText;
	private String singleText;
	private String positiveText;
	private String negativeText;
	private ButtonCallback callback;
	/**
	 * False by default, so onKeyUp consumes the back key and the dialog stays open.
	 */
	private boolean dismissOnBack = false;
	/**
	 * Converted to pixels in onCreate with the screen density. For example, at density 2.0 the
	 * window is 600 by 300 px.
	 */
	private static final int DIALOG_WIDTH_DP = 300;
	private static final int DIALOG_HEIGHT_DP = 150;

	public CommonDialog(Context context, String title, String body,
			String singleButtonText) {
		super(context);
		this.context = context;
		this.singleText = singleButtonText;
		this.titleText = title;
		this.bodyText = body;
		setCanceledOnTouchOutside(false);
		// The owner Activity is set only for Activity contexts.
		if (context instanceof Activity) {
			setOwnerActivity((Activity) context);
		}

	}

	/**
	 * Chains to the single-button constructor and then overrides the back-key behavior.
	 */
	public CommonDialog(Context context, String title, String body,
			String singleButtonText,boolean dismissOnBack) {
		this(context,title,body,singleButtonText);
		this.dismissOnBack = dismissOnBack;
	}

	/**
	 * singleText stays null here, which is what makes initViews show the two-button row.
	 */
	public CommonDialog(Context context, String title, String body,
			String positiveButtonText, String negativeButtonText) {
		super(context);
		this.context = context;
		this.titleText = title;
		this.bodyText = body;
		this.positiveText = positiveButtonText;
		this.negativeText = negativeButtonText;
		setCanceledOnTouchOutside(false);
		if (context instanceof Activity) {
			setOwnerActivity((Activity) context);
		}
	}
	
	public CommonDialog(Context context, String title, String body,
			String commonButtonText, String negativeButtonText,boolean dismissOnBack) {
		this(context,title,body,commonButtonText,negativeButtonText);
		this.dismissOnBack = dismissOnBack;
	}

	/**
	 * Must run after setContentView, because it looks up views in the inflated layout. The layout
	 * row is chosen only by whether singleText is null. The title is hidden when it is null or
	 * empty.
	 */
	private void initViews() {
		titleView = (TextView) findViewById(R.id.title);
		bodyView = (TextView) findViewById(R.id.body);
		singleButton = (TextView) findViewById(R.id.single_button);
		positiveButton = (TextView) findViewById(R.id.positive_button);
		negativeButton = (TextView) findViewById(R.id.negative_button);
		singleButtonLayout = (LinearLayout) findViewById(R.id.single_button_layout);
		twoButtonLayout = (LinearLayout) findViewById(R.id.two_button_layout);
		if (null == singleText) {
			singleButtonLayout.setVisibility(View.GONE);
			twoButtonLayout.setVisibility(View.VISIBLE);
		} else {
			twoButtonLayout.setVisibility(View.GONE);
			singleButtonLayout.setVisibility(View.VISIBLE);
		}

		if (null != singleButton) {
			singleButton.setText(singleText);
			singleButton.setOnClickListener(clickListener);
		}

		if (TextUtils.isEmpty(titleText)) {
			titleView.setVisibility(View.GONE);
		} else {
			if (null != titleView) {
				titleView.setVisibility(View.VISIBLE);
				titleView.setText(titleText);
			}

		}

		if (null != bodyView) {
			bodyView.setText(bodyText);
		}

		if (null != positiveButton) {
			positiveButton.setText(positiveText);
			positiveButton.setOnClickListener(clickListener);
		}

		if (null != negativeButton) {
			negativeButton.setText(negativeText);
			negativeButton.setOnClickListener(clickListener);
		}
	}

	public void setCallback(ButtonCallback callBack) {
		this.callback = callBack;
	}

	/**
	 * dismiss starts as true, so with no callback any button closes the dialog. A callback that
	 * returns false keeps it open.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			boolean dismiss = true;
			switch (v.getId()) {
			case R.id.positive_button:
				if (null != callback) {
					dismiss = callback
							.onButtonClick(
									CommonDialog.this,
									com.britenia.zanplayer.utils.CommonDialog.ButtonCallback.BUTTON_POSITIVE);
				}
				break;
			case R.id.negative_button:
				if (null != callback) {
					dismiss = callback
							.onButtonClick(
									CommonDialog.this,
									com.britenia.zanplayer.utils.CommonDialog.ButtonCallback.BUTTON_NEGATIVE);
				}
				break;
			case R.id.single_button:
				if (null != callback) {
					dismiss = callback
							.onButtonClick(
									CommonDialog.this,
									com.britenia.zanplayer.utils.CommonDialog.ButtonCallback.BUTTON_SINGLE);
				}
				break;
			default:
				break;
			}

			// Checked so that a callback which already closed the dialog does not trigger a second
			// dismiss.
			if (dismiss && isShowing()) {
				dismiss();
			}
		}
	};

	public void setDismissWhenBackPressed(boolean isDismissWhenBackPressed) {
		this.dismissOnBack = isDismissWhenBackPressed;
	}

	@Override
	public void dismiss() {
		// Closes only while the dialog is showing.
		if (isShowing()) {
			super.dismiss();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(com.zms.android.R.layout.dialog_commondialog);

		// 固定大小并居中显示
		Window dialogWindow = getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();

		// The density comes from the context passed to the constructor.
		float density = context.getResources().getDisplayMetrics().density;
		lp.width = (int) (density * DIALOG_WIDTH_DP);

		lp.height = (int) (density * DIALOG_HEIGHT_DP);
		lp.gravity = Gravity.CENTER;
		dialogWindow.setAttributes(lp);
		initViews();


	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if(!dismissOnBack && keyCode == KeyEvent.KEYCODE_BACK){
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

}
