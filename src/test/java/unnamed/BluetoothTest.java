/*
 * Drives the game's Bluetooth screens through the Phone harness: each test clears records, starts
 * the phone and stops it afterwards. The test opens state 16 with the paid flag set, picks the
 * server role and changes two settings by keys. It then builds the connector's inner Link around a
 * Peer by reflection and sets the session fields by hand, which puts the session in its connected
 * state. Peer keeps every byte the game writes, and messages() splits them back into strings so
 * the setup message and the reply handling can be checked.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.StreamConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The Bluetooth screens (state 16), which the main menu does not offer. There is no radio here, so
 * the link the connector reports is a test peer that keeps what the game sends.
 */
public class BluetoothTest {
    private Phone phone;

    @Before
    public void firstStart() {
        Phone.clearRecords();
        phone = Phone.start();
    }

    @After
    public void stop() {
        phone.stop();
    }

    /** The far end of a link: what the game writes is kept. */
    static final class Peer implements StreamConnection {
        final ByteArrayOutputStream sent = new ByteArrayOutputStream();

        /**
         * The input stream is always empty, so nothing arrives through the link; the reply is
         * given to onData directly further down.
         */
        public InputStream openInputStream() {
            return new ByteArrayInputStream(new byte[0]);
        }

        public DataInputStream openDataInputStream() {
            return new DataInputStream(openInputStream());
        }

        public OutputStream openOutputStream() {
            return sent;
        }

        public DataOutputStream openDataOutputStream() {
            return new DataOutputStream(sent);
        }

        public void close() {
        }

        /**
         * Reads sent back as frames of a big-endian int length followed by that many bytes, each
         * wrapped in brackets: two writes of "ab" read as "[ab][ab]".
         */
        String messages() throws Exception {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(sent.toByteArray()));
            StringBuilder all = new StringBuilder();
            while (in.available() > 0) {
                byte[] b = new byte[in.readInt()];
                in.readFully(b);
                all.append('[').append(new String(b)).append(']');
            }
            return all.toString();
        }
    }

    @Test
    public void connectedServerSendsItsSetupAndStartsOnTheReply() throws Exception {
        phone.set("ChessCanvas.paid", true);
        phone.call("ChessCanvas", "requestState", 16);
        phone.frames(3);
        assertEquals(16, phone.state());
        // Fire on the first row chooses the server role, which shows as btState 1.
        phone.key(-5); // 服务器
        assertEquals((byte) 1, phone.get("ChessCanvas.btState"));
        // 让子 to 2, then up to 执子, which steps left from its own value (黑后)
        phone.keys(-2, -4, -1, -3);
        assertEquals(0, phone.get("ChessCanvas.boardRenderer.engine.sideSetting"));
        assertEquals(2, phone.get("ChessCanvas.boardRenderer.engine.handicapSetting"));

        Object session = phone.get("ChessCanvas.btSession");
        // The constructor takes the session as its outer instance plus the Peer; setAccessible
        // lets the test call it whatever its declared access.
        Class<?> link = session.getClass().getClassLoader().loadClass("unnamed.BluetoothConnector$Link");
        java.lang.reflect.Constructor<?> make = link.getDeclaredConstructor(session.getClass(), StreamConnection.class);
        make.setAccessible(true);
        Peer peer = new Peer();
        phone.set("ChessCanvas.btSession.connection", make.newInstance(session, peer));
        phone.set("ChessCanvas.btSession.statusText", "连接成功");
        phone.set("ChessCanvas.btSession.connectState", 1);
        phone.set("ChessCanvas.btState", (byte) 6);
        // Four frames take btState from 6 to 5, and by then exactly one setup frame has been
        // written to the peer.
        phone.frames(4);
        assertEquals((byte) 5, phone.get("ChessCanvas.btState"));
        assertEquals("[2,0,2,0.0.0.,]", peer.messages()); // side, handicap and the three slots

        // A reply equal to the setup is passed in with its byte length, 13 for "2,0,2,0.0.0.,",
        // and the test waits until the board state 6 is reached.
        phone.invoke("ChessCanvas.boardRenderer.engine", "onData", "2,0,2,0.0.0.,", 13);
        phone.waitFor("ChessCanvas.currentState", 6);
        assertEquals("[2,0,2,0.0.0.,][2,0,2,0.0.0.,][2,0,2,0.0.0.,]", peer.messages());
    }
}
