package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

/**
 * Serial-port (btspp) link for the two-player mode. A status change of a worker thread is left in
 * connectState for the render thread to adopt; the reader thread hands each received message to
 * listener.onData.
 */
public final class BluetoothConnector implements DiscoveryListener, Runnable {
    /** The game's service; the client searches for the same UUID. */
    private static final String SERVICE_UUID = "6A3F0C2E9B4D11E0A1B20800200C9A66";

    public ConnectionListener listener;
    /** -1 server, -2 client. */
    public int mode;
    /** Status left by a worker thread for the render thread, -1 when none is pending. */
    public volatile int connectState = -1;
    /** 0 ready, 1 connected, 2 waiting, 3 notice, 4 device list. */
    public int status;
    public int previousStatus;
    public volatile String statusText = "";
    /** 1 while a device inquiry or service search runs. */
    public volatile int phase;
    public Vector devices = new Vector();
    public volatile String[] deviceNames = new String[0];
    public int selectedIndex;
    public volatile String[] serviceUrls;
    public Link connection;

    private DiscoveryAgent agent;
    private StreamConnectionNotifier notifier;
    private RemoteDevice target;
    private int searchId;
    private volatile boolean closed;

    /** flag is 0 for the server and 1 for the client, which mode already tells. */
    public BluetoothConnector(int mode, ConnectionListener listener, int flag) {
        this.mode = mode;
        this.listener = listener;
    }

    /** Server: waits for one client. Client: searches for devices and shows the list. */
    public void start() {
        // A connector is reused, so start clears the link and device choice a previous run left
        // behind.
        closed = false;
        connection = null;
        target = null;
        if (mode == -1) {
            post(2, "等待对方连接...");
        } else {
            // phase 1 makes handleKey ignore keys until the inquiry has filled the device list.
            phase = 1;
            post(4, "");
        }
        new Thread(this).start();
    }

    public void run() {
        try {
            if (mode == -1) {
                LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
                // acceptAndOpen blocks this thread until a client connects; disconnect closes the
                // notifier to end the wait.
                notifier = (StreamConnectionNotifier) Connector.open("btspp://localhost:" + SERVICE_UUID + ";name=XiangqiBT");
                open(notifier.acceptAndOpen());
            } else if (target == null) {
                inquire();
            } else {
                searchAndConnect();
            }
        } catch (BluetoothStateException e) {
            // Thrown when the local Bluetooth device cannot be used; it goes to the engine as
            // state 99 instead of a notice.
            ChessCanvas.requestState(99);
        } catch (Exception e) {
            // disconnect sets closed before it closes anything, so the exceptions that closing
            // causes stay silent.
            if (!closed) {
                post(3, connection == null ? "连接失败" : "连接已断开");
            }
        }
    }

    private void inquire() throws Exception {
        agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
        // The search starts inside the monitor, here and in searchAndConnect. The synchronized
        // completion callback cannot run its notifyAll before wait() releases the lock, so a fast
        // completion is not lost.
        synchronized (this) {
            agent.startInquiry(DiscoveryAgent.GIAC, this);
            wait();
        }
        // Friendly names are asked for once the inquiry is over; the address stays when none is
        // given.
        String[] names = new String[devices.size()];
        for (int i = 0; i < names.length && !closed; i++) {
            RemoteDevice device = (RemoteDevice) devices.elementAt(i);
            names[i] = device.getBluetoothAddress();
            try {
                String name = device.getFriendlyName(false);
                if (name != null) {
                    names[i] = name;
                }
            } catch (IOException e) {
            }
        }
        if (!closed) {
            deviceNames = names;
            phase = 0;
        }
    }

    /**
     * Needs the agent from an earlier inquire on this connector; target comes from its device
     * list.
     */
    private void searchAndConnect() throws Exception {
        synchronized (this) {
            // searchId is kept so that disconnect can cancel this search.
            searchId = agent.searchServices(null, new UUID[] {new UUID(SERVICE_UUID, false)}, target, this);
            wait();
        }
        phase = 0;
        if (closed) {
            return;
        }
        // Stays null when no record carried the UUID, because handleKey cleared it before the
        // search.
        if (serviceUrls == null) {
            post(3, "对方未开启蓝牙对战");
            return;
        }
        post(2, "正在连接...");
        open((StreamConnection) Connector.open(serviceUrls[0]));
    }

