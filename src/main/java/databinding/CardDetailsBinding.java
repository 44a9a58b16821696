/*
 * Binds card_details.xml, the largest layout here, into one final field per required view plus a
 * nested binding for the included timer layout. inflate inflates the layout unattached and calls
 * bind, which looks up the ids and passes them to the private constructor. The constructor then
 * looks up six more ids itself before the object is returned. Every lookup goes through find, so
 * one missing id anywhere aborts the whole binding with a NullPointerException that names it.
 * Binding only finds views and never changes their text, visibility or listeners.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import com.dorbedex.dorbedex.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * View binding of card_details.xml: its root and one field per view the code binds.
 */
public final class CardDetailsBinding {
  /**
   * Returned by getRoot. It is the same object bind received, cast to ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * profileImage and profileImageRight are distinct views. bind requires both ids to be in the
   * layout at once, whichever one a caller fills.
   */
  @NonNull
  public final ImageView profileImage;

  @NonNull
  public final ImageView profileImageRight;

  @NonNull
  public final ImageView imgFooter;

  @NonNull
  public final ConstraintLayout clAdditional;

  @NonNull
  public final ImageView ivSignature;

  @NonNull
  public final ImageView ivEnlargedSignatureProfile;

  @NonNull
  public final ImageView ivEnlargedProfileView;

  @NonNull
  public final ConstraintLayout clFooter;

  @NonNull
  public final ConstraintLayout clQrCodeContainer;

  /**
   * The left and right upload prompts, like the left and right signature and missing-signature
   * views below, are separate views. Changing one leaves its counterpart untouched.
   */
  @NonNull
  public final TextView tvUploadIdCardPhoto;

  @NonNull
  public final TextView tvUploadIdCardPhotoRight;

  @NonNull
  public final ImageView ivSignatureRight;

  @NonNull
  public final TextView tvMissingSignature;

  @NonNull
  public final TextView tvMissingSignatureRight;

  @NonNull
  public final ImageView ivEnlargedSignature;

  @NonNull
  public final TextView tvCloseProfile;

  /**
   * tvUserName, tvUserNameLeft and tvUserNameCenter are three distinct TextViews, each looked up
   * by its own id.
   */
  @NonNull
  public final TextView tvUserName;

  @NonNull
  public final TextView tvUserNameLeft;

  @NonNull
  public final TextView tvExpirationDate;

  /**
   * clActivate, tvActivate, tvActivateDescription and imgArrowActivate come from separate ids.
   * Binding one does not imply the others are inside it, since bind searches the whole tree for
   * each.
   */
  @NonNull
  public final ConstraintLayout clActivate;

  @NonNull
  public final TextView tvCardTitle;

  @NonNull
  public final ConstraintLayout clEnlargedViewContainer;

  /**
   * Typed as plain View, so only View members are reachable without a cast. bind accepts whatever
   * view type the layout declares under this id.
   */
  @NonNull
  public final View movableCircle;

  @NonNull
  public final TextView tvCloseSignature;

  @NonNull
  public final TextView tvDetails;

  @NonNull
  public final ImageView ivHologramAnimation;

  @NonNull
  public final ConstraintLayout clBarcodeContainer;

  @NonNull
  public final ImageView ivEnlargedHologramAnimation;

  @NonNull
  public final ImageView ivStatus;

  @NonNull
  public final ImageView imgFooterBarcode;

  @NonNull
  public final ImageView imgLogoCircle;

  @NonNull
  public final ImageView imgLogoRectangle;

  @NonNull
  public final ConstraintLayout clAdditionalCardDetails;

  @NonNull
  public final ConstraintLayout clExpired;

  @NonNull
  public final TextView tvUserNameCenter;

  @NonNull
  public final TextView tvExpirationValueLeft;

  @NonNull
  public final TextView tvExpirationValueRight;

  @NonNull
  public final ConstraintLayout clFooterTimerContainer;

  @NonNull
  public final ImageView imgArrowDetails;

