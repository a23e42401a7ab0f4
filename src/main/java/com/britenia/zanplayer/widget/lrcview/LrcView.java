package com.britenia.zanplayer.widget.lrcview;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws the lyric rows centred one under another, highlights the row being sung and scrolls so
 * that row stays in the middle. A tapped row is reported to the listener with its time.
 */
public class LrcView extends View implements LyricView {

	private static final int NORMAL_COLOR = 0xFFAAAAAA;
	private static final int HIGHLIGHT_COLOR = 0xFFFFFFFF;
	private static final float DEFAULT_TEXT_SP = 16;
	private static final float MIN_TEXT_SP = 12;
	private static final float MAX_TEXT_SP = 28;
	private static final float TEXT_STEP_SP = 2;
	private static final int SCROLL_DURATION = 300;

	private List<LrcRow> rows;
	/** Index of the row being sung, or -1 before the first row. */
	private int currentRow = -1;
	private float textSizeSp = DEFAULT_TEXT_SP;

	private TextPaint paint;
	private Scroller scroller;
	private GestureDetector gestureDetector;
	private OnRowClickListener listener;

	/** One wrapped layout per row and each row's top, built for the current width and size. */
	private List<StaticLayout> rowLayouts = new ArrayList<StaticLayout>();
	private int[] rowTops = new int[0];
	private int rowGap;

	public LrcView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				int index = rowAt(e.getY() + getScrollY());
				if (index >= 0 && listener != null) {
					LrcRow row = rows.get(index);
					listener.onRowClick((int) row.time, row);
				}
				return true;
			}
		});
		applyTextSize();
	}

	@Override
	public void setLrc(List<LrcRow> rows) {
		this.rows = rows;
		currentRow = -1;
		scroller.forceFinished(true);
		buildLayouts();
		scrollTo(0, 0);
		invalidate();
	}

	@Override
	public void setListener(OnRowClickListener onRowClickListener) {
		listener = onRowClickListener;
	}

	/**
	 * Highlights the last row that starts at or before time and scrolls smoothly to it.
	 */
	@Override
	public void seekTo(long time) {
		if (rows == null || rows.isEmpty()) {
			return;
		}
		int index = -1;
		for (int i = 0; i < rows.size(); i++) {
			if (rows.get(i).time <= time) {
				index = i;
			} else {
				break;
			}
		}
		if (index == currentRow) {
			return;
		}
		currentRow = index;
		if (!rowLayouts.isEmpty()) {
			int target = targetScrollY();
			scroller.forceFinished(true);
			scroller.startScroll(0, getScrollY(), 0, target - getScrollY(), SCROLL_DURATION);
		}
		invalidate();
	}

	@Override
	public void increaseFontSize() {
		setTextSizeSp(Math.min(MAX_TEXT_SP, textSizeSp + TEXT_STEP_SP));
	}

	@Override
	public void reduceFontSize() {
		setTextSizeSp(Math.max(MIN_TEXT_SP, textSizeSp - TEXT_STEP_SP));
	}

	/**
	 * The rows' text in time order, one row a line; "" when there are no rows.
	 */
	@Override
	public String getContentLyrics() {
		if (rows == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < rows.size(); i++) {
			if (i > 0) {
				sb.append("\n");
			}
			sb.append(rows.get(i).content);
		}
		return sb.toString();
	}

	private void setTextSizeSp(float sp) {
		if (sp == textSizeSp) {
			return;
		}
		textSizeSp = sp;
		applyTextSize();
		buildLayouts();
		scroller.forceFinished(true);
		scrollTo(0, targetScrollY());
		invalidate();
	}

	private void applyTextSize() {
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSizeSp, getResources().getDisplayMetrics());
		paint.setTextSize(px);
		rowGap = (int) px;
	}

	/**
	 * Wraps every row to the view's width. Does nothing until the view has a width.
	 */
	private void buildLayouts() {
		rowLayouts.clear();
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		if (rows == null || width <= 0) {
			rowTops = new int[0];
			return;
		}
		rowTops = new int[rows.size()];
		int top = 0;
		for (int i = 0; i < rows.size(); i++) {
			String text = rows.get(i).content == null ? "" : rows.get(i).content;
			StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_CENTER, 1f, 0f, false);
			rowLayouts.add(layout);
			rowTops[i] = top;
			top += layout.getHeight() + rowGap;
		}
	}

	/**
	 * Scroll that puts the centre of the current row (the first row before any) in the middle.
	 */
	private int targetScrollY() {
		if (rowLayouts.isEmpty()) {
			return 0;
		}
		int index = Math.max(currentRow, 0);
		return rowTops[index] + rowLayouts.get(index).getHeight() / 2;
	}

	/**
	 * Row under content position y, counting half the gap on either side as the row's; -1 for none.
	 */
	private int rowAt(float y) {
		float offset = y - getHeight() / 2f;
		for (int i = 0; i < rowLayouts.size(); i++) {
			float top = rowTops[i] - rowGap / 2f;
			float bottom = rowTops[i] + rowLayouts.get(i).getHeight() + rowGap / 2f;
			if (offset >= top && offset < bottom) {
				return i;
			}
		}
		return -1;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		buildLayouts();
		scroller.forceFinished(true);
		scrollTo(0, targetScrollY());
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(0, scroller.getCurrY());
			postInvalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int half = getHeight() / 2;
		int visibleTop = getScrollY();
		int visibleBottom = visibleTop + getHeight();
		for (int i = 0; i < rowLayouts.size(); i++) {
			StaticLayout layout = rowLayouts.get(i);
			int top = half + rowTops[i];
			if (top + layout.getHeight() < visibleTop || top > visibleBottom) {
				continue;
			}
			paint.setColor(i == currentRow ? HIGHLIGHT_COLOR : NORMAL_COLOR);
			canvas.save();
			canvas.translate(getPaddingLeft(), top);
			layout.draw(canvas);
			canvas.restore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
	}
}
