package app.resources;

import com.dorbedex.dorbedex.R;

/**
 * Animation resource ids under the names the app's code uses.
 */
public final class AnimationIds {
	public static final int slide_in = R.anim.slide_in;
	public static final int slide_up_new = R.anim.slide_up_new;

	private AnimationIds() {
	}
}
