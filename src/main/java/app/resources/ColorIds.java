/*
 * Gathers the app's colour resource ids as public int constants so other code refers to them
 * through this holder instead of R. Each field is assigned from the matching R.color entry when
 * the class initializes, and the private constructor leaves only the static fields usable. Names
 * match the resource names exactly, keeping their mixed camelCase and snake_case spelling, so
 * renaming a colour resource means renaming its field here too.
 */
package app.resources;

import com.dorbedex.dorbedex.R;

/**
 * Colour resource ids under the names the app's code uses.
 */
public final class ColorIds {
	/**
	 * Fields are kept in plain character-code order, which puts uppercase before the underscore.
	 * For example, dialogTitleText sorts ahead of dialog_accent, and negativeButtonText ahead of
	 * negative_button. A new colour goes in at its place in that order.
	 */
	public static final int acceptedStatusColor = R.color.acceptedStatusColor;
	public static final int action_bar_title_color = R.color.action_bar_title_color;
	public static final int activeTextColor = R.color.activeTextColor;
	public static final int bannerTextColor = R.color.bannerTextColor;
	public static final int cancel_button = R.color.cancel_button;
	public static final int defaultBackgroundColor = R.color.defaultBackgroundColor;
	public static final int destructiveText = R.color.destructiveText;
	public static final int dialogTitleText = R.color.dialogTitleText;
	public static final int dialog_accent = R.color.dialog_accent;
	public static final int dialog_background = R.color.dialog_background;
	public static final int dialog_button = R.color.dialog_button;
	public static final int dialog_divider = R.color.dialog_divider;
	/**
	 * dialog_negative_color and dialog_positive_color are separate entries from negative_button,
	 * positive_button, negativeButtonText and positiveButtonText. These are six distinct colour
	 * resources, not aliases of one another.
	 */
	public static final int dialog_negative_color = R.color.dialog_negative_color;
	public static final int dialog_positive_color = R.color.dialog_positive_color;
	public static final int dialog_title = R.color.dialog_title;
	public static final int errorColor = R.color.errorColor;
	public static final int expiredStatusColor = R.color.expiredStatusColor;
	public static final int expiredTextColor = R.color.expiredTextColor;
	public static final int highlight = R.color.highlight;
	public static final int inactive_card_status = R.color.inactive_card_status;
	public static final int link_color = R.color.link_color;
	public static final int menuTextColor = R.color.menuTextColor;
	public static final int negativeButtonHighlight = R.color.negativeButtonHighlight;
	public static final int negativeButtonText = R.color.negativeButtonText;
	public static final int negative_button = R.color.negative_button;
	public static final int otp_dialog_accent = R.color.otp_dialog_accent;
	public static final int play_background = R.color.play_background;
	public static final int positiveButtonText = R.color.positiveButtonText;
	public static final int positive_button = R.color.positive_button;
	public static final int section_background = R.color.section_background;
	public static final int selectedBackgroundColor = R.color.selectedBackgroundColor;
	public static final int selectedNotificationColor = R.color.selectedNotificationColor;
	public static final int settings_background = R.color.settings_background;
	public static final int side_bar_text = R.color.side_bar_text;
	public static final int signatureNegativeText = R.color.signatureNegativeText;
	public static final int sub_settings_background = R.color.sub_settings_background;
	public static final int successColor = R.color.successColor;
	public static final int timerNormal = R.color.timerNormal;
	public static final int timerWarning = R.color.timerWarning;
	public static final int toolbar_background = R.color.toolbar_background;
	public static final int toolbar_title = R.color.toolbar_title;
	public static final int underlineTextColor = R.color.underlineTextColor;
	public static final int white = R.color.white;

	private ColorIds() {
	}
}
