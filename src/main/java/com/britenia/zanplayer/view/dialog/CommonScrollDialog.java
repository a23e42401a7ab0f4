/*
 * Shows a modal alert with an optional title, a body text and either one button or a pair of
 * buttons, chosen by whether a single-button label was passed to the constructor. Constructors
 * only store texts and flags; onCreate inflates the layout, binds the views through initViews and
 * then sizes the window from the measured body. All button clicks go through one shared listener,
 * which asks the DialogButtonListener whether to close and otherwise dismisses. Outside touches
 * never close it, and the back key is swallowed unless dismissal on back is turned on.
 */
package com.britenia.zanplayer.view.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.britenia.zanplayer.utils.AppUtils2;
import com.zms.android.R;

/**
 * 可滚动的对话框，支持单按钮或两个按钮
 * **/
public class CommonScrollDialog extends AlertDialog {
    private LinearLayout singleButtonLayout;// 单个按钮风格
    private LinearLayout twoButtonLayout;// 两个按钮风格

    private TextView titleView;
    private TextView bodyView;
    private TextView singleButton;
    private TextView positiveButton;
    private TextView negativeButton;

    
    private String title;
    private String body;
    private String singleText;
    private String positiveText;
    private String negativeText;

    private static final int ANIM_DURATION_SHORT = 150;
    private static final int ANIM_DURATION_LONG = 300;

    private DialogButtonListener callBack;

    private Context context;

    /**
     * False by default, so the back key is swallowed in onKeyUp; only the two constructors taking
     * a flag or setDismissOnBackPressed change it.
     */
    private boolean dismissOnBackPressed = false;

    /**
     * Shared by all three buttons. The dialog closes after a click unless a registered callback
     * returns false; with no callback, or for any other view id, it always closes.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            boolean isNeedCallDismiss = true;
            switch (v.getId()) {
            case R.id.single_button:// 单个按钮
                if (callBack != null) {
                    isNeedCallDismiss = callBack.onButtonClick(
                            CommonScrollDialog.this, DialogButtonListener.BUTTON_SINGLE);
                }
                break;
            case R.id.positive_button:// 确定按钮
                if (callBack != null) {
                    isNeedCallDismiss = callBack.onButtonClick(
                            CommonScrollDialog.this, DialogButtonListener.BUTTON_POSITIVE);
                }
                break;

            case R.id.negative_button:// 取消按钮
                if (callBack != null) {
                    isNeedCallDismiss = callBack.onButtonClick(
                            CommonScrollDialog.this, DialogButtonListener.BUTTON_NEGATIVE);
                }
                break;
            default:

                break;
            }

            // The isShowing check avoids dismissing a second time if the callback has already
            // closed the dialog itself.
            if (isNeedCallDismiss
                    && CommonScrollDialog.this.isShowing()) {
                CommonScrollDialog.this.dismiss();
            }
        }
    };

    /**
     * Single-button form: a non-null single label later selects the one-button layout in
     * initViews.
     */
    public CommonScrollDialog(Context context, String title, String body, String single, boolean isDismissOnBackPressed) {
        this(context, title, body, single);
        dismissOnBackPressed = isDismissOnBackPressed;
    }

    public CommonScrollDialog(Context context, String title, String body, String positive, String negative,
            boolean isDismissOnBackPressed) {
        this(context, title, body, positive, negative);
        dismissOnBackPressed = isDismissOnBackPressed;
    }

    /**
     * Outside touches never cancel the dialog, and the owner activity is recorded only when the
     * context is an Activity.
     */
    public CommonScrollDialog(Context context, String title, String body, String single) {
        super(context);
        this.context = context;
        singleText = single;
        this.title = title;
        this.body = body;
        this.setCanceledOnTouchOutside(false);
        if (context instanceof Activity) {
            this.setOwnerActivity((Activity) context);
        }
    }

    /**
     * Two-button form: singleText stays null, which makes initViews show the positive and negative
     * buttons.
     */
    public CommonScrollDialog(Context context, String title, String body, String positive, String negative) {
        super(context);
        this.context = context;
        this.title = title;
        this.body = body;
        positiveText = positive;
        negativeText = negative;
        this.setCanceledOnTouchOutside(false);
        if (context instanceof Activity) {
            this.setOwnerActivity((Activity) context);
        }
    }