  /**
   * An ImageView, although its name uses the prefix that the ConstraintLayout fields use. Code
   * must treat it as an image, not a container.
   */
  @NonNull
  public final ImageView clFooterImage;

  @NonNull
  public final ConstraintLayout clCardBody;

  @NonNull
  public final ConstraintLayout clProfileContainer;

  @NonNull
  public final ConstraintLayout clSignature;

  @NonNull
  public final ConstraintLayout clCardDetailsContainer;

  @NonNull
  public final TextView tvCurrentDate;

  @NonNull
  public final TextView tvDateForQrCode;

  @NonNull
  public final TextView tvCurrentTimer;

  @NonNull
  public final TextView tvTimerForQrCode;

  @NonNull
  public final ImageView ivEnlargedBarcode;

  @NonNull
  public final ImageView imgQrCode;

  @NonNull
  public final ImageView imgBarcode;

  /**
   * The left and right expiration containers and their label and value TextViews are separate
   * pairs. All four must exist, even if a caller fills only one side.
   */
  @NonNull
  public final ConstraintLayout clExpirationDateLeft;

  @NonNull
  public final TextView tvExpirationLabelLeft;

  @NonNull
  public final ConstraintLayout clExpirationDateRight;

  @NonNull
  public final TextView tvExpirationLabelRight;

  /**
   * Material FloatingActionButton. Like fabUnlock below, it is only found here, with no click
   * listener set.
   */
  @NonNull
  public final FloatingActionButton fabMore;

  @NonNull
  public final TextView tvActivateDescription;

  @NonNull
  public final TextView tvUserRole;

  @NonNull
  public final ScrollView scrollCardDetails;

  @NonNull
  public final ConstraintLayout clMainContent;

  @NonNull
  public final ConstraintLayout clHologram;

  @NonNull
  public final TextView tvBanner;

  /**
   * Plain View, like movableCircle. Only View members are available on it without a cast.
   */
  @NonNull
  public final View cardBackground;

  /**
   * Bound with no adapter or layout manager, as are recycleCardFields and recycleMediaFile. A
   * RecyclerView without a layout manager lays out no items, so the caller has to supply both.
   */
  @NonNull
  public final RecyclerView recycleSecondaryFields;

  @NonNull
  public final TextView tvEnlargedDate;

  @NonNull
  public final TextView tvEnlargedTimer;

  @NonNull
  public final TextView tvCloseBarcode;

  @NonNull
  public final ImageView ivEnlargedBarcodeProfile;

  @NonNull
  public final TextView tvActivate;

  @NonNull
  public final TextView tvUserRoleRight;

  @NonNull
  public final ConstraintLayout clCenterProfileCardBody;

  @NonNull
  public final ConstraintLayout clBarcodeEnlargedView;

  @NonNull
  public final TextView tvShowBarcodeValue;

  @NonNull
  public final ImageView ivEnlargedQrCode;

  /**
   * Its visibility is whatever card_details.xml declares, because bind changes no view state.
   */
  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final ConstraintLayout clVerticalTextTimer;

  @NonNull
  public final ConstraintLayout clEnlargedTimerContainer;

  @NonNull
  public final ImageView imgArrowActivate;

  @NonNull
  public final RecyclerView recycleCardFields;

  @NonNull
  public final ConstraintLayout clRightProfileCardBody;

  @NonNull
  public final FloatingActionButton fabUnlock;

  @NonNull
  public final ConstraintLayout clFooterInfo;

  @NonNull
  public final ConstraintLayout clCardContainer;

  @NonNull
  public final TextView tvSignatureLabel;

  @NonNull
  public final TextView tvBarcodeValueToggle;

  @NonNull
  public final ConstraintLayout clCardHeader;

  @NonNull
  public final RecyclerView recycleMediaFile;

  /**
   * A binding object, not a View, so its views are reached through its own fields. It is built by
   * passing the view with id timerLayout to LayoutCardTimerBinding.bind.
   */
  @NonNull
  public final LayoutCardTimerBinding timerLayout;

