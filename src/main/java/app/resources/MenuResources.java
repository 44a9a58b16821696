package app.resources;

import com.dorbedex.dorbedex.R;

/**
 * Menu resource ids under the names the app's code uses.
 */
public final class MenuResources {
	public static final int flash_menu = R.menu.flash_menu;
	public static final int menu_more_tab = R.menu.menu_more_tab;
	public static final int menu_notification_detail = R.menu.menu_notification_detail;
	public static final int menu_profile = R.menu.menu_profile;
	public static final int organization_result_menu = R.menu.organization_result_menu;

	private MenuResources() {
	}
}