    private void initViews() {
        titleView = (TextView) findViewById(R.id.title);
        bodyView = (TextView) findViewById(R.id.body);
        singleButton = (TextView) findViewById(R.id.single_button);
        positiveButton = (TextView) findViewById(R.id.positive_button);
        negativeButton = (TextView) findViewById(R.id.negative_button);

        singleButtonLayout = (LinearLayout) findViewById(R.id.single_button_layout);
        twoButtonLayout = (LinearLayout) findViewById(R.id.two_button_layout);

        // The layout choice rests only on singleText being null, not on the positive or negative
        // texts.
        if (singleText == null) { // 确定取消2个按钮风格
            singleButtonLayout.setVisibility(View.GONE);
            twoButtonLayout.setVisibility(View.VISIBLE);
        } else { // 只剩一个确定的风格
            twoButtonLayout.setVisibility(View.GONE);
            singleButtonLayout.setVisibility(View.VISIBLE);
        }

        if (null != singleButton) {
            singleButton.setText(singleText);
            singleButton.setOnClickListener(clickListener);
        }

        // An empty or null title hides the title row entirely instead of leaving a blank line.
        if (TextUtils.isEmpty(title)) {
            titleView.setVisibility(View.GONE);
        } else {
            if (null != titleView) {
                titleView.setVisibility(View.VISIBLE);
                titleView.setText(title);
            }
        }

        if (bodyView != null)
            bodyView.setText(body);

        if (positiveButton != null) {
            positiveButton.setText(positiveText);
            positiveButton.setOnClickListener(clickListener);
        }
        if (negativeButton != null) {
            negativeButton.setText(negativeText);
            negativeButton.setOnClickListener(clickListener);
        }
    }

    /**
     * Width is the visible frame minus 30dp on each side. Height is fixed only when the body would
     * not fit: the body is measured at that width with no height limit and compared against the
     * frame height minus 210dp. For example, if 30dp, 50dp and 210dp come to 90, 150 and 630 px on
     * a 1080 by 1920 frame, the width is 900; a body taller than 1290 px gives a height of 1920 -
     * 300 = 1620, otherwise the window wraps its content.
     */
    public void adjustWindowSize() {
        Window window = getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        context.getResources();
        Rect frame = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        int bodyViewHeight = 0;
        if (bodyView != null) {
            bodyView.measure(View.MeasureSpec.makeMeasureSpec(frame.width() - AppUtils2.dpToPx(context, 30.0F) * 2, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            bodyViewHeight = bodyView.getMeasuredHeight();
        }
        int dialog_padding = AppUtils2.dpToPx(context, 30.0F);
        wl.width = frame.width() - dialog_padding * 2;

        dialog_padding = AppUtils2.dpToPx(context, 50.0F);
        if (bodyViewHeight > frame.height() - AppUtils2.dpToPx(context, 210.0F)) {
            wl.height = frame.height() - (dialog_padding) * 2;
        } else {
            wl.height = WindowManager.LayoutParams.WRAP_CONTENT;
        }
        window.setAttributes(wl);
    }

    public void setCallBack(DialogButtonListener callBack) {
        this.callBack = callBack;
    }

    /**
     * Does nothing unless the dialog is showing, so repeated calls are harmless no-ops.
     */
    @Override
    public void dismiss() {
        if (isShowing()) {
            super.dismiss();
        }
    }

    public void setDismissOnBackPressed(boolean isDismissWhenBackPressed) {
        dismissOnBackPressed = isDismissWhenBackPressed;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setContentView must come before initViews so findViewById finds the views, and
        // adjustWindowSize comes last because it measures the body text that initViews sets.
        setContentView(R.layout.dialog_commonscrolldialog);
        initViews();
        adjustWindowSize();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Consuming the back key's up event skips the default back handling, so the dialog stays
        // open while dismissOnBackPressed is false.
        if (!dismissOnBackPressed && keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * onButtonClick receives one of the three BUTTON_ constants; returning true lets the dialog
     * dismiss itself, false keeps it open.
     */
    public interface DialogButtonListener {
        static final int BUTTON_POSITIVE = 0;
        static final int BUTTON_NEGATIVE = 1;
        static final int BUTTON_SINGLE = 2;

        boolean onButtonClick(Dialog dialog, int which);
    }

}
