// Replacement for the LinearTimer library's LinearTimer (io.github.krtkush.lineartimer): counts up over a duration on
// the main thread. startTimer ticks the listener with the elapsed milliseconds every second, from 0 while time is left
// (0, 1000, ... below the duration), fills the LinearTimerView to match, and at the duration fills it and calls
// animationComplete. pauseTimer stops an active timer where it is.
package io.github.krtkush.lineartimer;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

public class LinearTimer {
    private static final long TICK_MILLIS = 1000;

    public interface TimerListener {
        void animationComplete();
        void timerTick(long tickUpdateInMillis);
        /**
         * Nothing in this stub ever calls onTimerReset, because it has no reset method; the
         * library's LinearTimer has resetTimer, which reports a reset through this callback.
         */
        void onTimerReset();
    }

    public static class Builder {
        private LinearTimerView view;
        private long duration;
        private TimerListener listener;

        public Builder linearTimerView(LinearTimerView view) {
            this.view = view;
            return this;
        }

        public Builder duration(long duration) {
            this.duration = duration;
            return this;
        }

        public Builder timerListener(TimerListener listener) {
            this.listener = listener;
            return this;
        }

        public LinearTimer build() { return new LinearTimer(view, duration, listener); }
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final LinearTimerView view;
    private final long duration;
    private final TimerListener listener;
    private LinearTimerStates state = LinearTimerStates.INITIALIZED;
    private long startedAt;
    private long nextTick;

    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            if (state != LinearTimerStates.ACTIVE) return;
            long elapsed = nextTick;
            if (elapsed >= duration) {
                state = LinearTimerStates.FINISHED;
                if (view != null) view.setProgress(1f);
                if (listener != null) listener.animationComplete();
                return;
            }
            if (view != null) view.setProgress(duration > 0 ? (float) elapsed / duration : 1f);
            if (listener != null) listener.timerTick(elapsed);
            nextTick = Math.min(elapsed + TICK_MILLIS, duration);
            if (state == LinearTimerStates.ACTIVE) main.postAtTime(this, startedAt + nextTick);
        }
    };

    private LinearTimer(LinearTimerView view, long duration, TimerListener listener) {
        this.view = view;
        this.duration = duration;
        this.listener = listener;
    }

    public LinearTimerStates getState() { return state; }

    public void startTimer() {
        if (state != LinearTimerStates.INITIALIZED) return;
        state = LinearTimerStates.ACTIVE;
        startedAt = SystemClock.uptimeMillis();
        nextTick = 0;
        main.post(step);
    }

    public void pauseTimer() {
        if (state != LinearTimerStates.ACTIVE) return;
        state = LinearTimerStates.PAUSED;
        main.removeCallbacks(step);
    }
}
