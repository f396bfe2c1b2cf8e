/*
 * Receives a Device when ready and on updates, plus text messages and resets.
 */
package device.util;

public interface LocationCallback {
    void onReady(Device device);

    void onUpdate(int code, int setup, Device device);

    void onMessage(String text);

    void onReset();
}
