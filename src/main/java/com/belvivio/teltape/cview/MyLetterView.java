/*
 * Draws 27 labels, '#' then A to Z, in equal rows down the view and turns touches into the label
 * under the finger. The touched row is kept in chosen, drawn red, reported to the listener and
 * copied into the optional TextView. Lifting or cancelling the touch clears chosen and hides that
 * TextView. Each event ends with invalidate, so the highlight follows the finger.
 */
package com.belvivio.teltape.cview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * Letter bar "#", A-Z. Touching a letter reports it and shows it in the given TextView until the
 * touch ends.
 */
public class MyLetterView extends View {
    private static final String[] letters = { "#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L",
            "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnTouchingLetterChangedListener listener;
    private TextView textView;
    /**
     * Index into letters of the touched row, or -1 while no touch is active.
     */
    private int chosen = -1;

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String s);
    }

    public MyLetterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        // 12 scaled pixels, so the text size follows the user's font scale.
        paint.setTextSize(12 * context.getResources().getDisplayMetrics().scaledDensity);
    }

    public void setTextView(TextView textView) {
        this.textView = textView;
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With a height of 540, each row is 20 pixels and 'A' (i = 1) draws its baseline at 40
        // minus the descent, which keeps the glyph inside its row.
        float rowHeight = getHeight() / (float) letters.length;
        for (int i = 0; i < letters.length; i++) {
            paint.setColor(i == chosen ? Color.RED : Color.DKGRAY);
            canvas.drawText(letters[i], getWidth() / 2f, rowHeight * (i + 1) - paint.descent(), paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            chosen = -1;
            if (textView != null) {
                textView.setVisibility(View.INVISIBLE);
            }
        } else {
            // Uses the same equal split as onDraw. For example, y 95 of height 540 gives 95 / 540
            // * 27 = 4.75, so row 4, which is 'D'. The clamp keeps drags above or below the view
            // on '#' or 'Z'.
            int index = (int) (event.getY() / getHeight() * letters.length);
            index = Math.max(0, Math.min(letters.length - 1, index));
            // Only a change of row notifies, so moving within one letter sends no repeat calls.
            if (index != chosen) {
                chosen = index;
                if (listener != null) {
                    listener.onTouchingLetterChanged(letters[index]);
                }
                if (textView != null) {
                    textView.setText(letters[index]);
                    textView.setVisibility(View.VISIBLE);
                }
            }
        }
        invalidate();
        // Returning true keeps the move and up events of the gesture coming to this view.
        return true;
    }
}
