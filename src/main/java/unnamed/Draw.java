package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Image effects through ARGB arrays: fading and resizing. The pixel work buffer is shared and
 * grows to the largest image seen.
 */
public final class Draw {
    private static int[] pixels;

    public static void init() {
        if (pixels == null) {
            // A 64x64 start size; readPixels grows the buffer when an image needs more.
            pixels = new int[64 * 64];
        }
    }

    /** Reads the image's ARGB pixels into the work buffer. */
    private static int[] readPixels(Image img) {
        int size = img.getWidth() * img.getHeight();
        // The buffer only ever grows and is shared, so each call overwrites the pixels an earlier
        // call read.
        if (pixels == null || pixels.length < size) {
            pixels = new int[size];
        }
        img.getRGB(pixels, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
        return pixels;
    }

    /** A copy of the image with every pixel's alpha scaled to `pct` percent (0..100). */
    public static Image withAlpha(Image img, int pct) {
        if (pct < 0) {
            pct = 0;
        } else if (pct > 100) {
            pct = 100;
        }
        int w = img.getWidth();
        int h = img.getHeight();
        int[] argb = readPixels(img);
        // The buffer may be longer than w * h; only the first w * h entries belong to this image.
        for (int i = w * h - 1; i >= 0; i--) {
            // Only alpha changes. Example: alpha 255 at pct 50 gives 255 * 50 / 100 = 127.
            argb[i] = ((argb[i] >>> 24) * pct / 100) << 24 | argb[i] & 0xFFFFFF;
        }
        return Image.createRGBImage(argb, w, h, true);
    }

    /** A nearest-neighbour copy resized to `pct` percent in both directions, at least 1x1. */
    public static Image scaleImage(Image img, int pct) {
        int w = img.getWidth();
        int h = img.getHeight();
        // Example: 50x30 at 10% gives 5x3; at 1% it gives 0x0, which the checks below raise to
        // 1x1.
        int nw = w * pct / 100;
        int nh = h * pct / 100;
        if (nw < 1) {
            nw = 1;
        }
        if (nh < 1) {
            nh = 1;
        }
        int[] src = readPixels(img);
        int[] dst = new int[nw * nh];
        for (int y = 0; y < nh; y++) {
            // Dividing before multiplying by w keeps the offset on a row start. Since y < nh, the
            // row is always below h.
            int row = y * h / nh * w;
            for (int x = 0; x < nw; x++) {
                // x < nw keeps x * w / nw below w, so the read never crosses into the next row.
                dst[y * nw + x] = src[row + x * w / nw];
            }
        }
        return Image.createRGBImage(dst, nw, nh, true);
    }
}
