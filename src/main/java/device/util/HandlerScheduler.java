/*
 * Adapts an Android Handler to Scheduler, so tasks are posted, delayed and cancelled on that
 * handler's looper thread.
 */
package device.util;

import android.os.Handler;

class HandlerScheduler implements Scheduler {
    private Handler handler;

    public HandlerScheduler(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void cancel(Runnable task) {
        handler.removeCallbacks(task);
    }

    @Override
    public void postDelayed(Runnable task, long delayMillis) {
        handler.postDelayed(task, delayMillis);
    }

    @Override
    public boolean isOnLooperThread() {
        // True only when called on the thread that runs this handler's tasks.
        return Thread.currentThread() == handler.getLooper().getThread();
    }

    @Override
    public void post(Runnable task) {
        handler.post(task);
    }
}
