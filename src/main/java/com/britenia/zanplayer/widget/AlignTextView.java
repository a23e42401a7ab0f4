/*
 * Draws its own text character by character, spreading each wrapped line across the available
 * width. onDraw splits the text at newlines, and splitIntoLines breaks each paragraph wherever the
 * measured width would exceed maxWidth, recording each paragraph's last line in justifiedLines so
 * it keeps natural spacing. At most maxLines lines are drawn, and the last one gets an ellipsis
 * when more lines exist. After the first draw the view changes its height once to fit the lines it
 * drew.
 */
package com.britenia.zanplayer.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class  AlignTextView extends TextView {

	private List<String> lines = new ArrayList<String>();
	/**
	 * Holds indexes into lines, not counts; each listed line is drawn without added spacing.
	 */
	private List<Integer> justifiedLines = new ArrayList<Integer>(); // lines not to be justified
	private boolean needsHeightAdjust = true; // height needs adjust if text is long
	private int maxWidth;
	private float lineHeight;
	private String ellipsis = "...";
	private int maxLines = 2;

	public AlignTextView(Context paramContext, AttributeSet paramAttributeSet) {
		super(paramContext, paramAttributeSet);
	}

	/**
	 * Split the text to lines, and record the last line of each paragraph, which is not justified
	 * @param paint
	 * @param text
	 */
	private void splitIntoLines(Paint paint, String text) {

		if (text == null || text.length() == 0) {
			// An empty paragraph adds a line but returns before recording it in justifiedLines.
			lines.add("\n"); // empty line
			return;
		}

		StringBuffer line = new StringBuffer("");
		int startLinePoint = 0;
		for (int i = 0; i < text.length(); i++) {
			// Measures from the line start through character i; on overflow the finished line is
			// stored and character i starts the next one, so no character is dropped.
			if (paint.measureText(text.substring(startLinePoint, i + 1)) > maxWidth) {
				lines.add(line.toString());
				line = new StringBuffer();
				startLinePoint = i;
			}

			line.append(text.charAt(i));
		}

		if(line.length() > 0) {
			lines.add(line.toString()); // last line
		}

		justifiedLines.add(lines.size() - 1); // last line, do not justify
	}
	
	/**
	 * Characters in these blocks count double when trimming room for the ellipsis, and the set
	 * covers general punctuation and half/full-width forms as well as ideographs.
	 */
	private boolean isCjkChar(char ch) {
	    
	    Character.UnicodeBlock block = Character.UnicodeBlock.of(ch);
	    
	    return block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS || 
	    block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS || 
	    block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A || 
	    block == Character.UnicodeBlock.GENERAL_PUNCTUATION|| 
	    block == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION|| 
	    block == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS;
	    
	}
	
	@Override
	protected void onDraw(Canvas canvas) {

		TextPaint paint = getPaint();
		paint.setColor(getCurrentTextColor());
		paint.drawableState = getDrawableState();
		maxWidth = getMeasuredWidth();

		String text = getText().toString();
		if(text == null) {
			return;
		}
		
		Paint.FontMetrics metrics = paint.getFontMetrics();
		Layout layout = getLayout();
		
		if (layout == null || metrics == null) {
		    return ;
		}
		
		lineHeight = metrics.descent - metrics.ascent;
		lineHeight = lineHeight * layout.getSpacingMultiplier() + layout.getSpacingAdd();
		float textSize = getTextSize();

		if ((getGravity() & 0x1000) == 0) {
			textSize += (lineHeight - textSize) / 2;
		}
		
		int left = getPaddingLeft();
        int right = getPaddingRight();
        // Measured width minus horizontal padding; splitIntoLines wraps against this value.
        maxWidth = maxWidth - left - right;

		// Both lists are rebuilt on every draw, so text changes take effect without extra calls.
		lines.clear();
		justifiedLines.clear();
		String[] paragraphs = text.split("\\n");
		for (String paragraph : paragraphs) {
			splitIntoLines(paint, paragraph);
		}

		int drawnLineCount = 0;
		for (int lineIndex = 0; lineIndex < lines.size() && lineIndex < maxLines; lineIndex++) {
			float y = textSize + lineIndex * lineHeight;
			String firstLine = lines.get(lineIndex);
			if(null == firstLine) {
				continue;
			}
			int lineCount = lines.size();
			// Only on the last allowed line when more lines follow. Up to three trailing
			// characters are cut, each CJK one using two units: a line ending in two CJK
			// characters drops 3 to 1, then to -1, so two are removed before the ellipsis is
			// appended.
			if(lineCount > maxLines && lineIndex == maxLines - 1 && maxLines > 0) {
                int remaining = ellipsis.length();
                
                int count = 0;
                for(int i = 1;i <= ellipsis.length() && i <= firstLine.length(); i++) {
                    if(remaining > 0) {
                        char ch = firstLine.charAt(firstLine.length() - i);
                        if(isCjkChar(ch)) {
                            remaining = remaining - 2;
                        } else {
                            remaining--;
                        }
                        count++;
                    }
                }
                
                firstLine = firstLine.substring(0, firstLine.length() - count) + ellipsis;
            }
			float space = paint.measureText(firstLine);
			// Leftover width is split over the gaps between characters; 100 free pixels on an
			// 11-character line add 10 pixels per gap.
			float insertHorizontalSpace = (maxWidth - space)
					/ (firstLine.length() - 1);

			if (justifiedLines.contains(lineIndex)) {
				insertHorizontalSpace = 0; // do not justify this line
			}
			
			for (int i = 0; i < firstLine.length(); i++) {
				String c = String.valueOf(firstLine.charAt(i));
				// Each character's x is the natural width of the text before it plus i extra gaps,
				// offset by the left padding when drawn.
				float x = paint.measureText(firstLine.substring(0, i)) + i
						* insertHorizontalSpace;
				
				canvas.drawText(c, x + left, y, paint);
			}
			drawnLineCount++;
		}

		// Runs once: the height grows or shrinks by one line height per difference between lines
		// drawn here and TextView's own line count, then redraws.
		if (needsHeightAdjust) {
			setHeight(getHeight() + getLineHeight() * (drawnLineCount - getLineCount()));
			invalidate();
			needsHeightAdjust = false;
		}

	}
	
	/**
	 * Keeps onDraw's limit and TextView's maxLines in step; setMaxLines alone would not change how
	 * many lines onDraw draws.
	 */
	public void setMaxLinesEx(int paramInt) {
        maxLines = paramInt;
        setMaxLines(paramInt);
    }
}