  /**
   * Not a constructor parameter. This field and the five below are looked up inside the
   * constructor, so their ids are just as required as the ones bind passes in.
   */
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
   * Parameter order must match the argument order in bind exactly. Many parameters share a type,
   * so swapping two of the same type still compiles and quietly binds the wrong view to a field.
   */
  private CardDetailsBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView profileImage, @NonNull ImageView profileImageRight, @NonNull ImageView imgFooter, @NonNull ConstraintLayout clAdditional, @NonNull ImageView ivSignature, @NonNull ImageView ivEnlargedSignatureProfile, @NonNull ImageView ivEnlargedProfileView, @NonNull ConstraintLayout clFooter, @NonNull ConstraintLayout clQrCodeContainer, @NonNull TextView tvUploadIdCardPhoto, @NonNull TextView tvUploadIdCardPhotoRight, @NonNull ImageView ivSignatureRight, @NonNull TextView tvMissingSignature, @NonNull TextView tvMissingSignatureRight, @NonNull ImageView ivEnlargedSignature, @NonNull TextView tvCloseProfile, @NonNull TextView tvUserName, @NonNull TextView tvUserNameLeft, @NonNull TextView tvExpirationDate, @NonNull ConstraintLayout clActivate, @NonNull TextView tvCardTitle, @NonNull ConstraintLayout clEnlargedViewContainer, @NonNull View movableCircle, @NonNull TextView tvCloseSignature, @NonNull TextView tvDetails, @NonNull ImageView ivHologramAnimation, @NonNull ConstraintLayout clBarcodeContainer, @NonNull ImageView ivEnlargedHologramAnimation, @NonNull ImageView ivStatus, @NonNull ImageView imgFooterBarcode, @NonNull ImageView imgLogoCircle, @NonNull ImageView imgLogoRectangle, @NonNull ConstraintLayout clAdditionalCardDetails, @NonNull ConstraintLayout clExpired, @NonNull TextView tvUserNameCenter, @NonNull TextView tvExpirationValueLeft, @NonNull TextView tvExpirationValueRight, @NonNull ConstraintLayout clFooterTimerContainer, @NonNull ImageView imgArrowDetails, @NonNull ImageView clFooterImage, @NonNull ConstraintLayout clCardBody, @NonNull ConstraintLayout clProfileContainer, @NonNull ConstraintLayout clSignature, @NonNull ConstraintLayout clCardDetailsContainer, @NonNull TextView tvCurrentDate, @NonNull TextView tvDateForQrCode, @NonNull TextView tvCurrentTimer, @NonNull TextView tvTimerForQrCode, @NonNull ImageView ivEnlargedBarcode, @NonNull ImageView imgQrCode, @NonNull ImageView imgBarcode, @NonNull ConstraintLayout clExpirationDateLeft, @NonNull TextView tvExpirationLabelLeft, @NonNull ConstraintLayout clExpirationDateRight, @NonNull TextView tvExpirationLabelRight, @NonNull FloatingActionButton fabMore, @NonNull TextView tvActivateDescription, @NonNull TextView tvUserRole, @NonNull ScrollView scrollCardDetails, @NonNull ConstraintLayout clMainContent, @NonNull ConstraintLayout clHologram, @NonNull TextView tvBanner, @NonNull View cardBackground, @NonNull RecyclerView recycleSecondaryFields, @NonNull TextView tvEnlargedDate, @NonNull TextView tvEnlargedTimer, @NonNull TextView tvCloseBarcode, @NonNull ImageView ivEnlargedBarcodeProfile, @NonNull TextView tvActivate, @NonNull TextView tvUserRoleRight, @NonNull ConstraintLayout clCenterProfileCardBody, @NonNull ConstraintLayout clBarcodeEnlargedView, @NonNull TextView tvShowBarcodeValue, @NonNull ImageView ivEnlargedQrCode, @NonNull ProgressBar progressBar, @NonNull ConstraintLayout clVerticalTextTimer, @NonNull ConstraintLayout clEnlargedTimerContainer, @NonNull ImageView imgArrowActivate, @NonNull RecyclerView recycleCardFields, @NonNull ConstraintLayout clRightProfileCardBody, @NonNull FloatingActionButton fabUnlock, @NonNull ConstraintLayout clFooterInfo, @NonNull ConstraintLayout clCardContainer, @NonNull TextView tvSignatureLabel, @NonNull TextView tvBarcodeValueToggle, @NonNull ConstraintLayout clCardHeader, @NonNull RecyclerView recycleMediaFile, @NonNull LayoutCardTimerBinding timerLayout) {
    this.rootView = rootView;
    this.profileImage = profileImage;
    this.profileImageRight = profileImageRight;
    this.imgFooter = imgFooter;
    this.clAdditional = clAdditional;
    this.ivSignature = ivSignature;
    this.ivEnlargedSignatureProfile = ivEnlargedSignatureProfile;
    this.ivEnlargedProfileView = ivEnlargedProfileView;
    this.clFooter = clFooter;
    this.clQrCodeContainer = clQrCodeContainer;
    this.tvUploadIdCardPhoto = tvUploadIdCardPhoto;
    this.tvUploadIdCardPhotoRight = tvUploadIdCardPhotoRight;
    this.ivSignatureRight = ivSignatureRight;
    this.tvMissingSignature = tvMissingSignature;
    this.tvMissingSignatureRight = tvMissingSignatureRight;
    this.ivEnlargedSignature = ivEnlargedSignature;
    this.tvCloseProfile = tvCloseProfile;
    this.tvUserName = tvUserName;
    this.tvUserNameLeft = tvUserNameLeft;
    this.tvExpirationDate = tvExpirationDate;
    this.clActivate = clActivate;
    this.tvCardTitle = tvCardTitle;
    this.clEnlargedViewContainer = clEnlargedViewContainer;
    this.movableCircle = movableCircle;
    this.tvCloseSignature = tvCloseSignature;
    this.tvDetails = tvDetails;
    this.ivHologramAnimation = ivHologramAnimation;
    this.clBarcodeContainer = clBarcodeContainer;
    this.ivEnlargedHologramAnimation = ivEnlargedHologramAnimation;
    this.ivStatus = ivStatus;
    this.imgFooterBarcode = imgFooterBarcode;
    this.imgLogoCircle = imgLogoCircle;
    this.imgLogoRectangle = imgLogoRectangle;
    this.clAdditionalCardDetails = clAdditionalCardDetails;
    this.clExpired = clExpired;
    this.tvUserNameCenter = tvUserNameCenter;
    this.tvExpirationValueLeft = tvExpirationValueLeft;
    this.tvExpirationValueRight = tvExpirationValueRight;
    this.clFooterTimerContainer = clFooterTimerContainer;
    this.imgArrowDetails = imgArrowDetails;
    this.clFooterImage = clFooterImage;
    this.clCardBody = clCardBody;
    this.clProfileContainer = clProfileContainer;
    this.clSignature = clSignature;
    this.clCardDetailsContainer = clCardDetailsContainer;
    this.tvCurrentDate = tvCurrentDate;
    this.tvDateForQrCode = tvDateForQrCode;
    this.tvCurrentTimer = tvCurrentTimer;
    this.tvTimerForQrCode = tvTimerForQrCode;
    this.ivEnlargedBarcode = ivEnlargedBarcode;
    this.imgQrCode = imgQrCode;
    this.imgBarcode = imgBarcode;
    this.clExpirationDateLeft = clExpirationDateLeft;
    this.tvExpirationLabelLeft = tvExpirationLabelLeft;
    this.clExpirationDateRight = clExpirationDateRight;
    this.tvExpirationLabelRight = tvExpirationLabelRight;
    this.fabMore = fabMore;
    this.tvActivateDescription = tvActivateDescription;
    this.tvUserRole = tvUserRole;
    this.scrollCardDetails = scrollCardDetails;
    this.clMainContent = clMainContent;
    this.clHologram = clHologram;
    this.tvBanner = tvBanner;
    this.cardBackground = cardBackground;
    this.recycleSecondaryFields = recycleSecondaryFields;
    this.tvEnlargedDate = tvEnlargedDate;
    this.tvEnlargedTimer = tvEnlargedTimer;
    this.tvCloseBarcode = tvCloseBarcode;
    this.ivEnlargedBarcodeProfile = ivEnlargedBarcodeProfile;
    this.tvActivate = tvActivate;
    this.tvUserRoleRight = tvUserRoleRight;
    this.clCenterProfileCardBody = clCenterProfileCardBody;
    this.clBarcodeEnlargedView = clBarcodeEnlargedView;
    this.tvShowBarcodeValue = tvShowBarcodeValue;
    this.ivEnlargedQrCode = ivEnlargedQrCode;
    this.progressBar = progressBar;
    this.clVerticalTextTimer = clVerticalTextTimer;
    this.clEnlargedTimerContainer = clEnlargedTimerContainer;
    this.imgArrowActivate = imgArrowActivate;
    this.recycleCardFields = recycleCardFields;
    this.clRightProfileCardBody = clRightProfileCardBody;
    this.fabUnlock = fabUnlock;
    this.clFooterInfo = clFooterInfo;
    this.clCardContainer = clCardContainer;
    this.tvSignatureLabel = tvSignatureLabel;
    this.tvBarcodeValueToggle = tvBarcodeValueToggle;
    this.clCardHeader = clCardHeader;
    this.recycleMediaFile = recycleMediaFile;
    this.timerLayout = timerLayout;
    // These lookups run after every parameter has been assigned and use the same root. A missing
    // id here throws only after all of bind's own lookups have succeeded, and no binding is
    // returned.
    this.tvTitle = find(rootView, R.id.tvTitle);
    this.ivBarcode = find(rootView, R.id.ivBarcode);
    this.ivBarcodeSecondary = find(rootView, R.id.ivBarcodeSecondary);
    this.backgroundView = find(rootView, R.id.backgroundView);
    this.backgroundViewSecondary = find(rootView, R.id.backgroundViewSecondary);
    this.overlayView = find(rootView, R.id.overlayView);
  }

  /**
   * Always the ConstraintLayout that bind was given, whether or not it has been attached to a
   * parent.
   */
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
    // The parent only supplies layout params to the root. When attachToParent is true, the view is
    // added afterwards and parent must not be null.
    View root = inflater.inflate(R.layout.card_details, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CardDetailsBinding bind(@NonNull View rootView) {
    // Looks up every view in argument order and then binds the included timer layout from its
    // view. The root must be a ConstraintLayout, or the cast throws ClassCastException before any
    // lookup runs.
    return new CardDetailsBinding((ConstraintLayout) rootView,
        find(rootView, R.id.profileImage),
        find(rootView, R.id.profileImageRight),
        find(rootView, R.id.imgFooter),
        find(rootView, R.id.clAdditional),
        find(rootView, R.id.ivSignature),
        find(rootView, R.id.ivEnlargedSignatureProfile),
        find(rootView, R.id.ivEnlargedProfileView),
        find(rootView, R.id.clFooter),
        find(rootView, R.id.clQrCodeContainer),
        find(rootView, R.id.tvUploadIdCardPhoto),
        find(rootView, R.id.tvUploadIdCardPhotoRight),
        find(rootView, R.id.ivSignatureRight),
        find(rootView, R.id.tvMissingSignature),
        find(rootView, R.id.tvMissingSignatureRight),
        find(rootView, R.id.ivEnlargedSignature),
        find(rootView, R.id.tvCloseProfile),
        find(rootView, R.id.tvUserName),
        find(rootView, R.id.tvUserNameLeft),
        find(rootView, R.id.tvExpirationDate),
        find(rootView, R.id.clActivate),
        find(rootView, R.id.tvCardTitle),
        find(rootView, R.id.clEnlargedViewContainer),
        find(rootView, R.id.movableCircle),
        find(rootView, R.id.tvCloseSignature),
        find(rootView, R.id.tvDetails),
        find(rootView, R.id.ivHologramAnimation),
        find(rootView, R.id.clBarcodeContainer),
        find(rootView, R.id.ivEnlargedHologramAnimation),
        find(rootView, R.id.ivStatus),
        find(rootView, R.id.imgFooterBarcode),
        find(rootView, R.id.imgLogoCircle),
        find(rootView, R.id.imgLogoRectangle),
        find(rootView, R.id.clAdditionalCardDetails),
        find(rootView, R.id.clExpired),
        find(rootView, R.id.tvUserNameCenter),
        find(rootView, R.id.tvExpirationValueLeft),
        find(rootView, R.id.tvExpirationValueRight),
        find(rootView, R.id.clFooterTimerContainer),
        find(rootView, R.id.imgArrowDetails),
        find(rootView, R.id.clFooterImage),
        find(rootView, R.id.clCardBody),
        find(rootView, R.id.clProfileContainer),
        find(rootView, R.id.clSignature),
        find(rootView, R.id.clCardDetailsContainer),
        find(rootView, R.id.tvCurrentDate),
        find(rootView, R.id.tvDateForQrCode),
        find(rootView, R.id.tvCurrentTimer),
        find(rootView, R.id.tvTimerForQrCode),
        find(rootView, R.id.ivEnlargedBarcode),
        find(rootView, R.id.imgQrCode),
        find(rootView, R.id.imgBarcode),
        find(rootView, R.id.clExpirationDateLeft),
        find(rootView, R.id.tvExpirationLabelLeft),
        find(rootView, R.id.clExpirationDateRight),
        find(rootView, R.id.tvExpirationLabelRight),
        find(rootView, R.id.fabMore),
        find(rootView, R.id.tvActivateDescription),
        find(rootView, R.id.tvUserRole),
        find(rootView, R.id.scrollCardDetails),
        find(rootView, R.id.clMainContent),
        find(rootView, R.id.clHologram),
        find(rootView, R.id.tvBanner),
        find(rootView, R.id.cardBackground),
        find(rootView, R.id.recycleSecondaryFields),
        find(rootView, R.id.tvEnlargedDate),
        find(rootView, R.id.tvEnlargedTimer),
        find(rootView, R.id.tvCloseBarcode),
        find(rootView, R.id.ivEnlargedBarcodeProfile),
        find(rootView, R.id.tvActivate),
        find(rootView, R.id.tvUserRoleRight),
        find(rootView, R.id.clCenterProfileCardBody),
        find(rootView, R.id.clBarcodeEnlargedView),
        find(rootView, R.id.tvShowBarcodeValue),
        find(rootView, R.id.ivEnlargedQrCode),
        find(rootView, R.id.progressBar),
        find(rootView, R.id.clVerticalTextTimer),
        find(rootView, R.id.clEnlargedTimerContainer),
        find(rootView, R.id.imgArrowActivate),
        find(rootView, R.id.recycleCardFields),
        find(rootView, R.id.clRightProfileCardBody),
        find(rootView, R.id.fabUnlock),
        find(rootView, R.id.clFooterInfo),
        find(rootView, R.id.clCardContainer),
        find(rootView, R.id.tvSignatureLabel),
        find(rootView, R.id.tvBarcodeValueToggle),
        find(rootView, R.id.clCardHeader),
        find(rootView, R.id.recycleMediaFile),
        LayoutCardTimerBinding.bind(find(rootView, R.id.timerLayout)));
  }

  private static <T extends View> T find(View rootView, int id) {
    T view = rootView.findViewById(id);
    if (view == null) {
      throw new NullPointerException("Missing required view with ID: "
          + rootView.getResources().getResourceName(id));
    }
    return view;
  }
}
