/*
 * Shows a paged privacy walkthrough in a ViewPager2 backed by PrivacyAdapter, with the saved
 * language applied before the base context attaches and the theme set before the layout is
 * inflated. Back, Skip and Next move between pages or close the screen. Two page-change callbacks
 * share the pager: one announces the page number, and the other relabels Next as Finish on the
 * last page and hides Skip there. A second after each page change, focus moves to the page content
 * through the pager's internal RecyclerView, which setupViewPager stores for updateNavigation to
 * use.
 */
package com.dorbedex.dorbedex

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import databinding.ActivityDataPrivacyBinding
import app.prefs.PreferenceStore
import com.meldeto.PrivacyAdapter
import com.utilities.AccessibilityRolesEnum
import com.utilities.LocaleManager
import com.utilities.Utils
import com.utilities.UtilsNew
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class DataPrivacyActivity : AppCompatActivity() {
    private lateinit var binding: ActivityDataPrivacyBinding
    private var adapter: PrivacyAdapter? = null
    private var recyclerView: RecyclerView? = null

    override fun attachBaseContext(newBase: Context?) {
        // With a null newBase, the elvis yields null and super receives it unchanged; otherwise
        // resources are rebuilt for the stored language.
        val updatedContext = newBase?.let {
            LocaleManager.updateResources(
                it,
                LocaleManager.getLanguage(it)
            )
        } ?: newBase
        super.attachBaseContext(updatedContext)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme is applied before inflation so the inflated views pick it up.
        Utils.setTheme(PreferenceStore(), this)
        Utils.setWindowFlags(this)
        binding = ActivityDataPrivacyBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // This runs before setupAccessibility, which reads the Next label that the pager setup can
        // change.
        setupViewPager()

        // Adjust layout for insets
        ViewCompat.setOnApplyWindowInsetsListener(
            findViewById(R.id.mainLayout)
        ) { v, insets -> applyWindowInsets(v, insets) }
        setupAccessibility()
        Utils.hideKeyboard(this)
    }

    private fun setupViewPager() {
        adapter = PrivacyAdapter(this)
        binding.viewPager.adapter = adapter

        // Get the underlying RecyclerView
        recyclerView = binding.viewPager.getChildAt(0) as? RecyclerView

        // Setup pagination handling
        binding.viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // Announce page change for accessibility
                val totalItems = binding.viewPager.adapter?.itemCount ?: 0
                // The position is zero-based, so position 0 in a 3-page adapter is announced as
                // "Page 1 of 3".
                binding.viewPager.announceForAccessibility("Page ${position + 1} of ${totalItems}")
            }
        })

        // Setup button clicks
        setupClickListeners()
    }

    private fun setupAccessibility() {
        UtilsNew.delegateAccessibility(
            binding.layoutNext,
            binding.tvNext.text.toString(), AccessibilityRolesEnum.BUTTON.role,
            Button::class.java.getName()
        )
        UtilsNew.delegateAccessibility(
            binding.tvSkipp,
            getString(R.string.skip), AccessibilityRolesEnum.BUTTON.role,
            Button::class.java.getName()
        )
        UtilsNew.delegateAccessibility(
            binding.layoutBack,
            getString(R.string.back), AccessibilityRolesEnum.BUTTON.role,
            Button::class.java.getName()
        )
    }

    private fun setupClickListeners() {
        // Back button
        binding.layoutBack.setOnClickListener { goToPreviousPage() }

        // Skip button
        binding.tvSkipp.setOnClickListener { finish() }

        // Next/Finish button
        binding.layoutNext.setOnClickListener {
            val currentPosition: Int = binding.viewPager.getCurrentItem()
            val itemCount: Int = binding.viewPager.getAdapter()?.getItemCount() ?: 0

            // With 3 pages, position 2 equals 3 - 1 and closes the screen, while positions 0 and 1
            // advance one page.
            if (currentPosition == itemCount - 1) {
                finish()
            } else {
                binding.viewPager.setCurrentItem(binding.viewPager.getCurrentItem() + 1)
            }
        }

        // Page change listener to update UI
        binding.viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                updateNavigation(position)
            }
        })
    }

    private fun updateNavigation(position: Int) {
        val itemCount: Int = binding.viewPager.getAdapter()?.getItemCount() ?: 0
        // This is the same last-page test the Next click uses, so the Finish label shows exactly
        // when Next will close the screen.
        val isLastPage = position == itemCount - 1

        // Update next button text
        binding.tvNext.setText(if (isLastPage) getString(R.string.finish) else getString(R.string.next))
        // The delegate is registered again because its description is the label text, which just
        // changed.
        UtilsNew.delegateAccessibility(
            binding.layoutNext,
            binding.tvNext.text.toString(),
            AccessibilityRolesEnum.BUTTON.role, Button::class.java.getName()
        )

        // Update visibility of navigation elements
        binding.layoutBack.setVisibility(View.VISIBLE)
        binding.tvSkipp.setVisibility(if (isLastPage) View.GONE else View.VISIBLE)

        // Set focus for accessibility
        CoroutineScope(Dispatchers.Main).launch {
            // After one second, the holder for this position is looked up; if it is not bound or
            // is another holder type, focus is left where it is.
            delay(1000)
            val viewHolder =
                recyclerView?.findViewHolderForAdapterPosition(position)
            if (viewHolder is PrivacyAdapter.PrivacyViewHolder) {
                viewHolder.binding.pageContent.apply {
                    // Focus can only move to the content if it is focusable, including in touch
                    // mode.
                    this.isFocusable = true
                    this.isFocusableInTouchMode = true
                    this.requestFocus()
                }
            }
        }
    }

    private fun goToPreviousPage() {
        val currentPosition = binding.viewPager.currentItem

        // On the first page there is no earlier page, so the screen closes instead.
        if (currentPosition > 0) {
            binding.viewPager.setCurrentItem(currentPosition - 1)
        } else {
            finish()
        }
    }

    override fun onBackPressed() {
        // Handle back button press
        if (binding.viewPager.currentItem > 0) {
            goToPreviousPage()
        } else {
            super.onBackPressed()
        }
    }

    companion object {
        private fun applyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
            // The top padding comes from the system bars and the bottom padding only from the
            // navigation bars, with zero on the sides. The insets are returned unconsumed, so
            // child views still receive them.
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val navigationBars = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
            view.setPadding(
                0, systemBars.top,
                0, navigationBars.bottom
            )
            return insets
        }
    }
}
