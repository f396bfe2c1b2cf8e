// Stand-in for the Flic 2 button SDK's button: a simulated button with no radio; press() and battery() are the hooks that make it act.
package device.util;

import java.util.ArrayList;
import java.util.List;

import d.a.a.d_2;

public class Device {
    private final Scheduler scheduler;
    private final List<d_2> listeners = new ArrayList<>();
    private int state; // 0 disconnected, 3 ready
    private long readyTime;

    Device(Scheduler scheduler) {
        this.scheduler = scheduler;
    }

    /** Adds a listener. */
    public void c(d_2 listener) {
        listeners.add(listener);
    }

    /** Removes a listener; one never added is ignored. */
    public void k(d_2 listener) {
        listeners.remove(listener);
    }

    /** Connects: the button becomes ready and the listeners hear l(button, ready time). */
    public void e() {
        scheduler.post(() -> {
            if (state != 3) {
                ready();
                for (d_2 l : new ArrayList<>(listeners)) l.l(this, readyTime);
            }
        });
    }

    /** Disconnects: the listeners hear h(button). */
    public void f() {
        scheduler.post(() -> {
            state = 0;
            for (d_2 l : new ArrayList<>(listeners)) l.h(this);
        });
    }

    /** State: 0 disconnected, 3 ready. */
    public int h() {
        return state;
    }

    /** When the button became ready (System.currentTimeMillis()). */
    public long i() {
        return readyTime;
    }

    void ready() {
        state = 3;
        readyTime = System.currentTimeMillis();
    }

    /** Stand-in's hook for tests and tries: a click (timestamp on the clock of i()) reaches the listeners if the button is ready. */
    public void press(final boolean wasQueued, final long timestamp, final boolean single, final boolean dbl) {
        scheduler.post(() -> {
            if (state == 3) {
                for (d_2 l : new ArrayList<>(listeners)) l.c(this, wasQueued, wasQueued, timestamp, single, dbl);
            }
        });
    }

    /** Stand-in's hook for tests and tries: a battery reading reaches the listeners if the button is ready. */
    public void battery(final float voltage) {
        scheduler.post(() -> {
            if (state == 3) {
                BatteryLevel level = new BatteryLevel(voltage, System.currentTimeMillis());
                for (d_2 l : new ArrayList<>(listeners)) l.b(this, level);
            }
        });
    }
}
