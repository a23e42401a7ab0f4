/*
 * Builds and shows a styled popup with an optional title, an optional custom content view and up
 * to three text buttons. PopupDialogBuilder collects settings in fields. Its create() then
 * inflates a fresh layout, picks which buttons to show from the sum of the per-button flags, wires
 * each click to its ButtonClickListener and installs the layout on the one dialog made in the
 * builder's constructor. When the dialog is created, onCreate narrows its window to the screen
 * width minus 40dp per side, capped by a 300dp measure.
 */
package com.britenia.zanplayer.widget;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.britenia.zanplayer.utils.AppUtils2;
import com.zms.android.R;

@SuppressLint("InflateParams")
public class PopupDialog extends Dialog {

    /**
     * The builder stores these as per-button flags. The third button's setter uses the literal 4
     * rather than STYLE_THREE_BUTTON, so each mix of the three flags sums to a distinct value.
     */
    public static final int STYLE_ONE_BUTTON = 1;
    public static final int STYLE_TWO_BUTTON = 2;
    public static final int STYLE_THREE_BUTTON = 3;
    /**
     * These are the which values passed to ButtonClickListener. create() sends them by the
     * button's slot, not by its screen position, so button one shown in the center still reports
     * BUTTON_ONE.
     */
    public static final int BUTTON_NONE = 0;
    public static final int BUTTON_ONE = 1;
    public static final int BUTTON_TWO = 2;
    public static final int BUTTON_THREE = 3;
    /**
     * Kept for adjustWidth, which needs the display density and screen size.
     */
    private Context context;

