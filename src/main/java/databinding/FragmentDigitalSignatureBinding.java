/*
 * Binds the fragment_digital_signature layout: a LinearLayout root with a SignatureCanvas view, a
 * placeholder LinearLayout and three TextViews named save, clear and remove. inflate builds the
 * tree and bind resolves all five children through find before the private constructor runs, so a
 * binding always holds a canvas and all three button views. Drawing and button behaviour are left
 * to callers.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.dorbedex.dorbedex.R;
import com.torrevel.SignatureCanvas;

/**
 * View binding of fragment_digital_signature.xml: its root and one field per view the code binds.
 */
public final class FragmentDigitalSignatureBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Must be a SignatureCanvas or a subclass; the inflater has to instantiate this class from the
   * layout, and bind casts to it.
   */
  @NonNull
  public final SignatureCanvas signatureCanvas;

  @NonNull
  public final LinearLayout placeholderLayout;

  @NonNull
  public final TextView saveButton;

  @NonNull
  public final TextView clearButton;

  @NonNull
  public final TextView removeButton;

  private FragmentDigitalSignatureBinding(@NonNull LinearLayout rootView, @NonNull SignatureCanvas signatureCanvas, @NonNull LinearLayout placeholderLayout, @NonNull TextView saveButton, @NonNull TextView clearButton, @NonNull TextView removeButton) {
    this.rootView = rootView;
    this.signatureCanvas = signatureCanvas;
    this.placeholderLayout = placeholderLayout;
    this.saveButton = saveButton;
    this.clearButton = clearButton;
    this.removeButton = removeButton;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDigitalSignatureBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDigitalSignatureBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflation builds every view in the layout, the SignatureCanvas included, before any lookup.
    // With attachToParent true, the parent must be non-null for addView.
    View root = inflater.inflate(R.layout.fragment_digital_signature, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDigitalSignatureBinding bind(@NonNull View rootView) {
    // Lookups run from signatureCanvas to removeButton after the root cast; a missing ID or wrong
    // type stops the binding at that step.
    return new FragmentDigitalSignatureBinding((LinearLayout) rootView,
        find(rootView, R.id.signatureCanvas),
        find(rootView, R.id.placeholderLayout),
        find(rootView, R.id.saveButton),
        find(rootView, R.id.clearButton),
        find(rootView, R.id.removeButton));
  }

  /**
   * The generic return lets each call take the type of the constructor parameter it fills. A miss
   * throws with the resource name instead of returning null.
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
