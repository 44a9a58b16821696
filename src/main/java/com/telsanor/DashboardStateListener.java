package com.telsanor;

/**
 * <h2>DashboardStateListener</h2>
 * Listener interface for changing state of whole dashboard screen.
 */
public interface DashboardStateListener {
    /**
     * Method to call to get dashboard list refreshing.
     *
     * @param isRefreshing flag to start or stop refreshing
     */
    public void setRefreshing(boolean isRefreshing);

    /**
     * Method to call when wants to enable dashboard screen as whole.
     *
     * @param isEnabled enables dashboard when true
     */
    public void setEnabled(boolean isEnabled);
}
