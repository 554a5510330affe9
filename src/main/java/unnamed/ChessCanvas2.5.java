package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ChessCanvas2 implements Screen
{

	public int state;
	public int selected = -1;
	private static int sharedCount = 0;
	public ChessCanvas engine;
	public boolean visible = true;
	public boolean active = true;
	public boolean showCorner;
	public boolean optionFlag;
	private int activeCursor;
	private int auxCounter;
	private boolean gameMode;
	private int[] moves;
	private byte[] boardBackup;
	private byte[] boardCopy;
	private int stepIndex;
	private int fadeFrame;
	private int flashStep;
	private Image backdrop;
	private Image highlightRight;
	private int level;
	private int menuOffset;
	private int menuCursor;
	private int moveDelay;
	private int[] bombsLeft;
	private int didLose;
	private boolean flashing;
	private int hintCount;
	private int cellScreenYOffset;
	private int replyStep;
	private int flashFrame;
	private int frameTimer;
	private int frameLimit;
	private int menuCount2;
	private int markerFrame;
	private int markerTicks;
	private int sparkAlpha;
	private int sparkStep;
	private int menuCount;
	private int columnCount;
	private int rowCount;
	private int[] extraData;
	private Image currentImage;
	public TextScroller hud;
	public boolean dirty2;
	private int labelSource;
	private boolean awaitingInput;
	private boolean flipped;
	private boolean allowHighlight;
	private boolean canMakeMove;
	private boolean blinking;
	private boolean dataDirty;
	private int moveX;
	private int moveY;
	private int cursorDirection;
	private int boardTop;
	private int dragEnd;
	private int cursorPixelX;
	private int cursorPixelY;
	private int idleTicks;
	private int fromX;
	private int fromY;
	private int toX;
	private int toY;
	private int animDuration;
	private int animStep;
	private int cursorCol;
	private int cursorRow;
	private int captureCount;
	private int activeCell;
	private int boardWidth;
	private int backgroundWidth;
	private int boardLeft;
	private int phase2Timer;
	private int cursorIndex;
	private int currentPage;
	private int puzzleIndex;
	private int infoPointsAlt;
	private boolean[] endgameFlags;
	public static int emptyMask = 65535;
	private byte[] boardState;
	private byte[] lastBoard;
	private byte[] backupBoard;
	private int hintFrom;
	private int hintTo;
	private Board board;
	public int mode;
	public int dialogLines;
	private int[] cellScores;
	private int[] cellCounts;
	private int normalFrame;
	private int lossTotal;
	private static final int[] levelCells;

	private void wrapRotation() {
		if (activeCursor < 0) {
			this.activeCursor = 3;
		}
		if (this.activeCursor > 3) {
			this.activeCursor = 0;
		}
	}

	private void applyStep(final int n) {
	    switch (n) {
	        case 1: {
	            // Restart resets to -1, meaning no move applied yet; the next forward step makes
	            // it 0.
	            stepIndex = -1;
	            setPendingState(true, false);
	            return;
	        }
	        case 3: {
	            ++stepIndex;
	            break;
	        }
	        case 2: {
	            // Stepping back rebuilds the position from the saved start: boardBackup is copied
	            // over boardCopy (256 squares), then moves 0..stepIndex-1 are replayed and the
	            // final one is applied after the switch.
	            System.arraycopy(boardBackup, 0, boardCopy, 0, 256);
	            --stepIndex;
	            // Back at the start position: no move is shown, so the from/to hint markers are
	            // cleared with -1.
	            if (stepIndex == -1) {
	                hintFrom = -1;
	                hintTo = -1;
	                return;
	            }
	            // A back step from stepIndex -1 gives -2; it is clamped to -1 so the replay never
	            // indexes before the first move.
	            if (stepIndex == -2) {
	                stepIndex = -1;
	                return;
	            }
	            int i = 0;
	            while (i < stepIndex) {
	                movePiece(moves[i]);
	                ++i;
	            }
	            break;
	        }
	    }
	    // Replay reached the last stored move: stepIndex is pinned at moves.length - 2 so a
	    // further forward step lands here again, the win message is shown and play mode ends.
	    if (stepIndex >= -1 + moves.length) {
	        stepIndex = -2 + moves.length;
	        engine.showMessage("胜利", 10);
	        gameMode = false;
	        return;
	    }
	    movePiece(moves[stepIndex]);
	}

	private void movePiece(final int n) {
	    // each square of the move is stored as a pair of nibbles
	    final int fromSquare = ((n >> 4 & 0xF) << 4) + (n & 0xF);
	    final int toSquare = ((n >> 12 & 0xF) << 4) + (n >> 8 & 0xF);
	    final int source = Board.moveSource(n);
	    final int target = Board.moveTarget(n);
	    final int cellPackedPos = cellPackedPos(source);
	    final int cellPackedPos2 = cellPackedPos(target);
	    hintFrom = cellPackedPos;
	    hintTo = cellPackedPos2;
	    // The piece is copied before its old square is cleared; reversing these two lines would
	    // move an empty square.
	    boardCopy[toSquare] = boardCopy[fromSquare];
	    boardCopy[fromSquare] = 0;
	}

	
	private int[] loadLevelData(final int n) {
	    try {
	        // Pages are numbered from 1 but resource streams from 12, so page 1 reads stream 12.
	        final int page = currentPage - 1;
	        final ResourceLoader loader = new ResourceLoader("cj", 0, 0);
	        final DataInputStream stream = loader.openStream(page + 12);
	        final int entryCount = stream.readInt();
	        int i = 0;
	        int offset = 0;
	        // The stream starts with a count and then a table of entry lengths. The lengths of the
	        // first n entries are summed to find where entry n starts.
	        while (i < n) {
	            offset += stream.readInt();
	            ++i;
	        }
	        final int length = stream.readInt();
	        // skip the rest of the length table and the entries before this one
	        stream.skip(entryCount - n - 1 + offset << 2);
	        final int[] array = new int[length];
	        for (int k = 0; k < length; ++k) {
	            array[k] = stream.readInt();
	        }
	        stream.close();
	        loader.close();
	        return array;
	    }
	    catch (Exception e) {
	        e.printStackTrace();
	        return null;
	    }
	}

	
	private void drawCountdown(final Graphics graphics) {
		currentImage = Draw.withAlpha(ChessCanvas.effectImages.load(9), 50 + fadeFrame * 10);
		graphics.drawImage(currentImage, 120, 160, 3);
		// The alpha goes up by 10 per frame from 50; after five frames it reaches 100, and only
		// then do the flash frames step forward. Since fadeFrame stops rising there, the image
		// stays fully opaque.
		if (50 + fadeFrame * 10 == 100) {
			if (flashStep <= 0) {
				graphics.drawImage(ChessCanvas.effectImages.load(14), 120, 160, 3);
			} else if (flashStep < 2) {
				graphics.drawImage(ChessCanvas.effectImages.load(15), 120, 160, 3);
			} else if (flashStep < 4) {
				graphics.drawImage(ChessCanvas.effectImages.load(16), 120, 160, 3);
			} else if (flashStep < 6) {
				graphics.drawImage(ChessCanvas.effectImages.load(16), 120, 160, 3);
			} else if (flashStep < 7) {
				graphics.drawImage(ChessCanvas.effectImages.load(15), 120, 160, 3);
			} else if (flashStep < 8) {
				graphics.drawImage(ChessCanvas.effectImages.load(14), 120, 160, 3);
			} else if (flashStep < 9) {
				graphics.drawImage(ChessCanvas.effectImages.load(11), 120, 160, 3);
			} else if (flashStep < 10) {
				graphics.drawImage(ChessCanvas.effectImages.load(12), 120, 160, 3);
			} else {
				graphics.drawImage(ChessCanvas.effectImages.load(13), 120, 160, 3);
			}
			++flashStep;
		} else {
			++fadeFrame;
		}
	}

	private void drawCursor(int i, Image image) {
		this.backdrop = ChessCanvas.menuImages.load(38);
		this.highlightRight = ChessCanvas.menuImages.load(39);
		// Row 7 shares the position of row 6, so both are placed at the same height and the
		// highlight checks against 6.
		if (this.cursorIndex == ((i == 7) ? 6 : i)) {
			image = ChessCanvas.uiImages.load(60);
			ChessCanvas3.screenGraphics.drawImage(this.backdrop, 108 + this.moveDelay, 80 + this.menuCursor * ((i == 7) ? 6 : i) - 2, 3);
			ChessCanvas3.screenGraphics.drawImage(this.highlightRight, 240 - (this.backdrop.getWidth() + this.highlightRight.getWidth() >> 1) - 24 >> 1, 76 + this.menuCursor * ((i == 7) ? 6 : i) + 2, 3);
		} else {
			ChessCanvas3.screenGraphics.drawImage(this.backdrop, 108 + this.moveDelay, 80 + this.menuCursor * ((i == 7) ? 6 : i) - 2, 3);
		}
		if (this.level < 100) {
			this.level += 2;
		}
		ChessCanvas.drawRegion(ChessCanvas3.screenGraphics, image, 108 + this.moveDelay, 80 + this.menuCursor * ((i == 7) ? 6 : i), 0, i * image.getHeight() / 8, image.getWidth(), image.getHeight() / 8, 3);
		// Commands 20480 to 20496 are taken as direct row picks; the row is the offset from 20480.
		if (ChessCanvas3.lastCommand >= 20480 && ChessCanvas3.lastCommand <= 20496) {
			this.cursorIndex = ChessCanvas3.lastCommand - 20480;
		}
	}

    public final void updateEnabledFlags() {
        switch (ChessCanvas.currentScreen) {
            default: {
                return;
            }
            case 12: {
                // Only slots 0 and 1 are set to 1 on this screen; every other slot is 0.
                for (int i = 0; i < 5; ++i) {
                    bombsLeft[i] = 0;
                    if (i <= 1)
                        bombsLeft[i] = 1;
                }
                break;
            }
            case 9:
            case 10: {
                // Every slot except 0 is set to 1 on these screens.
                for (int i = 0; i < 5; ++i) {
                    bombsLeft[i] = 0;
                    if (i != 0)
                        bombsLeft[i] = 1;
                }
                break;
            }
        }
    }

    
	private void tryCapture() {
	    // The cursor is kept in board-relative 0-based coordinates; the +3 adds the border offset
	    // that the 16x16 square array uses.
	    int cell = Board.squareAt(cursorCol + 3, cursorRow + 3);
	    if (dataDirty) {
	        cell = Board.flipSquare(cell);
	    }
	    if (blinking && this.boardState[cell] != 0) {
	        // Pieces 8 and 16 cannot be removed; their codes are rejected before any state
	        // changes.
	        if (this.boardState[cell] == 8 || this.boardState[cell] == 16) {
	            this.engine.showMessage("不能炸掉此棋子!", -1);
	            return;
	        }
	        this.flashing = true;
	        this.captureCount = 0;
	        this.boardState[cell] = 0;
	        this.board.squares[cell] = 0;
	        this.blinking = false;
	        this.canMakeMove = true;
	        this.awaitingInput = true;
	        // The previous backup is moved into lastBoard before the current board becomes the
	        // backup. This keeps one older position for undo; doing the copies the other way round
	        // would lose it.
	        System.arraycopy(this.backupBoard, 0, this.lastBoard, 0, 256);
	        System.arraycopy(this.board.squares, 0, this.backupBoard, 0, 256);
	        setState(50, true);
	    }
	}

	private void handleSelect() {
	    ChessCanvas.playSound("press");
	    switch (this.didLose) {
	        case 0: {
	            // Unlock flags are stored 80 per page starting at index 1, so puzzle 0 of page 1
	            // is flag 1.
	            if (this.endgameFlags[this.puzzleIndex + 1 + (this.currentPage - 1) * 80]) {
	                setState(76, true);
	                return;
	            }
	            // A stored manual is used before any purchase is offered. The unlock is saved
	            // right away so the count and the flag stay consistent.
	            if (ChessCanvas.manualCount > 0) {
	                --ChessCanvas.manualCount;
	                this.endgameFlags[this.puzzleIndex + 1 + (this.currentPage - 1) * 80] = true;
	                this.saveUnlocks();
	                this.refreshAfterUnlock();
	                setState(76, true);
	                return;
	            }
	            if (ChessCanvas.billingEnabled) {
	                ChessCanvas.purchaseItem = 2;
	                setState(101, true);
	                return;
	            }
	            this.engine.showDialog(new String[] { "", "您的棋谱数量不够", "游戏激活后可通过购买棋谱来查看解法" });
	            setState(50, true);
	            return;
	        }
	        case 3: {
	            if (bombsLeft[3] != 0) {
	                if (ChessCanvas.billingEnabled && !ChessCanvas.unlocked) {
	                    ChessCanvas.purchaseItem = 3;
	                    setState(101, true);
	                    return;
	                }
	                setState(10, true);
	                return;
	            }
	            break;
	        }
	        case 2: {
	            if (ChessCanvas.billingEnabled && !ChessCanvas.unlocked) {
	                ChessCanvas.purchaseItem = 3;
	                setState(101, true);
	                return;
	            }
	            if (ChessCanvas.playMode == 0 || ChessCanvas.playMode == 2 || ChessCanvas.playMode == 1) {
	                setState(60, true);
	                ChessCanvas3.playEffect(ChessCanvas.optionSound, false);
	                return;
	            }
	            break;
	        }
	        case 4: {
	            if (ChessCanvas.billingEnabled && !ChessCanvas.unlocked) {
	                ChessCanvas.purchaseItem = 3;
	                setState(101, true);
	                return;
	            }
	            setState(9, true);
	            ChessCanvas3.playEffect(ChessCanvas.menuSound, false);
	            break;
	        }
	        case 1: {
	            if (ChessCanvas.billingEnabled && !ChessCanvas.unlocked) {
	                ChessCanvas.purchaseItem = 3;
	                setState(101, true);
	                return;
	            }
	            if (ChessCanvas.playMode == 0 || ChessCanvas.playMode == 2 || ChessCanvas.playMode == 1) {
	                if (this.canMakeMove) {
	                    this.undoMove();
	                    this.setState(50, true);
	                    ChessCanvas3.playEffect(ChessCanvas.undoSound, false);
	                    return;
	                }
	                this.engine.showMessage("现在不能悔棋！", 10);
	            }
	            break;
	        }
	    }
	}

	private void drawScene(final Graphics graphics) {
	    graphics.drawImage(ChessCanvas.boardImages.load(4 + mode), backgroundWidth / 2 + hintCount, 0 + boardTop + cellScreenYOffset, 17);
	    if (showCorner) {
	        graphics.drawImage(ChessCanvas.boardImages.load(0 + ((mode == 2) ? 3 : mode)), 240, 320, 40);
	    }
	    if (ChessCanvas.playMode == 2) {
	        int labelIndex = 0;
	        switch (labelSource) {
	            case 0: {
	                labelIndex = levelCells[currentPage];
	                break;
	            }
	            case 1: {
	                labelIndex = levelCells[infoPointsAlt];
	                break;
	            }
	            case 2: {
	                labelIndex = levelCells[10];
	                break;
	            }
	        }
	        this.drawLabel((this.currentPage < 5) ? 12 : 6, true);
	        this.drawLabel(labelIndex + 1, false);
	    }
	    else {
	        this.drawLabel(6, true);
	        this.drawLabel(this.dialogLines % 13 + 1, false);
	    }
	    boolean side = this.dataDirty;
	    // In states 60 and 61 the side shown on the counters is swapped.
	    if (this.state == 60 || this.state == 61) {
	        side = !side;
	    }
	    switch (this.state) {
	        case 70:
	        case 71:
	        case 72:
	        case 73:
	        case 74: {
	            if (ChessCanvas.playMode == 1) {
	                this.drawNumber(this.cellCounts[this.dialogLines], side);
	                break;
	            }
	            this.drawNumber(this.normalFrame, side);
	            break;
	        }
	        default: {
	            if (ChessCanvas.playMode == 1) {
	                this.drawNumber(this.cellScores[this.dialogLines], !side);
	                break;
	            }
	            this.drawNumber(this.lossTotal, !side);
	            break;
	        }
	    }
	    this.drawPieces(graphics, 0);
	    if (this.active && this.flashing) {
	        // On even frames the whole 240x320 screen is filled white. Together with the seven
	        // explosion frames (images 42-48), this makes the flash strobe.
	        if (this.flashFrame % 2 == 0) {
	            graphics.setColor(16777215);
	            graphics.fillRect(0, 0, 240, 320);
	        }
	        ChessCanvas.effectImages.load(42 + this.flashFrame);
	        graphics.drawImage(ChessCanvas.effectImages.lastImage, this.cursorPixelX, this.cursorPixelY - 15, 3);
	        ++this.flashFrame;
	        if (this.flashFrame == 7) {
	            this.flashing = false;
	            this.flashFrame = 0;
	        }
	    }
	    // shake the board for a few frames
	    if (this.replyStep != 0) {
	        // Over eight frames the cycle of four nudges moves the board right, left, up and down
	        // by 1 pixel twice; at the end both offsets are reset to 0.
	        if (this.replyStep % 4 == 0) {
	            this.hintCount = 1;
	        }
	        if (this.replyStep % 4 == 1) {
	            this.hintCount = -1;
	        }
	        if (this.replyStep % 4 == 2) {
	            this.cellScreenYOffset = -1;
	        }
	        if (this.replyStep % 4 == 3) {
	            this.cellScreenYOffset = 1;
	        }
	        ++this.replyStep;
	        if (this.replyStep >= 8) {
	            this.hintCount = 0;
	            this.cellScreenYOffset = 0;
	            this.replyStep = 0;
	        }
	    }
	    if (ChessCanvas.playMode == 2) {
	        if (ChessCanvas.uiImages.load(70) != null) {
	            graphics.drawImage(ChessCanvas.uiImages.lastImage, (240 - ChessCanvas.uiImages.lastImage.getWidth()) / 2 - ((ChessCanvas.manualCount < 10) ? 6 : 12), 302, 20);
	            if (ChessCanvas.billingEnabled) {
	                drawImageNumber(65, ChessCanvas.manualCount, 136, 303, 20);
	            }
	            else {
	                final Image digits = ChessCanvas.uiImages.load(65);
	                // Without billing, the count is shown as two copies of the eleventh glyph in
	                // the digit strip (index 10) instead of real digits.
	                ChessCanvas.drawRegion(graphics, digits, 136, 303, digits.getWidth() / 11 * 10, 0, digits.getWidth() / 11, digits.getHeight(), 20);
	                ChessCanvas.drawRegion(graphics, digits, 126, 303, digits.getWidth() / 11 * 10, 0, digits.getWidth() / 11, digits.getHeight(), 20);
	            }
	        }
	        else {
	            graphics.setColor(16711680);
	            graphics.drawString("棋谱:" + (ChessCanvas.billingEnabled ? (ChessCanvas.manualCount + "") : "??"), 120, 320 - graphics.getFont().getHeight(), 17);
	        }
	    }
	}

	private void drawMoveAnimation(final Graphics graphics, final boolean withMarker, final int n) {
	    if (animStep > animDuration) {
	        // After the move ends, post-move effect frames 0 to 2 are drawn during the three ticks
	        // past animDuration.
	        if (animStep - animDuration > 0 && animStep - animDuration < 4 && active) {
	            ChessCanvas.effectImages.load(animStep - animDuration + 0 - 1);
	            graphics.drawImage(ChessCanvas.effectImages.lastImage, toX, toY, 24);
	        }
	        drawCell(activeCell, true, boardState[activeCell] < 16, fromX + (toX - fromX), fromY + (toY - fromY), 0);
	        if (withMarker) {
	            ChessCanvas.uiImages.load(85);
	            graphics.drawImage(ChessCanvas.uiImages.lastImage, fromX + (toX - fromX), fromY + (toY - fromY) - 20, 3);
	        }
	    }
	    else {
	        // The position is linear: start + (end - start) * step / duration. For example, from x
	        // 20 to x 100 over 10 steps, step 5 gives 60. animDuration must not be 0.
	        drawCell(activeCell, true, boardState[activeCell] < 16, fromX + (toX - fromX) * animStep / animDuration, fromY + (toY - fromY) * animStep / animDuration, 0);
	        if (withMarker) {
	            ChessCanvas.uiImages.load(85);
	            graphics.drawImage(ChessCanvas.uiImages.lastImage, fromX + (toX - fromX) * animStep / animDuration, fromY + (toY - fromY) * animStep / animDuration - 20, 3);
	        }
	    }
	    ++animStep;
	    // The drop sound plays once, two ticks after arrival; the state changes eight ticks after
	    // that.
	    if (animStep == animDuration + 2) {
	        ChessCanvas3.playEffect(ChessCanvas.dropSound, false);
	    }
	    if (animStep > animDuration + 8) {
	        // The board state is reset before the next state is entered, so that state starts from
	        // the settled board.
	        resetBoardState();
	        switch (n) {
	            case 0: {
	                setState(52, true);
	                break;
	            }
	            case 1: {
	                setState(73, true);
	                break;
	            }
	        }
	    }
	}

	private void drawSlideIn(final Graphics graphics, final int n) {
	    int startX = 0;
	    int startY = 0;
	    int nextState = 0;
	    switch (n) {
	        case 1: {
	            startX = 120;
	            startY = -10;
	            nextState = 72;
	            break;
	        }
	        case 0: {
	            startX = 120;
	            startY = 330;
	            nextState = 62;
	            break;
	        }
	    }
	    ChessCanvas.uiImages.load(85);
	    // Once the slide is complete, the marker stays at its target until the eight-tick hold has
	    // passed.
	    if (animStep > animDuration) {
	        graphics.drawImage(ChessCanvas.uiImages.lastImage, startX + (moveX - startX), startY + (moveY - startY) - 20, 3);
	    }
	    else {
	        graphics.drawImage(ChessCanvas.uiImages.lastImage, startX + (moveX - startX) * animStep / animDuration, startY + (moveY - startY) * animStep / animDuration - 20, 3);
	    }
	    ++animStep;
	    if (animStep > animDuration + 8) {
	        setState(nextState, true);
	    }
	}

	private void drawBoardPieces(final Graphics graphics) {
	    if (this.captureCount > 0) {
	        drawCellAt(this.captureCount, true, this.boardState[this.captureCount] < 16, 0);
	        final int advanceCursor = this.advanceCursor();
	        if (this.captureCount != advanceCursor) {
	            drawHintIcon(this.cellScreenPos(this.captureCount) & 0xFFFF, this.cellScreenPos(this.captureCount) >> 16, 2, 0);
	        }
	        if (this.visible) {
	            // mark every square the selected piece may move to
	        	for (int i = 0; i < 256; i++) {
	                // Only squares that have a square flag of 1 and where the move from the
	                // selected square is legal are marked. Occupied targets get the capture icon;
	                // empty ones get the animated dot.
	                if (Board.squareFlags[i] == 1 && this.board.isLegal(Board.encodeMove(this.captureCount, i))) {
	                    if (this.board.squares[i] > 0) {
	                        drawHintIcon(this.cellScreenPos(i) & 0xFFFF, this.cellScreenPos(i) >> 16, 3, 0);
	                    }
	                    else {
	                        graphics.drawImage(ChessCanvas.uiImages.load(0 + this.markerFrame), this.cellScreenPos(i) & 0xFFFF, this.cellScreenPos(i) >> 16, 3);
	                    }
	                }
	            }
	            ++this.markerTicks;
	            // The marker frame advances every third tick and wraps after 2, giving a
	            // three-frame loop.
	            if (this.markerTicks % 3 == 1) {
	                ++this.markerFrame;
	            }
	            if (this.markerTicks == 100) {
	                this.markerTicks = 0;
	            }
	            if (this.markerFrame > 2) {
	                this.markerFrame = 0;
	            }
	        }
	    }
	    if (this.cursorDirection >= 0) {
	        switch (this.cursorDirection) {
	            case 0: {
	                // The cursor slides 8 pixels per tick for four ticks (32 pixels). Then
	                // advanceCursor snaps it to the exact square position.
	                this.cursorPixelX += 8;
	                break;
	            }
	            case 1: {
	                this.cursorPixelY += 8;
	                break;
	            }
	            case 2: {
	                this.cursorPixelX -= 8;
	                break;
	            }
	            case 3: {
	                this.cursorPixelY -= 8;
	                break;
	            }
	        }
	        ++this.idleTicks;
	        if (this.idleTicks > 3) {
	            this.advanceCursor();
	            this.cursorDirection = -1;
	            this.idleTicks = 0;
	        }
	    }
	    else {
	        final int advanceCursor2 = this.advanceCursor();
	        final byte piece;
	        if ((piece = this.boardState[advanceCursor2]) > 0) {
	            this.drawCellAt(advanceCursor2, true, piece < 16, 0);
	        }
	    }
	    final int advanceCursor3 = this.advanceCursor();
	    final byte piece2 = this.boardState[advanceCursor3];
	    // The cursor blinks (mode 2) only over a piece whose side bit matches the side to move.
	    this.drawHintIcon(this.cursorPixelX - 1, this.cursorPixelY, (piece2 > 0) ? 0 : 1, ((piece2 & Board.sideFlag(this.board.sideToMove)) != 0x0) ? 2 : 1);
	}

	
	private void drawHintIcon(final int x, final int y, final int type, final int blinkMode) {
		this.currentImage = ChessCanvas.uiImages.load(19 + ((type == 0) ? 0 : ((type == 1 || type == 2) ? 1 : 2)));
		final int frameWidth = this.currentImage.getWidth() / 2;
		switch (blinkMode) {
			case 0: {
				this.menuCount2 = 0;
				break;
			}
			case 1: {
				this.menuCount2 = 1;
				break;
			}
			case 2: {
				this.advanceCursor();
				++this.menuCount;
				// With blinking, the frame alternates every 6 ticks: frames 0-5 use frame 1 and
				// frames 6-11 use frame 0.
				this.menuCount2 = ((this.menuCount % 12 < 6) ? 1 : 0);
				break;
			}
		}
		switch (type) {
			case 0: {
				ChessCanvas.drawRegion(ChessCanvas3.screenGraphics, ChessCanvas.uiImages.lastImage, x, y, this.menuCount2 * frameWidth, 0, frameWidth, this.currentImage.getHeight(), 3);
				break;
			}
			case 1: {
				ChessCanvas.drawRegion(ChessCanvas3.screenGraphics, ChessCanvas.uiImages.lastImage, x, y, 0, 0, frameWidth, this.currentImage.getHeight(), 3);
				break;
			}
			case 2: {
				ChessCanvas.drawRegion(ChessCanvas3.screenGraphics, ChessCanvas.uiImages.lastImage, x, y, frameWidth, 0, frameWidth, this.currentImage.getHeight(), 3);
				break;
			}
			case 3: {
				// pulse the alpha between 20 and 80
				ChessCanvas3.screenGraphics.drawImage(Draw.withAlpha(this.currentImage, this.sparkAlpha), x, y, 3);
				this.sparkAlpha += this.sparkStep;
				// The step flips once the alpha is past 80 or below 20, so the value swings
				// between 0 and 100 in steps of 20.
				if (this.sparkAlpha > 80) {
					this.sparkStep = -20;
				}
				else if (this.sparkAlpha < 20) {
					this.sparkStep = 20;
				}
				break;
			}
		}
	}

	
	private int advanceCursor() {
		int n = Board.squareAt(this.cursorCol + 3, this.cursorRow + 3);
		if (this.dataDirty) {
			n = Board.flipSquare(n);
		}
		final int cellScreenPos = this.cellScreenPos(n);
		this.cursorPixelX = (cellScreenPos & 0xFFFF);
		this.cursorPixelY = cellScreenPos >> 16;
		++this.dragEnd;
		// dragEnd counts 0 to 3 and advances on every call, including calls made only for drawing.
		this.dragEnd %= 4;
		return n;
	}

	private static void drawScore(final int x, final int y, final int value) {
		ChessCanvas3.screenGraphics.drawString("" + value, 126, y, 20);
	}

	private void drawNumber(int value, final boolean upperRow) {
	    // The value is clamped to 0..999 because only three digit cells are drawn. For example,
	    // 1234 is shown as 999.
	    if (value > 999) {
	        value = 999;
	    }
	    if (value < 0) {
	        value = 0;
	    }
	    ChessCanvas.uiImages.load(67);
	    final int digitWidth = ChessCanvas.uiImages.lastImage.getWidth() / 10;
	    final int digitHeight = ChessCanvas.uiImages.lastImage.getHeight() / 2;
	    // Digit glyphs sit in 10 columns. The top half of the strip is used for one side and the
	    // bottom half for the other.
	    ChessCanvas.drawRegion(ChessCanvas3.screenGraphics, ChessCanvas.uiImages.lastImage, 120 - digitWidth, 20, value / 100 * digitWidth, upperRow ? 0 : digitHeight, digitWidth, digitHeight, 17);
	    ChessCanvas.drawRegion(ChessCanvas3.screenGraphics, ChessCanvas.uiImages.lastImage, 120, 20, value % 100 / 10 * digitWidth, upperRow ? 0 : digitHeight, digitWidth, digitHeight, 17);
	    ChessCanvas.drawRegion(ChessCanvas3.screenGraphics, ChessCanvas.uiImages.lastImage, 120 + digitWidth, 20, value % 10 * digitWidth, upperRow ? 0 : digitHeight, digitWidth, digitHeight, 17);
	}

	private void drawPieces(final Graphics graphics, final int n) {
	    // The last-move line is drawn only in states 2 and 49 to 76, excluding 72 and 74. On every
	    // tenth tick it is skipped, so it blinks.
	    if (this.hintFrom != -1 && this.hintTo != -1 && (((this.state >= 49 && this.state <= 76) || this.state == 2) && this.state != 72 && this.state != 74)) {
	        final int packCoords = this.packCoords(this.hintFrom & 0xFFFF, this.hintFrom >> 16);
	        final int packCoords2 = this.packCoords(this.hintTo & 0xFFFF, this.hintTo >> 16);
	        graphics.setColor(16711680);
	        final int toY = packCoords2 >> 16;
	        final int toX = packCoords2 & 0xFFFF;
	        final int fromY = packCoords >> 16;
	        final int fromX = packCoords & 0xFFFF;
	        ++this.phase2Timer;
	        if (this.phase2Timer > 100) {
	            this.phase2Timer = 0;
	        }
	        if (this.phase2Timer % 10 != 0) {
	            this.currentImage = ChessCanvas.uiImages.load(0 + this.columnCount);
	            ChessCanvas3.screenGraphics.drawImage(this.currentImage, fromX, fromY, 3);
	            ++this.rowCount;
	            if (this.rowCount % 3 == 1) {
	                ++this.columnCount;
	            }
	            if (this.rowCount == 100) {
	                this.rowCount = 0;
	            }
	            if (this.columnCount > 2) {
	                this.columnCount = 0;
	            }
	            ChessCanvas3.screenGraphics.setColor(3891308);
	            ChessCanvas3.screenGraphics.drawLine(fromX - 1, fromY - 1, toX - 1, toY - 1);
	            ChessCanvas3.screenGraphics.drawLine(fromX, fromY, toX, toY);
	            ChessCanvas3.screenGraphics.drawLine(fromX + 1, fromY + 1, toX + 1, toY + 1);
	        }
	    }
	    for (int cell = 0; cell < 256; ++cell) {
	        byte piece;
	        // Source 0 draws the live board and any other value draws the replay copy. The moving
	        // piece is left out unless allowHighlight is set, so it is not drawn twice.
	        if (Board.isOnBoard(cell) && (piece = ((n == 0) ? boardState[cell] : boardCopy[cell])) > 0 && (this.allowHighlight || cell != this.activeCell)) {
	            this.drawCellAt(cell, false, piece < 16, n);
	        }
	    }
	}

	
	private void drawCell(final int n, final boolean b, final boolean b2, final int x, final int y, final int source) {
		int imageOffset = 0;
		switch (mode) {
			case 0: {
				imageOffset = 0 + (b ? 2 : 0);
				break;
			}
			case 1:
			case 2: {
				imageOffset = 1 + (b ? 2 : 0);
				break;
			}
		}
		this.currentImage = ChessCanvas.boardImages.load(imageOffset + 7);
		// The piece type is the code modulo 8, which picks one of seven frame columns. Whether the
		// code is below 16 picks the top or bottom row.
		final int pieceType = ((source == 0) ? boardState[n] : boardCopy[n]) % 8;
		final int frameWidth = this.currentImage.getWidth() / 7;
		final int frameHeight = this.currentImage.getHeight() / 2;
		ChessCanvas.drawRegion(ChessCanvas3.screenGraphics, this.currentImage, x, y + boardTop, pieceType * frameWidth, (b2 ? 0 : frameHeight), frameWidth, frameHeight, 3);
	}

	
	private void drawCellAt(final int cell, final boolean boolean1, final boolean boolean2, final int n) {
	    final int cellScreenPos = this.cellScreenPos(cell);
	    // The y passed here already includes boardTop, and drawCell adds boardTop again.
	    this.drawCell(cell, boolean1, boolean2, cellScreenPos & 0xFFFF, (cellScreenPos >> 16) + boardTop, n);
	}

	
	// row in the low half, column in the high half
	private int cellPackedPos(final int n) {
	    // When both flags are set, the two flips cancel and the square is used unflipped.
	    int d = dataDirty ? Board.flipSquare(n) : n;
	    if (flipped) {
	        d = (dataDirty ? n : Board.flipSquare(n));
	    }
	    final int col = Board.columnOf(d) - 3;
	    final int row = Board.rowOf(d) - 3;
	    return row + (col << 16);
	}

    // x in the low half, y in the high half
    private int cellScreenPos(final int n) {
        int d = dataDirty ? Board.flipSquare(n) : n;
        if (flipped) {
            d = (dataDirty ? n : Board.flipSquare(n));
        }
        final int col = Board.columnOf(d) - 3;
        final int row = Board.rowOf(d) - 3;
        final int x = boardLeft + col * boardWidth + 11 + 4;
        final int y = 2 + row * boardWidth + 2 + 10 + 42;
        // Negative offsets would borrow from the high half, so callers read y with >> 16 and x
        // with & 0xFFFF. In state 76 the board is drawn 20 pixels higher.
        return x + hintCount + ((y + cellScreenYOffset + ((state == 76) ? -20 : 0)) << 16);
    }
}
