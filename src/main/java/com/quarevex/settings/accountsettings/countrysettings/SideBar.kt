/*
 * Draws the letters A to Z in equal slots down the view and turns a vertical touch into a letter.
 * While a finger moves, each change of slot notifies the listener and shows the letter in the
 * popup text view; lifting or cancelling clears the selection and hides the popup. currentIndex
 * links touch and drawing: onDraw renders the letter at that index in bold. The owning screen
 * supplies the listener and the popup through the two setters.
 */
package com.quarevex.settings.accountsettings.countrysettings

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import app.resources.ColorIds

/**
 * 字母快速索引栏
 */
class SideBar : View {
    private var touchListener: OnTouchingLetterChangedListener? = null
    private var letterPopup: TextView? = null
    /**
     * -1 means no letter is touched and none is drawn bold.
     */
    private var currentIndex = -1 // 当前触摸的字母位置
    private val paint = Paint()

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
    }

    protected override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val height = getHeight()
        val width = getWidth()
        // Integer division: a height of 520 gives 20 px per letter, and any leftover pixels at the
        // bottom stay empty.
        val singleHeight = height / LETTERS.size // 每一个字母的高度

        for (i in LETTERS.indices) {
            paint.setColor(getResources().getColor(ColorIds.side_bar_text))
            paint.setTypeface(Typeface.DEFAULT)
            paint.setAntiAlias(true)
            paint.setTextSize(letterTextSize.toFloat())
            // 选中的状态
            if (i == currentIndex) {
                // The selected letter keeps the same colour and is marked only by fake bold.
                paint.setColor(getResources().getColor(ColorIds.side_bar_text))
                paint.setFakeBoldText(true)
            }

            // x坐标等于中间-字符串宽度的一半.
            val xPos = (width / 2.0 - paint.measureText(LETTERS[i]) / 2).toFloat()
            // The baseline sits at the bottom of each slot, so with 20 px slots letter 0 is drawn
            // at y 20.
            val yPos = (singleHeight * i + singleHeight).toFloat()
            canvas.drawText(LETTERS[i], xPos, yPos, paint)
            // The reset stops bold from carrying over, which is why all paint settings are applied
            // again on every pass.
            paint.reset() // 重置画笔
        }
    }

    /**
     * 12sp converted to pixels for the current display, truncated to an int.
     */
    private val letterTextSize: Int
        get() {
            return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP,
                12f,
                getResources().getDisplayMetrics()
            ).toInt()
        }


    public override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        val action = event.getAction()
        val y = event.getY()
        val oldIndex = currentIndex
        val listener = touchListener
        // With y 100 and height 520, 100/520*26 gives 5, which is "F"; touches outside the view
        // give indices the range check below drops.
        val index = ((y / getHeight()) * LETTERS.size).toInt()

        // Up or cancel resets the selection and hides the popup without notifying the listener.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            setBackgroundDrawable(null)
            currentIndex = -1
            invalidate()
            if (letterPopup != null) {
                letterPopup!!.setVisibility(INVISIBLE)
            }
        } else {
            // The listener fires only when the slot changes, so dragging within one letter
            // notifies once.
            if (oldIndex != index) {
                if (index >= 0 && index < LETTERS.size) {
                    if (listener != null) {
                        (listener?.onTouchingLetterChanged(LETTERS[index]))
                    }
                    if (letterPopup != null) {
                        letterPopup!!.text = LETTERS[index]
                        letterPopup!!.setVisibility(VISIBLE)
                    }
                    currentIndex = index
                    invalidate()
                }
            }
        }
        // Every event is consumed, so the view keeps receiving the rest of the gesture.
        return true
    }

    fun setOnTouchingLetterChangedListener(
        onTouchingLetterChangedListener: OnTouchingLetterChangedListener?
    ) {
        touchListener = onTouchingLetterChangedListener
    }

    fun setTextView(mTextDialog: TextView?) {
        letterPopup = mTextDialog
    }

    interface OnTouchingLetterChangedListener {
        fun onTouchingLetterChanged(s: String?)
    }

    companion object {
        /**
         * The count and order of these letters drive both the drawing slots and the touch mapping.
         */
        private val LETTERS = arrayOf<String?>(
            "A",
            "B",
            "C",
            "D",
            "E",
            "F",
            "G",
            "H",
            "I",
            "J",
            "K",
            "L",
            "M",
            "N",
            "O",
            "P",
            "Q",
            "R",
            "S",
            "T",
            "U",
            "V",
            "W",
            "X",
            "Y",
            "Z"
        )
    }
}
