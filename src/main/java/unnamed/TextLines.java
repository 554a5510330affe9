/*
 * Holds a block of text as an array of lines that can be read by index. readLines decodes a count,
 * per-line lengths and a UTF-8 body, then cuts the body at running offsets. wrapLines joins those
 * lines, strips NUL characters and splits again at a delimiter, at line feeds and at a pixel width
 * measured with ChessCanvas3.font. Static helpers draw a scrollbar and split strings.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class TextLines {
    public int lineCount;
    private String[] lines;
    private String text; // splitByChar sets this
    private int lineHeight; // setLineHeight sets this
    
    public TextLines() {
    }
    public TextLines(DataInputStream dis) throws IOException {
        readLines(dis);
    }
    public final void setSingleLine(String text) {
        lineCount = 1;
        lines = new String[lineCount];
        lines[0] = text;
    }
    public final void readSafely(DataInputStream dis) {
        try {
            readLines(dis);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    public final void setLineHeight(int lineHeight) {
        this.lineHeight = 8;
        if (this.lineHeight < 5)
            this.lineHeight = 5;
    }
    // static methods
    public static void drawScrollbar(int x, int y, int pos, int x1, int lines, int x2, int y2) {
        int sbHeight = 440 / lines;
        pos = pos * (88 - sbHeight) / (lines - 5);
        for (int i = 0; i < 3; i++) {
            // Each pass draws a shorter row above and below the track, 5, 3 and then 1 pixels
            // wide, which forms a small triangle at each end.
            ChessCanvas3.graphics.drawLine(233 + i, 112 - 1 - i, 240 - 2 - i, 112 - 1 - i);
            ChessCanvas3.graphics.drawLine(233 + i, 205 + 1 + i, 240 - 2 - i, 205 + 1 + i);
        }
        ChessCanvas3.graphics.drawRect(233, 113, 5, 91);
        ChessCanvas3.graphics.fillRect(235, 115 + pos, 2, sbHeight);
        
    }
    // removes every ch from the string and returns the positions where they were
    private int[] splitByChar(String string, char ch) {
        Vector v = new Vector();
        StringBuffer sb = new StringBuffer();
        // look for first ch
        int prev = -1, pos = string.indexOf(ch, 0);
        while (pos >= 0) {
            sb.append(string.substring(prev + 1, pos));
            prev = pos;
            pos = string.indexOf(ch, pos + 1);
            // v contains positions of ch in original string
            v.addElement(prev + "");
        }
        // prev is at most length-1, so the text after the last ch is always kept. When no ch is
        // found, prev is -1 and the whole string is kept.
        if (prev < string.length())
            sb.append(string.substring(prev + 1, string.length()));
        // read v into an indices array
        int[] indices = new int[v.size()];
        for (int i = 0; i < indices.length; i++) {
            indices[i] = Integer.parseInt((String) v.elementAt(i));
        }
        // clean up
        v.removeAllElements();
        v = null;
        // keep the string with all ch removed
        text = sb.toString();
        sb = null;
        System.gc();
        // adjust real string positions for the cut ch's
        for (int i = 0; i < indices.length; i++)
            indices[i] -= i;
        return indices;
    }
    private void readLines(DataInputStream dis) throws IOException {
        // Layout: an unsigned short line count, one unsigned byte length per line, an int byte
        // count, then the UTF-8 body.
        lineCount = dis.readUnsignedShort();
        short[] indices = new short[lineCount + 1];
        
        for (int k = 1; k <= lineCount; k++) {
            int lineLength = dis.readUnsignedByte();
            // indices[0] stays 0, so line k spans indices[k] to indices[k+1]. Offsets are shorts,
            // so totals above 32767 wrap negative.
            indices[k] = (short) (indices[k - 1] + lineLength);
        }
        int length = dis.readInt();
        byte[] bytes = new byte[length];
        dis.readFully(bytes, 0, length);
        // Line lengths count characters of the decoded string, not bytes.
        String content = new String(bytes, 0, length, "UTF-8");
        lines = new String[lineCount];
        for (int k = 0; k < lineCount; k++) {
            lines[k] = content.substring(indices[k], indices[k + 1]);
        }
        content = null;
        new StringBuffer().append("Text File End, Lines = ").append(lineCount).toString();
        System.gc();
    }
    
    // Apply word wrapping
    public final void wrapLines(int rectWidth, char wordDelimiter) {
        // Convert lines to one long String
        String mergedText = "";
        // Lines are joined without separators, so breaks survive only as '\n' inside the text.
        for (int i = 0; i < lineCount; i++)
            mergedText += lines[i];
        
        for (int i = 0; i < lines.length; i++)
            lines[i] = null;
        lines = null;
        
        // Garbage collect
        System.gc();
        
        // Only the side effect is used: text receives the merged string with NULs removed.
        splitByChar(mergedText, '\0');
        // Now split into lines
        lines = wrapText(text, wordDelimiter, rectWidth);
        lineCount = lines.length;
    }
    
    public final void clear() {
        for (int i = 0; i < lineCount; i++)
            lines[i] = null;
        
        lines = null;
        lineCount = 0;
    }
    
    /**
     * An index out of range gives "" rather than null.
     */
    public final String getLine(int index) {
        if ((index >= 0) && (index < lineCount))
            return lines[index];
        else
            return "";
    }
    
    /**
     * ret[0] holds the piece count and ret[1..] hold the piece lengths, as bytes. With 6-pixel
     * characters, rectWidth 20, outerStep 2 and 10 characters, the pieces are 3, 3, 3 and 1.
     */
    public static byte[] splitByWidth(String str, int rectWidth, int outerStep) {
        int stringLength = str.length();
        int numClusters = stringLength / outerStep + 2;
        int firstIndex = 0;
        int stepSize = outerStep;
        int pieceCount = 0;
        final byte[] ret = new byte[numClusters];
        while (true) {
            // The rest fits in the current step, so it becomes the last piece.
            if (stringLength <= firstIndex + stepSize) {
                break;
            }
            int subWidth = ChessCanvas3.font.substringWidth(str, firstIndex, stepSize + 1);
            if (subWidth > rectWidth) {
                ret[++pieceCount] = (byte) stepSize;
                firstIndex += stepSize;
                stepSize = outerStep;
                continue;
            }
            stepSize++;
        }
        ret[++pieceCount] = (byte) (stringLength - firstIndex);
        ret[0] = (byte) (pieceCount);
        return ret;
    }
    
    private static Vector tempLines = null;
    // breaks at wordDelimiter, at line feeds and where a line would exceed rectWidth
    private static String[] wrapText(String str, char wordDelimiter, int rectWidth) {
        int pos = 0;
        int lineStart = 0;
        int width = 0;
        int stringLength = str.length();
        if (tempLines == null) {
            tempLines = new Vector();
        }
        tempLines.removeAllElements();
        // Let's go
        while (pos < stringLength) {
            char c = str.charAt(pos);
            width += ChessCanvas3.font.charWidth(c);
            // The delimiter or line feed is dropped from both lines, and width restarts at 0.
            if ((c == wordDelimiter) || (c == '\n')) {
                String line = str.substring(lineStart, pos);
                tempLines.addElement(line);
                width = 0;
                pos++;
                lineStart = pos;
                continue;
            }
            // The character that overflowed starts the next line, so width restarts with its own
            // width.
            if (width > rectWidth) {
                // Add a new line
                String line = str.substring(lineStart, pos);
                tempLines.addElement(line);
                width = ChessCanvas3.font.charWidth(c);
                lineStart = pos;
                pos++;
                continue;
            }
            pos++;
        }
        // The last line is always added; it is empty when the text ends with a delimiter.
        String s = str.substring(lineStart, pos);
        
        tempLines.addElement(s);
        
        s = null;
        
        int nLines = tempLines.size();
        String[] stringArray = new String[nLines];
        for (int i1 = 0; i1 < nLines; i1++) {
            stringArray[i1] = (String) tempLines.elementAt(i1);
        }
        
        // Garbage collect
        tempLines.removeAllElements();
        tempLines = null;
        System.gc();
        
        return stringArray;
    }
    /**
     * Empty pieces are removed. For "a,,b," with ",", the pieces "a", "" and "b" become "a" and
     * "b".
     */
    public static String[] splitString(String text, String sep) {
        Vector v = new Vector();
        v.removeAllElements();
        int pos = text.indexOf(sep), lastPos = 0;
        while (pos >= 0) {
            v.addElement(text.substring(lastPos, pos));
            lastPos = pos + sep.length();
            pos = text.indexOf(sep, lastPos);
        }
        if (lastPos < text.length())
            v.addElement(text.substring(lastPos, text.length()));
        // Walking backwards keeps removals from shifting indexes that have not been visited yet.
        for (int i = v.size() - 1; i >= 0; i--) {
            if (v.elementAt(i).equals("")) {
                v.removeElementAt(i);
            }
        }
        String[] vec = new String[v.size()];
        for (int i = 0; i < vec.length; i++)
            vec[i] = (String) v.elementAt(i);
        return vec;
    }
}
