/*
 * Base for looping carousel instructions: an InstructionView that listens to its own completion.
 * show() resets the repeat count and starts playback. Each completion then either restarts it or,
 * once the count reaches maxRepeats, runs the auto-continue handler instead. hide() detaches the
 * listener and stops. Visibility serves as the shown state, so repeated show() or hide() calls do
 * nothing.
 */
package com.pelmelin.nfc.carousel;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelmelin.core.animations.InstructionView;

public abstract class CarouselInstruction extends InstructionView implements InstructionView.OnCompletionListener {

    private Runnable autoContinueHandler;
    private boolean autoContinueEnabled;
    private int maxRepeats = 0;
    private int repeatCount = 0;

    public CarouselInstruction(@NonNull Context context, int maxRepeats) {
        super(context);
        this.maxRepeats = maxRepeats;
    }

    @Override
    protected void init(@NonNull Context context) {
        super.init(context);
        // Starting invisible lets the first show() get past its visibility check.
        setVisibility(INVISIBLE);
    }

    public void setMaxRepeats(int maxRepeats) {
        this.maxRepeats = maxRepeats;
    }

    public void show() {
        if (getVisibility() == VISIBLE) {
            return;
        }

        setOnCompletionListener(this);
        repeatCount = 0;
        setEnableAutoContinueHandler(true);
        start();
        setVisibility(VISIBLE);
    }

    public void hide() {
        if (getVisibility() == INVISIBLE) {
            return;
        }

        setEnableAutoContinueHandler(false);
        setOnCompletionListener(null);
        stop();
        setVisibility(INVISIBLE);
    }

    public void setAutoContinueHandler(@Nullable Runnable runnable) {
        autoContinueHandler = runnable;
    }

    public void setEnableAutoContinueHandler(boolean enabled) {
        autoContinueEnabled = enabled;
    }

    @Override
    public void onCompletion(@NonNull InstructionView view) {
        // With maxRepeats 2, the first completion sets repeatCount to 1 and restarts, and the
        // second reaches 2 and runs the handler. With no handler, or with it disabled, the loop
        // keeps restarting.
        repeatCount++;
        if (repeatCount >= maxRepeats) {
            if (autoContinueHandler != null && autoContinueEnabled) {
                autoContinueHandler.run();
                return;
            }
        }

        view.start();
    }
}
