/*
 * Shows a dialog with no title whose whole content is a padded list without dividers, filled by
 * the given adapter and wired to the given item click listener.
 */
package com.utilities;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import app.resources.ColorIds;

import com.meldeto.DialogListAdapter;

public class DialogBoxList extends Dialog {
    public Activity context;
    public Dialog d;
    private ListView view;
    private AdapterView.OnItemClickListener listener;
    private com.meldeto.DialogListAdapter adapter;
    public DialogBoxList(Activity m_context, DialogListAdapter adapter, AdapterView.OnItemClickListener listener) {
        super(m_context);
        // Window features must be requested before content is set, so this runs in the
        // constructor, ahead of onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.context = m_context;
        this.adapter = adapter;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        view = new ListView(context);
        view.setBackgroundColor(context.getResources().getColor(ColorIds.dialog_background));
        view.setPadding(10, 10, 10, 10);
        view.setDivider(null);
        setContentView(view);
        // Any exception while attaching the adapter or listener is ignored, and the dialog still
        // shows.
        try {
            view.setAdapter(adapter);
            view.setOnItemClickListener(listener);
        }
        catch (Exception ignored)
        {

        }

    }

    /**
     * Only usable after onCreate has built the list.
     */
    public void removeListener()
    {
        view.setOnItemClickListener(null);
    }
}
