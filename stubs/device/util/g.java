// Stand-in for the Flic 2 button SDK's manager: no Bluetooth here; a scan finds one simulated button.
package device.util;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

public class g {
    private static g instance;
    private final Scheduler scheduler;
    private final List<Device> buttons = new ArrayList<>();
    private Runnable scan; // the scan posted and not yet run

    private g(Handler handler) {
        scheduler = new HandlerScheduler(handler);
    }

    /** Init: the first call makes the manager, which posts its work on this handler; later calls return it. */
    public static g N(Context context, Handler handler) {
        if (instance == null) {
            instance = new g(handler);
        }
        return instance;
    }

    /** The manager, or null before N. */
    public static g L() {
        return instance;
    }

    /** The known buttons: the same list each time. */
    public List<Device> K() {
        return buttons;
    }

    /** Forgets the button. Posted, so a caller may do it while it walks K(). */
    public void H(final Device button) {
        scheduler.post(() -> buttons.remove(button));
    }

    /** Scan: finds one simulated button, pairs it and adds it to K(): onReset(), then onUpdate(0, 0, button) with the button ready. */
    public void W(final LocationCallback callback) {
        X();
        scan = () -> {
            scan = null;
            callback.onReset();
            Device button = new Device(scheduler);
            button.ready();
            buttons.add(button);
            callback.onUpdate(0, 0, button);
        };
        scheduler.post(scan);
    }

    /** Stops a scan that has not finished. */
    public void X() {
        if (scan != null) {
            scheduler.cancel(scan);
            scan = null;
        }
    }

    /** The text of a scan result code. */
    public static String G(int code) {
        return code == 0 ? "success" : "scan error " + code;
    }
}
