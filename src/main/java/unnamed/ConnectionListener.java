package unnamed;

/**
 * Screens of the Bluetooth session. The session's owner calls onServices, onMessage and onReady on
 * the render thread, so they may draw; BluetoothConnector calls onData on its reader thread.
 */
public interface ConnectionListener {
    /** Draws the device list with its title; selected is the highlighted row. */
    void onServices(String title, String[] names, int selected);

    /** One received message; length is its size in bytes. */
    void onData(String message, int length);

    /** Draws a status line. */
    void onMessage(String text);

    /** A service was found on the chosen device. */
    void onReady();
}
