/*
 * Checks entries read through ResourceLoader: images from the rsr file and how they are sized, the
 * seven help pages in rsr entry 12, and the cj file's chapter texts, position lines and move
 * tables. It also checks that the first move of each chapter-one solution mates on a Board. Before
 * any test, a headless device is installed whose only answered call is getDeviceDisplay, so Image
 * creation has a display to ask.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Color;
import org.microemu.device.j2se.J2SEDeviceDisplay;

public class ResourceLoaderTest {

    /** Image.createImage asks the current device's display: give it a bare J2SE one. */
    @BeforeClass
    public static void setUpDevice() {
        System.setProperty("java.awt.headless", "true");
        final J2SEDeviceDisplay display = new J2SEDeviceDisplay(null);
        display.setIsColor(true);
        display.setBackgroundColor(new Color(0xFFFFFF));
        display.setForegroundColor(new Color(0));
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(),
                new Class[] {Device.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) {
                        return m.getName().equals("getDeviceDisplay") ? display : null;
                    }
                }));
    }

    @Test
    public void boardImageDecodesAtTheWidthTheHeaderGives() {
        ResourceLoader rsr = new ResourceLoader("rsr", 12, 10);
        rsr.close();
        int o = rsr.offsets[4];
        // A big-endian int from bytes 16 to 19 of entry 4; each byte is masked with 255 so that a
        // set high bit does not sign-extend over the others.
        int headerWidth = (rsr.data[o + 16] & 255) << 24 | (rsr.data[o + 17] & 255) << 16
                | (rsr.data[o + 18] & 255) << 8 | rsr.data[o + 19] & 255;
        // getImage returns an image 240 wide, while the decoded source left in rsr.image keeps the
        // width from the header.
        assertEquals(240, rsr.getImage(4).getWidth());
        assertEquals(headerWidth, rsr.image.getWidth());
        // the piece sheet splits into 7 x 2 frames
        assertEquals(0, rsr.getImage(7).getWidth() % 7);
        // Entry 2 yields no image and clears rsr.image as well.
        assertNull(rsr.getImage(2));
        assertNull(rsr.image);
    }

    @Test
    public void helpTextHasSixPagesAndTheAboutMarker() throws Exception {
        ResourceLoader rsr = new ResourceLoader("rsr", 12, 10);
        rsr.open(12);
        TextLines[] pages = new TextLines[7];
        for (int i = 0; i < 7; i++) {
            // Seven strings are read in order from entry 12: six help pages, then the page that
            // starts with the version line.
            pages[i] = new TextLines(rsr.read());
        }
        rsr.close();
        for (int i = 0; i < 6; i++) {
            assertTrue(pages[i].lineCount > 0);
            assertTrue(!pages[i].getLine(0).startsWith("版本：V1.0"));
        }
        assertTrue(pages[6].getLine(0).startsWith("版本：V1.0"));
    }

    @Test
    public void puzzleEntriesHoldTheLinesTheGameReads() throws Exception {
        ResourceLoader cj = new ResourceLoader("cj", 0, 0);
        for (int chapter = 0; chapter < 9; chapter++) {
            assertTrue(new TextLines(cj.open(chapter)).lineCount >= 109);
            // Entry 12 + chapter is a move table that starts with an int count.
            DataInputStream table = cj.open(12 + chapter);
            assertTrue(table.readInt() >= 80);
        }
        assertTrue(new TextLines(cj.open(10)).lineCount >= 1);
        assertTrue(new TextLines(cj.open(11)).lineCount >= 90);
        cj.release();
    }

    /** The first word of each chapter-one solution mates at once from its puzzle position. */
    @Test
    public void chapterOneSolutionsMate() throws Exception {
        ResourceLoader cj = new ResourceLoader("cj", 0, 0);
        TextLines fens = new TextLines(cj.open(11));
        DataInputStream table = cj.open(12);
        // The table is a count n, then n word counts, then all words back to back. first[i] is the
        // running sum, so counts 3 and 5 give first = 0, 3 and 8 words in all.
        int n = table.readInt();
        int[] first = new int[n];
        int skip = 0;
        for (int i = 0; i < n; i++) {
            first[i] = skip;
            skip += table.readInt();
        }
        int[] words = new int[skip];
        for (int i = 0; i < skip; i++) {
            words[i] = table.readInt();
        }
        Board board = new Board();
        for (int p = 0; p < 10; p++) {
            board.loadFen(fens.getLine(p));
            assertTrue(board.makeMove(words[first[p]]));
            assertTrue(board.inCheck() && board.isMate());
        }
    }
}
