/*
 * Runs a swipe-to-unlock screen: when the MotionLayout transition completes in any state other
 * than locked, a ten-second countdown starts and drives the countdown digits and the progress bar.
 * Reaching the locked state, or the end of the timer, restores the locked look. startCountdown,
 * resetUi, closeScreen and onDestroy share timer and timerActive, so only one countdown runs and
 * it is cancelled when the screen closes. onCreate inflates the binding first, then setupViews
 * wires the clicks, the styled texts, the transition listener and back handling. Clicking the
 * assistance text opens SollaviaHelpActivity.
 */
package com.sollavia;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.View;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.motion.widget.MotionLayout;

import com.dorbedex.dorbedex.R;

import databinding.HomeActivityBinding;

public final class SollaviaHomeActivity extends AppCompatActivity implements View.OnClickListener {

    public static final Companion Companion = new Companion();

    private HomeActivityBinding binding;
    private CountDownTimer timer;
    private boolean timerActive;

    /**
     * Cancels any countdown before finishing so its callbacks stop updating this screen's views.
     */
    private final void closeScreen() {
        if (timer != null) {
            timer.cancel();
        }
        SollaviaHomeActivity.this.finish();
    }
    
    private final void setupViews() {
        binding.backButton.setOnClickListener(this);
        binding.needAssistanceText.setOnClickListener(this);
        // resetUi runs before the transition listener is attached, so the screen starts in the
        // locked look with the countdown hidden.
        this.resetUi();
        this.setupTransitionListener();
        this.setupDisclaimer();
        this.setupNeedAssistanceLink();
        this.setupBackHandling();
    }
    
    private final void setupNeedAssistanceLink() {
        final SpannableString text = new SpannableString("Need Assistance?");
        final UnderlineSpan underlineSpan = new UnderlineSpan();
        // Flag 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, so the underline covers the whole text and
        // does not extend to text inserted at its ends.
        text.setSpan(underlineSpan, 0, text.length(), 33);
        binding.needAssistanceText.setText(text);
    }
    
    private final void setupBackHandling() {
        if (Build.VERSION.SDK_INT >= 33) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(0, () -> closeScreen());
        }
        else {
            getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    SollaviaHomeActivity.this.closeScreen();
                }
            });
        }
    }
    
    private final void setupDisclaimer() {
        final SpannableStringBuilder builder = new SpannableStringBuilder();
        final SpannableString text = new SpannableString("contact your card issuer");
        final UnderlineSpan underlineSpan = new UnderlineSpan();
        text.setSpan(underlineSpan, 0, text.length(), 33);
        builder.append("Disclaimer: ", new StyleSpan(3), 33);
        builder.append("This application stores and transmits\n credentials only. For support regarding door permissions or malfunctioning hardware \n", new StyleSpan(2), 33);
        // The already-underlined phrase also gets a bold-italic style, so it shows both, while the
        // closing period gets a normal style.
        builder.append(text, new StyleSpan(3), 33);
        builder.append(".", new StyleSpan(0), 33);
        binding.disclaimerText.setText(builder);
    }
    
    /**
     * Visibility 0 shows the lock indicator and 8 removes the countdown text from the layout. The
     * timer is cancelled and timerActive cleared only when a timer exists, which lets a later
     * startCountdown begin afresh.
     */
    private final void resetUi() {
        binding.progressBar.setProgressTintList(ColorStateList.valueOf(-65536));
        binding.countdownText.setText("0");
        binding.progressBar.setProgress(100);
        binding.lockedLabel.setTextColor(getApplicationContext().getColor(R.color.track_border_sollavia_lock));
        binding.unlockedLabel.setTextColor(Color.parseColor("#000000"));
        binding.lockIndicator.setVisibility(0);
        binding.countdownText.setVisibility(8);
        if (timer != null) {
            timer.cancel();
            timerActive = false;
        }
    }
    
    private final void setupTransitionListener() {
        binding.motionLayout.setTransitionListener(new MotionLayout.TransitionListener() {
            @Override
            public void onTransitionStarted(final MotionLayout motionLayout, final int startId, final int endId) {
            }
            
            @Override
            public void onTransitionChange(final MotionLayout motionLayout, final int startId, final int endId, final float progress) {
            }
            
            @Override
            public void onTransitionCompleted(final MotionLayout motionLayout, final int currentId) {
                // Any completed state other than R.id.locked counts as unlocked and starts the
                // countdown.
                if (currentId == R.id.locked) {
                    SollaviaHomeActivity.this.resetUi();
                }
                else {
                    SollaviaHomeActivity.this.startCountdown();
                }
            }
            
            @Override
            public void onTransitionTrigger(final MotionLayout motionLayout, final int triggerId, final boolean positive, final float progress) {
            }
        });
    }
    
    private final void startCountdown() {
        // Repeated completions while a countdown is running return here, so the ten seconds are
        // not restarted.
        if (timer != null && timerActive) {
            return;
        }
        binding.lockedLabel.setTextColor(Color.parseColor("#000000"));
        binding.unlockedLabel.setTextColor(this.getApplicationContext().getColor(R.color.track_border_sollavia_lock));
        binding.lockIndicator.setVisibility(8);
        binding.countdownText.setVisibility(0);
        binding.progressBar.setProgressTintList(ColorStateList.valueOf(-16711936));
        startTimer(10);
    }
    
    private final void startTimer(final int seconds) {
        timerActive = true;
        // Ticks are requested every 1 ms over seconds*1000 ms, which for 10 seconds is 10000 ms.
        timer = new CountDownTimer((long) seconds * 1000, 1L) {
            @Override
            public void onFinish() {
                binding.countdownText.setText("0");
                binding.progressBar.setProgress(100);
                binding.progressBar.setProgressTintList(ColorStateList.valueOf(-65536));
                SollaviaHomeActivity.this.resetUi();
                // Drives the MotionLayout back to its start state so the control matches the reset
                // look.
                binding.motionLayout.transitionToStart();
                timerActive = false;
            }
            
            @Override
            public void onTick(final long millisUntilFinished) {
                final int millis = (int) millisUntilFinished;
                // Adding 1 rounds the shown digit up, so 9500 ms left shows 10 and 500 ms shows 1.
                // The progress value is millis/100, which falls from 100 at 10000 ms to 50 at 5000
                // ms.
                final String s = String.valueOf(millis / 1000 + 1);
                binding.countdownText.setText(s);
                binding.progressBar.setProgress(millis / 100);
            }
        }.start();
    }
    
    @Override
    public void onClick(final View view) {
        Integer viewId = null;
        if (view != null) {
            viewId = view.getId();
        }
        final int id = binding.backButton.getId();
        if (viewId != null && viewId == id) {
            this.closeScreen();
        }
        else {
            final int id2 = binding.needAssistanceText.getId();
            if (viewId != null && viewId == id2) {
                // Opens the help screen on top of this one without finishing this activity, so a
                // running countdown keeps going.
                this.startActivity(new Intent(this.getApplicationContext(), SollaviaHelpActivity.class));
            }
        }
    }
    
    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        binding = HomeActivityBinding.inflate(this.getLayoutInflater());
        this.setContentView(binding.getRoot());
        this.setupViews();
    }
    
    @Override
    protected void onDestroy() {
        // Cancels a running countdown so that its onTick and onFinish do not fire after the
        // activity is destroyed.
        if (timer != null) {
            timer.cancel();
            timerActive = false;
        }
        super.onDestroy();
    }
    
    public static final class Companion {
        private Companion() {
        }
    }
}
