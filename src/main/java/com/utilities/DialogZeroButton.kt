/*
 * Shows an informational dialog with a title, an optional subtitle and an optional icon, but no
 * buttons, so the user closes it by cancelling. The binding lives from onCreateView to
 * onDestroyView, and initView fills it once the view is created. onResume sets the width to 85% of
 * the screen.
 */
package com.utilities

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import databinding.DialogZeroButtonBinding
import app.resources.LayoutIds
import app.resources.ThemeIds

class DialogZeroButton(
    private val title: String,
    private val subTitle: String,
    private var iconId: Int = 0,
    private var iconBackgroundId: Int = 0,
    private val iconPadding: Int = 0
) : DialogFragment(LayoutIds.dialogZeroButton) {

    // View binding instance
    private var _binding: DialogZeroButtonBinding? = null

    // Binding getter
    private val binding get() = _binding!!

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        setStyle(STYLE_NORMAL, ThemeIds.dialogTheme)
        // The dialog must be cancelable because the layout offers no button to close it.
        setCancelable(true)
        return super.onCreateDialog(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // Initialize binding
        _binding = DialogZeroButtonBinding.inflate(layoutInflater, null, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onResume() {
        super.onResume()
        // On a 1080-pixel-wide display this gives 918 pixels, and the height wraps the content.
        setWidthPercent(85)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
    }

    /**
     * This method initializes the view components based on the
     * input options like icon, title, subtitle, etc.
     */
    private fun initView() {
        binding.titleText.text = title

        // isNotBlank also hides a subtitle made only of spaces, while the title is always shown,
        // even when empty.
        if (subTitle.isNotBlank()) {
            binding.subTitleText.visibility = View.VISIBLE
            binding.subTitleText.text = subTitle
        } else {
            binding.subTitleText.visibility = View.GONE
        }

        if (iconId == 0) {
            binding.iconView.visibility = View.GONE
        } else {
            binding.iconView.setImageResource(iconId)
            binding.iconView.visibility = View.VISIBLE
        }

        // Passing 0 removes any background the layout set on the icon.
        if (iconBackgroundId == 0) {
            binding.iconView.setBackgroundResource(0)
        } else {
            binding.iconView.setBackgroundResource(iconBackgroundId)
        }

        if (iconPadding == 0) {
            binding.iconView.setPadding(0, 0, 0, 0)
        } else {
            // A nonzero padding is passed through Utils.getDpFromPixel and applied equally on all
            // four sides.
            val padding: Int = Utils.getDpFromPixel(requireContext(), iconPadding)
            binding.iconView.setPadding(padding, padding, padding, padding)
        }
    }
}
