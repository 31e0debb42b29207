/*
 * Draws the fixed labels "4:3" and "16:9" on top of a standard Switch after its own drawing. The
 * first onDraw builds each label as a single-line StaticLayout and keeps it, so later changes to
 * text size or color don't reach the labels. Each label is drawn at a fixed offset from the
 * padding, with the canvas saved and restored around it.
 */
package com.zalvovo.strmobiltv.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.Switch;

public class SwitchWithTextView extends Switch {
    TextPaint mTextPaint;
    StaticLayout offText, onText;

    public SwitchWithTextView(Context context) {
        super(context);
    }

    public SwitchWithTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public SwitchWithTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwitchWithTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (offText == null) {
            offText = createText("4:3");
        }

        if (onText == null) {
            onText = createText("16:9");
        }

        canvas.save();
        // The offsets are raw canvas pixels, not scaled by density; the off label sits 20 px right
        // of the padding and the on label 100 px.
        canvas.translate(getPaddingLeft() + 20, getPaddingTop() + 20);
        offText.draw(canvas);
        canvas.restore();

        canvas.save();
        canvas.translate(getPaddingLeft() + 100, getPaddingTop() + 20);
        onText.draw(canvas);
        canvas.restore();
    }

    StaticLayout createText(String text) {
        // A new paint is made on each call, so mTextPaint holds whichever label was built last.
        mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.density = getResources().getDisplayMetrics().density;
        mTextPaint.setTextSize(getTextSize());
        // Uses the text color for the state at build time, with 0 as the fallback.
        mTextPaint.setColor(getTextColors().getColorForState(getDrawableState(), 0));

        int textWidth = (int) Math.ceil(mTextPaint.measureText(text));
        // The layout width is the measured text width rounded up, so each label stays on one line.
        return new StaticLayout(text, mTextPaint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
    }
}
