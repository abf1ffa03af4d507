/*
 * Runs a subclass's onExecute on a fresh thread, with at most one run per instance at a time.
 * execute checks and sets the state under lock, so two racing calls cannot both start a run. A
 * call made while a run is in progress is dropped, not queued, and its input is discarded.
 */
package cn.uc.gamesdk.core;

public abstract class BackgroundWorker<T> {

    private static final int STATE_IDLE = 0;
    private static final int STATE_RUNNING = 1;

    private Object lock = new Object();
    private int state = STATE_IDLE;

    public boolean isRunning() {
        synchronized (lock) {
            return state == STATE_RUNNING;
        }
    }

    /**
     * Returns at once in both cases, and the caller gets no result. Any result has to come from
     * onExecute itself.
     */
    public void execute(final T input) {
        synchronized (lock) {
            if (state == STATE_RUNNING) {
                return;
            }
            state = STATE_RUNNING;
        }
        new Thread(new Runnable() {

            @Override
            public void run() {
                // The state goes back to idle even when onExecute throws, so later calls run again.
                try {
                    onExecute(input);
                } finally {
                    synchronized (lock) {
                        state = STATE_IDLE;
                    }
                }
            }
        }).start();
    }

    public abstract void onExecute(T input);
}