    protected PopupDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
    }

    /**
     * Converts density-independent pixels to pixels, adding 0.5 before truncating so the result
     * rounds to the nearest pixel. At density 1.5, 1dp gives (int)(1.5 + 0.5) = 2 and 40dp gives
     * 60.
     */
    public static int dpToPx(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    /**
     * Reads the full pixel width of the default display through the window manager.
     */
    public static int getScreenWidth(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    /**
     * Example at density 3 on a 1080px-wide screen: the padding is 120px, so the width becomes
     * 1080 - 240 = 840px. It is then lowered to the AppUtils2 result for 300dp if that value is
     * smaller.
     */
    public void adjustWidth() {
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        int paddingHorizontal = dpToPx(context, 40);
        params.width = getScreenWidth(context) - 2 * paddingHorizontal;
        params.width = Math.min(params.width, AppUtils2.dpToPx(context, 300));
        window.setAttributes(params);
    }

    /**
     * Width is adjusted when Android creates the dialog. For a builder-made dialog that happens on
     * its first show, after create() has already set the layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adjustWidth();
    }

    /**
     * Defaults to the PopupDialogStyle theme; the builder's one-argument constructor goes through
     * this path.
     */
    protected PopupDialog(Context context) {
        this(context, R.style.PopupDialogStyle);
    }

    /**
     * Passes cancelable to setCanceledOnTouchOutside only, so cancelling with the back key keeps
     * the Dialog default.
     */
    protected PopupDialog(Context context, boolean cancelable) {
        this(context);
        setCanceledOnTouchOutside(cancelable);
    }

    /**
     * Collects title, content and button settings in fields; nothing reaches the view until
     * create() or show(). Setters called after create() take effect only if create() runs again.
     * Each setter returns the builder for chaining.
     */
    @SuppressLint({"NewApi", "InflateParams"})
    public static class PopupDialogBuilder {

        // The single dialog made in the constructor. Each create() reuses it and replaces its
        // content view with a newly inflated layout.
        private PopupDialog dialog;
        private Context context;
        private CharSequence title, button1Text, button2Text, button3Text;
        // Each flag is 0 until its setButton method runs, then 1, 2 or 4; create() switches on
        // their sum.
        private int firstButtonFlag, secondButtonFlag, thirdButtonFlag;
        // cancelable starts true and canceledOnTouchOutside starts false; create() copies both
        // onto the dialog.
        private boolean cancelable = true;
        private boolean canceledOnTouchOutside;
        private Drawable titleIcon;
        // The plain colors are applied first in create(). A non-null ColorStateList for the same
        // slot then replaces the plain color.
        private int button1Color, button2Color, button3Color, titleColor;
        private float button1Size, button2Size, button3Size, titleSize;
        private ButtonClickListener button1Listener, button2Listener, thirdListener;
        private int titleDividerVisibility;
        private View contentView;
        private int titleGravity;
        private ColorStateList button1ColorStateList, button2ColorStateList, button3ColorStateList, titleColorStateList;

        public PopupDialogBuilder(Context context) {
            dialog = new PopupDialog(context);
            this.context = context;
            setDefaults();
        }

        public PopupDialogBuilder(Context context, int theme) {
            dialog = new PopupDialog(context, theme);
            this.context = context;
            setDefaults();
        }

        // Buttons start as grey 16sp text, the title as black 18sp centered text, and the title
        // divider starts hidden.
        private void setDefaults() {
            button1Color = Color.parseColor("#808080");
            button2Color = Color.parseColor("#808080");
            button3Color = Color.parseColor("#808080");
            titleColor = Color.BLACK;
            button1Size = 16;
            button2Size = 16;
            button3Size = 16;
            titleSize = 18;
            titleGravity = Gravity.CENTER;
            titleDividerVisibility = View.GONE;
        }

        // Bounds are set from the drawable's intrinsic size because create() uses
        // setCompoundDrawables, which draws the drawable within its existing bounds. The Drawable
        // overload does not set bounds, so its caller must.
        public PopupDialogBuilder setTitleIcon(int resid) {
            titleIcon = context.getResources().getDrawable(resid);
            titleIcon.setBounds(0, 0, titleIcon.getIntrinsicWidth(), titleIcon.getIntrinsicHeight());
            return this;
        }

        public PopupDialogBuilder setTitleIcon(Drawable icon) {
            titleIcon = icon;
            return this;
        }

        public PopupDialogBuilder setTitle(int resId) {
            title = context.getResources().getString(resId);
            return this;
        }

        public PopupDialogBuilder setTitle(CharSequence title2) {
            title = title2;
            return this;
        }

        public PopupDialogBuilder setTitleDividerVisibility(int visibilty) {
            titleDividerVisibility = visibilty;
            return this;
        }

        public PopupDialogBuilder setTitleGravity(int titlebarGravity) {
            titleGravity = titlebarGravity;
            return this;
        }

        // The int is passed straight to setTextColor in create(), so it must be a color value, not
        // a resource id.
        public PopupDialogBuilder setTitleColor(int resId) {
            titleColor = resId;
            return this;
        }

        public PopupDialogBuilder setTitleColor(ColorStateList resId) {
            titleColorStateList = resId;
            return this;
        }

        // The size goes to TextView.setTextSize, so it is in scaled pixels (sp).
        public PopupDialogBuilder setTitleSize(float size) {
            titleSize = size;
            return this;
        }

        // On create(), the view is moved into the dialog and taken out of any parent it already
        // has.
        public PopupDialogBuilder setCustomView(View view) {
            contentView = view;
            return this;
        }

        // Builds the layout, shows the dialog at once and returns the same dialog instance that
        // create() filled.
        public PopupDialog show() {
            create().show();
            return dialog;
        }

        // Shows the dialog without rebuilding it, so it reflects the last create() call.
        public void showCreated() {
            if (dialog != null)
                dialog.show();
        }

        // A fresh layout is inflated on each call, so texts and listeners are bound again from the
        // current fields. The title, content and button sections are configured independently of
        // each other.
        @SuppressLint("InflateParams")
        public PopupDialog create() {
            if (dialog == null) // have not make dialog before calling create()!
                return null;
            LayoutInflater inflater = LayoutInflater.from(context);
            View layout = inflater.inflate(R.layout.dialog_popupdialog, null);
            LinearLayout titleBar = (LinearLayout) layout.findViewById(R.id.titlebar);
            TextView titleText = (TextView) layout.findViewById(R.id.title);
            LinearLayout addView = (LinearLayout) layout.findViewById(R.id.layout_addview);
            TextView leftBT = (TextView) layout.findViewById(R.id.button_left);
            TextView centerBT = (TextView) layout.findViewById(R.id.button_center);
            TextView rightBT = (TextView) layout.findViewById(R.id.button_right);
            View divider1 = layout.findViewById(R.id.btn_divider1);
            View divider2 = layout.findViewById(R.id.btn_divider2);
            View msgBtnDivider = layout.findViewById(R.id.msg_btn_divider);
            LinearLayout btnParent = (LinearLayout) layout.findViewById(R.id.btn_view);
            View titleDivider = layout.findViewById(R.id.title_divider);
            // An icon alone is enough to show the title row; in that case the text is set to null.
            if (title != null || titleIcon != null) {
                titleText.setVisibility(View.VISIBLE);
                titleText.setText(title);
                titleText.setTextSize(titleSize);
                titleText.setTextColor(titleColor);
                if (titleColorStateList != null) {
                    titleText.setTextColor(titleColorStateList);
                }
                titleText.setCompoundDrawables(titleIcon, null, null, null);
                titleBar.setGravity(titleGravity);
                // The divider's visibility is applied only when a title or icon is present.
                // Otherwise the layout's own setting stays.
                titleDivider.setVisibility(titleDividerVisibility);
            } else {
                titleText.setVisibility(View.GONE);
            }
            if (contentView != null) {
                addView.removeAllViews();
                // Detaching first is needed because ViewGroup.addView throws when the child still
                // has a parent. That happens, for example, on a second create() with the same
                // view.
                if (contentView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) contentView.getParent()).removeView(contentView);
                }
                addView.addView(contentView);
                addView.setGravity(Gravity.CENTER);
            }
            // Sum of the button flags: button 1 adds 1, button 2 adds 2, button 3 adds 4
            switch (firstButtonFlag + secondButtonFlag + thirdButtonFlag) {
                // Sum 1 is button one alone, shown centered. Sum 5 (button one plus button three)
                // also lands here, so only button one is shown and button three's settings are not
                // applied.
                case 1:
                case 5:
                    centerBT.setVisibility(View.VISIBLE);
                    leftBT.setVisibility(View.GONE);
                    rightBT.setVisibility(View.GONE);
                    centerBT.setBackgroundResource(R.drawable.dialog_popupdialog_btn_single_selector);
                    if (button1Text != null) {
                        centerBT.setText(button1Text);
                        centerBT.setTextSize(button1Size);
                        centerBT.setTextColor(button1Color);
                        if (button1ColorStateList != null) {
                            centerBT.setTextColor(button1ColorStateList);
                        }
                        if (button1Listener != null) {
                            // A click only calls the listener with the dialog and a slot constant.
                            // Nothing here dismisses the dialog, so the listener must close it
                            // when needed.
                            centerBT.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    button1Listener.onClick(dialog, PopupDialog.BUTTON_ONE);
                                }
                            });
                        }
                    }
                    break;
                // Sum 3 is buttons one and two: button one on the left, button two on the right,
                // with only the first divider shown.
                case 3:
                    leftBT.setVisibility(View.VISIBLE);
                    rightBT.setVisibility(View.VISIBLE);
                    centerBT.setVisibility(View.GONE);
                    divider1.setVisibility(View.VISIBLE);
                    divider2.setVisibility(View.GONE);

                    if (button1Text != null) {
                        leftBT.setText(button1Text);
                        leftBT.setTextSize(button1Size);
                        leftBT.setTextColor(button1Color);
                        if (button1ColorStateList != null) {
                            leftBT.setTextColor(button1ColorStateList);
                        }
                        if (button1Listener != null) {
                            leftBT.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    button1Listener.onClick(dialog, PopupDialog.BUTTON_ONE);
                                }
                            });
                        }
                    }
                    if (button2Text != null) {
                        rightBT.setText(button2Text);
                        rightBT.setTextSize(button2Size);
                        rightBT.setTextColor(button2Color);
                        if (button2ColorStateList != null) {
                            rightBT.setTextColor(button2ColorStateList);
                        }
                        if (button2Listener != null) {
                            rightBT.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    button2Listener.onClick(dialog, PopupDialog.BUTTON_TWO);
                                }
                            });
                        }
                    }
                    break;
                // Sum 7 means all three buttons: one on the left, two in the center, three on the
                // right, with both dividers shown.
                case 7:
                    leftBT.setVisibility(View.VISIBLE);
                    centerBT.setVisibility(View.VISIBLE);
                    rightBT.setVisibility(View.VISIBLE);
                    divider1.setVisibility(View.VISIBLE);
                    divider2.setVisibility(View.VISIBLE);
                    if (button1Text != null) {
                        leftBT.setText(button1Text);
                        leftBT.setTextSize(button1Size);
                        leftBT.setTextColor(button1Color);
                        if (button1ColorStateList != null) {
                            leftBT.setTextColor(button1ColorStateList);
                        }
                        if (button1Listener != null) {
                            leftBT.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    button1Listener.onClick(dialog, PopupDialog.BUTTON_ONE);
                                }
                            });
                        }
                    }
                    if (button2Text != null) {
                        centerBT.setText(button2Text);
                        centerBT.setText(button2Text);
                        centerBT.setTextSize(button2Size);
                        centerBT.setTextColor(button2Color);
                        if (button2ColorStateList != null) {
                            centerBT.setTextColor(button2ColorStateList);
                        }
                        if (button2Listener != null) {
                            centerBT.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    button2Listener.onClick(dialog, PopupDialog.BUTTON_TWO);
                                }
                            });
                        }
                    }
                    if (button3Text != null) {
                        rightBT.setText(button3Text);
                        rightBT.setTextSize(button3Size);
                        rightBT.setTextColor(button3Color);
                        if (button3ColorStateList != null) {
                            rightBT.setTextColor(button3ColorStateList);
                        }
                        if (thirdListener != null) {
                            rightBT.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    thirdListener.onClick(dialog, PopupDialog.BUTTON_THREE);
                                }
                            });
                        }
                    }
                    break;
                // Sums 0, 2, 4 and 6 (no button, or any mix without button one) hide the whole
                // button row and the divider above it.
                default:
                    btnParent.setVisibility(View.GONE);
                    msgBtnDivider.setVisibility(View.GONE);
                    break;
            }
            // Cancel settings and the content view are applied after the layout is fully
            // configured.
            dialog.setCancelable(cancelable);
            dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
            dialog.setContentView(layout);
            return dialog;

        }

        // dismiss and hide both act on the builder's dialog. hide keeps the dialog, so a later
        // showCreated() can show it again.
        public void dismiss() {
            if (dialog != null)
                dialog.dismiss();
        }

        public Context getContext() {
            return context;
        }

        public void hide() {
            if (dialog != null)
                dialog.hide();
        }

        // Marks button one as used with flag 1 and takes its text from a string resource. The
        // listener may be null, which leaves the button without a click handler.
        public PopupDialogBuilder setButton1(int resid, ButtonClickListener listener) {
            button1Text = context.getResources().getString(resid);
            button1Listener = listener;
            firstButtonFlag = PopupDialog.STYLE_ONE_BUTTON;
            return this;
        }

        public PopupDialogBuilder setButton1(CharSequence text, ButtonClickListener listener) {
            button1Text = text;
            button1Listener = listener;
            firstButtonFlag = PopupDialog.STYLE_ONE_BUTTON;
            return this;
        }

        public PopupDialogBuilder setButton1Size(float size) {
            button1Size = size;
            return this;
        }

        public PopupDialogBuilder setButton1Color(int color) {
            button1Color = color;
            return this;
        }

        public PopupDialogBuilder setButton1Color(ColorStateList color) {
            button1ColorStateList = color;
            return this;
        }

        // Button two takes flag 2. Without button one the sum is 2, so no buttons are shown.
        public PopupDialogBuilder setButton2(int resid, ButtonClickListener listener) {
            button2Text = context.getResources().getString(resid);
            button2Listener = listener;
            secondButtonFlag = PopupDialog.STYLE_TWO_BUTTON;
            return this;
        }

        public PopupDialogBuilder setButton2(CharSequence text, ButtonClickListener listener) {
            button2Text = text;
            button2Listener = listener;
            secondButtonFlag = PopupDialog.STYLE_TWO_BUTTON;
            return this;
        }

        public PopupDialogBuilder setButton2Size(float size) {
            button2Size = size;
            return this;
        }

        public PopupDialogBuilder setButton2Color(int color) {
            button2Color = color;
            return this;
        }

        public PopupDialogBuilder setButton2Color(ColorStateList color) {
            button2ColorStateList = color;
            return this;
        }

        // Button three takes flag 4, so it appears only together with buttons one and two (sum 7).
        public PopupDialogBuilder setButton3(int resid, ButtonClickListener listener) {
            button3Text = context.getResources().getString(resid);
            thirdListener = listener;
            thirdButtonFlag = 4;
            return this;
        }

        public PopupDialogBuilder setButton3(CharSequence text, ButtonClickListener listener) {
            button3Text = text;
            thirdListener = listener;
            thirdButtonFlag = 4;
            return this;
        }

        public PopupDialogBuilder setButton3Size(float size) {
            button3Size = size;
            return this;
        }

        public PopupDialogBuilder setButton3Color(int color) {
            button3Color = color;
            return this;
        }

        public PopupDialogBuilder setButton3Color(ColorStateList color) {
            button3ColorStateList = color;
            return this;
        }

        // Controls whether the back key may cancel the dialog; it starts as true.
        public PopupDialogBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        // Starts false, so touches outside the window cancel the dialog only when this enables it.
        public PopupDialogBuilder setCanceledOnTouchOutside(boolean cancel) {
            canceledOnTouchOutside = cancel;
            return this;
        }

    }

    /**
     * dialog is the builder's PopupDialog, and which is BUTTON_ONE, BUTTON_TWO or BUTTON_THREE.
     */
    public interface ButtonClickListener {
        public void onClick(Dialog dialog, int which);
    }
}
