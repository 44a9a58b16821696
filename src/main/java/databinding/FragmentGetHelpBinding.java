/*
 * Gives typed, non-null references to the views of the fragment_get_help layout, so callers can
 * reach them without repeated lookups. Both inflate overloads inflate the layout and pass its root
 * to bind, and bind can also wrap a root that was inflated elsewhere. bind casts the root to
 * LinearLayout, finds each child view by ID through find and passes them to the private
 * constructor in parameter order. find stops at the first missing view. After that every field is
 * final, so the binding always points at the one hierarchy it was built from.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import com.dorbedex.dorbedex.R;

/**
 * View binding of fragment_get_help.xml: its root and one field per view the code binds.
 */
public final class FragmentGetHelpBinding {
  /**
   * The same object bind received, cast to LinearLayout; it is private and exposed only through
   * getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvSupportContacts;

  @NonNull
  public final TextView tvContactsDesc;

  /**
   * Typed as plain View, so find accepts any view class for this ID, but callers get only the base
   * View API without a cast.
   */
  @NonNull
  public final View viewSeparatorTop;

  /**
   * find's type parameter is inferred from this field's type, so bind throws ClassCastException if
   * the view with this ID is not a ConstraintLayout.
   */
  @NonNull
  public final ConstraintLayout clIdSupportHeader;

  @NonNull
  public final TextView tvIdSupportTitle;

  @NonNull
  public final ImageView ivIdSupportArrow;

  @NonNull
  public final View viewIdSupportDivider;

  @NonNull
  public final ConstraintLayout clIdSupportContent;

  @NonNull
  public final TextView tvIdInstitutionMsg;

  @NonNull
  public final TextView tvIdContactNameTitle;

  @NonNull
  public final TextView tvIdContactName;

  @NonNull
  public final TextView tvIdCompanyNameTitle;

  @NonNull
  public final TextView tvIdContactCompany;

  @NonNull
  public final TextView tvIdSupportEmailTitle;

  @NonNull
  public final TextView tvIdSupportEmail;

  @NonNull
  public final TextView tvIdSupportPhoneNoTitle;

  @NonNull
  public final TextView tvIdSupportPhoneNo;

  @NonNull
  public final View viewIdSupportBottom;

  @NonNull
  public final ConstraintLayout clDoorLockSection;

  @NonNull
  public final ConstraintLayout clDoorLockHeader;

  @NonNull
  public final TextView tvDoorLockTitle;

  @NonNull
  public final ImageView ivDoorLockArrow;

  @NonNull
  public final View viewDoorLockDivider;

  @NonNull
  public final ConstraintLayout clDoorLockContent;

  @NonNull
  public final TextView tvDoorLockMsg;

  @NonNull
  public final TextView tvDoorLockContactNameTitle;

  @NonNull
  public final TextView tvDoorLockContactName;

  @NonNull
  public final TextView tvDoorLockCompanyTitle;

  @NonNull
  public final TextView tvDoorLockCompany;

  @NonNull
  public final TextView tvDoorLockEmailTitle;

  @NonNull
  public final TextView tvDoorLockEmail;

  @NonNull
  public final TextView tvDoorLockPhoneNoTitle;

  @NonNull
  public final TextView tvDoorLockPhoneNo;

  @NonNull
  public final View viewSeparatorBottom;

  /**
   * Private, so instances come only from bind; it stores each reference as given and checks none
   * of them, because find has already rejected missing views.
   */
  private FragmentGetHelpBinding(@NonNull LinearLayout rootView, @NonNull TextView tvSupportContacts, @NonNull TextView tvContactsDesc, @NonNull View viewSeparatorTop, @NonNull ConstraintLayout clIdSupportHeader, @NonNull TextView tvIdSupportTitle, @NonNull ImageView ivIdSupportArrow, @NonNull View viewIdSupportDivider, @NonNull ConstraintLayout clIdSupportContent, @NonNull TextView tvIdInstitutionMsg, @NonNull TextView tvIdContactNameTitle, @NonNull TextView tvIdContactName, @NonNull TextView tvIdCompanyNameTitle, @NonNull TextView tvIdContactCompany, @NonNull TextView tvIdSupportEmailTitle, @NonNull TextView tvIdSupportEmail, @NonNull TextView tvIdSupportPhoneNoTitle, @NonNull TextView tvIdSupportPhoneNo, @NonNull View viewIdSupportBottom, @NonNull ConstraintLayout clDoorLockSection, @NonNull ConstraintLayout clDoorLockHeader, @NonNull TextView tvDoorLockTitle, @NonNull ImageView ivDoorLockArrow, @NonNull View viewDoorLockDivider, @NonNull ConstraintLayout clDoorLockContent, @NonNull TextView tvDoorLockMsg, @NonNull TextView tvDoorLockContactNameTitle, @NonNull TextView tvDoorLockContactName, @NonNull TextView tvDoorLockCompanyTitle, @NonNull TextView tvDoorLockCompany, @NonNull TextView tvDoorLockEmailTitle, @NonNull TextView tvDoorLockEmail, @NonNull TextView tvDoorLockPhoneNoTitle, @NonNull TextView tvDoorLockPhoneNo, @NonNull View viewSeparatorBottom) {
    this.rootView = rootView;
    this.tvSupportContacts = tvSupportContacts;
    this.tvContactsDesc = tvContactsDesc;
    this.viewSeparatorTop = viewSeparatorTop;
    this.clIdSupportHeader = clIdSupportHeader;
    this.tvIdSupportTitle = tvIdSupportTitle;
    this.ivIdSupportArrow = ivIdSupportArrow;
    this.viewIdSupportDivider = viewIdSupportDivider;
    this.clIdSupportContent = clIdSupportContent;
    this.tvIdInstitutionMsg = tvIdInstitutionMsg;
    this.tvIdContactNameTitle = tvIdContactNameTitle;
    this.tvIdContactName = tvIdContactName;
    this.tvIdCompanyNameTitle = tvIdCompanyNameTitle;
    this.tvIdContactCompany = tvIdContactCompany;
    this.tvIdSupportEmailTitle = tvIdSupportEmailTitle;
    this.tvIdSupportEmail = tvIdSupportEmail;
    this.tvIdSupportPhoneNoTitle = tvIdSupportPhoneNoTitle;
    this.tvIdSupportPhoneNo = tvIdSupportPhoneNo;
    this.viewIdSupportBottom = viewIdSupportBottom;
    this.clDoorLockSection = clDoorLockSection;
    this.clDoorLockHeader = clDoorLockHeader;
    this.tvDoorLockTitle = tvDoorLockTitle;
    this.ivDoorLockArrow = ivDoorLockArrow;
    this.viewDoorLockDivider = viewDoorLockDivider;
    this.clDoorLockContent = clDoorLockContent;
    this.tvDoorLockMsg = tvDoorLockMsg;
    this.tvDoorLockContactNameTitle = tvDoorLockContactNameTitle;
    this.tvDoorLockContactName = tvDoorLockContactName;
    this.tvDoorLockCompanyTitle = tvDoorLockCompanyTitle;
    this.tvDoorLockCompany = tvDoorLockCompany;
    this.tvDoorLockEmailTitle = tvDoorLockEmailTitle;
    this.tvDoorLockEmail = tvDoorLockEmail;
    this.tvDoorLockPhoneNoTitle = tvDoorLockPhoneNoTitle;
    this.tvDoorLockPhoneNo = tvDoorLockPhoneNo;
    this.viewSeparatorBottom = viewSeparatorBottom;
  }

