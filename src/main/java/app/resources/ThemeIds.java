package app.resources;

import com.dorbedex.dorbedex.R;

/**
 * Style resource ids under the names the app's code uses.
 */
public final class ThemeIds {
	public static final int ThemeDialogCustom = R.style.ThemeDialogCustom;
	public static final int dialogTheme = R.style.dialogTheme;

	private ThemeIds() {
	}
}
