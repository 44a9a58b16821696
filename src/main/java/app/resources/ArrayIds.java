package app.resources;

import com.dorbedex.dorbedex.R;

/**
 * Array resource ids under the names the app's code uses.
 */
public final class ArrayIds {
	public static final int LOCALE_NAMES = R.array.LOCALE_NAMES;
	public static final int LOCALE_VALUES = R.array.LOCALE_VALUES;
	public static final int locale_names = R.array.locale_names;
	public static final int locale_values = R.array.locale_values;

	private ArrayIds() {
	}
}