  /**
   * Returns the top of the bound hierarchy; every other field was found by searching from this
   * view, so this is the view a caller adds to a window or parent to show them.
   */
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so LayoutInflater has nothing to build layout params from and the
   * layout_ attributes on the XML root are dropped; use the three-argument form when the parent is
   * known.
   */
  @NonNull
  public static FragmentGetHelpBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * With a parent, the root gets layout params built by that parent; with attachToParent true it
   * is also appended to the parent's children, so parent must then be non-null because addView is
   * called on it directly.
   */
  @NonNull
  public static FragmentGetHelpBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // attachToRoot is always false here so that inflate returns the layout root rather than the
    // parent, which is the view bind expects; attaching is done separately below.
    View root = inflater.inflate(R.layout.fragment_get_help, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentGetHelpBinding bind(@NonNull View rootView) {
    // Arguments are evaluated left to right, so the lookups run in the listed order and the first
    // missing ID aborts the whole bind, while the cast throws ClassCastException if the layout
    // root is not a LinearLayout. For example, a layout without tvDoorLockEmail fails with a
    // NullPointerException whose message ends in id/tvDoorLockEmail.
    return new FragmentGetHelpBinding((LinearLayout) rootView,
        find(rootView, R.id.tvSupportContacts),
        find(rootView, R.id.tvContactsDesc),
        find(rootView, R.id.viewSeparatorTop),
        find(rootView, R.id.clIdSupportHeader),
        find(rootView, R.id.tvIdSupportTitle),
        find(rootView, R.id.ivIdSupportArrow),
        find(rootView, R.id.viewIdSupportDivider),
        find(rootView, R.id.clIdSupportContent),
        find(rootView, R.id.tvIdInstitutionMsg),
        find(rootView, R.id.tvIdContactNameTitle),
        find(rootView, R.id.tvIdContactName),
        find(rootView, R.id.tvIdCompanyNameTitle),
        find(rootView, R.id.tvIdContactCompany),
        find(rootView, R.id.tvIdSupportEmailTitle),
        find(rootView, R.id.tvIdSupportEmail),
        find(rootView, R.id.tvIdSupportPhoneNoTitle),
        find(rootView, R.id.tvIdSupportPhoneNo),
        find(rootView, R.id.viewIdSupportBottom),
        find(rootView, R.id.clDoorLockSection),
        find(rootView, R.id.clDoorLockHeader),
        find(rootView, R.id.tvDoorLockTitle),
        find(rootView, R.id.ivDoorLockArrow),
        find(rootView, R.id.viewDoorLockDivider),
        find(rootView, R.id.clDoorLockContent),
        find(rootView, R.id.tvDoorLockMsg),
        find(rootView, R.id.tvDoorLockContactNameTitle),
        find(rootView, R.id.tvDoorLockContactName),
        find(rootView, R.id.tvDoorLockCompanyTitle),
        find(rootView, R.id.tvDoorLockCompany),
        find(rootView, R.id.tvDoorLockEmailTitle),
        find(rootView, R.id.tvDoorLockEmail),
        find(rootView, R.id.tvDoorLockPhoneNoTitle),
        find(rootView, R.id.tvDoorLockPhoneNo),
        find(rootView, R.id.viewSeparatorBottom));
  }

  /**
   * Looks up one required view; T is inferred from the constructor parameter it feeds, so the
   * unchecked result is cast at the call site in bind, not here. findViewById checks rootView
   * itself as well as its descendants.
   */
  private static <T extends View> T find(View rootView, int id) {
    T view = rootView.findViewById(id);
    // A missing view becomes an immediate failure here rather than a null field that would fail
    // later on first use.
    if (view == null) {
      // getResourceName turns the numeric ID into its readable package:type/name form, so the
      // message names the missing view.
      throw new NullPointerException("Missing required view with ID: "
          + rootView.getResources().getResourceName(id));
    }
    return view;
  }
}