    /** Reports the connection, then reads framed messages until it closes. */
    private void open(StreamConnection stream) throws IOException {
        connection = new Link(stream);
        // disconnect may have run while the connection was opening and could not see this link, so
        // it is closed here.
        if (closed) {
            connection.close();
            return;
        }
        post(1, "连接成功");
        // The loop ends only by an exception from the stream, which run reports as a lost link.
        while (true) {
            // Each message is a 4-byte big-endian length, then that many bytes, as Link.send
            // writes them. A negative length throws and counts as a lost link.
            byte[] data = new byte[connection.in.readInt()];
            connection.in.readFully(data);
            listener.onData(new String(data), data.length);
        }
    }

    /**
     * The device list's keys: up and down move the selection, confirm searches the chosen device
     * for the game's service and connects to it.
     */
    public void handleKey() {
        int count = deviceNames.length;
        // A count of 0 also keeps the modulo below from dividing by zero.
        if (status != 4 || phase == 1 || count == 0) {
            return;
        }
        switch (ChessCanvas3.frameEvent) {
            case -1:
            case 50:
                // count is added first so the result stays non-negative: with 3 devices, index 0
                // goes to 2.
                selectedIndex = (selectedIndex + count - 1) % count;
                break;
            case -2:
            case 56:
                selectedIndex = (selectedIndex + 1) % count;
                break;
            case -5:
            case -6:
            case 53:
                target = (RemoteDevice) devices.elementAt(selectedIndex);
                // Cleared so that a search finding nothing reports the notice instead of reusing
                // an old URL.
                serviceUrls = null;
                phase = 1;
                new Thread(this).start();
                break;
            default:
                break;
        }
    }

    /** Stops the search, closes the link and the notifier, and asks for status 0. */
    public void disconnect() {
        closed = true;
        if (agent != null) {
            // Both are cancelled because disconnect does not know which search, if any, is
            // running.
            agent.cancelInquiry(this);
            agent.cancelServiceSearch(searchId);
        }
        if (connection != null) {
            connection.close();
        }
        if (notifier != null) {
            try {
                notifier.close();
            } catch (IOException e) {
            }
        }
        // Wakes a worker still in wait() even when no completion callback comes.
        synchronized (this) {
            notifyAll();
        }
        post(0, "");
    }

    /** Clears the device and service lists for the next start(). */
    public void reset() {
        devices.removeAllElements();
        deviceNames = new String[0];
        serviceUrls = null;
        selectedIndex = 0;
        phase = 0;
    }

    private void post(int state, String text) {
        // The text is written before the state, so a render thread that sees the new state also
        // sees its text.
        statusText = text;
        connectState = state;
    }

    public void deviceDiscovered(RemoteDevice device, DeviceClass type) {
        // A new array is published whole, so readers never see a half-filled list. The address is
        // shown until inquire sets friendly names.
        String[] names = new String[deviceNames.length + 1];
        System.arraycopy(deviceNames, 0, names, 0, deviceNames.length);
        names[deviceNames.length] = device.getBluetoothAddress();
        devices.addElement(device);
        deviceNames = names;
    }

    public synchronized void inquiryCompleted(int type) {
        notifyAll();
    }

    public void servicesDiscovered(int transId, ServiceRecord[] records) {
        // Only the first record is kept; a later call replaces it.
        serviceUrls = new String[] {records[0].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false)};
    }

    public synchronized void serviceSearchCompleted(int transId, int type) {
        notifyAll();
    }

    /** The open link. send writes one message behind its length in bytes. */
    public final class Link {
        private final StreamConnection stream;
        private final DataInputStream in;
        private final DataOutputStream out;

        Link(StreamConnection stream) throws IOException {
            this.stream = stream;
            in = stream.openDataInputStream();
            out = stream.openDataOutputStream();
        }

        /**
         * Synchronized so two senders cannot interleave a length with another message's bytes.
         */
        public synchronized void send(byte[] data) throws IOException {
            out.writeInt(data.length);
            out.write(data);
            out.flush();
        }

        /** Each close is tried on its own, so one failure does not keep the others open. */
        void close() {
            try {
                out.close();
            } catch (IOException e) {
            }
            try {
                in.close();
            } catch (IOException e) {
            }
            try {
                stream.close();
            } catch (IOException e) {
            }
        }
    }
}
