/*
 * A tab label that paints a background and then the same text twice at one spot, once in textColor
 * and once in iconColor, with complementary opacities driven by alpha. setIconAlpha stores a 0 to
 * 1 value and redraws, so raising it fades the normal text out and the highlight in; any nonzero
 * value also switches to selectedBgColor. Drawing uses textRect, which onMeasure builds before the
 * view is drawn. alpha is saved and restored with the view's instance state.
 */
package com.britenia.zanplayer.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.zms.android.R;

public class TopTabView extends View {

    private Bitmap iconBitmap;
    private Canvas bitmapCanvas;
    private Paint bgPaint = null;
    private Paint bitmapPaint;
    /** 字体颜色 **/
    private int textColor = 0xFF333333;
    /** 点亮颜色 **/
    private int iconColor = 0x88FF;
    private int normalBgColor = Color.WHITE;
    private int selectedBgColor = Color.WHITE;
    /** 透明度 0.0-1.0 **/
    private float alpha = 0f;
    // 文字区域
    private Rect textRect;

    private String text = "";

    /** 文字大小：10sp **/
    private int textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10,getResources().getDisplayMetrics());

    private Paint textPaint;
    /** text 配置 **/
    private Rect textBounds = new Rect();

    private static final String KEY_STATE_ALPHA = "state_alpha";
    private static final String KEY_INSTANCE_STATE = "instance_state";

    public TopTabView(Context context) {
        super(context);
        textPaint = new Paint();
        textPaint.setTextSize(textSize);
        textPaint.setColor(textColor);
        // Text bounds are measured once here and reused by onMeasure and both draw methods to
        // place the text.
        textPaint.getTextBounds(text, 0, text.length(), textBounds);
    }

    public TopTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        /** 新建一个可以添加属性的集合 **/
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TopTabView);

        /** 获取属性个数 **/
        int n = a.getIndexCount();
        // Only attributes actually set are visited; unmatched ones keep the field defaults.
        for (int i = 0; i < n; i++) {
            int attr = a.getIndex(i);
            switch (attr) {
                case 0:
                    iconColor = a.getColor(attr, iconColor);
                    break;
                case 3:
                    text = a.getString(attr);
                    break;
                case 4:
                    textSize = (int) a.getDimension(attr, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, getResources().getDisplayMetrics()));
                    break;
                default:
                    break;
            }
        }
        a.recycle();

        textPaint = new Paint();
        textPaint.setTextSize(textSize);
        textPaint.setColor(textColor);
        textPaint.getTextBounds(text, 0, text.length(), textBounds);

    }

    private void drawNormalText(Canvas canvas, int alpha) {

        textPaint.setTextSize(textSize);
        textPaint.setColor(textColor);
        // Opacity is the complement of the highlight's: alpha 0.5 gives 128 for the highlight and
        // 127 here, so the two add up to full.
        textPaint.setAlpha(255 - alpha);
        textPaint.setAntiAlias(true);
        // Because textRect is exactly as wide as textBounds, x works out to textRect.left; the
        // baseline sits one text height below its top, shifted down by the top padding.
        canvas.drawText(text, textRect.left + textRect.width() / 2 - textBounds.width() / 2,
                (textRect.top + textBounds.height()) + getPaddingTop(), textPaint);

    }

    private void drawHighlightText(Canvas canvas, int alpha) {

        textPaint.setColor(iconColor);
        textPaint.setAlpha(alpha);
        textPaint.setAntiAlias(true);
        canvas.drawText(text, textRect.left + textRect.width() / 2 - textBounds.width() / 2,
                (textRect.top + textBounds.height()) + getPaddingTop(), textPaint);

    }

    private void refresh() {
        // invalidate only works on the main thread, so other threads post the redraw.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            invalidate();
        } else {
            postInvalidate();
        }
    }

    @Override
    protected void onDraw(final Canvas canvas) {

        if (bgPaint == null) {
            bgPaint = new Paint();
        }

        if (bgPaint != null) {
        	// Only exactly zero counts as unselected; any other value uses selectedBgColor.
        	if (Float.compare(alpha, (float)0.0) == 0) {
        		bgPaint.setColor(normalBgColor);
        	}else {
        		bgPaint.setColor(selectedBgColor);
        	}
        	
            bgPaint.setStyle(Paint.Style.FILL);
            canvas.drawRect(0f, 0f, getMeasuredWidth(), getMeasuredHeight(), bgPaint);
        }

        // Rounded up, so 0.5 becomes 128 and any positive alpha shows some highlight.
        int alphaInt = (int) Math.ceil((255 * alpha));

        /** 画普通文本与点亮文本 **/
        drawNormalText(canvas, alphaInt);

        drawHighlightText(canvas, alphaInt);
        
        // Drawn last, at the top-left, over both texts.
        if (null != iconBitmap) {
        	canvas.drawBitmap(iconBitmap, 0, 0, null);
		}

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Centres the text box: width 200 and text 40 give x 80; height 100, text 20 and paddings
        // 10 and 10 give y 40 minus 10, so 30.
        int x = getMeasuredWidth() / 2 - textBounds.width() / 2;

        int y = (getMeasuredHeight() - textBounds.height()) / 2
                - ((getPaddingTop() + getPaddingBottom()) / 2);
        
        textRect = new Rect(x, y, x + textBounds.width(), y + textBounds.height());

    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {

        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            // Restores the alpha saved in onSaveInstanceState, then hands the wrapped parent state
            // back to View.
            alpha = bundle.getFloat(KEY_STATE_ALPHA);
            super.onRestoreInstanceState(bundle.getParcelable(KEY_INSTANCE_STATE));
        } else {
            super.onRestoreInstanceState(state);
        }

    }

    @Override
    protected Parcelable onSaveInstanceState() {

        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_INSTANCE_STATE, super.onSaveInstanceState());
        bundle.putFloat(KEY_STATE_ALPHA, alpha);
        return bundle;

    }

    public void setIconAlpha(float alpha) {

        this.alpha = alpha;
        refresh();

    }

    /**
     * Does not redraw; the new color appears on the next draw, such as the one setIconAlpha
     * triggers.
     */
    public void setIconColor(int iconColor) {
        this.iconColor = iconColor;
    }


}
