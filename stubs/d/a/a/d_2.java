// Stand-in for the Flic 2 button SDK: the button listener; each event does nothing unless overridden.
package d.a.a;

import device.util.BatteryLevel;
import device.util.Device;

public class d_2 {
    /** Battery reading. */
    public void b(Device button, BatteryLevel level) {
    }

    /** Click: queued, last of the queue, time (ms), single click, double click. */
    public void c(Device button, boolean wasQueued, boolean lastQueued, long timestamp, boolean isSingleClick, boolean isDoubleClick) {
    }

    /** Disconnected. */
    public void h(Device button) {
    }

    /** Ready since timestamp. */
    public void l(Device button, long timestamp) {
    }
}
