package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen whose render(Graphics) both draws and handles input: each frame it branches on state,
 * draws that state's screen and reacts to ChessCanvas3.lastKeyCode. Drawing targets a 240x320
 * canvas, so 120,160 is its centre.
 */
public final class ChessCanvas2
     implements Screen {

    public int state;
    private int previousState = -1;
    public int selected = -1;
    private boolean loaded = false;
    private static int frameCounter = 0;
    // Owning ChessCanvas instance used for dialogs.
    public ChessCanvas engine;
    public boolean visible = true;
    public boolean active = true;
    TextScroller hud = new TextScroller(this);
    public boolean dirty;
    public boolean changed;
    private boolean started = false;
    private static int frameCounter2 = 0;
    private int boardLeft3;
    private int boardTop3;
    private boolean gameMode;
    private int[] moves;
    private byte[] boardBackup;
    private byte[] boardCopy;
    private int boardTop;
    private int cellHeight;
    private int cellWidth;
    private Image backImage;
    private int level;
    private int difficulty;
    private int[] bombsLeft;
    private int promptStep;
    private int handicap;
    private int scrollSpeed;
    private int animStep;
    private int animLength;
    private int scrollY;
    private int offsetY;
    private boolean canAdvance;
    private boolean canRetreat;
    private String[] labels;
    private String[] labelValues;
    private int[] animX;
    private int[] animY;
    private int[] animFrame2;
    private int[] animDir;
    private int[] animStartX;
    private int animRows;
    private int animIndex;
    private int[] colorScheme;
    private int frameTick;
    private int maxUndo;
    private Image currentImage;
    public Panel panel;
    public boolean dirty2;
    private int bestScore;
    private int slidePhase;
    private int slideTimer;
    private boolean awaitingInput;
    private int dragX;
    private int dragY;
    private int boardTop2;
    private int toX;
    private int toY;
    private byte lastKey;
    private int slideX;
    private int slideY;
    private int rankPhase;
    private int rankAnimTick;
    private int rankFrameLength;
    private int pendingPoints;
    private int cursorIndex;
    private int activeIndex;
    public static int emptyMask = 65535;
    private Board board;
    private int score;
    private int rank;
    public int mode;
    private boolean[] cellVisited;
    /**
     * Score needed to reach each rank; entry r+1 is the target while at rank r. Ranks run 0 to 12,
     * so index rank + 1 is only read when rank < 12.
     */
    private static final int[] levelThresholds = {
        0, 1100, 1200, 1300, 1400, 1500, 1600, 1700, 1800, 2000, 
        2200, 2400, 2600
    };
    private static final int[] animStarts;
    private static final int[] animOffsets;
    private static final int[][] animFrames;
    public static boolean inputReady;

    /**
     * Draws one frame for the current state and applies the key read this frame. Several states
     * also advance counters here, so each call moves their animations by one step.
     */
    public final void render(Graphics g){
        switch(state)
        {
        default:
            break;

        case 76: // 'L'
            // While gameMode is on, the selection is applied on its own every 15 frames, when
            // boardTop3 reaches 14, 29, 44 and so on.
            if(gameMode)
            {
                if(boardTop3 % 15 == 14)
                    applyStep(3);
                boardTop3++;
            }
            currentImage = ChessCanvas.mpImages.getImage(39);
            g.drawImage(currentImage, 120, 0, 17);
            g.translate(0, 0);
            drawPieces(g, 1);
            g.translate(0, 0);
            currentImage = ChessCanvas.mpImages.getImage(44);
            // Column centres come from 240 * (2k + 1) / 8 for k = boardLeft3, which splits the
            // width into four equal slots: k = 0 gives 30, k = 3 gives 210.
            g.drawImage(currentImage, 240 * ((1 + boardLeft3 << 1) - 1) / 8, 320 - currentImage.getHeight(), 17);
            currentImage = ChessCanvas.mpImages.getImage(48);
            // The image is a strip of four equal rows; row i is drawn under slot i at the same
            // centres as the highlight.
            for(int i = 0; i < 4; i++)
                ChessCanvas.drawRegion(g, currentImage, 240 * ((1 + i << 1) - 1) / 8, 320 - currentImage.getHeight() / 4, 0, i * currentImage.getHeight() / 4, currentImage.getWidth(), currentImage.getHeight() / 4, 17);

            switch(ChessCanvas3.lastKeyCode)
            {
            case -7: // -7
                ChessCanvas.playEffectId(12, false);
                ChessCanvas3.playSound(ChessCanvas.sndStart);
                ChessCanvas.playSound("press");
                break;

            case -6: // -6
            case -5: // -5
            case 53: // '5'
                // Slots 0 to 2 apply step slot + 1 at once and stop gameMode; slot 3 toggles
                // gameMode and restarts its 15-frame count.
                if(boardLeft3 != 3)
                {
                    applyStep(boardLeft3 + 1);
                    gameMode = false;
                }
                else
                {
                    gameMode = !gameMode;
                    boardTop3 = 0;
                }
                ChessCanvas.playSound("press");
                break;

            // Left and right keys move the slot by one; wrapRotation is called right after, so the
            // index is brought back into range before the next frame uses it.
            case -4: // -4
                boardLeft3++;
                wrapRotation();
                ChessCanvas.playSound("move");
                break;

            case 54: // '6'
                boardLeft3++;
                wrapRotation();
                ChessCanvas.playSound("move");
                break;

            case -3: // -3
                boardLeft3--;
                wrapRotation();
                ChessCanvas.playSound("move");
                break;

            case 52: // '4'
                boardLeft3--;
                wrapRotation();
                ChessCanvas.playSound("move");
                break;
            }
            break;

        case 2: // '\002'
            drawScene(g);
            switch(lastKey)
            {
            case 0: // '\0'
            case 2: // '\002'
                drawCountdown(g);
                break;

            case 1: // '\001'
            case 3: // '\003'
                // Scales the image from 50 to 100 in steps of 10, one step per frame while
                // boardTop grows: boardTop 0 gives 50, boardTop 5 gives 100 and the growth stops.
                currentImage = Draw.scaleImage(ChessCanvas.eeImages.getImage(10), 50+10*boardTop);

                g.drawImage(currentImage, 120, 160, 3);
                if(50+10*boardTop != 100){
                	boardTop += 1;
                }else {
                    // Once the image is full size, a second image is revealed left to right
                    // through a clip 10 * cellHeight wide; the clip is set back to the full screen
                    // right after. cellHeight is capped at 240, so the clip stops at the screen
                    // width.
                    g.setClip(0, 0, 10*cellHeight, 320);
                    g.drawImage(ChessCanvas.eeImages.getImage(17), 120, 160, 3);
                    g.setClip(0, 0, 240, 320);
                    cellHeight += 1;
                    if(cellHeight>240)
                        cellHeight=240;
				}
                break;

            case 4: // '\004'
            case 5: // '\005'
                engine.openDialog(0);
                break;
            }
            break;

        case 3: // '\003'
        {
            // score is counted up or down one point per step until the pending points are used up
            if(rankPhase < 10)
            {
                rankPhase++;
                if(rankPhase == 9)
                {
                    // At the ninth frame exactly one point moves from pendingPoints into score, so
                    // the count starts before phase 10 is reached.
                    if(pendingPoints > 0)
                    {
                        pendingPoints--;
                        score++;
                    }
                    else if(pendingPoints < 0)
                    {
                        pendingPoints++;
                        score--;
                    }
                }
            }
            // Every frame at phase 10, the rank checks run before the next point is moved. A rank
            // change is caught when the score is exactly one point short of the boundary.
            if(rankPhase >= 10 && rankPhase < 11)
            {
                // Moves up when the next point reaches the next rank's threshold. Example: rank 3
                // and score 1400 with threshold[4] = 1400.
                if(rank < 12 && levelThresholds[rank + 1] - score == 0 && canAdvance)
                {
                    rankPhase = 12;
                    ChessCanvas3.playSoundLoop(ChessCanvas.sndRankUp, false);
                    rankAnimTick = 0;
                }
                // Moves down when score + 1 equals the current rank's threshold, meaning the score
                // has just dropped below it. The canRetreat flag gates this.
                if(rank > 0 && rank <= 12 && levelThresholds[rank] == score + 1 && canRetreat)
                {
                    rankPhase = 13;
                    rankAnimTick = 0;
                    ChessCanvas3.playSoundLoop(ChessCanvas.sndRankDown, false);
                }
                if(pendingPoints > 0)
                {
                    pendingPoints--;
                    score++;
                }
                else if(pendingPoints < 0)
                {
                    pendingPoints++;
                    score--;
                }
            }
            // Losing points never takes the score below zero.
            if(score < 0)
                score = 0;
            drawScene(g);
            if(!engine.menuOpen)
            {
                ChessCanvas.fillRect(0, 0, 240, 320, 0, 196);
                if(pendingPoints == 0)
                    ChessCanvas.drawText("\u786e\u5b9a", 16777215);
                g.setColor(16777215);
                for(int i = 0; i < 4; i++)
                {
                    g.drawString(labels[i], 78, 112 + i * 26, 17);
                    switch(i)
                    {
                    case 0:
                        drawNumber(126, 112 + i * 26, pendingPoints);
                        break;

                    case 1:
                        drawNumber(126, 112 + i * 26, score);
                        break;

                    case 2:
                        // labelValues is read in reverse, so rank 12 shows entry 0 and rank 0
                        // shows entry 12.
                        g.drawString(labelValues[12 - rank], 126, 112 + i * 26, 20);
                        break;

                    case 3:
                        // Points still needed for the next rank; 0 at the top rank or when already
                        // past the threshold.
                        int remaining = rank >= 12 ? 0 : levelThresholds[rank + 1] - score;
                        if(remaining < 0)
                            remaining = 0;
                        drawNumber(126, 112 + i * 26, remaining);
                        break;
                    }
                }
                if(rankPhase == 12)
                {
                    // Rank-up lasts five frames of rankFrameLength ticks each. After that the rank
                    // goes up and the tally resumes at phase 10, or finishes at phase 14 when no
                    // points are left.
                    if(rankAnimTick >= rankFrameLength * 5)
                    {
                        rank++;
                        rankPhase = pendingPoints == 0 ? 14 : 10;
                    }
                    if(rankAnimTick / rankFrameLength < 5)
                    {
                        ChessCanvas.eeImages.getImage(36);
                        // Each packed entry holds x in bits 3..15, y in bits 16 and up, and a
                        // 17-pixel-wide atlas cell index in bits 0..2.
                        int[] frame = animFrames[rankAnimTick / rankFrameLength];
                        for(int i = 0; i < frame.length; i++)
                            ChessCanvas.drawRegion(g, ChessCanvas.eeImages.atlas, (frame[i] >> 3 & 0x1fff) + 25, (frame[i] >> 16) + 50, (frame[i] & 7) * 17, 0, 17, 16, 3);
                        ChessCanvas.eeImages.getImage(6);
                        // The side markers are drawn only on even ticks, so they blink.
                        if(rankAnimTick % 2 == 0 && ChessCanvas.eeImages.atlas != null)
                        {
                            ChessCanvas.drawRegion(g, ChessCanvas.eeImages.atlas, 35, 164, 0, 0, 10, 11, 20);
                            ChessCanvas.drawRegion(g, ChessCanvas.eeImages.atlas, 205, 164, 0, 0, 10, 11, 24);
                        }
                        rankAnimTick++;
                    }
                }
                if(rankPhase == 13)
                {
                    // Rank-down lasts 12 ticks. Each of the three bursts plays six 5-pixel frames,
                    // starting at its own animStarts tick.
                    if(rankAnimTick >= 12)
                    {
                        rank--;
                        rankPhase = pendingPoints == 0 ? 14 : 10;
                    }
                    ChessCanvas.eeImages.getImage(38);
                    for(int i = 0; i < 3; i++)
                    {
                        if(rankAnimTick >= animStarts[i] && rankAnimTick <= animStarts[i] + 5)
                        {
                            for(int j = 0; j < 4; j++)
                            {
                                // animOffsets holds four points per burst; the low 16 bits are x
                                // and the high bits are y.
                                int offset = animOffsets[(i << 2) + j];
                                ChessCanvas.drawRegion(g, ChessCanvas.eeImages.atlas, (offset & 0xffff) + 30, (offset >> 16) + 50, (rankAnimTick - animStarts[i]) * 5, 0, 5, 5, 3);
                            }
                        }
                    }
                    ChessCanvas.eeImages.getImage(6);
                    if(rankAnimTick % 2 == 0 && ChessCanvas.eeImages.atlas != null)
                    {
                        ChessCanvas.drawRegion(g, ChessCanvas.eeImages.atlas, 35, 164, 10, 0, 10, 11, 20);
                        ChessCanvas.drawRegion(g, ChessCanvas.eeImages.atlas, 205, 164, 10, 0, 10, 11, 24);
                    }
                    rankAnimTick++;
                }
            }
            break;
        }

        case 4: // '\004'
            drawScene(g);
            // Banner slides in from the right 30 pixels per frame, holds at the centre x = 120 for
            // about 20 frames, then keeps sliding left. dispatchMode runs on every frame of this
            // state.
            if(slidePhase == 0 || slidePhase == 2)
                slideX -= 30;
            g.drawImage(ChessCanvas.smlImages.atlas, slideX, 162, 17);
            if((slidePhase == 0 || slidePhase == 1) && slideX <= 120)
            {
                ChessCanvas.drawRegion(g, ChessCanvas.smlImages.getImage(-2), slideX, 162, 0, 88, 121, 22, 17);
                slideX = 120;
                slideTimer++;
                slidePhase = 1;
                if(slideTimer > 20)
                {
                    slideTimer = 0;
                    slidePhase = 2;
                }
            }
            dispatchMode();
            break;

        // Same pattern vertically: the banner drops 21 pixels per frame and holds at y = 160.
        // dispatchMode is called only once it passes y = 340, below the screen.
        case 5: // '\005'
            drawScene(g);
            if(slidePhase == 0 || slidePhase == 2)
                slideY += 21;
            ChessCanvas.drawRegion(g, ChessCanvas.smlImages.getImage(-2), 120, slideY, 0, 110, 121, 22, 17);
            if((slidePhase == 0 || slidePhase == 1) && slideY >= 160)
            {
                slideY = 160;
                slideTimer++;
                slidePhase = 1;
                if(slideTimer > 20)
                {
                    slideTimer = 0;
                    slidePhase = 2;
                }
            }
            if(slideY > 340)
                dispatchMode();
            break;

        case 31: // '\037'
            engine.overlay.drawPrimary(g);
            break;

        case 32: // ' '
            engine.overlay.drawSecondary(g);
            break;

        case 70: // 'F'
        case 49: // '1'
        case 60: // '<'
            drawScene(g);
            break;

        case 50: // '2'
            drawScene(g);
            drawBoardPieces(g);
            break;

        case 7: // '\007'
            drawScene(g);
            drawBoardPieces(g);
            switch(ChessCanvas3.lastKeyCode)
            {
            case -7: // -7
                ChessCanvas.playSound("press");
                requestState(50);
                break;

            case 53: // '5'
            case -6: // -6
            case -5: // -5
                handleSelect();
                break;

            case -2: // -2
                ChessCanvas.playSound("move");
                handicap = ChessCanvas3.wrapIncrement(handicap, 5, true);
                // Skips unavailable entries. This loop does not end if no entry in bombsLeft is 0
                // or 1 differently, so at least one entry must equal nonzero for it to stop.
                while(bombsLeft[handicap] == 0) 
                    handicap = ChessCanvas3.wrapIncrement(handicap, 5, true);
                break;

            case 56: // '8'
                ChessCanvas.playSound("move");
                handicap = ChessCanvas3.wrapIncrement(handicap, 5, true);
                while(bombsLeft[handicap] == 0) 
                    handicap = ChessCanvas3.wrapIncrement(handicap, 5, true);
                break;

            case -1: // -1
                ChessCanvas.playSound("move");
                handicap = ChessCanvas3.wrapDecrement(handicap, 5, true);
                while(bombsLeft[handicap] == 0) 
                    handicap = ChessCanvas3.wrapDecrement(handicap, 5, true);
                break;

            case 50: // '2'
                ChessCanvas.playSound("move");
                handicap = ChessCanvas3.wrapDecrement(handicap, 5, true);
                while(bombsLeft[handicap] == 0) 
                    handicap = ChessCanvas3.wrapDecrement(handicap, 5, true);
                break;
            }
            // Codes 0x5000 + n select entry n directly; picking the already selected entry
            // confirms it. The range check allows up to 16, while the menu draws only entries 0 to
            // 4.
            if(ChessCanvas3.lastKeyCode >= 20480 & ChessCanvas3.lastKeyCode <= 20496 && bombsLeft[ChessCanvas3.lastKeyCode - 0x5000] == 1) 
                if(ChessCanvas3.lastKeyCode - 0x5000 != handicap)
                    handicap = ChessCanvas3.lastKeyCode - 0x5000;
                else 
                    handleSelect();
            promptStep++;
            Draw.fillRect(0, 0, 240, 320, 0, 150);
            // Entries appear one per frame from the bottom (row 4) upward as promptStep grows.
            // promptStep is capped at 100 so it cannot overflow.
            for(int row = 4; row >= 0 && 5 - row < promptStep; row--)
            {
                boolean isCurrent = handicap == row;
                boolean isAvailable = bombsLeft[row] == 1;
                Image image = ChessCanvas.smlImages.getImage(isCurrent ? 38 : 37);
                ChessCanvas3.graphics.drawImage(image, 240 - image.getWidth() / 2, 320 - (4 - row) * image.getHeight() - image.getHeight() / 2, 3);
                Image label = ChessCanvas.smlImages.getImage(isAvailable ? 39 : 40);
                ChessCanvas.drawRegion(ChessCanvas3.graphics, label, 240 - image.getWidth() / 2, 320 - (4 - row) * image.getHeight() - image.getHeight() / 2, 0, row * label.getHeight() / 5, label.getWidth(), label.getHeight() / 5, 3);
            }

            if(promptStep > 100)
                promptStep = 100;
            break;

        case 9: // '\t'
            drawScene(g);
            ChessCanvas.eeImages.getImage(35 + animIndex);
            for(int i = 0; i < animX.length; i++)
            {
                // Particles resting at y = 160 are hidden. colorScheme packs the frame width in
                // the low 16 bits and the height in the high bits.
                if(animY[i] != 160)
                    ChessCanvas.drawRegion(g, ChessCanvas.eeImages.atlas, animX[i], animY[i], (colorScheme[animIndex] & 0xffff) * animFrame2[i], 0, colorScheme[animIndex] & 0xffff, colorScheme[animIndex] >> 16, 3);
                animFrame2[i]++;
                animFrame2[i] %= animRows;
                animX[i] = animStartX[i] + (ChessCanvas3.randomRange(0, 1) != 0 ? 10 : -10);
                // Particles start falling in groups, one group per frame of frameTick, so later
                // groups start later.
                if(frameTick >= i / (animX.length / animRows))
                    animY[i] += animDir[i] * ChessCanvas3.randomRange(10, 15);
            }

            frameTick++;
            switch(frameTick)
            {
            // Rows are copied outward from the middle pair (4, 5) to the edges (0, 9), one pair
            // every two frames. After frame 15 the state moves to 70.
            case 4: // '\004'
                copyBoardRow(4);
                copyBoardRow(5);
                break;

            case 6: // '\006'
                copyBoardRow(3);
                copyBoardRow(6);
                break;

            case 8: // '\b'
                copyBoardRow(2);
                copyBoardRow(7);
                break;

            case 10: // '\n'
                copyBoardRow(1);
                copyBoardRow(8);
                break;

            case 12: // '\f'
                copyBoardRow(0);
                copyBoardRow(9);
                break;
            }
            if(frameTick >= 15) requestState(70);
            break;

        case 8: // '\b'
            drawScene(g);
            drawTransition(g);
            switch(frameTick)
            {
            case 4: // '\004'
                copyBoardRow(4);
                copyBoardRow(5);
                break;

            case 6: // '\006'
                copyBoardRow(3);
                copyBoardRow(6);
                break;

            case 8: // '\b'
                copyBoardRow(2);
                copyBoardRow(7);
                break;

            case 10: // '\n'
                copyBoardRow(1);
                copyBoardRow(8);
                break;

            case 12: // '\f'
                copyBoardRow(0);
                copyBoardRow(9);
                break;
            }
            // Unlike state 9, frameTick is not advanced here, so drawTransition is expected to
            // move it; the game-over check runs after 9 * maxUndo frames.
            if(frameTick >= 9*maxUndo) checkGameOver();
            break;

        case 10: // '\n'
            drawScene(g);
            // With a menu or toast shown, the first key only closes it and is consumed, by setting
            // the code to 268435455, so it does not also act on the board.
            if(ChessCanvas3.lastKeyCode != 268435455 && (engine.menuOpen || engine.toastShown))
            {
                engine.hideToast();
                ChessCanvas3.lastKeyCode = 268435455;
                break;
            }
            drawBoardPieces(g);
            handleDirectionKeys();
            switch(ChessCanvas3.lastKeyCode)
            {
            case -7: // -7
                requestState(50);
                break;

            case 53: // '5'
            case -5: // -5
                tryCapture();
                // When the capture leaves the game waiting for input, the frame returns early
                // after starting the game-over sound, skipping the rest of this state.
                if(awaitingInput) 
                {
                    ChessCanvas3.playSoundLoop(ChessCanvas.sndGameOver, false);
                    return;
                }
                break;
            }
            break;

        case 6: // '\006'
            drawScene(g);
            if(engine.dialogShown)
            {
                switch(ChessCanvas3.lastKeyCode)
                {
                case -7: // -7
                    ChessCanvas.playSound("press");
                    engine.hideDialog();
                    requestState(50);
                    break;

                case -5: // -5
                case 53: // '5'
                case -6: // -6
                    ChessCanvas.playSound("press");
                    engine.hideDialog();
                    if(engine.dialogChoice == 0) 
                    {
                        // dragX picks which confirmed action runs. The same table is repeated
                        // below for the 36864/36865 touch codes, so both copies need to change
                        // together.
                        switch(dragX)
                        {
                        case 3: // '\003'
                            ChessCanvas.changeState(2);
                            break;

                        case 0: // '\0'
                            lastKey = 1;
                            dispatchMode();
                            break;
                        
                        case 2: // '\002'
                            saveData();
                            ChessCanvas3.requestStop();
                            break;

                        case 1: // '\001'
                            saveData();
                            ChessCanvas.changeState(10);
                            break;

                        case 31: // '\037'
                            reset(false, true);
                            break;

                        case 32: // ' '
                            switch(bestScore)
                            {
                            case 2: // '\002'
                                ChessCanvas.playEffectId(14, false);
                                break;

                            case 1: // '\001'
                                ChessCanvas.playEffectId(15, false);
                                break;

                            case 0: // '\0'
                                ChessCanvas.playEffectId(12, false);
                                ChessCanvas3.playSound(ChessCanvas.sndStart);
                                break;
                            }
                            break;

                        case 33: // '!'
                            engine.overlay.show(1); // "联网挑战" clicked
                            System.out.println("联网挑战");
                            break;

                        case 4: // '\004'
                            // At skill level 1 and unlocked, each retry counts an attempt, capped
                            // at 16 and saved. After the third, retry goes to the pay screen (101)
                            // instead of resetting.
                            if(!ChessCanvas.locked && ChessCanvas.skillLevel==1){
								if(ChessCanvas.attempts < 16)
									ChessCanvas.attempts+=1;
								System.out.println(ChessCanvas.attempts);
								saveSettings();
								if(ChessCanvas.attempts>3){
									ChessCanvas.pendingResult = 1;
									requestState(101);
									break;
								}
                            }
                            cellVisited[activeIndex] = false;
                            saveData();
                            reset(false, true);
                            break;
                        }
                    } else{
                    	requestState(50);
					}
					
                    break;

                // Touch codes: 36864 means the first dialog button, the same as choice 0; 36865
                // means the other button.
                case 36864:
                case 36865:
                    engine.hideDialog();
                    if((ChessCanvas3.lastKeyCode - 36864) == 0) {
                        ChessCanvas.playSound("press");
                        switch(dragX)
                        {
                        case 3: // '\003'
                            ChessCanvas.changeState(2);
                            break;

                        case 0: // '\0'
                            lastKey = 1;
                            dispatchMode();
                            break;
                        
                        case 2: // '\002'
                            saveData();
                            ChessCanvas3.requestStop();
                            break;

                        case 1: // '\001'
                            saveData();
                            ChessCanvas.changeState(10);
                            break;

                        case 31: // '\037'
                            reset(false, true);
                            break;

                        case 32: // ' '
                            switch(bestScore)
                            {
                            case 2: // '\002'
                                ChessCanvas.playEffectId(14, false);
                                break;

                            case 1: // '\001'
                                ChessCanvas.playEffectId(15, false);
                                break;

                            case 0: // '\0'
                                ChessCanvas.playEffectId(12, false);
                                ChessCanvas3.playSound(ChessCanvas.sndStart);
                                break;
                            }
                            break;

                        case 33: // '!'
                            engine.overlay.show(1); // "联网挑战" clicked
                            System.out.println("联网挑战");
                            break;

                        case 4: // '\004'
                            if(!ChessCanvas.locked && ChessCanvas.skillLevel==1){
                                if(ChessCanvas.attempts < 16)
                                    ChessCanvas.attempts+=1;
                                System.out.println(ChessCanvas.attempts);
                                saveSettings();
                                if(ChessCanvas.attempts>3){
                                    ChessCanvas.pendingResult = 1;
                                    requestState(101);
                                    break;
                                }
                            }
                            cellVisited[activeIndex] = false;
                            saveData();
                            reset(false, true);
                            break;
                        }
                        break;
                    } else{
                    	requestState(50);
						break;
                    }

                default:    
                  break;
                  }
            } else
            {
                switch(ChessCanvas3.lastKeyCode)
                {
                case -7:
                    ChessCanvas.playSound("press");
                    requestState(50);
                    break;

                case -5:
                case 53:
                case -6:
                    switch ( ChessCanvas.skillLevel ) {
                    case 0:
                            handleRestartMenu();
                            break;
                    case 1:
                            handleExitMenu();
                            break;
                    case 2:
                            handleDifficultyMenu();
                            break;
                    }
                    break;

                case -2: // -2
                case 56: // '8'
                    level = 0;
                    // The cursor moves over 7 entries with wrap. Entry 2 is skipped at skill level
                    // 2, and when dirty both 1 and 2 are skipped.
                    cursorIndex = ChessCanvas3.wrapIncrement(cursorIndex, 7, true);
                    if(ChessCanvas.skillLevel==2 && cursorIndex==2)
                        cursorIndex = ChessCanvas3.wrapIncrement(cursorIndex, 7, true);
                    if(dirty) {
	                    if(cursorIndex==1)
	                        cursorIndex = 2;
	                    if(cursorIndex==2)
	                        cursorIndex = ChessCanvas3.wrapIncrement(cursorIndex, 7, true);
                    }
                    ChessCanvas.playSound("move");
                    break;
                case -1: // -1
                case 50: // '2'
                    level = 0;
                    ChessCanvas.playSound("move");
                    cursorIndex = ChessCanvas3.wrapDecrement(cursorIndex, 7, true);
                    if(ChessCanvas.skillLevel==2 && cursorIndex==2)
                        cursorIndex = ChessCanvas3.wrapDecrement(cursorIndex, 7, true);
                    if(dirty) {
	                    if(cursorIndex==2)
	                        cursorIndex = 1;
	                    if(cursorIndex==1)
	                        cursorIndex = ChessCanvas3.wrapDecrement(cursorIndex, 7, true);
					}
                    break;
                }
                // Codes 0x1000 + n point at menu entry n. Touching the entry already under the
                // cursor confirms it; any other entry just moves the cursor there.
                if(ChessCanvas3.lastKeyCode >= 0x1000 && ChessCanvas3.lastKeyCode <= 4352)
                {
                    level = 0;
                    int previousIndex = cursorIndex;
                    cursorIndex = ChessCanvas3.lastKeyCode - 0x1000;
                    if(previousIndex == cursorIndex ) 
                    {
                        ChessCanvas.playSound("press");
                        switch ( ChessCanvas.skillLevel ) {
                        case 0:
                                handleRestartMenu();
                                break;
                        case 1:
                                handleExitMenu();
			        			break;
                        case 2:
                                handleDifficultyMenu();
                                break;
                        }

                    } else{
                        ChessCanvas.playSound("move");
                    }
                }
            }
            // difficulty counts frames while the menu is open. The seven step checks make up about
            // a seven-frame delay, then one cursor more appears per frame. The counter is capped
            // at 2000 so it cannot overflow.
            if(!engine.dialogShown && (selected<0 || selected==6 )){
            	difficulty += 1;
            	ChessCanvas.fillRect(0, 0, 240, 320, 0x323232, 120);
            	// each frame reveals one more menu cursor
            	int step = 1;
            	if(difficulty>1)
            		step++;
            	if(difficulty>step)
            		step++;
            	if(difficulty>step)
            		step++;
            	if(difficulty>step)
            		step++;
            	if(difficulty>step)
            		step++;
            	if(difficulty>step)
            		step++;
            	if(difficulty>step)
            		step++;
            	
            	Image ii = ChessCanvas.smlImages.getImage(61);
            	if(difficulty>step) {
            		step++;
            		drawCursor(0, ii);
            	}
            	
            	if(difficulty>step) {
            		step++;
            		drawCursor(1, ii);
            	}
            	
            	if(difficulty>step) {
            		step++;
            		drawCursor(2, ii);
            	}
            	
            	if(difficulty>step) {
            		step++;
            		drawCursor(3, ii);
            	}
            	
            	if(difficulty>step) {
            		step++;
            		drawCursor(4, ii);
            	}
            	
            	if(difficulty>step) {
            		step++;
            		drawCursor(5, ii);
            	}
            	
            	if(difficulty>step)
            		drawCursor(7, ii);
            	
            	if(difficulty>2000 )
            		difficulty = 2000;
            }
            break;
        case 72:
            drawScene(g);
            drawMoveAnimation(g,true,1);
            break;
        case 61:
        case 71:
            drawScene(g);
            // Cycles through four spinner frames, 111 to 114, one per frame.
            dragY++;
            dragY %= 4;
            g.drawImage(ChessCanvas.smlImages.getImage(111 + dragY), 120, 160, 3);
            break;
        case 51:
        	drawScene(g);
            drawMoveAnimation(g,false,0);
            break;
    	case 74:
    		drawScene(g);
            drawSlideIn(g,1);
            break;
    	case 75:
    		drawScene(g);
            drawSlideIn(g,0);
            break;
        case 62:
            drawScene(g);
            drawMoveAnimation(g,true,0);
    	    break;
        case 52: // '4'
        case 73: // 'I'
        	drawScene(g);
            // The finish animation has four stages of animLength frames each: zoom in, flash with
            // one image, flash with two images, then zoom out. The state then moves to 49 if it
            // was 73, or to 70 otherwise.
            if(board.isDone()) {
            	if(animStep < animLength) {
                    g.drawImage(Draw.scaleImage(ChessCanvas.eeImages.getImage(32), (50 + 10*animStep)), 120, 160, 3);
                } else if(animStep < 2*animLength) {
                	if(animStep % 3 == 0) {
                    	g.setColor(16187136);
                    	g.fillRect(0, 0, 240, 320);
                	}
                	g.drawImage(ChessCanvas.eeImages.getImage(32), 120, 160, 3);
                	currentImage = ChessCanvas.eeImages.getImage(34);
                	g.drawImage(currentImage, 120-currentImage.getWidth()/2, 160, 3);
                	boardTop2 = 0;
                	// boardTop2 shakes by +4 and -4 on alternate frames during the flash stages.
                	switch(animStep % 4) {
                		case 0:
                			boardTop2 = 4;
                		break;
                		case 1:
                			boardTop2 = -4;
                		break;
                	}

                } else if(animStep < 3*animLength) {
                	if(animStep % 3 == 0) {
                		g.setColor(16187136);
                		g.fillRect(0, 0, 240, 320);
                	}
                	g.drawImage(ChessCanvas.eeImages.getImage(32), 120, 160, 3);
                	currentImage = ChessCanvas.eeImages.getImage(34);
                	g.drawImage(currentImage, 120-currentImage.getWidth()/2, 160, 3);
                	currentImage = ChessCanvas.eeImages.getImage(31);
                	g.drawImage(currentImage, 120+currentImage.getWidth()/2, 160, 3);
                	boardTop2 = 0;
                	
                	switch(animStep % 4) {
                		case 0:
                			boardTop2 = 4;
                		break;
                		case 1:
                			boardTop2 = -4;
                		break;
                	}
                } else if(animStep < 4*animLength) {
                	g.drawImage(Draw.scaleImage(ChessCanvas.eeImages.getImage(32), (100-(animStep - 14)*10)), 120, 160, 3);
                	if(animStep == 9) {
                		g.drawImage(ChessCanvas.eeImages.getImage(33), 120, 160, 3);
                	}
                	else if(animStep == 10) {
                		g.drawImage(ChessCanvas.eeImages.getImage(29), 120, 160, 3);
                	}
                    else if(animStep == 11) {
            			g.drawImage(ChessCanvas.eeImages.getImage(30), 120, 160, 3);
            		}
                	switch(animStep % 4) {
            			case 0:
            				boardTop2 = 0;
            			break;
            			case 1:
            				boardTop2 = 0;
            			break;
            		}
                }
                	
                animStep++;
                if(animStep >= 4 * animLength) {
                	requestState(state == 73 ? 49 : 70);
                }
            }
            else if(awaitingInput) {
            		// If the screen is no longer active, the capture effect is skipped and play
            		// moves straight to the next state.
            		if(!active) {
            			requestState(state == 73 ? 49 : 70);
            			break;
            		}
                	if(animStep < 0) {
                		g.drawImage(ChessCanvas.eeImages.getImage(3), toX + 2, toY - 75, 17);
                	}
                	else if(animStep < 2) {
                		g.setColor(0xffffff);
                		g.drawImage(ChessCanvas.eeImages.getImage(3), toX + 2, toY - 75, 17);      		        		
                		Draw.fillRect(0, 0, 240, 320, 0xffffff, 50);
                	}
                	else if(animStep < 4) {
                		g.drawImage(ChessCanvas.eeImages.getImage(4), toX + 2, toY - 75, 17);
                	}
                	else if(animStep < 6) {
                		g.drawImage(ChessCanvas.eeImages.getImage(5), toX + 2, toY - 75, 3);
                	}
                    animStep++;
                    // The capture effect shows frames up to step 5 and then waits until step 10
                    // before leaving.
                    if(animStep > 10){
                    	requestState(state == 73 ? 49 : 70);
                    }
            }
            break;
        case 100:
            switch(ChessCanvas3.lastKeyCode)
            {
            case 49: // '1'
            	changed = true;
            	g.setColor(0xffffff);
            	g.drawString("设置为服务器",120,160,20);
                break;
            case 50: // '2'
            	changed = false;
            	g.setColor(0xffffff);
            	g.drawString("设置为客户端",120,160,20);
                break;

            case 51: // '3'
            	g.setColor(0);
            	g.fillRect(0, 0, 240, 320);
            	break;
            }
        	
        	break;
        case 90: // 'Z'
            drawScene(g);
            if(engine.dialogShown)
            {
                switch(ChessCanvas3.lastKeyCode)
                {
                default:
                    break;

                case -5: // -5
                case -6: // -6
                case 53: // '5'
                    engine.hideDialog();
                    // Choice 0 restarts, with both reset flags set; any other choice returns to
                    // state 2. The touch codes 36864/36865 below follow the same rule.
                    if(engine.dialogChoice == 0) reset(true, true); 
                    else ChessCanvas.changeState(2);
                    break;

                case -7: // -7
                    engine.hideDialog();
                    ChessCanvas.changeState(2); 
                    if(dirty) {
                        hud.sendStatus(6); 
                        ChessCanvas.changeState(2);
                    }
                    break;
                
                case 36864:
                case 36865:
                        engine.hideDialog();
                        if((ChessCanvas3.lastKeyCode - 36864) == 0){
                        	reset(true,true);
                            break;
                        }
                        ChessCanvas.changeState(2);
                        break;
                    }

            }
            break;
        case 101: // 'e'
        case 102: // 'f'
        case 103: // 'g'
        case 104: // 'h'
        case 105: // 'i'
        case 106: // 'j'
        	drawPayScreen(g);
        	break;
        case 91: // '['
        drawScene(g);
        if(engine.dialogShown)
        {
            switch(ChessCanvas3.lastKeyCode)
            {
            default: 
                break;

            case -7:
            	engine.hideDialog();
            	ChessCanvas.changeState(2);
                if(dirty) {
                    hud.sendStatus(6); 
                    ChessCanvas.changeState(2);
                }
                break;

            case -6:
            case -5: 
            case 53: // '5'
            	engine.hideDialog();
                if(engine.dialogChoice==0) {
                    enterSection(0);
                    break;
                } else{
                    // bestScore picks which effect plays; 0 also starts the start sound.
                    switch(bestScore)
                    {
                    case 2: // '\002'
                        ChessCanvas.playEffectId(14, false);
                        break;

                    case 1: // '\001'
                        ChessCanvas.playEffectId(15, false);
                        break;

                    case 0: // '\0'
                        ChessCanvas.playEffectId(12, false);
                        ChessCanvas3.playSound(ChessCanvas.sndStart);
                        break;
                    }
                    break;
                }
            case 36864:
            case 36865:
                engine.hideDialog();
                if((ChessCanvas3.lastKeyCode - 36864) == 0){
                    enterSection(0);
                    break;
                }else{
                    switch(bestScore)
                    {
                    case 2: // '\002'
                        ChessCanvas.playEffectId(14, false);
                        break;

                    case 1: // '\001'
                        ChessCanvas.playEffectId(15, false);
                        break;

                    case 0: // '\0'
                        ChessCanvas.playEffectId(12, false);
                        ChessCanvas3.playSound(ChessCanvas.sndStart);
                        break;
                    }
                    break;
                }
            }
        }
        break;
        case 92: // '\\'
        drawScene(g);
        if(engine.dialogShown)
        {
            switch(ChessCanvas3.lastKeyCode)
            {
            default:    
                break;

            case -7: // -7
            case -6: // -6
            case -5: // -5
            case 53: // '5'
                engine.hideDialog();
                requestState(91);
                break;
            
            case 36864:
            case 36865:
                engine.hideDialog();
                requestState(91);
                break;
            }
        }
        break;

        }
    }
}
