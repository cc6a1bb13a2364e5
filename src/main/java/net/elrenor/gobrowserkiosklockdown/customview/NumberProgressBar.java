/*
 * Draws a thin bar centred vertically, with the percentage text placed right after its filled part
 * and the grey remainder after the text. onMeasure sizes the height to the taller of the text line
 * and the bar, plus padding. setProgress and incrementProgressBy change the value, redraw and
 * notify the listener. Nothing changes max, so it stays 100.
 */
package net.elrenor.gobrowserkiosklockdown.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * Horizontal progress bar drawn as a filled part, the percentage text and the remaining part. The
 * maximum is 100; after every change the listener gets (progress, max).
 */
public class NumberProgressBar extends View {

    /**
     * Divisor in onDraw, so it must stay above zero.
     */
    private int max = 100;
    private int progress = 0;
    private int reachedColor = Color.parseColor("#125688");
    private int unreachedColor = Color.parseColor("#CCCCCC");
    private Paint reachedPaint;
    private Paint unreachedPaint;
    private Paint textPaint;
    private float barHeight;
    private float textOffset;
    private OnValueChangedListener listener;

    public NumberProgressBar(Context context) {
        this(context, null);
    }

    public NumberProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Bar height and gaps are given in dp and the text in sp, converted with the display metrics
     * so they scale with screen density.
     */
    public NumberProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        barHeight = dp(2);
        textOffset = dp(3);
        reachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        reachedPaint.setColor(reachedColor);
        unreachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        unreachedPaint.setColor(unreachedColor);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(reachedColor);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, getResources().getDisplayMetrics()));
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height is the larger of the text's ascent-to-descent span and the bar, plus top and
        // bottom padding. resolveSize lets an exact or at-most spec override it.
        int height = (int) (Math.max(textPaint.descent() - textPaint.ascent(), barHeight) + getPaddingTop() + getPaddingBottom());
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Integer division; with max 100 the percentage equals progress, so 37 gives "37%".
        String text = progress * 100 / max + "%";
        float textWidth = textPaint.measureText(text);
        float left = getPaddingLeft();
        float right = getWidth() - getPaddingRight();
        float centerY = getHeight() / 2f;
        // The bar's span leaves out the text and both gaps, so at full progress the text ends at
        // the right edge. Example: content width 300, text width 30, offset 3 gives 264 usable. At
        // progress 50, reachedEnd is 132, the text runs from 135 to 165, and grey starts at 168.
        float reachedEnd = left + (right - left - textWidth - 2 * textOffset) * progress / max;
        // At 0 no filled part is drawn and the text starts at the left padding.
        if (progress > 0) {
            canvas.drawRect(left, centerY - barHeight / 2, reachedEnd, centerY + barHeight / 2, reachedPaint);
        }
        float textStart = progress > 0 ? reachedEnd + textOffset : left;
        // Ascent is negative, so subtracting half of descent+ascent moves the baseline down until
        // the text is centred on centerY.
        canvas.drawText(text, textStart, centerY - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
        float unreachedStart = textStart + textWidth + textOffset;
        // At 100 the text ends exactly at right, so no grey part is drawn.
        if (unreachedStart < right) {
            canvas.drawRect(unreachedStart, centerY - barHeight / 2, right, centerY + barHeight / 2, unreachedPaint);
        }
    }

    public void setProgress(int progress) {
        // Values outside 0..max are ignored, not clamped, and the listener is not called. An
        // accepted value notifies even if it equals the old one.
        if (progress >= 0 && progress <= max) {
            this.progress = progress;
            invalidate();
            if (listener != null) {
                listener.onValueChanged(progress, max);
            }
        }
    }

    public void incrementProgressBy(int by) {
        // Zero or negative steps are ignored; larger ones are capped at max, so 90 plus 30 gives
        // 100.
        if (by > 0) {
            setProgress(Math.min(progress + by, max));
        }
    }

    public void setOnProgressBarListener(OnValueChangedListener listener) {
        this.listener = listener;
    }
}
