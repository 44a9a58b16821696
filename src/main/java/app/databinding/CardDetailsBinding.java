/*
 * Both inflate overloads inflate the card_details layout without attaching it, add the root to the
 * parent only when asked, and pass it to bind, which looks up the seven child views through find
 * in the constructor's parameter order. find throws a NullPointerException naming the missing id,
 * so a layout without one of these views fails while binding, not when a field is first used.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import com.dorbedex.dorbedex.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * View binding of card_details.xml: its root and one field per view the code binds.
 */
public final class CardDetailsBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FloatingActionButton fab;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final ImageView ivBarcode;

  @NonNull
  public final ImageView ivBarcodeSecondary;

  @NonNull
  public final View backgroundView;

  @NonNull
  public final View backgroundViewSecondary;

  @NonNull
  public final View overlayView;

  /**
   * Private, so each instance comes from bind with every child view already found.
   */
  private CardDetailsBinding(@NonNull ConstraintLayout rootView, @NonNull FloatingActionButton fab, @NonNull TextView tvTitle, @NonNull ImageView ivBarcode, @NonNull ImageView ivBarcodeSecondary, @NonNull View backgroundView, @NonNull View backgroundViewSecondary, @NonNull View overlayView) {
    this.rootView = rootView;
    this.fab = fab;
    this.tvTitle = tvTitle;
    this.ivBarcode = ivBarcode;
    this.ivBarcodeSecondary = ivBarcodeSecondary;
    this.backgroundView = backgroundView;
    this.backgroundViewSecondary = backgroundViewSecondary;
    this.overlayView = overlayView;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CardDetailsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CardDetailsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // attachToRoot stays false so inflate returns the layout root, not the parent, which bind
    // needs; the parent still supplies LayoutParams, and addView attaches the root afterwards.
    View root = inflater.inflate(R.layout.card_details, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CardDetailsBinding bind(@NonNull View rootView) {
    // Throws ClassCastException if the view passed is not a ConstraintLayout, such as a child
    // instead of the layout root.
    return new CardDetailsBinding((ConstraintLayout) rootView,
        find(rootView, R.id.fab),
        find(rootView, R.id.tvTitle),
        find(rootView, R.id.ivBarcode),
        find(rootView, R.id.ivBarcodeSecondary),
        find(rootView, R.id.backgroundView),
        find(rootView, R.id.backgroundViewSecondary),
        find(rootView, R.id.overlayView));
  }

  private static <T extends View> T find(View rootView, int id) {
    T view = rootView.findViewById(id);
    if (view == null) {
      // getResourceName turns the numeric id into its package:type/name form for the message.
      throw new NullPointerException("Missing required view with ID: "
          + rootView.getResources().getResourceName(id));
    }
    return view;
  }
}
