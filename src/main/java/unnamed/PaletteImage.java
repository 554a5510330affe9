package unnamed;

import javax.microedition.lcdui.Image;

public class PaletteImage {
    public ChessCanvas2 owner;
    private String lastMessage;
    public boolean isServer;
    public boolean idle;
    public int[] counters;
    
    public PaletteImage(ChessCanvas2 o) {
        counters = new int[3];
        owner = o;
        idle = !isServer;
    }
    
    /**
     * Builds the text "<type>," with the type's fields and a trailing comma: type 2 carries the
     * game setup, type 5 a 0, type 6 nothing. The message is sent only while btSession.status is
     * 1, and a send failure is printed, not thrown.
     */
    public final void sendStatus(int messageType) {
        StringBuffer sb = new StringBuffer();
        sb.append(messageType);
        sb.append(",");

		switch (messageType) {
			case 5:
				sb.append(0);
				break;
				case 2:
				System.out.println("isServer==" + isServer);
				sb.append(owner.engine.sideSetting);
				sb.append(",");
				sb.append(owner.engine.handicapSetting);
				sb.append(",");
				sb.append(joinDotted(owner.engine.slotValues));
				break;
		}
        sb.append(",");
        lastMessage = sb.toString();
        BluetoothConnector btSession = ChessCanvas.btSession;
		if (btSession.status == 1)
			try {
				btSession.connection.send(lastMessage.getBytes());
			} catch (Exception ex) {
				System.out.println("send data error!");
				ex.printStackTrace();
			}
    }
    
    /**
     * Replaces the counters with fresh zeros and clears the engine's pending-sync flag.
     */
    public final void reset() {
        counters = new int[3];
        owner.engine.messageReceived = false;
    }
    
