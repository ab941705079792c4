package com.belvivio.teltape.util;

/**
 * Shared countdown: ticks the seconds left once a second from a background thread, then finishes.
 * Starting it again ends the earlier run.
 */
public class CountdownTimer {
    /**
     * A single shared timer, so every screen sees the same countdown.
     */
    private static final CountdownTimer instance = new CountdownTimer();
    /**
     * Callbacks run on the timer's background thread, not the UI thread.
     */
    private CountdownListener listener;
    private int run;

    public interface CountdownListener {
        void onTick(long seconds);

        void onFinish();
    }

    public static CountdownTimer getInstance() {
        return instance;
    }

    public void setListener(CountdownListener listener) {
        this.listener = listener;
    }

    public synchronized void start(final long seconds) {
        // Each start gets a new number. Older threads notice the mismatch at their next tell and
        // stop.
        final int thisRun = ++run;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // For example, start(3) ticks 3, 2 and 1 one second apart, then finishes a
                    // second after the last tick.
                    for (long left = seconds; left > 0; left--) {
                        if (!tell(thisRun, left)) {
                            return;
                        }
                        Thread.sleep(1000);
                    }
                    tell(thisRun, 0);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        });
        // A daemon thread does not keep the process alive.
        thread.setDaemon(true);
        thread.start();
    }

    // Tells the listener unless a newer run has started; 0 seconds left is the finish. With no
    // listener the run goes on, so a screen that sets one later still sees the seconds left.
    private synchronized boolean tell(int thisRun, long left) {
        if (thisRun != run) {
            return false;
        }
        if (listener == null) {
            return true;
        }
        if (left > 0) {
            listener.onTick(left);
        } else {
            listener.onFinish();
        }
        return true;
    }
}
