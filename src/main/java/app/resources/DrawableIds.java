/*
 * Gathers drawable resource ids as int constants read from R.drawable when the class initializes,
 * with a private constructor so only the static fields are used. Most fields carry the resource's
 * own snake_case name. Several are camelCase aliases of a snake_case resource, so the field name
 * alone does not always give the drawable's file name.
 */
package app.resources;

import com.dorbedex.dorbedex.R;

/**
 * Drawable resource ids under the names the app's code uses.
 */
public final class DrawableIds {
	public static final int action_bar_icon = R.drawable.action_bar_icon;
	/**
	 * androidDeviceIcon points at android_device_icon. Likewise, bgDefault, icFabActive,
	 * icFabInactive, otherDeviceIcon, profileBorder, readIcon, rippleCircle, unreadIcon and
	 * unreadPriorityIcon each point at the snake_case form of their name.
	 */
	public static final int androidDeviceIcon = R.drawable.android_device_icon;
	public static final int bgDefault = R.drawable.bg_default;
	public static final int bg_image_dialog = R.drawable.bg_image_dialog;
	public static final int bg_otp_dialog = R.drawable.bg_otp_dialog;
	public static final int home_up_indicator = R.drawable.home_up_indicator;
	public static final int icFabActive = R.drawable.ic_fab_active;
	public static final int icFabInactive = R.drawable.ic_fab_inactive;
	public static final int ic_account_circle = R.drawable.ic_account_circle;
	public static final int ic_arrow_collapsed = R.drawable.ic_arrow_collapsed;
	public static final int ic_arrow_expanded = R.drawable.ic_arrow_expanded;
	public static final int ic_camera_black = R.drawable.ic_camera_black;
	public static final int ic_custom_sso = R.drawable.ic_custom_sso;
	/**
	 * The three flash selectors are separate resources from the plain ic_flash_off and ic_flash_on
	 * drawables. The auto mode has only its selector form here.
	 */
	public static final int ic_flash_auto_selector = R.drawable.ic_flash_auto_selector;
	public static final int ic_flash_off = R.drawable.ic_flash_off;
	public static final int ic_flash_off_selector = R.drawable.ic_flash_off_selector;
	public static final int ic_flash_on = R.drawable.ic_flash_on;
	public static final int ic_flash_on_selector = R.drawable.ic_flash_on_selector;
	public static final int ic_gallery_icon = R.drawable.ic_gallery_icon;
	public static final int ic_google = R.drawable.ic_google;
	public static final int ic_microsoft = R.drawable.ic_microsoft;
	public static final int ic_shield = R.drawable.ic_shield;
	public static final int otherDeviceIcon = R.drawable.other_device_icon;
	public static final int privacy_slide_image_1 = R.drawable.privacy_slide_image_1;
	public static final int privacy_slide_image_2 = R.drawable.privacy_slide_image_2;
	public static final int privacy_slide_image_3 = R.drawable.privacy_slide_image_3;
	public static final int privacy_slide_image_4 = R.drawable.privacy_slide_image_4;
	public static final int privacy_slide_image_5 = R.drawable.privacy_slide_image_5;
	public static final int profileBorder = R.drawable.profile_border;
	public static final int readIcon = R.drawable.read_icon;
	public static final int rippleCircle = R.drawable.ripple_circle;
	public static final int thumbnail_placeholder = R.drawable.thumbnail_placeholder;
	public static final int unreadIcon = R.drawable.unread_icon;
	public static final int unreadPriorityIcon = R.drawable.unread_priority_icon;

	private DrawableIds() {
	}
}