    /**
     * Each value is followed by a dot, so {3,7} becomes "3.7." and an empty array gives "".
     */
    private static String joinDotted(int[] x) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < x.length; i++) {
            sb.append(x[i]);
            sb.append('.');
        }
        return sb.toString();
    }
    
    /**
     * Inverse of joinDotted: the number of dots sets the item count, so "3.7." yields {3,7}. A
     * last item without a dot is dropped, and a non-numeric item throws NumberFormatException.
     */
    public int[] parseDotted(String s) {
        int itemCount = 0;
        for (int j = 0; j < s.length(); j++)
            if (s.charAt(j) == '.')
                itemCount++;
        
        int[] x = new int[itemCount];
        for (int i = 0; i < itemCount; i++) {
            x[i] = Integer.parseInt(s.substring(0, s.indexOf(".")));
            s = skipToken(1, s);
        }
        return x;
    }
    
    /**
     * With separator 0 the text after the first comma is returned, otherwise the text after the
     * first dot. When the separator is absent, indexOf gives -1 and the whole string is returned.
     */
    public static String skipToken(int separator, String s) {
        return s.substring(s.indexOf(separator == 0 ? ',' : '.') + 1);
    }
    
    public PaletteImage() {
    }
    /**
     * Changes data in place. It must hold a PNG with a PLTE chunk; only palette entries change,
     * and the chunk CRC is then rewritten so the image still decodes. Returns null if decoding
     * fails.
     */
    public static Image toGrayImage(byte[] data) {
        Image img = null;
        // ensure correct index values to mark positions of palette chunk data
        int[] v = new int[3];
        locatePaletteChunk(data, v);
        for (int i = 0, index = v[0]; i < v[2]; i++, index += 3) {
            // unsigned average of the three channels
            byte gray = (byte) (((data[index + 0] & 0xFF) + (data[index + 1] & 0xFF) + (data[index + 2] & 0xFF)) / 3);
            data[index + 0] = gray;
            data[index + 1] = gray;
            data[index + 2] = gray;
        }
        // update the checksum
        updatePngCrc(data, v);
        // return the generated Image
        try {
            img = Image.createImage(data, 0, data.length);
        } catch (Exception ex) {
            System.out.println("getGrayImage  &&  " + ex.toString());
        }
        return img;
    }
    /**
     * Sets every palette entry to RGB, so every pixel gets the same color; the top byte of RGB is
     * ignored.
     */
    public static Image recolorImage(byte[] data, int RGB) {
        Image img = null;
        // ensure correct index values to mark positions of palette chunk data
        int[] v = new int[3];
        locatePaletteChunk(data, v);
        for (int i = 0, index = v[0]; i < v[2]; i++, index += 3) {
            data[index + 0] = (byte) (RGB >> 16);
            data[index + 1] = (byte) (RGB >> 8);
            data[index + 2] = (byte) (RGB >> 0);
        }
        // update the checksum
        updatePngCrc(data, v);
        // return the generated Image
        try {
            img = Image.createImage(data, 0, data.length);
        } catch (Exception ex) {
            System.out.println("getGrayImage  &&  " + ex.toString());
        }
        return img;
    }
    
    /**
     * oldColors and newColors are paired by index; newColors must be at least as long as
     * oldColors.
     */
    public static Image remapPalette(byte[] data, int[] oldColors, int[] newColors) {
        Image img = null;
        // ensure correct index values to mark positions of palette chunk data
        int[] v = new int[3];
        locatePaletteChunk(data, v);
        for (int i = 0; i < oldColors.length; i++) {
            replacePaletteColor(data, v, oldColors[i], newColors[i]);
        }
        // update the checksum
        updatePngCrc(data, v);
        // return the generated Image
        try {
            img = Image.createImage(data, 0, data.length);
        } catch (Exception ex) {
            System.out.println("getPalettedImage  &&  " + ex.toString());
        }
        return img;
    }
    
    public static Image remapColor(byte[] data, int oldColor, int newColor) {
        Image img = null;
        // ensure correct index values to mark positions of palette chunk data
        int[] v = new int[3];
        locatePaletteChunk(data, v);
        replacePaletteColor(data, v, oldColor, newColor);
        // update the checksum
        updatePngCrc(data, v);
        // return the generated Image
        try {
            img = Image.createImage(data, 0, data.length);
        } catch (Exception ex) {
            System.out.println("getPalettedImage  &&  " + ex.toString());
        }
        return img;
    }
    
    /**
     * Walks chunks from byte 8, just past the 8-byte PNG signature. Sets v[0] to the palette data
     * start, v[1] to the CRC start and v[2] to the color count. With no PLTE chunk the loop runs
     * past the array and throws.
     */
    public static void locatePaletteChunk(byte[] data, int[] v) {
        int q = 8; // first chunk header at index 8
        int bytes = 0;
        while (true) {
            bytes = readBigEndianInt(data, q);
            if (data[q + 4] == 'P' && data[q + 5] == 'L' && data[q + 6] == 'T' && data[q + 7] == 'E')
                break;
            // length, type, data and crc
            q = q + 4 + 4 + bytes + 4;
        }
        // # bytes
        int a = bytes;
        // bytes / 3 = colors
        v[2] = a / 3;
        // palette data start index
        v[0] = q + 8;
        // crc start index
        v[1] = q + 8 + a;
    }
    
    public static int readBigEndianInt(byte[] data, int index) {
        return
                ((data[index] & 0xFF) << 24) |
                ((data[index + 1] & 0xFF) << 16) |
                ((data[index + 2] & 0xFF) << 8) |
                (data[index + 3] & 0xFF);
    }
    
    /**
     * Only the first matching entry is replaced; later duplicates of oldColor keep their value.
     */
    public static void replacePaletteColor(byte[] data, int[] v, int oldColor, int newColor) {
        byte rOld = (byte) (oldColor >> 16);
        byte gOld = (byte) (oldColor >> 8);
        byte bOld = (byte) oldColor;
        nuke:
        for (int i = 0, index = v[0]; i < v[2]; i++, index += 3) {
            boolean match = true;
            {
                match = (rOld == data[index + 0]) &&
                        (gOld == data[index + 1]) &&
                        (bOld == data[index + 2]);
            }
            if (match) {
                data[index + 0] = (byte) (newColor >> 16);
                data[index + 1] = (byte) (newColor >> 8);
                data[index + 2] = (byte) (newColor >> 0);
                break nuke;
            }
        }
    }
    
    /**
     * Standard PNG CRC-32, computed over the chunk type and data. It starts 4 bytes before the
     * palette data, so "PLTE" is included, and the result is stored big-endian at v[1].
     */
    public static void updatePngCrc(byte[] data, int[] v) {
        // crc for bytes from index v[0] - 4 to v[0] + v[2] * 3 - 1
        // Generate table
        int[] table = new int[256];
        for (int n = 0; n < 256; n++) {
            int c = n;
            for (int k = 0; k < 8; k++) {
                if ((c & 1) == 1) {
                    c = 0xEDB88320 ^ (c >>> 1);
                } else {
                    c = c >>> 1;
                }
            }
            table[n] = c;
        }
        int crc = -1;
        for (int n = v[0] - 4, to = n + v[2] * 3 + 4; n < to; n++) {
            // The sign extension of b does not matter, because the index is masked to the low 8
            // bits.
            int b = data[n];
            crc = table[(crc ^ b) & 0xFF] ^ crc >>> 8;
        }
        crc = ~crc;
        data[v[1] + 0] = (byte) (crc >>> 24);
        data[v[1] + 1] = (byte) (crc >> 16);
        data[v[1] + 2] = (byte) (crc >> 8);
        data[v[1] + 3] = (byte) crc;
    }
}
