/*
 * Shows a non-cancelable confirmation dialog with a positive and a negative button, built from
 * constructor arguments. The view binding is inflated in onCreateView, filled by initView from
 * onViewCreated, and cleared in onDestroy. onResume sizes the window to 90% of the screen width.
 * Button colors are applied in layers: default colors first, then an optional destructive style
 * chosen by position, then the signature override. Each button press dismisses the dialog and then
 * calls the matching listener method.
 */
package com.utilities

import android.app.Activity
import android.app.Dialog
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import databinding.DialogTwoButtonBinding
import app.resources.ColorIds
import app.resources.LayoutIds
import app.resources.ThemeIds

class DialogTwoButton(
    private val activity: Activity,
    private val title: String = "",
    private val subTitle: String,
    private val positiveText: String,
    private val negativeText: String,
    private val hasDestructiveAction: Boolean = false,
    private val destructiveButtonPos: Int = 0,
    private var iconId: Int = 0,
    private val listener: DialogTwoButtonClickListener,
    private val signatureAction: Boolean = false
) : androidx.fragment.app.DialogFragment(LayoutIds.dialogTwoButton) {

    // View binding instance
    private var _binding: DialogTwoButtonBinding? = null

    // Binding getter
    private val binding get() = _binding!!

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        super.onCreateDialog(savedInstanceState)

        setStyle(STYLE_NORMAL, ThemeIds.dialogTheme)
        // This blocks dismissal by back press and outside touch, leaving the two buttons as the
        // user's only way to close the dialog.
        setCancelable(false)
        return super.onCreateDialog(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Initialize binding
        _binding = DialogTwoButtonBinding.inflate(layoutInflater, null, false)
        return binding.root
    }

    override fun onDestroy() {
        super.onDestroy()

        // Release the binding instance
        _binding = null
    }

    override fun onResume() {
        super.onResume()
        // Width comes from the device display, not the parent. On a 1080-pixel-wide screen, 90
        // gives 972 pixels, and the height wraps the content.
        setWidthPercent(90)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initView()
    }

    /**
     * This method initializes the view components based on the input options
     * If destructive action is true, it styles the button given by its position
     */
    private fun initView() {
        // Texts are set unconditionally, and an empty title is then hidden just below.
        binding.titleText.text = title
        binding.subTitleText.text = subTitle
        binding.positiveButton.text = positiveText
        binding.negativeButton.text = negativeText

        if (title.isEmpty()) {
            binding.titleText.visibility = View.GONE
        } else {
            binding.titleText.visibility = View.VISIBLE
        }

        // Zero means no icon, and any other value is used as a drawable resource id.
        if (iconId == 0) {
            binding.iconView.visibility = View.GONE
        } else {
            binding.iconView.setImageResource(iconId)
            binding.iconView.visibility = View.VISIBLE
        }

        // Set the button colors
        binding.negativeButton.setTextColor(
            ContextCompat.getColor(this@DialogTwoButton.activity, ColorIds.negativeButtonText)
        )

        // Both defaults are set every time, so the later branches only override one button.
        binding.positiveButton.setTextColor(
            ContextCompat.getColor(this@DialogTwoButton.activity, ColorIds.positiveButtonText)
        )

        // Takes effect only when hasDestructiveAction is true, and positions outside 0 to 3 leave
        // the default colors unchanged.
        if (hasDestructiveAction) {
            when (destructiveButtonPos) {
                // Set color negative button
                0 -> {
                    binding.negativeButton.setTextColor(
                        ContextCompat.getColor(this@DialogTwoButton.activity, ColorIds.destructiveText)
                    )
                }

                // Set positive button color
                1 -> {
                    binding.positiveButton.setTextColor(
                        ContextCompat.getColor(this@DialogTwoButton.activity, ColorIds.destructiveText)
                    )
                }

                // Set alternate color on negative button
                2 -> {
                    binding.negativeButton.setTextColor(
                        ContextCompat.getColor(this@DialogTwoButton.activity,
                            ColorIds.negativeButtonHighlight
                        )
                    )
                }

                // Make positive button text bold
                3 -> {
                    // Case 3 changes only the font weight, and both buttons keep their default
                    // colors.
                    val font = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                    binding.positiveButton.typeface = font
                }
            }
        }

        // This runs after the destructive styling and overrides it. For example, with destructive
        // position 1 and signatureAction set, the positive button ends in positiveButtonText, not
        // destructiveText.
        if (signatureAction) {
            binding.negativeButton.setTextColor(
                ContextCompat.getColor(this@DialogTwoButton.activity, ColorIds.signatureNegativeText)
            )

            binding.positiveButton.setTextColor(
                ContextCompat.getColor(this@DialogTwoButton.activity, ColorIds.positiveButtonText)
            )
        }

        // The positive button is pressed
        binding.positiveButton.setOnClickListener {
            // The dialog is dismissed before the listener runs, so the callback runs with this
            // dialog already closing.
            dismiss()
            this.dismiss()
            listener.onPositiveClicked()
        }

        // The negative button is pressed
        binding.negativeButton.setOnClickListener {
            // Uses the same order as the positive button: dismiss first, then onNegativeClicked.
            dismiss()
            this.dismiss()
            listener.onNegativeClicked()
        }
    }
}
