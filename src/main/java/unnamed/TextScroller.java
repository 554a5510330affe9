package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * The story player of the endgame mode (screen 13). The data is a u16 part count followed by one
 * TextLines block per part. Each line is "speaker|text": the speaker is L<n> or R<n> (rl portrait n
 * on the left or right) or "-" for narration. The text is typed into a box above the soft keys, two
 * rows at a time.
 */
public final class TextScroller {
    public int part;
    public int leftHead = -1;
    public int rightHead = -1;

    private byte[] data;
    private int partCount;
    private boolean chain;
    private TextLines lines;
    private int line;
    private String text;
    private byte[] rows; // TextLines.splitByWidth pieces of text: rows[0] count, then lengths
    private int row; // first row of the page on show
    private int start; // char offset of that row
    private int typed; // chars of the page typed so far
    private int speed = 1;

    /** The engine argument is not needed: the way back to the map is static. */
    public TextScroller(byte[] data, ChessCanvas engine) {
        this.data = data;
        // Big-endian unsigned 16 bits.
        partCount = (data[0] & 255) << 8 | data[1] & 255;
    }

    /** Plays part p; with chain set, part p + 1 follows when p ends. */
    public final void startPart(int p, boolean chain) {
        this.chain = chain;
        part = p;
        // The story of the city just completed or just opened is told once: its chapter is reset,
        // so the map does not ask for it again.
        if (p == (ChessCanvas2.completedChapter << 1) + 2 || p == (ChessCanvas2.openedChapter << 1) + 1) {
            if (p == (ChessCanvas2.completedChapter << 1) + 2) {
                ChessCanvas2.completedChapter = 65535;
            } else {
                ChessCanvas2.openedChapter = 65535;
            }
            ChessCanvas.boardRenderer.saveExtras();
        }
        if (lines != null) {
            lines.clear();
            lines = null;
        }
        if (p < partCount) {
            try {
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
                dis.skipBytes(2);
                // Blocks have no index, so the earlier ones are skipped by their own counts.
                for (int i = 0; i < p; i++) {
                    // Each block is skipped as a u16-length piece followed by an int-length piece.
                    dis.skipBytes(dis.readUnsignedShort());
                    dis.skipBytes(dis.readInt());
                }
                lines = new TextLines(dis);
                dis.close();
            } catch (Exception e) {
                lines = null;
            }
        }
        // A part past partCount also lands here with lines null and so ends or chains on.
        showLine(0);
    }

    public final void showPart(int p) {
        startPart(p, false);
    }

    public final void reset() {
        if (lines != null) {
            showLine(0);
        }
    }

    public final void release() {
        if (lines != null) {
            lines.clear();
        }
        lines = null;
        text = null;
        rows = null;
        data = null;
    }

    public final void update() {
        if (text == null) {
            return;
        }
        int h = ChessCanvas3.font.getHeight();
        // The box ends at y 296, just above the soft keys. Example: with a 16 px font it starts at
        // y 260 and is 36 px high.
        int y = 296 - 2 * h - 4;
        ChessCanvas.drawTiledImage(0, y, 240, 2 * h + 4, 0, 160);
        ChessCanvas3.graphics.setFont(ChessCanvas3.font);
        int n = pageChars();
        typed += speed;
        if (typed > n) {
            typed = n;
        }
        int left = typed;
        int off = start;
        // The cap on typed chars ends the loop partway through, so the last row shown can be cut
        // short mid-row.
        for (int i = 0; i < 2 && row + i < rows[0] && left > 0; i++) {
            int len = rows[row + i + 1];
            int shown = len < left ? len : left;
            ChessCanvas.drawEdgedText(text.substring(off, off + shown), 6, y + 2 + i * h, 20, 16777215, 0);
            off += len;
            left -= shown;
        }
    }

    /** Holding fire or 5 types faster. */
    public final void onHeldKey(int heldKey) {
        // -5 is fire and 53 is the 5 key.
        speed = heldKey == -5 || heldKey == 53 ? 4 : 1;
    }

    /** Fire, 5 or the left soft key completes the page or moves on; the right soft key skips. */
    public final void onKey(int key) {
        if (text == null) {
            return;
        }
        if (key == -7) {
            finish();
        } else if (key == -5 || key == 53 || key == -6) {
            int n = pageChars();
            if (typed < n) {
                typed = n;
            } else if (row + 2 < rows[0]) {
                start += n;
                row += 2;
                typed = 0;
            } else {
                showLine(line + 1);
            }
        }
    }

    private void showLine(int n) {
        line = n;
        leftHead = -1;
        rightHead = -1;
        if (lines == null || n >= lines.lineCount) {
            // Chaining goes one part only: the next part starts with chain off.
            if (chain && part + 1 < partCount) {
                startPart(part + 1, false);
            } else {
                finish();
            }
            return;
        }
        text = lines.getLine(n);
        int bar = text.indexOf('|');
        // bar > 1 needs a side letter plus at least one digit. Narration "-|" has bar 1, and text
        // without '|' gives -1; both keep both portraits off.
        if (bar > 1) {
            int head = Integer.parseInt(text.substring(1, bar));
            if (text.charAt(0) == 'L') {
                leftHead = head;
            } else {
                rightHead = head;
            }
        }
        // With no bar, substring(0) keeps the whole line as text.
        text = text.substring(bar + 1);
        // 228 is the box width, 240 less 6 px on each side.
        rows = TextLines.splitByWidth(text, 228, 1);
        row = 0;
        start = 0;
        typed = 0;
    }

    private int pageChars() {
        int n = 0;
        for (int i = row; i < row + 2 && i < rows[0]; i++) {
            n += rows[i + 1];
        }
        return n;
    }

    /** Back to the city map by the light path, which does not run loadProgress again. */
    private void finish() {
        if (lines != null) {
            lines.clear();
            lines = null;
        }
        text = null;
        rows = null;
        leftHead = -1;
        rightHead = -1;
        ChessCanvas.setPendingState(12, false);
    }
}
