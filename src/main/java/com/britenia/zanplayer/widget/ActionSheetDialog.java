/*
 * Builds a bottom-anchored dialog that lists text rows, each tied to an OnItemClickListener that
 * receives the row's index. The static create method chains the private constructor, initView and
 * the two cancel setters, then queues one GREEN item per string; callers may still add a title or
 * more items before show. Items only accumulate in sheetItemList and become TextViews when show
 * runs, which first clears the content layout so showing again does not duplicate rows. Tapping a
 * row calls its listener and then dismisses, while the cancel label only dismisses.
 */
package com.britenia.zanplayer.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.display.AppBootstrap;

import com.zms.android.R;

import java.util.ArrayList;
import java.util.List;

public class ActionSheetDialog {
    private Context context;
    private Dialog dialog;
    private TextView txt_title;
    private TextView txt_cancel;
    private LinearLayout lLayout_content;
    private ScrollView sLayout_content;
    private boolean showTitle = false;
    private List<SheetItem> sheetItemList;
    private Display display;
    
    /**
     * Each constant holds a hex color string that setSheetItems passes to Color.parseColor;
     * setName replaces the string on the shared enum constant, so the change reaches every later
     * sheet using that color.
     */
    public enum SheetItemColor {
        GREEN("#007AFF"), RED("#F11D64"), GRAY("#999999"), BLACK("#222222");

        private String name;

        SheetItemColor(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    /**
     * Private so instances come from create; the default display captured here supplies the width
     * used in initView and the half-height cap used in setSheetItems.
     */
    private ActionSheetDialog(Context context) {
        this.context = context;
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();
    }
    
    /**
     * A null or empty list gives a dialog with no rows, only the cancel label; every row shares
     * the one listener, so the position passed to onItemClick is what tells rows apart.
     */
    public static ActionSheetDialog create(Context context, List<String> mList, OnItemClickListener mOnItemClickListener) {
        ActionSheetDialog mActionSheetDialog = new ActionSheetDialog(context)
                .initView()
                .setCancelable(true)
                .setCanceledOnTouchOutside(true);
        
        if (mList != null && mList.size() > 0) {
            for (int i = 0; i < mList.size(); i++) {
                mActionSheetDialog.addItem(mList.get(i), ActionSheetDialog.SheetItemColor.GREEN, mOnItemClickListener);
            }
        }
        return mActionSheetDialog;
    }
    
    /**
     * Must run before every setter and show, because it creates the dialog and looks up the views
     * they use. The view's minimum width is the display width, and the window is pinned to the
     * bottom-left with zero offsets so the sheet spans the bottom of the screen.
     */
    public ActionSheetDialog initView() {
        View view = LayoutInflater.from(context).inflate(R.layout.toast_view_actionsheet, null);
        view.setMinimumWidth(display.getWidth());

        sLayout_content = (ScrollView) view.findViewById(R.id.sLayout_content);
        lLayout_content = (LinearLayout) view.findViewById(R.id.lLayout_content);
        txt_title = (TextView) view.findViewById(R.id.txt_title);
        txt_cancel = (TextView) view.findViewById(R.id.txt_cancel);
        txt_cancel.setOnClickListener(new View.OnClickListener() { 
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog = new Dialog(context, R.style.ActionSheetDialogStyle);
        dialog.setContentView(view);
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setGravity(Gravity.LEFT | Gravity.BOTTOM);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.x = 0;
        lp.y = 0;
        dialogWindow.setAttributes(lp);

        return this;
    }

    public ActionSheetDialog setCancelable(boolean cancel) {
        dialog.setCancelable(cancel);
        return this;
    }

    public ActionSheetDialog setCanceledOnTouchOutside(boolean cancel) {
        dialog.setCanceledOnTouchOutside(cancel);
        return this;
    }

    /**
     * Besides showing the title, sets showTitle, which changes the row backgrounds chosen in
     * setSheetItems, so it has to be called before show to affect the rows.
     */
    public ActionSheetDialog setTitle(String title) {
        showTitle = true;
        txt_title.setVisibility(View.VISIBLE);
        txt_title.setText(title);
        return this;
    }

    /**
     * The list is created on the first add; duplicate texts are kept as separate rows, and a null
     * color falls back to GREEN when rows are built.
     */
    public ActionSheetDialog addItem(String strItem, SheetItemColor color, OnItemClickListener listener) {
        if (sheetItemList == null) {
            sheetItemList = new ArrayList<SheetItem>();
        }
        sheetItemList.add(new SheetItem(strItem, color, listener));
        return this;
    }

    public void show() {
        lLayout_content.removeAllViews();
        setSheetItems();
        dialog.show();
    }

    /**
     * Returns with no rows when nothing was added.
     */
    private void setSheetItems() {
        if (sheetItemList == null || sheetItemList.size() <= 0) {
            return;
        }
        int size = sheetItemList.size();
        // 添加条目过多的时候控制高度
        if (size >= 7) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) sLayout_content.getLayoutParams();
            params.height = display.getHeight() / 2;
            sLayout_content.setLayoutParams(params);
        }
        for (int i = 0; i <= size - 1; i++) {
            SheetItem sheetItem = sheetItemList.get(i);
            String strItem = sheetItem.text;
            SheetItemColor color = sheetItem.color;
            final OnItemClickListener listener = sheetItem.listener;
            TextView textView = new TextView(context);
            textView.setText(strItem);
            textView.setTextSize(18);
            textView.setGravity(Gravity.CENTER);

            // 背景图片
            if (size == 1) {
                if (showTitle) {
                    textView.setBackgroundResource(R.drawable.bg_txt_stroke_white_bottom);
                } else {
                    textView.setBackgroundResource(R.drawable.bg_txt_stroke_white_top);
                }
            } else {
                if (showTitle) {
                    if (i >= 0 && i < size - 1) {
                        textView.setBackgroundResource(R.drawable.bg_txt_stroke_white_middle);
                    } else {
                        textView.setBackgroundResource(R.drawable.bg_txt_stroke_white_bottom);
                    }
                } else {
                    if (i == 0) {
                        textView.setBackgroundResource(R.drawable.bg_txt_stroke_white_top);
                    } else if (i < size - 1) {
                        textView.setBackgroundResource(R.drawable.bg_txt_stroke_white_middle);
                    } else {
                        textView.setBackgroundResource(R.drawable.bg_txt_stroke_white_bottom);
                    }
                }
            }

            if (color == null) {
                textView.setTextColor(Color.parseColor(SheetItemColor.GREEN.getName()));
            } else {
                textView.setTextColor(Color.parseColor(color.getName()));
            }
            
            // Row height is 53 scaled by AppBootstrap.density and truncated; at density 2.0 that
            // is 106 pixels.
            int densityHeight = (int)(53f * AppBootstrap.density);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, densityHeight);
            textView.setLayoutParams(params);
            // Copied into a final local so each click handler reports its own row position.
            final int index = i;
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener runs before the dialog closes, so it still sees the dialog
                    // showing.
                    listener.onItemClick(index);
                    dialog.dismiss();
                }
            });
            lLayout_content.addView(textView);
        }
    }
    public interface OnItemClickListener {
        public void onItemClick(int position);
    }

    public class SheetItem {
        String text;
        OnItemClickListener listener;
        SheetItemColor color;

        public SheetItem(String name, SheetItemColor color, OnItemClickListener listener) {
            this.text = name;
            this.color = color;
            this.listener = listener;
        }
    }
}
