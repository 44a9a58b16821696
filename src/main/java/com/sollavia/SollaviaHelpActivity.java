/*
 * Shows a help screen built from an inflated view binding, where both its back button and the
 * system back gesture finish the activity. onCreate inflates the binding before setupListeners,
 * because the listeners and onClick read views from it. setupListeners then registers the click
 * listener and a back handler, chosen by platform version, that ends in closeScreen.
 */
package com.sollavia;

import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import databinding.HelpActivityBinding;

public final class SollaviaHelpActivity extends AppCompatActivity implements View.OnClickListener {

    public static final Companion Companion = new Companion();

    private HelpActivityBinding binding;

    private final void closeScreen() {
        SollaviaHelpActivity.this.finish();
    }
    
    private final void setupListeners() {
        binding.backButton.setOnClickListener(this);
        setupBackHandling();
    }
    
    /**
     * On API 33 and later the platform back-invoked dispatcher is used at default priority 0;
     * older versions get an always-enabled AndroidX callback tied to this activity's lifecycle.
     */
    private final void setupBackHandling() {
        if (Build.VERSION.SDK_INT >= 33) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(0, () -> closeScreen());
        }
        else {
            getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    SollaviaHelpActivity.this.closeScreen();
                }
            });
        }
    }
    
    @Override
    public void onClick(final View view) {
        Integer viewId = null;
        if (view != null) {
            viewId = view.getId();
        }
        final int id = binding.backButton.getId();
        if (viewId != null && viewId == id) {
            // The button goes through the back dispatcher instead of finishing directly, so on
            // older versions it reaches the same callback as the system back.
            getOnBackPressedDispatcher().onBackPressed();
        }
        else {
            final int id2 = binding.primaryOption.getId();
            if (viewId != null && viewId == id2) {
                // This view has no click action.
            }
            else {
                final int id3 = binding.secondaryOption.getId();
                if (viewId != null && viewId == id3) {
                    // This view has no click action.
                }
            }
        }
    }
    
    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        binding = HelpActivityBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        setupListeners();
    }
    
    public static final class Companion {
        private Companion() {
        }
    }
}
