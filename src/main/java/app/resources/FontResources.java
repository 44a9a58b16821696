/*
 * Exposes font resource ids as int constants read from R.font, some under a camelCase alias of the
 * snake_case resource name.
 */
package app.resources;

import com.dorbedex.dorbedex.R;

/**
 * Font resource ids under the names the app's code uses.
 */
public final class FontResources {
	public static final int brittanySignature = R.font.brittany_signature;
	public static final int dialog_message_font = R.font.dialog_message_font;
	public static final int robotoBold = R.font.roboto_bold;
	/**
	 * robotoRegular and roboto_regular hold the same id, so either name loads the same font.
	 */
	public static final int robotoRegular = R.font.roboto_regular;
	public static final int roboto_regular = R.font.roboto_regular;
	public static final int roboto_welcome_text_bold = R.font.roboto_welcome_text_bold;
	public static final int roboto_welcome_text_medium = R.font.roboto_welcome_text_medium;

	private FontResources() {
	}
}
