/*
 * Holds a sprite animation loaded by read from a binary stream and draws its current frame with
 * Graphics.drawRegion. Each animation is a list of (part set, duration) frames. Each part set
 * lists parts as (region, x offset, y offset, transform), and each region names an image index and
 * a source rectangle. advance moves through frames tick by tick, setAnim switches animations, and
 * setTransform mirrors or rotates the whole sprite, which draw applies by moving each part and
 * combining transforms through transformTable. After release the object must not be used.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteAnimation
{
    private int regionCount;
    /**
     * Per region: image index, source x, source y, width, height.
     */
    private short regions[][];
    private int groupCount;
    /**
     * Flattened, four shorts per entry as read.
     */
    private short groups[][];
    private int partSetCount;
    /**
     * Per part: region id, x offset, y offset (positive is up), drawRegion transform.
     */
    private short partSets[][][];
    private short partOffsets[][];
    private int animCount;
    /**
     * Per animation: pairs of part set index and duration in ticks.
     */
    private short animFrames[][];
    private short animStates[][];
    private int animIndex;
    /**
     * Counts frame pairs, not shorts.
     */
    private int frameIndex;
    private int tickCount;
    /**
     * The caller's array, kept by reference.
     */
    private Image images[];
    /**
     * Indexed by a part's own transform and then the sprite's; row 0 and column 0 return the other
     * value unchanged.
     */
    private static int transformTable[][] = {
        {
            0, 1, 2, 3, 4, 5, 6, 7
        }, {
            1, 0, 3, 2, 5, 4, 7, 6
        }, {
            2, 3, 0, 1, 6, 7, 4, 5
        }, {
            3, 2, 1, 0, 7, 6, 5, 4
        }, {
            4, 6, 5, 7, 0, 2, 1, 3
        }, {
            5, 7, 4, 6, 1, 3, 0, 2
        }, {
            6, 4, 7, 5, 2, 0, 3, 1
        }, {
            7, 5, 6, 4, 3, 1, 2, 0
        }
    };

    /**
     * The image array is the one the caller passed to read, so the caller's entries become null
     * too. Afterwards draw, advance and setAnim throw NullPointerException.
     */
    public final void release()
    {
        if(images != null)
        {
            for(int i = 0; i < images.length; i++)
                images[i] = null;

        }
        animStates = null;
        animFrames = null;
        partOffsets = null;
        partSets = null;
        groups = null;
        regions = null;
    }

    private SpriteAnimation(Image img[])
    {
        animIndex = 0;
        frameIndex = 0;
        tickCount = 0;
        images = img;
    }

    private SpriteAnimation()
    {
        animIndex = 0;
        frameIndex = 0;
        tickCount = 0;
    }

    /**
     * Restarts at frame 0; an index out of range is reported on System.err and leaves the current
     * animation running.
     */
    public final void setAnim(int index)
    {
        if(index < 0 || index >= animFrames.length)
        {
            System.err.println(new StringBuffer().append("ERROR >> ").append(toString()).append("->setAnim():the anim index out of bounds!").toString());
            return;
        } else
        {
            animIndex = index;
            tickCount = 0;
            frameIndex = 0;
            return;
        }
    }

    public final int getAnimIndex()
    {
        return animIndex;
    }

    /**
     * Called once per tick. A duration of 3 shows the frame for three calls, and 0 acts like 1; -1
     * holds the frame forever. After the last pair the frame index wraps to 0.
     */
    public final void advance()
    {
        tickCount++;
        int duration = animFrames[animIndex][(frameIndex << 1) + 1];
        if(tickCount >= duration && duration != -1)
        {
            tickCount = 0;
            frameIndex++;
            if(frameIndex >= animFrames[animIndex].length / 2)
                frameIndex = 0;
        }
    }

    public final boolean isFrameStart()
    {
        // This is true only right after setAnim or a wrap, before advance is called again.
        return frameIndex == 0 && tickCount == 0;
    }

    /**
     * Parts whose box misses the clip rectangle are skipped. Transform 0 uses the first loop, and
     * any other value moves each part around (x, y).
     */
    public final void draw(Graphics g, int x, int y)
    {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int partsIndex = animFrames[animIndex][frameIndex << 1];
        int partCount = partSets[partsIndex].length;
        // Slot 4 of each animation's state is its current transform, which setTransform changes.
        int transform = animStates[animIndex][4];
        if(transform == 0)
        {
            for(int i = 0; i < partCount; i++)
            {
                int regionId = partSets[partsIndex][i][0];
                int spriteX = partSets[partsIndex][i][1] + x;
                int spriteY = y - partSets[partsIndex][i][2];
                int trans = partSets[partsIndex][i][3];
                int imageId = regions[regionId][0];
                short imgX = regions[regionId][1];
                short imgY = regions[regionId][2];
                short drawW = regions[regionId][3];
                short drawH = regions[regionId][4];
                if(intersects(spriteX, spriteY, drawW, drawH, clipX, clipY, clipWidth, clipHeight))
                    drawImageRegion(g, images[imageId], imgX, imgY, drawW, drawH, trans, spriteX, spriteY, 20);
            }

            return;
        }
        for(int i = 0; i < partCount; i++)
        {
            int regionId = partSets[partsIndex][i][0];
            int spriteX = partSets[partsIndex][i][1] + x;
            int spriteY = y - partSets[partsIndex][i][2];
            int trans = partSets[partsIndex][i][3];
            int imageId = regions[regionId][0];
            short imgX = regions[regionId][1];
            short imgY = regions[regionId][2];
            short drawW = regions[regionId][3];
            short drawH = regions[regionId][4];
            // tx is minus the part's x offset and ty is its y offset.
            int tx = x - spriteX;
            int ty = y - spriteY;
            short combined = (short)transformTable[trans][transform];
            // Example for case 2: with x = 100, an x offset of 10 and width 20, the part spans
            // 110..130 untransformed. Here tx = -10, so spriteX = 100 - (20 + 10) = 70 and the
            // part spans 70..90, mirrored about x.
            switch(transform)
            {
            default:
                break;

            case 1:
                spriteY = y - (drawH - ty);
                break;

            case 2:
                spriteX = x - (drawW - tx);
                break;

            case 3:
                spriteX = x - (drawW - tx);
                spriteY = y - (drawH - ty);
                break;

            // From case 4 on, x comes from the y offset and height, and y from the x offset and
            // width.
            case 4:
                spriteX = x - ty;
                spriteY = y - tx;
                break;

            case 5:
                spriteX = x - (drawH - ty);
                spriteY = y - tx;
                break;

            case 6:
                spriteX = x - ty;
                spriteY = y - (drawW - tx);
                break;

            case 7:
                spriteX = x - (drawH - ty);
                spriteY = y - (drawW - tx);
                break;
            }
            if(intersects(spriteX, spriteY, drawW, drawH, clipX, clipY, clipWidth, clipHeight))
                drawImageRegion(g, images[imageId], imgX, imgY, drawW, drawH, combined, spriteX, spriteY, 20);
        }

    }

    /**
     * Only the current animation's slot changes, so other animations keep their own transform.
     */
    public final void setTransform(int tran)
    {
        if(tran < 0 || tran > 7)
        {
            System.err.println(new StringBuffer().append("ERROR >> ").append(toString()).append("->setTransform():the transform index out of bounds!").toString());
            return;
        } else
        {
            animStates[animIndex][4] = (short)tran;
            return;
        }
    }

    /**
     * Layout: a discarded int, then big-endian shorts. First the region count and five shorts per
     * region. Then the group count and, per group, a count and four shorts per entry. Then the
     * part set count and, per set, two offset shorts, a count and four shorts per part. Last the
     * animation count and, per animation, five state shorts, a count and two shorts per frame. An
     * IOException is printed and the partly filled object is still returned.
     */
    public static SpriteAnimation read(DataInputStream dis, Image[] m_imgs)
    {

        SpriteAnimation anim = new SpriteAnimation(m_imgs);
        try {
            dis.readInt();
            anim.regionCount = dis.readShort();
            anim.regions = new short[anim.regionCount][5];
            for (int j = 0; j < anim.regionCount; j++) {
                anim.regions[j][0] = dis.readShort();
                anim.regions[j][1] = dis.readShort();
                anim.regions[j][2] = dis.readShort();
                anim.regions[j][3] = dis.readShort();
                anim.regions[j][4] = dis.readShort();
            }

            anim.groupCount = dis.readShort();
            anim.groups = new short[anim.groupCount][];
            for (int j = 0; j < anim.groupCount; j++) {
                int k = dis.readShort();
                anim.groups[j] = new short[k << 2];
                for (int l = 0; l < k; l++) {
                    anim.groups[j][l << 2] = dis.readShort();
                    anim.groups[j][(l << 2) + 1] = dis.readShort();
                    anim.groups[j][(l << 2) + 2] = dis.readShort();
                    anim.groups[j][(l << 2) + 3] = dis.readShort();
                }

            }

            anim.partSetCount = dis.readShort();
            anim.partSets = new short[anim.partSetCount][][];
            anim.partOffsets = new short[anim.partSetCount][2];
            for (int j = 0; j < anim.partSetCount; j++) {
                anim.partOffsets[j][0] = dis.readShort();
                anim.partOffsets[j][1] = dis.readShort();
                int k = dis.readShort();
                anim.partSets[j] = new short[k][4];
                for (int l = 0; l < k; l++) {
                    anim.partSets[j][l][0] = dis.readShort();
                    anim.partSets[j][l][1] = dis.readShort();
                    anim.partSets[j][l][2] = dis.readShort();
                    anim.partSets[j][l][3] = dis.readShort();
                }

            }

            anim.animCount = dis.readShort();
            anim.animFrames = new short[anim.animCount][];
            anim.animStates = new short[anim.animCount][5];
            for (int j = 0; j < anim.animCount; j++) {
                anim.animStates[j][0] = dis.readShort();
                anim.animStates[j][1] = dis.readShort();
                anim.animStates[j][2] = dis.readShort();
                anim.animStates[j][3] = dis.readShort();
                anim.animStates[j][4] = dis.readShort();
                int k = dis.readShort();
                anim.animFrames[j] = new short[k << 1];

                for (int l = 0, i1 = 0; l < k; l++, i1 += 2) {
                    anim.animFrames[j][i1] = dis.readShort();
                    anim.animFrames[j][i1 + 1] = dis.readShort();
                }

            }

        } catch (IOException e) {

            e.printStackTrace();
        }
        return anim;

    }

    /**
     * Touching edges count as overlap: a part ending exactly at the clip's left edge is still
     * drawn.
     */
    private static boolean intersects(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        if (by + bh < ay || by > ay + ah || bx + bw < ax || bx > ax + aw) {
            return false;
        }
        return true;
    }

    /**
     * Always passes anchor 20, Graphics.TOP | Graphics.LEFT, so (x_dst, y_dst) is the top-left of
     * the drawn region.
     */
    private static void drawImageRegion(Graphics g, Image image, int x_src, int y_src, int width, int height, int transform, int x_dst, int y_dst, int anchor) {
        g.drawRegion(image, x_src, y_src, width, height, transform, x_dst, y_dst, 20);
    }
}
