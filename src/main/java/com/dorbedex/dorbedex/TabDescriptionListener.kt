/*
 * Gives each newly selected tab a content description built from a string resource, using the
 * tab's one-based position and the total tab count. Unselecting and reselecting a tab do nothing.
 */
package com.dorbedex.dorbedex

import com.google.android.material.tabs.TabLayout
import app.resources.StringIds

class TabDescriptionListener(private val activity: DashboardNativeActivity) : TabLayout.OnTabSelectedListener
{
    override fun onTabSelected(tab: TabLayout.Tab) {
        // For example, selecting the third of five tabs (position 2) passes 3 and 5 to the format
        // string.
        tab.view.contentDescription = activity.getString(
            StringIds.tabDescription,
            tab.position + 1,
            activity.binding.tabLayout.tabCount
        )
    }

    override fun onTabUnselected(tab: TabLayout.Tab) {
    }

    override fun onTabReselected(tab: TabLayout.Tab) {
    }
}
