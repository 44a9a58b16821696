/*
 * Draws a vertical A–Z index strip and turns touches on it into letter selections. Each letter
 * owns an equal slice of the view's height. dispatchTouchEvent maps the touch y to a slice,
 * notifies the listener and shows the letter in the optional hint TextView, and onDraw bolds the
 * selected slice. Lifting the finger clears the selection and hides the hint. The listener and
 * hint view are set from outside, and either may be null.
 */
package com.belvatro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dorbedex.dorbedex.R;

public class SideBar extends View {
    /**
     * Dialog text view to display active letter
     */
    private TextView hintView;
    /**
     * A letter's index in this array is its slice number, both in touch handling and in drawing.
     */
    private static final String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I",
            "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};
    /**
     * Selected letter index
     */
    private int selectedIndex = -1;
    /**
     * Observer of letters touching
     */
    private OnTouchingLetterChangedListener listener;
    /**
     * Paint to draw letters
     */
    private final Paint paint = new Paint();

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private int getLetterTextSize() {
        // Converts 12sp to pixels, so the letter size follows the user's font scale setting.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        final int action = event.getAction();
        final float y = event.getY();
        final int oldPosition = selectedIndex;
        final OnTouchingLetterChangedListener listener = this.listener;
        // Maps y to a slice. With a height of 520 and y of 130, 130 / 520 * 26 = 6.5, which
        // truncates to 6, so the letter is "G". Touches below the view give 26 or more and are
        // ignored further down.
        final int newPosition = (int) (y / getHeight() * LETTERS.length);

        switch (action) {
            case MotionEvent.ACTION_UP:
                setBackgroundDrawable(null);
                selectedIndex = -1;
                invalidate();
                if (hintView != null) {
                    hintView.setVisibility(INVISIBLE);
                }
                break;

            default:
                // The listener fires only when the slice changes, so dragging within one letter
                // does not repeat the callback.
                if (oldPosition != newPosition) {
                    if (newPosition >= 0 && newPosition < LETTERS.length) {
                        if (listener != null) {
                            listener.onTouchingLetterChanged(LETTERS[newPosition]);
                        }
                        if (hintView != null) {
                            hintView.setText(LETTERS[newPosition]);
                            hintView.setVisibility(VISIBLE);
                        }

                        selectedIndex = newPosition;
                        invalidate();
                    }
                }
                break;
        }
        // Returning true consumes every touch event, so this view keeps receiving the whole
        // gesture.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Height of each item
        final int viewHeight = getHeight();
        final int viewWidth = getWidth();
        // Uses integer division: a height of 520 gives 20 pixels per letter, and any remainder is
        // left blank at the bottom.
        final int singleHeight = viewHeight / LETTERS.length;

        for (int i = 0; i < LETTERS.length; i++) {
            paint.setColor(getResources().getColor(R.color.black_color));
            paint.setTypeface(Typeface.DEFAULT);
            paint.setAntiAlias(true);
            paint.setTextSize(getLetterTextSize());

            // Stress the active item
            if (i == selectedIndex) {
                paint.setColor(getResources().getColor(R.color.black_color));
                // The colour matches the other letters, so the bold text alone marks the selected
                // one.
                paint.setFakeBoldText(true);
            }

            // X-coordinate of letter: The same in the center
            final float xPos = (float) (viewWidth / 2.0 - paint.measureText(LETTERS[i]) / 2);

            // Y-coordinate of letter
            final float yPos = singleHeight * i + singleHeight;
            // yPos is the text baseline at the bottom of each slot. With 20-pixel slots, index 0
            // sits at y 20 and index 1 at y 40.
            canvas.drawText(LETTERS[i], xPos, yPos, paint);
            // Reset clears the fake bold along with the other settings, so the next letter starts
            // from defaults. The loop sets colour, typeface and size again on each pass.
            paint.reset();
        }
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        this.listener = listener;
    }

    public void setTextView(TextView textView) {
        this.hintView = textView;
    }

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String s);
    }
}
