/*
 * Binds the card_template layout: a LinearLayout root holding two ImageViews, a RecyclerView and
 * four TextViews. Construction runs inflate, then bind, then the private constructor. bind
 * resolves all seven children before any instance exists, so a layout missing one of them produces
 * an exception rather than a partly filled binding. The RecyclerView is only referenced here;
 * nothing sets its adapter or layout manager.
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
import androidx.recyclerview.widget.RecyclerView;
import com.dorbedex.dorbedex.R;

/**
 * View binding of card_template.xml: its root and one field per view the code binds.
 */
public final class CardTemplateBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView imgLogo;

  @NonNull
  public final ImageView imgBanner;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final TextView instituteNameText;

  @NonNull
  public final TextView locationText;

  /**
   * Typed as a TextView, so any click handling goes through the ordinary View listener methods.
   */
  @NonNull
  public final TextView continueButton;

  @NonNull
  public final TextView invitationCountText;

  private CardTemplateBinding(@NonNull LinearLayout rootView, @NonNull ImageView imgLogo, @NonNull ImageView imgBanner, @NonNull RecyclerView recyclerView, @NonNull TextView instituteNameText, @NonNull TextView locationText, @NonNull TextView continueButton, @NonNull TextView invitationCountText) {
    this.rootView = rootView;
    this.imgLogo = imgLogo;
    this.imgBanner = imgBanner;
    this.recyclerView = recyclerView;
    this.instituteNameText = instituteNameText;
    this.locationText = locationText;
    this.continueButton = continueButton;
    this.invitationCountText = invitationCountText;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CardTemplateBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CardTemplateBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Example: inflate(inflater, list, true) inflates with list supplying layout params, then
    // calls list.addView(root) once. inflate(inflater, list, false) returns the same tree with
    // nothing added.
    View root = inflater.inflate(R.layout.card_template, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CardTemplateBinding bind(@NonNull View rootView) {
    // Seven lookups run in argument order, from imgLogo to invitationCountText, after the
    // LinearLayout cast; a miss at any step throws before the constructor is reached.
    return new CardTemplateBinding((LinearLayout) rootView,
        find(rootView, R.id.imgLogo),
        find(rootView, R.id.imgBanner),
        find(rootView, R.id.recyclerView),
        find(rootView, R.id.instituteNameText),
        find(rootView, R.id.locationText),
        find(rootView, R.id.continueButton),
        find(rootView, R.id.invitationCountText));
  }

  /**
   * Returns the first match in rootView's subtree, the root included, or throws
   * NullPointerException carrying the resource name.
   */
  private static <T extends View> T find(View rootView, int id) {
    T view = rootView.findViewById(id);
    if (view == null) {
      throw new NullPointerException("Missing required view with ID: "
          + rootView.getResources().getResourceName(id));
    }
    return view;
  }
}
