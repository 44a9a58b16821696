/*
 * Gathers layout resource ids as int constants assigned from R.layout when the class initializes,
 * and the private constructor keeps it a static holder. Fields are sorted in character-code order
 * and mostly reuse the layout file's own name.
 */
package app.resources;

import com.dorbedex.dorbedex.R;

/**
 * Layout resource ids under the names the app's code uses.
 */
public final class LayoutIds {
	public static final int activity_country_selection = R.layout.activity_country_selection;
	public static final int activity_login_email_phone = R.layout.activity_login_email_phone;
	public static final int activity_media_player = R.layout.activity_media_player;
	public static final int activity_no_internet_connection = R.layout.activity_no_internet_connection;
	public static final int activity_phone_verify_code = R.layout.activity_phone_verify_code;
	public static final int activity_qr_code_invite = R.layout.activity_qr_code_invite;
	public static final int activity_termsconditions = R.layout.activity_termsconditions;
	public static final int activity_welcome_add_id_card = R.layout.activity_welcome_add_id_card;
	public static final int card_item = R.layout.card_item;
	/**
	 * datePickerDialogTitle, dialogDismiss, dialogMediaSelection, dialogTwoButton and
	 * dialogZeroButton are camelCase aliases of snake_case layouts such as
	 * date_picker_dialog_title. Because uppercase sorts before the underscore, they come ahead of
	 * dialog_bad_rating.
	 */
	public static final int datePickerDialogTitle = R.layout.date_picker_dialog_title;
	public static final int dialogDismiss = R.layout.dialog_dismiss;
	public static final int dialogMediaSelection = R.layout.dialog_media_selection;
	/**
	 * dialogTwoButton, dialogZeroButton and dialog_yes_no are three distinct layouts, so a change
	 * to one does not reach the others.
	 */
	public static final int dialogTwoButton = R.layout.dialog_two_button;
	public static final int dialogZeroButton = R.layout.dialog_zero_button;
	public static final int dialog_bad_rating = R.layout.dialog_bad_rating;
	public static final int dialog_good_rating = R.layout.dialog_good_rating;
	public static final int dialog_image = R.layout.dialog_image;
	public static final int dialog_input = R.layout.dialog_input;
	public static final int dialog_rating = R.layout.dialog_rating;
	public static final int dialog_version_input = R.layout.dialog_version_input;
	public static final int dialog_yes_no = R.layout.dialog_yes_no;
	public static final int fragment_about = R.layout.fragment_about;
	public static final int fragment_add_alternate_email = R.layout.fragment_add_alternate_email;
	public static final int fragment_add_request = R.layout.fragment_add_request;
	public static final int fragment_card_feedback_terms = R.layout.fragment_card_feedback_terms;
	public static final int fragment_id_card_widget = R.layout.fragment_id_card_widget;
	public static final int fragment_identity_widget = R.layout.fragment_identity_widget;
	public static final int fragment_my_cards = R.layout.fragment_my_cards;
	/**
	 * fragment_my_cards and fragment_my_cards_detail are separate layouts, so editing one leaves
	 * the other untouched.
	 */
	public static final int fragment_my_cards_detail = R.layout.fragment_my_cards_detail;
	public static final int fragment_notification_detail = R.layout.fragment_notification_detail;
	public static final int fragment_organization_result = R.layout.fragment_organization_result;
	public static final int fragment_profile = R.layout.fragment_profile;
	public static final int fragment_search_directory = R.layout.fragment_search_directory;
	public static final int fragment_settings = R.layout.fragment_settings;
	public static final int fragment_stats = R.layout.fragment_stats;
	public static final int item_custom_link = R.layout.item_custom_link;
	/**
	 * layout_widget_id_card is a layout distinct from fragment_id_card_widget and card_item,
	 * despite the similar names.
	 */
	public static final int layout_widget_id_card = R.layout.layout_widget_id_card;
	public static final int search_results_footer = R.layout.search_results_footer;

	private LayoutIds() {
	}
}
