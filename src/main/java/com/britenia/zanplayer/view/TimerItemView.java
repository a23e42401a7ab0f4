/*
 * Selectable row that shows a time label and a check icon, built by inflating view_item_timer into
 * itself. Both shorter constructors chain to the three-argument one. That constructor reads the
 * text and icon attributes before initView, so the inflated views can be filled. select makes the
 * row act as one choice among its TimerItemView siblings.
 */
package com.britenia.zanplayer.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zms.android.R;

public class TimerItemView extends FrameLayout {

    private String text = "";
    private int doneIconRes;
    private ImageView doneIcon;
    private TextView timeText;

    public TimerItemView(@NonNull Context context) {
        this(context, null);
    }

    private void initView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.view_item_timer, this, false);
        timeText = view.findViewById(R.id.time);
        doneIcon = view.findViewById(R.id.icon_done);

        timeText.setText(text);
        doneIcon.setImageResource(doneIconRes);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        addView(view, lp);
    }

    public TimerItemView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void select() {
        ViewGroup parent = (ViewGroup) getParent();
        // Clears every TimerItemView child of the parent, this one included, then checks this one,
        // leaving only it checked among them; the parent must be a ViewGroup.
        int count = parent.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = parent.getChildAt(i);
            if (child instanceof TimerItemView) {
                ((TimerItemView) child).setChecked(false);
            }
        }
        setChecked(true);
    }

    public void setChecked(boolean checked) {
        // The checked state lives only in the icon's visibility; GONE also removes the icon's
        // space.
        doneIcon.setVisibility(checked ? View.VISIBLE : View.GONE);
    }

    public TimerItemView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TimerItemView);
        text = a.getString(R.styleable.TimerItemView_timer_text);
        // A missing timer_text attribute yields null, which replaces the empty default; a missing
        // icon falls back to R.drawable.icon_done.
        doneIconRes = a.getResourceId(R.styleable.TimerItemView_timer_done_icon, R.drawable.icon_done);
        a.recycle();
        initView(context);
    }
}
