package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * One resource pack, classpath "/name.pak", big-endian: int count, int length[count], then the
 * entries back to back (length 0 = missing). The whole pack stays in memory; image entries are
 * PNG files decoded on first use.
 */
public final class ResourceLoader {
    public byte[] data = new byte[0];
    public int[] offsets = new int[0];
    public int count;
    /** The result of the last getImage, null when that entry was missing. */
    public Image image;
    private int[] lengths = new int[0];
    private Image[] images;
    private DataInputStream stream;

    /**
     * n1 and n2 are unused cache sizes; the entry count comes from the pack. A missing
     * or unreadable pack leaves the loader empty.
     */
    public ResourceLoader(String name, int n1, int n2) {
        try {
            // A null stream is a missing pack and leaves every field empty.
            InputStream in = getClass().getResourceAsStream("/" + name + ".pak");
            if (in != null) {
                DataInputStream dis = new DataInputStream(in);
                int n = dis.readInt();
                int[] len = new int[n];
                int[] off = new int[n];
                int total = 0;
                for (int i = 0; i < n; i++) {
                    len[i] = dis.readInt();
                    // Offsets count from the start of the body. Example: lengths 3, 0, 5 give
                    // offsets 0, 3, 3 and a total of 8.
                    off[i] = total;
                    total += len[i];
                }
                byte[] body = new byte[total];
                dis.readFully(body);
                dis.close();
                // The fields are set only after the whole body is read, so a short or broken pack
                // leaves the loader empty rather than half filled.
                data = body;
                offsets = off;
                lengths = len;
                count = n;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Sized by count, so a missing pack gets an empty cache and getImage returns null for
        // every index.
        images = new Image[count];
    }

    /** Cached; null for a missing or out-of-range entry. Also sets image. */
    public Image getImage(int i) {
        image = null;
        // A length of 0 marks a missing entry; it is never decoded.
        if (i >= 0 && i < count && lengths[i] > 0) {
            if (images[i] == null) {
                images[i] = Image.createImage(data, offsets[i], lengths[i]);
            }
            image = images[i];
        }
        return image;
    }

    /** Opens entry i and keeps it as the current stream (closing the previous one). */
    public DataInputStream open(int i) {
        close();
        stream = new DataInputStream(new ByteArrayInputStream(data, offsets[i], lengths[i]));
        return stream;
    }

    /** The current stream, or entry 0 opened when there is none. */
    public DataInputStream read() {
        // Returns the open stream as it stands, already partly read if an earlier caller read from
        // it.
        return stream != null ? stream : open(0);
    }

    /** A copy of entry i. */
    public byte[] getData(int i) {
        // A new array, so writes by the caller do not reach the pack.
        byte[] b = new byte[lengths[i]];
        System.arraycopy(data, offsets[i], b, 0, b.length);
        return b;
    }

    /** Closes the current stream only; data and images stay. */
    public void close() {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
            }
            stream = null;
        }
    }

    /** close(), and drops the decoded images (getImage decodes them again). */
    public void release() {
        close();
        for (int i = 0; i < images.length; i++) {
            images[i] = null;
        }
        image = null;
    }
}
