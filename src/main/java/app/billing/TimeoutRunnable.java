/*
 * When run, cancels a Future that has neither finished nor been cancelled, interrupting its
 * thread, logs a warning, and then runs the optional onTimeout callback. A task that has already
 * finished is left alone, and nothing else happens.
 */
package app.billing;

import android.util.Log;

import java.util.concurrent.Future;

public final class TimeoutRunnable implements Runnable {

    public final Future task;
    public final Runnable onTimeout;

    public TimeoutRunnable(Future future, Runnable runnable) {
        this.task = future;
        this.onTimeout = runnable;
    }

    @Override
    public final void run() {

        if (!this.task.isDone() && !this.task.isCancelled()) {
            // Passing true interrupts the worker if it is running; the callback runs only after
            // the cancel.
            this.task.cancel(true);
            Log.w("BillingClient", "Async task is taking too long, cancel it!");
            Runnable runnable = this.onTimeout;
            if (runnable != null) {
                runnable.run();
            }
        }
    }
}
