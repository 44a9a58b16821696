/*
 * Declares dashboard item callbacks: most take an int sortType, while onItemSelected takes a
 * tileId, onItemResult adds a dataType string, and onItemViewsChanged also passes two views.
 */
package com.telsanor;

import android.view.View;

/**
 * <h2>DashboardListener</h2>
 * <p>
 * Callbacks for actions on the dashboard.
 */
public interface DashboardListener {

    public void onItemResult(int sortType, String dataType);

    public void onItemSelected(int tileId);

    public void onItemHidden(int sortType);

    public void onItemShown(int sortType);

    public void onItemEdited(int sortType);

    public void onItemDeleted(int sortType);

    public void onItemRemoved(int sortType);

    public void onItemGranted(int sortType);

    public void onItemRefreshed(int sortType);

    public void onItemViewsChanged(int sortType, View firstView, View secondView);
}
