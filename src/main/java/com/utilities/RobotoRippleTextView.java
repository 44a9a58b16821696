/*
 * A text view that uses a bold or medium Roboto font and draws a growing radial-gradient circle
 * from the touch point as a ripple. A touch down starts an ObjectAnimator that drives the "radius"
 * property through setRadius, which rebuilds the gradient shader and invalidates; onDraw then
 * paints the circle at the stored down point. On touch up or cancel the radius is cleared at once
 * if the animation has ended, otherwise by the end listener. Ripple color, alpha factor and
 * whether ripples run at all come from RippleView styled attributes, defaulting to white at 0.2.
 */
package com.utilities;

import app.resources.FontResources;
import app.resources.RippleStyleable;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.annotation.Keep;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.res.ResourcesCompat;

@SuppressLint("ClickableViewAccessibility")
public class RobotoRippleTextView extends AppCompatTextView {
    private int mRippleColor;
    private float mAlphaFactor;
    /**
     * Set by the animator listener at start and end; tells touch handling whether a ripple is
     * still growing.
     */
    private boolean mIsAnimating;
    private boolean mAnimationIsCancel;
    private boolean mHover;
    private float mRadius;
    /**
     * Diagonal of the view, updated on each size change; it is the smallest end radius a ripple
     * can have.
     */
    private float mMaxRadius;
    private RadialGradient mRadialGradient;
    private Paint mPaint;
    private float mDensity;
    private float mDownX;
    private float mDownY;
    /**
     * True once the finger lifts, so the end listener knows to clear the ripple rather than leave
     * it drawn.
     */
    private boolean isActionUp;
    private ObjectAnimator mRadiusAnimator;

    private final Path mPath = new Path();

    public RobotoRippleTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        // Runs after the three-argument constructor: a bold typeface from XML selects the bold
        // Roboto font, and anything else selects the medium one.
        if(getTypeface() != null && getTypeface().getStyle()== Typeface.BOLD){
            setTypeface(ResourcesCompat.getFont(context, FontResources.roboto_welcome_text_bold));
        }else{
            setTypeface(ResourcesCompat.getFont(context, FontResources.roboto_welcome_text_medium));
        }
    }

    public RobotoRippleTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mIsAnimating = false;
        mHover = true;
        // init sets the defaults before the styled attributes are read, so those defaults act as
        // fallbacks when an attribute is absent.
        init();
        TypedArray styled =  context.obtainStyledAttributes(attrs, RippleStyleable.RippleView);
        mRippleColor = styled.getColor(RippleStyleable.RippleView_rippleColor, mRippleColor);
        mAlphaFactor = styled.getFloat(RippleStyleable.RippleView_alphaFactor, mAlphaFactor);
        mHover= styled.getBoolean(RippleStyleable.RippleView_hover, mHover);
        styled.recycle();
    }


    private int dpToPx(final int dp) {
        // Rounds to the nearest pixel: 30 dp at density 2.625 gives 78.75 + 0.5, which truncates
        // to 79.
        return (int) (dp * mDensity + 0.5f);
    }

    public int adjustAlpha(int color, float factor) {
        // Scales only the alpha channel; for example, factor 0.2 on opaque white (alpha 255) gives
        // alpha 51.
        int alpha = Math.round(Color.alpha(color) * factor);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        return Color.argb(alpha, red, green, blue);
    }

    public void init() {
        mDensity = getContext().getResources().getDisplayMetrics().density;
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setAlpha(100);
        setRippleColor(Color.WHITE, 0.2f);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Clears any hint each time the view is attached to a window.
        setHint("");
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Layout previews skip the ripple.
        if (isInEditMode()) return;
        canvas.save();
        mPath.reset();
        mPath.addCircle(mDownX, mDownY, mRadius, Path.Direction.CW);
        canvas.clipPath(mPath);
        canvas.restore();
        // The ripple circle is drawn over the text, centred on the last touch-down point.
        canvas.drawCircle(mDownX, mDownY, mRadius, mPaint);

    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // For example, a 300 by 400 view gets a diagonal of 500.
        mMaxRadius = (float) Math.sqrt((double) w * w + h * h);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)  {



        final boolean val=super.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && isEnabled() && mHover) {
            mDownX  = event.getX();
            mDownY = event.getY();
            // Distance from the top-left corner to the touch point, raised to at least the
            // diagonal, so the ripple's end radius is never below the view's diagonal.
            float radius = (float) Math.sqrt(mDownX * mDownX + mDownY * mDownY);
            radius = Math.max(radius, mMaxRadius);
            // Cancelling also fires onAnimationEnd, which resets mIsAnimating before the new
            // animator takes over.
            if (mIsAnimating) {
                mRadiusAnimator.cancel();
            }

            // The animator finds setRadius by the property name "radius"; the ripple starts at 30
            // dp.
            mRadiusAnimator = ObjectAnimator.ofFloat(this, "radius", dpToPx(30), radius);

            // 700 ms, easing in and out.
            mRadiusAnimator.setDuration(700);
            mRadiusAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            mRadiusAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    mIsAnimating = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (isActionUp) {
                        setRadius(0);
                    }
                    mIsAnimating = false;
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            // Reset for the new ripple so that it is cleared at its end only if the finger lifts
            // first.
            isActionUp = false;
            mRadiusAnimator.start();
            // Consumes the down event when the superclass did not, so the later up event still
            // reaches this view.
            if(!val){
                return true;
            }
        } else if ((event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) && !mAnimationIsCancel && isEnabled()  ) {
            isActionUp = true;
            // While the ripple is still growing, the end listener clears it instead, letting the
            // animation finish.
            if (!mIsAnimating) {
                setRadius(0f);
            }
            if(!val){
                return true;
            }
        }
        return val;
    }

    /**
     * Kept from shrinking because the animator reaches this setter only by its name.
     */
    @Keep
    public void setRadius(float radius) {

        mRadius = radius;
        // RadialGradient needs a positive radius, so the shader is rebuilt only above zero; its
        // centre uses the alpha-adjusted color, fading to the full ripple color at the edge.
        if (radius > 0) {
            mRadialGradient = new RadialGradient(mDownX, mDownY, mRadius, adjustAlpha(mRippleColor, mAlphaFactor), mRippleColor, Shader.TileMode.MIRROR);

            mPaint.setShader(mRadialGradient);
        }
        invalidate();
    }

    public void setRippleColor(int rippleColor, float alphaFactor) {
        mRippleColor = rippleColor;
        mAlphaFactor = alphaFactor;
    }

}
