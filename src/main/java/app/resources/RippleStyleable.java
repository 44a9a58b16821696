/*
 * Exposes the ripple views' styleable ids in Android's usual paired form. Each int[] lists the
 * attributes passed to obtainStyledAttributes, and each int field is the index of one attribute
 * within the TypedArray that call returns.
 */
package app.resources;

import com.dorbedex.dorbedex.R;

/**
 * Styleable attributes of the ripple views under the names the app's code uses.
 */
public final class RippleStyleable {
	public static final int[] CircleRippleLayout = R.styleable.CircleRippleLayout;
	public static final int CircleRippleLayout_innerColor = R.styleable.CircleRippleLayout_innerColor;
	public static final int CircleRippleLayout_margin = R.styleable.CircleRippleLayout_margin;
	public static final int CircleRippleLayout_outerColor = R.styleable.CircleRippleLayout_outerColor;
	public static final int[] RippleView = R.styleable.RippleView;
	public static final int RippleView_alphaFactor = R.styleable.RippleView_alphaFactor;
	public static final int RippleView_hover = R.styleable.RippleView_hover;
	public static final int RippleView_rippleColor = R.styleable.RippleView_rippleColor;

	private RippleStyleable() {
	}
}
