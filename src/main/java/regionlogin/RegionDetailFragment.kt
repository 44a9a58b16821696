package regionlogin

import androidx.fragment.app.Fragment

/**
 * The region detail screen, as the dashboard's back handling knows it (BaseDashboardActivity). Its content is not
 * in the tree and nothing opens it yet.
 */
class RegionDetailFragment : Fragment()
