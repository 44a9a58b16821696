/*
 * Bundles an image, a note string and an optional footnote, all read-only.
 */
package app.onboarding

import android.graphics.drawable.Drawable

class PrivacySlide(
    val privacySlideImage: Drawable,
    val privacyNote: String,
    val footnote: String?);
