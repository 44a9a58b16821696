/*
 * Shows a swipeable gallery of media files passed in through the intent, opened at a chosen page.
 * The MEDIA_LIST extra is filtered to File items and given to FileAdapter inside a ViewPager2, and
 * a TabLayoutMediator adds one tab per page. Both the close button and back reset the shared lock
 * flag and mark the media screen closed on BaseDashboardActivity; iconClick moves the pager to a
 * given position.
 */
package com.dorbedex.dorbedex

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.viewpager2.widget.ViewPager2
import com.meldeto.FileAdapter
import com.telsanor.model.submodel.File
import com.google.android.material.tabs.TabLayoutMediator
import com.utilities.AccessibilityRolesEnum
import com.utilities.Constants
import com.utilities.IIconClickListener
import com.utilities.Utils
import com.utilities.UtilsNew
import media.MediaScreenBinding
import app.resources.ResourceIds
import app.resources.StringIds

class MediaScreenActivity : AppCompatActivity(), IIconClickListener {

    private lateinit var binding: MediaScreenBinding
    private lateinit var mediaAdapter: FileAdapter

    /**
     * Falls back to an empty list if the extra is missing or is not a List, so the pager then has
     * no pages.
     */
    private val mediaList: List<*> by lazy {
        intent.getSerializableExtra("MEDIA_LIST")
            ?.let { it as? List<*> }
            ?: emptyList<Any?>()
    }

    private val selectedPosition: Int by lazy {
        // Defaults to the first page when the extra is absent.
        intent.getIntExtra("SELECT_DATA_POSITION", 0)
    }

    companion object {
        private fun applyInsetsPadding(view: android.view.View, insets: androidx.core.view.WindowInsetsCompat): androidx.core.view.WindowInsetsCompat {
            // Only the top is padded, by the status bar height; the bottom stays at zero.
            view.setPadding(
                0,
                insets.getInsets(WindowInsetsCompat.Type.statusBars()).top,
                0,
                0,
            )
            return insets
        }

        private fun onCloseClick(activity: MediaScreenActivity, v: android.view.View) {
            // Makes the same resets as back, then finishes directly instead of going through the
            // back path.
            BaseDashboardActivity.setMediaScreenOpen(false)
            Constants.isLocked = false
            activity.finish()
        }

        private fun onTabConfigured(tab: com.google.android.material.tabs.TabLayout.Tab, position: Int) {
            // No-op: tabs need no configuration
        }
    }

    // ─── Lifecycle ───────────────────────────────────────────────────────────

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Utils.setWindowFlags(this)
        binding = MediaScreenBinding.inflate(layoutInflater)
        setContentView(binding.root)
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(ResourceIds.main)) { view, insets ->
            applyInsetsPadding(view, insets)
        }

        setupAccessibility()
        setupViewPager()
        setupCloseButton()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        BaseDashboardActivity.setMediaScreenOpen(false)
        Constants.isLocked = false
    }

    // ─── Setup ───────────────────────────────────────────────────────────────

    private fun setupAccessibility() {
        UtilsNew.delegateAccessibility(
            binding.txtClose,
            getString(StringIds.close),
            AccessibilityRolesEnum.BUTTON.role,
        )
    }

    private fun setupViewPager() {
        // filterIsInstance drops any element that is not a File, so page indexes count only File
        // items; for example, a list of a File, a string and a File gives two pages.
        mediaAdapter = FileAdapter(this, mediaList.filterIsInstance<File>())
        binding.viewPager.adapter = mediaAdapter
        binding.viewPager.orientation =  ViewPager2.ORIENTATION_HORIZONTAL
        // Set after the adapter so the position refers to existing pages; ViewPager2 clamps an
        // out-of-range value to the valid range.
        binding.viewPager.setCurrentItem(selectedPosition)

        // attach creates one tab per adapter item and keeps the selected tab and the current page
        // in step.
        TabLayoutMediator(binding.tabLayout, binding.viewPager) { tab, position ->
            onTabConfigured(tab, position)
        }.attach()
    }

    private fun setupCloseButton() {
        binding.txtClose.setOnClickListener { v ->
            onCloseClick(this@MediaScreenActivity, v)
        }
    }

    override fun iconClick(position: Int) {
        // Moves the pager to the given position; the selected tab follows through the mediator.
        binding.viewPager.currentItem = position
    }
}
