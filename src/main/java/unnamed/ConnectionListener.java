package unnamed;

/**
 * Screens of the Bluetooth session. BluetoothConnector calls these on the render thread only, so
 * they may draw and change state.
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
