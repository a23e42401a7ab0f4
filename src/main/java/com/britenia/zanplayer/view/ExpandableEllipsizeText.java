/*
 * A TextView that fits its text to maxLines itself. After the text or maxLines changes, the next
 * draw tries to balance the line breaks, then cuts the text and appends an ellipsis if it still
 * overflows. onTextChanged keeps the full text in displayText and marks it dirty; onDraw then runs
 * updateEllipsis, which sets the processed text back while updatingText masks that change.
 * Multi-line text is switched to left alignment, and listeners hear when the cut state flips.
 */
package com.britenia.zanplayer.view;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.britenia.zanplayer.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class ExpandableEllipsizeText extends TextView {
    public interface EllipsizeListener {
        void onEllipsizeChanged(boolean isEllipsized /*is collapsed mode*/);
    }

    private static final String TAG = "ExpandableEllipsizeText"; //$NON-NLS-1$
    private static final String ELLIPSIS = "..."; //$NON-NLS-1$
    private String displayText;

    /**
     * Empty override: the view's own ellipsis replaces TextView's, which onDraw also clears
     * through super.
     */
    @Override
    public void setEllipsize(TextUtils.TruncateAt truncateAt) {

    }

    /**
     * Starts at zero; a value of zero or less makes updateEllipsis skip balancing and truncation.
     */
    private int maxLines;
    /**
     * Set around the internal setText so onTextChanged ignores the view's own update.
     */
    private boolean updatingText;
    private float density;
    /**
     * Set by text or maxLines changes and cleared at the end of updateEllipsis.
     */
    private boolean textDirty;
    private float lineSpacingMult = 1.0f;
    private int gravity = Gravity.TOP;
    private float lineSpacingAdd = 0.0f;
    private boolean expanded;
    private final List<EllipsizeListener> listeners = new ArrayList<EllipsizeListener>();

    /**
     * Measures text at the content width (view width minus horizontal padding) with the spacing
     * saved by setLineSpacing. All balancing, truncation and gravity checks go through it, so they
     * follow the current size and spacing.
     */
    private Layout buildLayout(String displayText) {
        return new StaticLayout(
                displayText,
                getPaint(),
                getWidth() - getPaddingLeft() - getPaddingRight(), Layout.Alignment.ALIGN_NORMAL,
                lineSpacingMult,
                lineSpacingAdd,
                false);
    }

    public ExpandableEllipsizeText(Context context) {
        super(context);
        init(context, null);
    }

    public ExpandableEllipsizeText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ExpandableEllipsizeText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, null);
    }

    /**
     * Captures the base gravity so updateGravity can combine it with vertical centering.
     */
    private void init(Context context, AttributeSet attrs) {
        density = AppUtils.getScreenDensity(context);
        gravity = getGravity();
    }

    /**
     * Centers the text vertically, aligning it left when it spans more than one line.
     */
    private void updateGravity() {
        // Layout the full text
        String working = getText().toString();
        if (working != null) {
            Layout full = buildLayout(working);
            int lineCount = full.getLineCount();
            if (lineCount > 1) {
                super.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            } else {
                super.setGravity(gravity | Gravity.CENTER_VERTICAL);
            }
        }
    }

    /**
     * If the layout exceeds maxLines, keeps the text up to one character before the end of the
     * last allowed line. It then drops one character at a time until that text plus the ellipsis
     * fits. For example, maxLines 2 on a three-line layout keeps the first two lines less one
     * character, then trims further if the ellipsis spills onto a third line.
     */
    private boolean truncateText() throws Exception {
        boolean truncated = false;
        Layout layout = buildLayout(displayText);
        int lineCount = layout.getLineCount();
        if (lineCount > maxLines) {
            truncated = true;
            String working = displayText
                    .substring(0, layout.getLineEnd(maxLines - 1) - 1).trim();
            Layout subLayout = buildLayout(working + ELLIPSIS);
            while (subLayout.getLineCount() > maxLines) {
                working = displayText.substring(0, working.length() - 1).trim();
                subLayout = buildLayout(working + ELLIPSIS);
            }
            displayText = working + ELLIPSIS;
        }
        return truncated;
    }

    /**
     * Walks adjacent line pairs within the visible lines. A pair is left alone when the next line
     * is shorter, or when it is equally long and the current line cannot take one more character.
     * Otherwise a new break is found and inserted, and the layout is rebuilt before moving on.
     */
    private void balanceLines() throws Exception {
        Layout layout = buildLayout(displayText);
        if (layout.getLineCount() > 1) {
            int used = maxLines <= layout.getLineCount() ? maxLines : layout.getLineCount();
            int currentPosition = 0;
            while (currentPosition < used) {
                if (currentPosition + 1 >= layout.getLineCount())
                    return;
                int currentLineStart = (currentPosition - 1) < 0 ? 0 : layout
                        .getLineEnd(currentPosition - 1);
                int currentLineEnd = layout.getLineEnd(currentPosition);
                int nextPosition = currentPosition + 1;
                int nextLineEnd = layout.getLineEnd(nextPosition);

                int nextLength = (nextLineEnd - currentLineEnd);
                int currentLength = (currentLineEnd - currentLineStart);
                if (nextLength < currentLength) {
                    currentPosition++;
                    continue;
                } else if (nextLength == currentLength
                        && buildLayout(displayText.substring(0, currentLineEnd + 1).trim())
                        .getLineCount() > nextPosition) {
                    currentPosition++;
                    continue;
                }

                //recalculate where we should break
                int breakPoint = currentLineStart + ((nextLineEnd - currentLineStart) / 2);
                // Starts at the midpoint between the current line start and the next line end; for
                // example, start 0 and end 40 gives 20. While that prefix needs more than
                // nextPosition lines, the distance from the start is halved (20, 10, 5).
                Layout heuristicLayout = buildLayout(displayText.substring(0, breakPoint).trim());
                while (heuristicLayout.getLineCount() > nextPosition) {
                    breakPoint = currentLineStart + ((breakPoint - currentLineStart) / 2);
                    heuristicLayout = buildLayout(displayText.substring(0, breakPoint).trim());
                }

                // Then grows the prefix one character at a time until it wraps onto an extra line,
                // and steps back one. This puts the break at the last position that still fits on
                // the current line.
                while (heuristicLayout.getLineCount() <= nextPosition) {
                    breakPoint++;
                    heuristicLayout = buildLayout(displayText.substring(0, breakPoint).trim());
                }
                breakPoint--;

                insertBreak(breakPoint);
                layout = buildLayout(displayText);
                used = maxLines <= layout.getLineCount() ? maxLines : layout.getLineCount();
                currentPosition++;
            }
        }
    }

    /**
     * Tests for ASCII letters only: A to Z (65 to 90) and a to z (97 to 122).
     */
    private boolean isLetter(char word) {
        return (word >= 65 && word <= 90 || word >= 97 && word <= 122);
    }

    /**
     * Splits displayText at breakPoint with a newline and trims both halves. When the break falls
     * between two letters, the new line starts with an em dash.
     */
    private void insertBreak(int breakPoint) throws Exception {
        if ((breakPoint - 1) >= 0 && isLetter(displayText.charAt(breakPoint - 1))
                && isLetter(displayText.charAt(breakPoint))) {
            displayText = displayText.substring(0, breakPoint).trim()
                    + "\n\u2014" + displayText.substring(breakPoint).trim(); //$NON-NLS-1$
        } else {
            displayText = displayText.substring(0, breakPoint).trim()
                    + "\n" + displayText.substring(breakPoint).trim(); //$NON-NLS-1$
        }
    }

    /**
     * Order matters: balancing adds the breaks first, then truncation measures the balanced text.
     * Any exception falls back to the current text, and the finally block still applies the text,
     * gravity and listener updates.
     */
    private void updateEllipsis() {
        boolean newExpanded = false;
        try {
            if (maxLines <= 0) {
                return;
            }
            balanceLines();
            newExpanded = truncateText();
        } catch (Exception e) {
            displayText = getText().toString();
        } finally {

            // Sets the text only when it differs, with updatingText raised so onTextChanged does
            // not take the processed text as new full text.
            if (!displayText.equals(getText())) {
                updatingText = true;
                try {
                    setText(displayText);
                } finally {

                    updatingText = false;
                }
            }

            updateGravity();
            textDirty = false;

            // Listeners are told only when the truncated state differs from the last one.
            if (newExpanded != expanded) {
                expanded = newExpanded;
                // Inform listeners
                for (EllipsizeListener listener : listeners) {
                    listener.onEllipsizeChanged(newExpanded);
                }
            }
        }
    }

    /**
     * Adds the listener to the view.
     *
     * @param listener - {@link EllipsizeListener} to receive events.
     */
    public void addListener(EllipsizeListener listener) {
        if (listener == null) {
            throw new NullPointerException();
        }
        listeners.add(listener);
    }

    /**
     * @return true if the text was cut to fit the maximum number of lines.
     */
    public boolean isExpanded() {
        return expanded;
    }

    /**
     * Removes the specified object from the array of listeners.
     *
     * @param listener - {@link EllipsizeListener}
     */
    public void removeListener(EllipsizeListener listener) {
        listeners.remove(listener);
    }

    /**
     * Stores the base gravity and applies it again.
     */
    public void applyGravity(int gravity) {
        this.gravity = gravity;
        updateGravity();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Processing waits for drawing, when the view's width, which buildLayout uses, is set.
        if (textDirty) {
            // Handle dirty text
            super.setEllipsize(null);
            updateEllipsis();
        } else {
            updateGravity();
        }
        super.onDraw(canvas);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after) {
        super.onTextChanged(text, start, before, after);
        // Ignores the view's own setText from updateEllipsis, so displayText holds only text set
        // by callers.
        if (!updatingText) {
            displayText = text.toString();
            textDirty = true;
        }
    }

    @Override
    public void setGravity(int gravity) {
        this.gravity = gravity;
        super.setGravity(gravity);
    }

    @Override
    public void setLineSpacing(float add, float mult) {
        this.lineSpacingAdd = add;
        this.lineSpacingMult = mult;
        super.setLineSpacing(add, mult);
    }

    /**
     * Marks the text dirty so the next draw fits it to the new limit.
     */
    @Override
    public void setMaxLines(int maxLines) {
        super.setMaxLines(maxLines);
        this.maxLines = maxLines;
        textDirty = true;
    }

    @Override
    public void setSingleLine(boolean singleLine) {
        super.setSingleLine(singleLine);
        if (singleLine) {
            setMaxLines(1);
        }
    }
}
