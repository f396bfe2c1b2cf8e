/*
 * Posts, delays and cancels tasks, and checks the caller's thread.
 */
package device.util;

public interface Scheduler {
    void cancel(Runnable task);

    void postDelayed(Runnable task, long delayMillis);

    boolean isOnLooperThread();

    void post(Runnable task);
}
