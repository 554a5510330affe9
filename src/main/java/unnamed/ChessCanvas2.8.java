package unnamed;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ChessCanvas2 implements Screen
{
    public int state;
    public int selected = -1;
    private boolean paused = false;
    private static int animDelay = 0;
    public ChessCanvas engine;
    public boolean visible = true;
    public boolean active = true;
    PaletteImage menu2 = new PaletteImage(this);
    public boolean dirty;
    public boolean changed;
    private int boardTop3;
    private byte[] boardBackup;
    private int moveDelay;
    private int flashFrame;
    private int animStep;
    private int busyFlag;
    private int dialogType;
    private int[] animFrame2;
    private Image currentImage;
    public TextScroller hud;
    private static int pendingAction = 0;
    private int evalCount;
    private int animTick;
    private boolean dataDirty;
    private int boardTop2;
    private int fillWidth;
    private int fillHeight;
    private int activeSlot;
    private int scrollTop;
    private int elapsed;
    private int maxDepth;
    private int columns;
    private int activeIndex;
    private int currentPage;
    private int gridCursor;
    private int chapterCursor;
    private boolean[] chapterUnlocked;
    private boolean[] cellSolved;
    private boolean[] bookFlags;
    private boolean[] achievedFlags;
    private boolean[] endgameFlags;
    public static int emptyMask = 65535;
    public static int maskHigh = 65535;
    private byte[] boardData;
    private int points;
    private int depth;
    public int mode;
    public int dialogLines;
    private boolean[] cellSelected;
    private int[] cellScores;
    private int[] cellCounts;
    private boolean[] cellVisited;
    private static final int[] levelThresholds = {0, 1100, 1200, 1300, 1400, 1500, 1600, 1700, 1800, 2000, 2200, 2400, 2600};
    private static final String[] bookTitles;
    private static int[] cellPositions;
    private static final int[] levelOrder;
    public static int[] sharedBuffer;
    public static boolean inputReady;
    private int dotCount;
    private boolean loadFailed;
    private Image backgroundImage;


    public final void drawMain( Graphics aG )
    {
        if ( ChessCanvas.cvImages.loadImage( 0 ) != null )
        {
            aG.drawImage( ChessCanvas.cvImages.image, 0, 0, 20 );
        }
        else
        {
            aG.setColor( 13492703 );
            aG.fillRect( 0, 0, 240, 320 );
        }

        String aJ = "";
        aG.setColor( 16777215 );
        // Shows the rank name and points, then the gap to the next threshold in levelThresholds;
        // depth indexes both rankNames and levelThresholds.
        aJ = new StringBuffer().append( rankNames[ depth ] ).append( " 当前积分：" ).append( points ).append( " 升级还差：" ).toString();
        // Depth 12 is the last entry of levelThresholds, so depth + 1 would run past the array;
        // the top rank shows a gap of zero instead.
        if ( depth >= 12 )
        {
            aJ = new StringBuffer().append( aJ ).append( "0分" ).toString();
        }
        else
        {
            // Example: depth 4 with 1400 points reads levelThresholds[5] = 1500, so the gap shown
            // is 100.
            aJ = new StringBuffer().append( aJ ).append( levelThresholds[ depth + 1 ] - points ).toString();
        }

        drawScrollingText( aG, aJ, 0, 0, 240, 26, 1 );

        ChessCanvas2 am1 = this;

        // A visible toast takes the key press: any key, where 268435455 means no key, only hides
        // it.
        if ( Device.previousHeight != 268435455 && am1.engine.toastShown )
        {
            am1.engine.hideToast();
            return;
        }

        if ( ChessCanvas.busyFlag )
        {
            return;
        }

        // Device.previousHeight holds the last key code here; negative values are soft keys and
        // arrows, 48 to 57 are the digit keys, and 4096 to 4099 pick one of the four items
        // directly.
        switch ( Device.previousHeight )
        {
            case -7:
                ChessCanvas.playSound( "press" );
                ChessCanvas.setState( 2 );
                return;

            case -6:
            case -5:
            case 53: // '5'
                am1.dialogLines = am1.activeIndex;
                ChessCanvas.playSound( "press" );

                // Without saving enabled, each confirm counts as an attempt, capped at 16 so the
                // stored count stays small; past three attempts the prompt state 101 opens instead
                // of the chosen item.
                if ( !ChessCanvas.saveEnabled )
                {
                    if ( ChessCanvas.attemptCount < 16 )
                    {
                        ChessCanvas.attemptCount++;
                    }
                    System.out.println( ChessCanvas.attemptCount );
                    am1.saveSettings();
                    if ( ChessCanvas.attemptCount > 3 )
                    {
                        ChessCanvas.resultCode = 1;
                        int value = 101;
                        ChessCanvas2 other = am1;
                        am1.setPendingState( value, true );
                        return;
                    }
                }

                // The chosen index is written to save field 16497, the same field loadData reads
                // back into dialogLines, and stored before the page opens.
                Device.setSaveBits( am1.activeIndex, 16497, 0 );
                Device.saveGame();
                am1.engine.showPage( 1 );
                return;

            case -4:
            case -2:
            case 54: // '6'
            case 56: // '8'
                ChessCanvas.playSound( "move" );
                // The four items wrap, so moving past the last returns to the first.
                am1.activeIndex = Device.wrapIncrement( am1.activeIndex, 4, true );
                am1.selectItem( am1.activeIndex );
                return;

            case -3:
            case -1:
            case 50: // '2'
            case 52: // '4'
                // Unlike the forward keys, this falls through to the shared selectItem and sound
                // at the end of the method.
                int nextItem = Device.wrapDecrement( am1.activeIndex, 4, true );
                am1.activeIndex = nextItem;
                break;

            case 4096:
            case 4097:
            case 4098:
            case 4099:
                int prevItem = am1.activeIndex;
                // A first touch of an item only selects it; touching the item that is already
                // selected confirms it, the same as the fire key.
                am1.activeIndex = Device.previousHeight - 4096;
                if ( prevItem == am1.activeIndex )
                {
                    am1.dialogLines = am1.activeIndex;
                    ChessCanvas.playSound( "press" );

                    if ( !ChessCanvas.saveEnabled )
                    {
                        if ( ChessCanvas.attemptCount < 16 )
                        {
                            ChessCanvas.attemptCount++;
                        }
                        System.out.println( ChessCanvas.attemptCount );
                        am1.saveSettings();
                        if ( ChessCanvas.attemptCount > 3 )
                        {
                            ChessCanvas.resultCode = 1;
                            int value = 101;
                            ChessCanvas2 other = am1;
                            am1.setPendingState( value, true );
                            return;
                        }
                    }

                    Device.setSaveBits( am1.activeIndex, 16497, 0 );
                    Device.saveGame();
                    am1.engine.showPage( 1 );
                    return;
                }
                break;

            default:
                return;
        }

        am1.selectItem( am1.activeIndex );
        ChessCanvas.playSound( "move" );
    }


    protected final void drawItems( Graphics aG )
    {
        ChessCanvas.drawBackground( aG );
        ChessCanvas.drawBottomLeft( Device.graphics );
        ChessCanvas.drawBottomRight( Device.graphics );

        switch ( Device.previousHeight )
        {
            case -7:
            case -6:
                ChessCanvas.changeState( 12, false );
                Device.playMusic( ChessCanvas.musicData );
                break;
        }

        int aN = 60;

        for ( int i = 0; i < 4; i++ )
        {
            // Book flags live at chapterUnlocked[10..13]; a locked book shows image 27 and a
            // placeholder title instead of image 28 and its name.
            currentImage = ChessCanvas.smlImages.loadImage( ( chapterUnlocked[ i + 10 ] ) ? 28 : 27 );
            aG.drawImage( currentImage, 55, aN, 20 );
            aG.setColor( 0 );
            aG.drawString( ( chapterUnlocked[ i + 10 ] ) ? bookTitles[ i ] : "尚未获得", 105, aN + 2, 20 );
            aN += 40;
        }
    }


    protected final void reset()
    {
        scrollTop = 0;
        elapsed = 0;
        gridCursor = 0;
    }

    /**
     * Keeps the cursor row inside the visible rows [scrollTop, scrollTop + maxDepth). Moving up
     * jumps straight to the row; moving down scrolls one row, which is enough because the cursor
     * moves at most one row per key.
     */
    private void adjustScroll()
    {
        int rowIndex;
        if ( ( rowIndex = gridCursor / columns ) < scrollTop )
        {
            scrollTop = rowIndex;
        }
        if ( rowIndex >= scrollTop + maxDepth )
        {
            scrollTop++;
        }
    }

    protected final void drawList( Graphics aG )
    {
        ChessCanvas.drawBackground( aG );
        ChessCanvas.drawBottomLeft( Device.graphics );
        ChessCanvas.drawBottomRight( Device.graphics );
        // Row count is the ceiling of 99 cells over columns; for example, with 5 columns that
        // gives 19 full rows plus one partial row, so 20.
        elapsed = 99 / columns;
        if ( 99 % columns != 0 )
        {
            elapsed++;
        }
        switch ( Device.previousHeight )
        {
            case -7:
                ChessCanvas.changeState( 12, false );
                Device.playMusic( ChessCanvas.musicData );
                break;

            case -6:
            case -5:
            case 53: // '5'
                enterSection( 1 );
                break;
        }

        switch ( Device.previousHeight )
        {
            case 54: // '6'
            case -4:
                // The cursor stays within cells 0..98; vertical moves that would leave the grid
                // are ignored rather than clamped.
                if ( gridCursor < 99 - 1 )
                {
                    gridCursor++;
                    adjustScroll();
                }
                break;

            case 52: // '4'
            case -3:
                if ( gridCursor > 0 )
                {
                    gridCursor--;
                    adjustScroll();
                }
                break;

            case 56: // '8'
            case -2:
                if ( gridCursor + columns <= 99 - 1 )
                {
                    gridCursor += columns;
                    adjustScroll();
                }
                break;

            case 50: // '2'
            case -1:
                if ( gridCursor - columns >= 0 )
                {
                    gridCursor -= columns;
                    adjustScroll();
                }
                break;
        }

        ChessCanvas.smlImages.loadImage( 32 );

        ChessCanvas.drawImageRegion( aG, ChessCanvas.smlImages.image, 120, 20, 0, 20 * levelOrder[ chapterCursor ], 79, 20, 17 );
        int aN = 60;

        aG.setColor( 11501077 );

        aG.setColor( 11501077 );

        aG.setColor( 8212525 );
        // Draws only the visible rows, and the inner test stops the last partial row at cell 98.
        for ( int aJ = scrollTop; aJ < scrollTop + maxDepth && aJ < elapsed; aJ++ )
        {
            for ( int aK = 0; aK < columns && ( aJ * columns + aK ) < 99; aK++ )
            {
                // Each chapter owns a block of 110 flags, and its 99 puzzles start at offset 10 in
                // that block; chapterCursor counts from 1. Example: chapter 2, cell 0 maps to 120.
                int cell = ( chapterCursor - 1 ) * 110 + 10 + aJ * columns + aK;
                // Centres cell aK in equal column slots across 240 pixels: the x position is
                // (2k+1)/(2*columns) of the width, so with 4 columns column 0 is at 30.
                int cellX = ( ( aK + 1 << 1 ) - 1 ) * 240 / ( columns << 1 );

                if ( cellSolved[ cell ] )
                {
                    int drawY = aN;
                    int drawX = cellX;
                    ChessCanvas2 am1 = this;
                    ChessCanvas.smlImages.loadImage( 11 );
                    Device.graphics.drawImage( ChessCanvas.smlImages.image, drawX, drawY, 3 );
                }

                // Converts the flag index back to a 1-based puzzle number within its chapter; for
                // flag 120 this gives 1.
                int num = cell % 110 - 10 + 1;
                int py = aN - 10;
                int px = cellX - 10;
                int digits = num;
                ChessCanvas2 am1 = this;

                currentImage = ChessCanvas.smlImages.loadImage( 64 );
                // Image 64 is a strip of ten digit glyphs; the tens digit is drawn only for
                // numbers 10 and above, and the ones digit uses the slice at digit times one tenth
                // of the width.
                ChessCanvas.drawImageRegion( Device.graphics, ChessCanvas.smlImages.image, px + 12, py + 12, ( digits / 10 > 0 ) ? ( digits / 10 * am1.currentImage.getWidth() / 10 ) : 0, 0, am1.currentImage.getWidth() / 10, am1.currentImage.getHeight(), 10 );

                ChessCanvas.drawImageRegion( Device.graphics, ChessCanvas.smlImages.image, px + 11, py + 12, ( digits % 10 * am1.currentImage.getWidth() / 10 ), 0, am1.currentImage.getWidth() / 10, am1.currentImage.getHeight(), 6 );
            }

            aN += 30;
        }

        int cursorX = ( ( gridCursor % columns + 1 << 1 ) - 1 ) * 240 / ( columns << 1 );
        int cursorY = 60 + ( gridCursor / columns - scrollTop ) * 30 + 12;
        int cursorDrawX = cursorX;

        ChessCanvas2 am1 = this;
        ChessCanvas.smlImages.loadImage( 22 );
        Device.graphics.drawImage( ChessCanvas.smlImages.image, cursorDrawX, cursorY, 3 );
    }

    public static void drawShadowText( Graphics aG, String aJ, int aK, int aN, int aO, int aR, int aS )
    {
        // Draws the outline only when it differs from the fill colour, so identical colours skip
        // four extra draws.
        if ( aR != aS )
        {
            aG.setColor( aS );
            aG.drawString( aJ, aK + 1, aN + 1, 17 );
            aG.setColor( aS );
            aG.drawString( aJ, aK - 1, aN + 1, 17 );
            aG.setColor( aS );
            aG.drawString( aJ, aK + 1, aN - 1, 17 );
            aG.setColor( aS );
            aG.drawString( aJ, aK - 1, aN - 1, 17 );
        }

        aG.setColor( aR );
        aG.drawString( aJ, aK, aN, 17 );
    }

    public static void drawBorderedText( Graphics aG, String aJ, int aK, int aN, int aO, int aR, int aS )
    {
        aG.setColor( 0 );
        aG.drawString( aJ, aK + 1, aN, aO );
        aG.setColor( 0 );
        aG.drawString( aJ, aK, aN + 1, aO );
        aG.setColor( 0 );
        aG.drawString( aJ, aK, aN - 1, aO );
        aG.setColor( 0 );
        aG.drawString( aJ, aK - 1, aN, aO );
        aG.setColor( 16777215 );
        aG.drawString( aJ, aK, aN, aO );
    }

    private void drawScrollingText( Graphics aG, String aJ, int aK, int aN, int aO, int aR, int aS )
    {
        Draw.drawHeaderBar( 0, 0, 240, 27, 0, 160 );

        // Text that fits is drawn still; longer text scrolls left 4 pixels per frame inside a
        // clipped header strip.
        if ( Device.font.stringWidth( aJ ) <= 240 )
        {
            drawBorderedText( aG, aJ, aK + 5, 7, 20, 16777215, 0 );
        }
        else
        {
            aG.setClip( aK, 0, 240, 29 );
            aG.setColor( 16777215 );
            aG.drawString( aJ, aK + 240 - ( evalCount << 2 ), 4, 20 );

            evalCount++;

            // restart the marquee once the text has scrolled fully out of view
            if ( ( evalCount << 2 ) > ( 240 + Device.font.stringWidth( aJ ) ) )
            {
                evalCount = 0;
            }
            // Restores the full-screen clip so later drawing is not cut to the header.
            aG.setClip( 0, 0, 240, 320 );
        }

    }

    private void loadPosition( int aK )
    {
        this.activeSlot = aK;
        // cellPositions packs y in the high 16 bits and x in the low 16; the stored values are
        // offsets that bring that point to the centre 120, 80.
        this.fillWidth = 120 - ( cellPositions[ aK ] & 0xFFFF );
        this.fillHeight = 80 - ( cellPositions[ aK ] >> 16 );
    }

    public final void drawOptions( Graphics aG )
    {
        for ( int i = 0; i < 4; i++ )
        {
            if ( activeIndex == i )
            {
                engine.drawCursorAt( aG, 96, 144, 132 + i * 24, 3, 3 );
            }
            engine.drawIconAt( aG, i + 3, 120, 136 + i * 24, 3 );
        }

        ChessCanvas.drawBottomLeft( aG );
        ChessCanvas.drawBottomRight( aG );
    }

    private void selectPage( int aK )
    {
        this.currentPage = aK;
        loadPosition( levelOrder[ this.currentPage ] );
        animTick = 0;
    }

    private void selectItem( int aK )
    {
        this.activeIndex = aK;
        this.currentPage = aK;
        loadPosition( levelOrder[ this.currentPage ] );

    }

    private void setSlot( int aK )
    {
        this.currentPage = aK;
        loadPosition( levelOrder[ this.currentPage ] );
    }

    public final void drawIcon( int aK, int aL )
    {
        currentImage = ChessCanvas.smlImages.loadImage( 10 );
        Device.graphics.drawImage( currentImage, aK, aL, 20 );
    }

    public final void loadData()
    {
        boolean aJ = false;
        // Save bit 1 unset means no save exists yet: it seeds 1400 points at depth 4, which sits
        // between levelThresholds 1400 and 1500, and marks the save as created.
        if ( Device.getSaveBits( 1, 0 ) == 0 )
        {
            aJ = true;
            Device.setSaveBits( 1, 1, 0 );
            points = 1400;
            depth = 4;
            Device.setSaveBits( points, 16404, 0 );
            Device.setSaveBits( depth, 16465, 0 );
            Device.saveGame();
        }

        // A fresh save is not read back; the seeded values are already in the fields.
        if ( !aJ )
        {
            for ( int i = 0; i < 1024; i++ )
            {
                boardData[ i ] = ( byte )Device.getSaveBits( 17, i );
            }

            for ( int i = 0; i < 4; i++ )
            {
                cellSelected[ i ] = ( Device.getSaveBits( 16513, i ) == 1 );
            }

            points = Device.getSaveBits( 16404, 0 );
            depth = Device.getSaveBits( 16465, 0 );
            dialogLines = Device.getSaveBits( 16497, 0 );

            // This allocates a new cellVisited array on every load, so any earlier reference to
            // the old array no longer sees the loaded flags.
            cellVisited = new boolean[ 4 ];
            for ( int i = 0; i < 4; i++ )
            {
                cellVisited[ i ] = ( Device.getSaveBits( 17089, i ) == 1 );
            }
        }
    }

    public final void saveData()
    {
        // Nothing is written while saving is disabled, not even points and depth.
        if ( !ChessCanvas.saveEnabled )
        {
            return;
        }

        for ( int i = 0; i < 1024; i++ )
        {
            Device.setSaveBits( boardData[ i ], 17, i );
        }

        Device.setSaveBits( points, 16404, 0 );
        Device.setSaveBits( depth, 16465, 0 );
        Device.setSaveBits( dialogLines, 16497, 0 );

        for ( int i = 0; i < 4; i++ )
        {
            Device.setSaveBits( cellCounts[ i ], 16836, i );
            Device.setSaveBits( cellScores[ i ], 16580, i );
        }

        for ( int i = 0; i < 4; i++ )
        {
            Device.setSaveBits( ( cellSelected[ i ] ) ? 1 : 0, 16513, i );
        }

        for ( int i = 0; i < 4; i++ )
        {
            Device.setSaveBits( ( cellVisited[ i ] ) ? 1 : 0, 17089, i );
        }

        Device.saveGame();
    }

    public final void saveExtras()
    {
        // Both arrays are filled only after the book data loads; before that there is nothing to
        // save.
        if ( chapterUnlocked == null || cellSolved == null )
        {
            return;
        }

        if ( ChessCanvas.saveEnabled )
        {
            for ( int i = 0; i < chapterUnlocked.length; i++ )
            {
                Device.setSaveBits( chapterUnlocked[ i ] ? 1 : 0, 17441, i );
            }

            for ( int i = 0; i < endgameFlags.length; i++ )
            {
                Device.setSaveBits( endgameFlags[ i ] ? 1 : 0, 35649, i );
            }
        }

        for ( int i = 0; i < cellSolved.length; i++ )
        {
            // Packs two flags per cell into one value: bit 1 is solved and bit 0 is the book flag.
            // This runs even when saving is disabled, and it assumes bookFlags is at least as long
            // as cellSolved.
            Device.setSaveBits( ( ( cellSolved[ i ] ? 1 : 0 ) << 1 ) | ( bookFlags[ i ] ? 1 : 0 ), 17665, i );
        }

        if ( ChessCanvas.saveEnabled )
        {
            for ( int i = 0; i < 10; i++ )
            {
                Device.setSaveBits( achievedFlags[ i ] ? 1 : 0, 17153, i );
            }
            Device.setSaveBits( maskHigh, 17316, 0 );
            Device.setSaveBits( emptyMask, 17380, 0 );
        }

        Device.saveGame();
    }

    public final void resetData()
    {
        ChessCanvas2 am1 = this;
        for ( int i = 0; i < 1024; i++ )
        {
            am1.boardData[ i ] = 0;
        }

        // These entries are cleared again by the loop below; resetData leaves the cleared values
        // unsaved until saveData runs.
        am1.cellCounts[ am1.activeIndex ] = 0;
        am1.cellScores[ am1.activeIndex ] = 0;

        for ( int i = 0; i < 4; i++ )
        {
            am1.cellVisited[ i ] = false;
        }

        points = 1400;
        depth = 4;
        dialogLines = 0;
        dataDirty = false;

        for ( int i = 0; i < 4; i++ )
        {
            cellSelected[ i ] = false;
        }

        for ( int i = 0; i < 4; i++ )
        {
            cellVisited[ i ] = false;
        }

        for ( int i = 0; i < 4; i++ )
        {
            cellCounts[ i ] = 0;
            cellScores[ i ] = 0;
        }
    }

    private void drawLabel( int aL, boolean aV )
    {
        currentImage = ChessCanvas.rlImages.loadImage( 0 + ( aL - 1 ) );

        if ( aV )
        {
            Device.graphics.drawImage( currentImage, 0, 2 + boardTop2, 20 );
            // In game mode 2, label 12 is shown as label 6; the image has already been chosen from
            // the original value.
            if ( ChessCanvas.gameMode == 2 && aL == 12 )
            {
                aL = 6;
            }
            engine.drawLabelAt( Device.graphics, aL, currentImage.getWidth() / 2 + 30, -1 + boardTop2, 17 );
        }
        else
        {
            // The mirrored side is anchored at the right edge, 240, and its text is placed by
            // mirroring the left-side offset.
            Device.drawSpriteNoTransform( currentImage, 240, 2 + boardTop2, 24 );
            engine.drawLabelAt( Device.graphics, aL, 240 - ( currentImage.getWidth() / 2 + 30 ), -1 + boardTop2, 17 );
        }
    }

    public final void drawButton( int aK, int aL, int aM, boolean aV )
    {
        currentImage = ChessCanvas.rlImages.loadImage( 13 );

        if ( aV )
        {
            Device.graphics.drawImage( currentImage, aK, aL, 36 );
        }
        else
        {
            Device.drawSpriteNoTransform( currentImage, aK, aL, 40 );
        }

        currentImage = ChessCanvas.rlImages.loadImage( aM + 0 );

        if ( aV )
        {
            Device.graphics.drawImage( currentImage, aK, aL - 5, 36 );
        }
        else
        {
            Device.drawSpriteNoTransform( currentImage, aK, aL - 5, 40 );
        }
    }

    public final void loadFlag()
    {
        if ( ChessCanvas.saveEnabled )
        {
            animDelay = Device.getSaveBits( 35588, 0 );
        }
    }

    public final void saveSettings()
    {
        if ( ChessCanvas.saveEnabled )
        {
            Device.setSaveBits( ChessCanvas.moveLimit, 35460, 0 );
        }

        // The attempt count and flags are written even when saving is disabled, so the attempt
        // limit survives a restart.
        Device.setSaveInt( ChessCanvas.attemptCount, 35393 );
        Device.setSaveByte( ( byte )( ChessCanvas.hintsEnabled ? 1 : 0 ), 35441 );
        Device.setSaveByte( ( byte )( ChessCanvas.saveEnabled ? 1 : 0 ), 35409 );
        Device.setSaveInt( ChessCanvas.playerLevel, 35425 );

        Device.saveGame();
    }

    public final void loadSettings2()
    {
        ChessCanvas.attemptCount = Device.getSaveByte( 35393 );
        // Without saving, the move limit falls back to 99. saveEnabled is read here before it is
        // reloaded two lines below, so this choice uses the value from before the load.
        ChessCanvas.moveLimit = ChessCanvas.saveEnabled ? Device.getSaveBits( 35460, 0 ) : 99;
        ChessCanvas.hintsEnabled = Device.getSaveByte( 35441 ) > 0;
        ChessCanvas.saveEnabled = Device.getSaveByte( 35409 ) > 0;
        ChessCanvas.playerLevel = Device.getSaveByte( 35425 );
    }

    /**
     * Paints the charge prompt for states 101 to 106 and handles its keys; 102 shows the sending
     * animation.
     */
    private void drawPayScreen( Graphics aG )
    {
        // The image load is tried only once: after an IOException the title text is used for good.
        if ( !loadFailed && backgroundImage == null )
        {
            try
            {
                backgroundImage = Image.createImage( "/feetip.png" );
            }
            catch ( IOException aN )
            {
                loadFailed = true;
            }
        }

        ChessCanvas.drawBackground( aG );

        if ( ChessCanvas.cvImages.loadImage( 0 ) == null )
        {
            aG.setColor( 0 );
            aG.fillRect( 0, 0, 240, 320 );
        }

        ChessCanvas.drawTitleLogo();
        Device.font.getHeight();
        int i = 70;

        if ( backgroundImage != null )
        {
            aG.drawImage( backgroundImage, 120, 15 + ( backgroundImage.getHeight() >> 1 ), 17 );
        }
        else
        {
            ChessCanvas.drawOutlinedText( aG, "资费提示", 120, 25, 17, 16777215, 0 );
        }

        i += 20;

        if ( state == 102 )
        {
            String aJ = "发送中";
            // The dots grow by one every two frames and reset after 10, so this shows up to five
            // dots.
            for ( int j = 0 ; j < dotCount / 2 ; j++ )
            {
                aJ = new StringBuffer().append( aJ ).append( "." ).toString();
            }

            ChessCanvas.drawOutlinedText( aG, aJ, 84, 120, 20, 16777215, 0 );
            dotCount++;
            if ( dotCount > 10 )
            {
                dotCount = 0;
            }
        }
        else
        {
            aG.setColor( 11501077 );

            if ( engine.pageCount > 5 )
            {
                TextLines.drawScrollbar( 233, 109, engine.pageScroll, 5, engine.pageCount, 6, 100 );
            }

            for ( int i2 = engine.pageScroll ; i2 < engine.pageScroll + 5 && i2 < engine.pageCount ; i2++ )
            {
                ChessCanvas.drawOutlinedText( aG, engine.currentPage.getLine( i2 ), 5, i + 40 - 19 - 2, 20, 16777215, 0 );
                i += 19;
            }
        }

        boolean remove = ChessCanvas.smlImages.loadImage( 62 ) == null;

        if ( state == 106 )
        {
            if ( remove )
            {
                ChessCanvas.drawButtonLabel( "确定", 16777215 );
            }
            else
            {
                ChessCanvas.drawBottomLeft( aG );
            }
        }
        else if ( state == 101 || state == 103 || state == 104 || state == 105 )
        {
            // With more than five lines, confirm appears only once the last page is in view,
            // matching the -6 handler that ignores confirm until then.
            if ( engine.pageCount > 5 )
            {
                if ( engine.pageScroll + 5 >= engine.pageCount )
                {
                    if ( remove )
                    {
                        ChessCanvas.drawButtonLabel( ( state == 105 ) ? "重试" : "确定", 16777215 );
                    }
                    else
                    {
                        ChessCanvas.drawBottomLeft( aG );
                    }
                }
            }
            else
            {
                if ( remove )
                {
                    ChessCanvas.drawButtonLabel( ( state == 105 ) ? "重试" : "确定", 16777215 );
                }
                else
                {
                    ChessCanvas.drawBottomLeft( aG );
                }
            }

            // State 104 offers no back option.
            if ( state != 104 )
            {
                if ( remove )
                {
                    ChessCanvas.drawRightText( "返回", 16777215, 0 );
                }
                else
                {
                    ChessCanvas.drawBottomRight( aG );
                }
            }
        }

        switch ( Device.previousHeight )
        {
            case -4:
            case -1:
            case 50: // '2'
            case 54: // '6'
                if ( engine.pageScroll > 0 )
                {
                    int nextScroll = Device.wrapDecrement( engine.pageScroll, engine.pageCount, false );
                    engine.pageScroll = nextScroll;
                }
                return;

            case -3:
            case -2:
            case 52: // '4'
            case 56: // '8'
                if ( engine.pageScroll + 5 < engine.pageCount )
                {
                    int nextScroll = Device.wrapIncrement( engine.pageScroll, engine.pageCount, false );
                    engine.pageScroll = nextScroll;
                }
                return;

            case -7:
                switch ( state )
                {
                    // Backing out of 101 after too many attempts, where resultCode is 1, leads to
                    // state 106 instead of leaving the prompt.
                    case 101: // 'e'
                        if ( ChessCanvas.resultCode == 1 )
                        {
                            int value = 106;
                            ChessCanvas2 am1 = this;
                            am1.setPendingState( value, true );
                            break;
                        }

                        ChessCanvas.busyFlag = false;
                        if ( ChessCanvas.state != 6 )
                        {
                            state = -1;
                        }

                        // Pauses before any state change so the game does not run behind the
                        // prompt.
                        Device.setPaused( true );

                        if ( ChessCanvas.resultCode == 1 )
                        {
                            pendingAction = 0;
                            ChessCanvas.setState( ( ChessCanvas.state != 6 ) ? -1 : 2 );
                            if ( ChessCanvas.state != 6 )
                            {
                                ChessCanvas.changeState( ChessCanvas.state, false );
                            }
                        }
                        else
                        {
                            int value = ( ChessCanvas.state != 6 ) ? -1 : 50;
                            ChessCanvas2 am1 = this;
                            am1.setPendingState( value, true );

                            if ( ChessCanvas.state != 6 )
                            {
                                ChessCanvas.changeState( ChessCanvas.state, false );
                            }
                        }
                        break;

                    case 103: // 'g'
                    case 105: // 'i'
                        ChessCanvas.busyFlag = false;
                        if ( ChessCanvas.state != 6 )
                        {
                            state = -1;
                        }

                        Device.setPaused( true );

                        if ( ChessCanvas.resultCode == 1 )
                        {
                            pendingAction = 0;
                            ChessCanvas.setState( ( ChessCanvas.state != 6 ) ? -1 : 2 );
                            if ( ChessCanvas.state != 6 )
                            {
                                ChessCanvas.changeState( ChessCanvas.state, false );
                            }
                        }
                        else
                        {
                            int value = ( ChessCanvas.state != 6 ) ? -1 : 50;
                            ChessCanvas2 am1 = this;
                            am1.setPendingState( value, true );

                            if ( ChessCanvas.state != 6 )
                            {
                                ChessCanvas.changeState( ChessCanvas.state, false );
                            }
                        }
                        break;
                }
                break;

            case -6:
                Device.setPaused( true );

                switch ( state )
                {
                    case 101: // 'e'
                    case 103: // 'g'
                    case 105: // 'i'
                        // Confirm does nothing until the last lines have been scrolled into view.
                        if ( engine.pageCount > 5 && engine.pageScroll + 5 < engine.pageCount )
                        {
                            return;
                        }
                        if ( engine.pageCount > 5 )
                        {
                            if ( engine.pageScroll + 5 >= engine.pageCount )
                            {
                                int value = 102;
                                ChessCanvas2 am1 = this;
                                am1.setPendingState( value, true );
                                engine.advancePage();
                            }
                        }
                        else
                        {
                            int value = 102;
                            ChessCanvas2 am1 = this;
                            am1.setPendingState( value, true );
                            engine.advancePage();
                        }
                        break;

                    case 106: // 'j'
                        ChessCanvas.busyFlag = false;
                        if ( ChessCanvas.state != 6 )
                        {
                            state = -1;
                        }

                        if ( ChessCanvas.resultCode == 1 )
                        {
                            pendingAction = 0;
                            ChessCanvas.setState( ( ChessCanvas.state != 6 ) ? -1 : 2 );
                            if ( ChessCanvas.state != 6 )
                            {
                                ChessCanvas.changeState( ChessCanvas.state, false );
                            }
                        }
                        else
                        {
                            int value = ( ChessCanvas.state != 6 ) ? -1 : 50;
                            ChessCanvas2 am1 = this;
                            am1.setPendingState( value, true );
                            if ( ChessCanvas.state != 6 )
                            {
                                ChessCanvas.changeState( ChessCanvas.state, false );
                            }
                        }
                        break;

                    // State 104 clears busyFlag but does not set state to -1 itself; the new state
                    // comes from setPendingState.
                    case 104: // 'h'
                        ChessCanvas.busyFlag = false;
                        if ( ChessCanvas.resultCode == 1 )
                        {
                            int value = ( ChessCanvas.state != 6 ) ? -1 : 2;
                            ChessCanvas2 am1 = this;
                            am1.setPendingState( value, true );
                            if ( ChessCanvas.state != 6 )
                            {
                                ChessCanvas.changeState( ChessCanvas.state, false );
                            }
                            Device.setPaused( true );
                        }
                        else
                        {
                            int value = ( ChessCanvas.state != 6 ) ? -1 : 50;
                            ChessCanvas2 am1 = this;
                            am1.setPendingState( value, true );
                            if ( ChessCanvas.state != 6 )
                            {
                                ChessCanvas.changeState( ChessCanvas.state, false );
                            }
                        }
                        break;
                }
                break;
        }
    }

    public final void handleKey( int aK )
    {
    }


}
