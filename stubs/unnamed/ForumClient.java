/*
 * Stand-in for the outside QQ community / ranking SDK client (its server cannot be had here).
 * There is no sign-in: scores are kept under one local nickname in a record store of this
 * MIDlet, which plays the ranking server. The community pages are a short Alert, and a Q币
 * payment is never confirmed.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class ForumClient implements Runnable {
    private static final String STORE_NAME = "qqrank";
    private static final String NICKNAME = "本机玩家";
    /** A fetch with no answer after this many ms ends with no data. */
    private static final long FETCH_TIMEOUT = 5000L;

    /** The signed-in user; status 1 would allow the remote user lookup. */
    public static class UserInfo {
        public int status;
    }

    /** The SDK core. Sign-in is not rebuilt, so there is never a user. */
    public static class Forum {
        public UserInfo getUserInfo() {
            return null;
        }

        public void getOppUserInfoRemote(ForumClient client) {
        }
    }

    public Forum qqForum = new Forum();
    public UserInfo userInfo;

    private final Display display;
    private final Displayable parent;
    private final ResultCallback cb;

    /** Start time of the pending fetch, 0 when none is pending. */
    private long fetchStart;
    private volatile boolean fetchDone;
    private String fetchResult;

    public ForumClient(MIDlet midlet, Display display, Displayable parent, int leftKey, int rightKey,
                       int width, int height, ResultCallback cb, int gameId, int channelId, String message) {
        this.display = display;
        this.parent = parent;
        this.cb = cb;
        userInfo = qqForum.getUserInfo();
    }

    /** Keeps the score as a new ranking entry and answers at once with the success text. */
    public void uploadScore(int points, String text) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(points);
            out.writeUTF(NICKNAME);
            byte[] record = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            store.addRecord(record, 0, record.length);
            store.closeRecordStore();
        } catch (Exception e) {
            // No answer: the upload screen shows its failure text.
            return;
        }
        cb.showStatus(2, "积分上传成功！" + NICKNAME + "的积分：" + points);
    }

    /**
     * Reads the entries on a worker thread. The answer is handed over by checkTimeout, which the
     * ranking screen calls every frame after drawing "正在获取积分...".
     */
    public void fetchRanking() {
        fetchDone = false;
        fetchStart = System.currentTimeMillis();
        new Thread(this).start();
    }

    public void checkTimeout() {
        if (fetchStart == 0) {
            return;
        }
        if (fetchDone) {
            fetchStart = 0;
            cb.showStatus(3, fetchResult);
        } else if (System.currentTimeMillis() - fetchStart > FETCH_TIMEOUT) {
            fetchStart = 0;
            cb.showStatus(3, null);
        }
    }

    /** Builds "score|nick" entries, best first, joined by "|#|"; null when there are none. */
    public void run() {
        StringBuffer list = new StringBuffer();
        try {
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            RecordEnumeration records = store.enumerateRecords(null, new ByScore(), false);
            while (records.hasNextElement()) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(records.nextRecord()));
                if (list.length() > 0) {
                    list.append("|#|");
                }
                list.append(in.readInt()).append('|').append(in.readUTF());
            }
            records.destroy();
            store.closeRecordStore();
        } catch (Exception e) {
            list.setLength(0);
        }
        fetchResult = list.length() > 0 ? list.toString() : null;
        fetchDone = true;
    }

    /** QQ社区: a notice over the game that returns to it by itself. */
    public void openBoard() {
        showNotice("QQ社区", "本机版本未接入QQ社区，即将返回游戏。");
    }

    /** 挑战专区 / 更多挑战. */
    public void openProfile() {
        showNotice("挑战专区", "本机版本未接入挑战专区，即将返回游戏。");
    }

    /** Q币 payment request. It is never confirmed, so showStatus(4) is never called. */
    public void send(String code, String amount) {
    }

    private void showNotice(String title, String text) {
        Alert alert = new Alert(title, text, null, AlertType.INFO);
        alert.setTimeout(2000);
        display.setCurrent(alert, parent);
    }

    /** Orders records by the score they start with, highest first. */
    private static final class ByScore implements RecordComparator {
        public int compare(byte[] a, byte[] b) {
            int scoreA = readInt(a);
            int scoreB = readInt(b);
            return scoreA > scoreB ? PRECEDES : scoreA < scoreB ? FOLLOWS : EQUIVALENT;
        }

        private static int readInt(byte[] data) {
            return (data[0] & 0xFF) << 24 | (data[1] & 0xFF) << 16 | (data[2] & 0xFF) << 8 | (data[3] & 0xFF);
        }
    }
}
