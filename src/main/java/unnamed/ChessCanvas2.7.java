package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ChessCanvas2 implements Screen {

	public int state;
	public int selected = -1;
	private static final int[] levelOrder;
	private static final int[] rankOrderInverse;
	private boolean paused = false;
	private static int frameCounter = 0;
	public ChessCanvas engine;
	public boolean visible = true;
	public boolean active = true;
	PaletteImage menu2 = new PaletteImage(this);
	public boolean dirty;
	public boolean changed;
	private int boardTop3;
	private int flashStep;
	private int menuCursor;
	private int animStep;
	private int busyFlag;
	private int dialogType;
	private int blinkTimer;
	private int index;
	private int[] animX;
	private int[] animFrame2;
	private Image currentImage;
	private boolean isWaiting;
	private String[] menuLabels;
	private TextLines menu;
	public TextScroller hud;
	public boolean dirty2;
	private int scrollX;
	private int pageMarginX;
	private int extraChapters;
	private static int scrollTick = 0;
	private int lastScore;
	private int bestScore;
	private static int solvedCount = 0;
	private int animTick;
	private int animPeriod;
	private boolean scrolling;
	private int mapX;
	private int mapY;
	private int fillWidth;
	private int fillHeight;
	private int activeSlot;
	private int activeIndex;
	private int currentPage;
	private int offsetY2;
	private int chapterCursor;
	private boolean[] chapterUnlocked;
	private boolean[] cellSolved;
	private boolean[] bookFlags;
	private boolean[] achievedFlags;
	public static int emptyMask = 65535;
	public static int maskHigh = 65535;
	private int[] cellHits;
	public int mode;
	public int dialogLines;
	// each entry packs x in the low 16 bits and y in the high bits
	private static int[] cellPositions;
	private static final String[] cityNames;
	public static int[] valueTable;

	private void drawMap(Graphics graphics) {
		currentImage = ChessCanvas.mpImages.getImage(42);
		graphics.drawImage(this.currentImage, this.mapX, this.mapY, 20);
		Graphics g = graphics;
		ChessCanvas2 self = this;
		if (currentPage != 0 && (ChessCanvas.currentState == 12 || ChessCanvas.currentState == 10 || ChessCanvas.currentState == 13)) {
			// The marker cycles through three frames, each held for animPeriod ticks. Between 3
			// and 4 periods nothing is drawn, which gives a blink gap, and past 4 periods the
			// cycle restarts.
			if (self.animTick < self.animPeriod) {
				self.currentImage = ChessCanvas.mpImages.getImage(45);
			} else if (self.animTick < 2 * self.animPeriod) {
				self.currentImage = ChessCanvas.mpImages.getImage(46);
			} else if (self.animTick < 3 * self.animPeriod) {
				self.currentImage = ChessCanvas.mpImages.getImage(47);
			}
			if (self.animTick < 3 * self.animPeriod) {
				// Each cell position packs x in the low 16 bits and y in the high bits, so the &
				// 0xFFFF and >> 16 pair splits it; levelOrder maps a page number to its slot in
				// cellPositions.
				g.drawImage(self.currentImage, self.mapX + (ChessCanvas2.cellPositions[ChessCanvas2.levelOrder[self.currentPage]] & 0xFFFF), self.mapY + (ChessCanvas2.cellPositions[ChessCanvas2.levelOrder[self.currentPage]] >> 16), 3);
			} else if (self.animTick > 4 * self.animPeriod) {
				self.animTick = 0;
			}
		}

		if (ChessCanvas.currentState == 12 || ChessCanvas.currentState == 13) {
			self.currentImage = ChessCanvas.mpImages.getImage(43);
			for (int chapter = 1; chapter < 10; chapter++) {
				// achievedFlags is indexed from zero while chapters on the map start at 1, hence
				// chapter - 1.
				if (!self.achievedFlags[chapter - 1]) {
					g.drawImage(ChessCanvas.mpImages.getImage(41), self.mapX + (ChessCanvas2.cellPositions[ChessCanvas2.levelOrder[chapter]] & 0xFFFF), self.mapY + (ChessCanvas2.cellPositions[ChessCanvas2.levelOrder[chapter]] >> 16), 3);
				} else if (chapter == self.currentPage) {
					// The sprite sheet is two columns by nine rows. Row levelOrder[chapter] holds
					// that city, the right half is the highlighted look for the current page and
					// the left half is the normal look.
					ChessCanvas.drawRegion(g, self.currentImage, self.mapX + (ChessCanvas2.cellPositions[ChessCanvas2.levelOrder[chapter]] & 0xFFFF), self.mapY + (ChessCanvas2.cellPositions[ChessCanvas2.levelOrder[chapter]] >> 16) - 18, self.currentImage.getWidth() >> 1, ChessCanvas2.levelOrder[chapter] * self.currentImage.getHeight() / 9, self.currentImage.getWidth() >> 1, self.currentImage.getHeight() / 9, 3);
				} else if (ChessCanvas.currentState != 13) {
					ChessCanvas.drawRegion(g, self.currentImage, self.mapX + (ChessCanvas2.cellPositions[ChessCanvas2.levelOrder[chapter]] & 0xFFFF), self.mapY + (ChessCanvas2.cellPositions[ChessCanvas2.levelOrder[chapter]] >> 16) - 18, 0, ChessCanvas2.levelOrder[chapter] * self.currentImage.getHeight() / 9, self.currentImage.getWidth() >> 1, self.currentImage.getHeight() / 9, 3);
				}
			}

		} else if (ChessCanvas.currentState == 10) {
			self.currentImage = ChessCanvas.smlImages.getImage(92 + self.activeIndex);
			g.drawImage(self.currentImage, self.mapX + (ChessCanvas2.cellPositions[ChessCanvas2.levelOrder[self.currentPage]] & 0xFFFF), self.mapY + (ChessCanvas2.cellPositions[ChessCanvas2.levelOrder[self.currentPage]] >> 16), 3);
		}

		// Once the city just completed (emptyMask) or just opened (maskHigh) is the one on screen,
		// the map switches to state 13 so the story part for it can play. Both masks hold 65535
		// while unset.
		if (ChessCanvas.currentState == 12 && (ChessCanvas2.emptyMask == self.currentPage - 1 || ChessCanvas2.maskHigh == self.currentPage - 1)) {
			ChessCanvas.changeState(13);
			self.engine.applyPendingState();

		}

		// key codes 20480.. select a city directly
		if (ChessCanvas3.previousHeight >= 20480 && ChessCanvas3.previousHeight <= 20480 + ChessCanvas2.cityNames.length - 1) {
			self.currentPage = ChessCanvas3.previousHeight - 20480;
			self.selectPage(self.currentPage);
			ChessCanvas.playSound("move");

		}

		self.animTick++;
		// Wrapping back to 50 rather than 0 keeps animTick from growing without bound while
		// staying clear of the restart check on the blink cycle.
		if (self.animTick > 100) {
			self.animTick = 50;
		}
		// scroll the map toward its target position
		ChessCanvas2 self2 = this;

		currentImage = ChessCanvas.mpImages.getImage(42);
		if (self2.currentImage != null) {
			if (self2.mapX == self2.fillWidth && self2.mapY == self2.fillHeight) {
				// The slot is marked as hit only on the first frame the scroll reaches its target,
				// because scrolling is cleared here.
				if (self2.scrolling) {
					self2.scrolling = false;
					self2.cellHits[self2.activeSlot] = 1;
				}
			} else {
				if (self2.mapX != self2.fillWidth) {
					self2.scrolling = true;
					// The map moves at most 15 pixels a frame toward fillWidth/fillHeight and
					// snaps once within 15. It is then clamped so a 240x320 screen never shows
					// past the image edge, with 0 as the top-left limit.
					if (Math.abs(self2.fillWidth - self2.mapX) > 15) {
						self2.mapX += self2.fillWidth > self2.mapX ? 15 : -15;
					} else {
						self2.mapX += self2.fillWidth - self2.mapX;
					}
					if (Math.abs(self2.mapX) > self2.currentImage.getWidth() - 240) {
						self2.mapX = -(self2.currentImage.getWidth() - 240);
					}
					if (self2.mapX > 0) {
						self2.mapX = 0;
					}
				}
				if (self2.mapY != self2.fillHeight) {
					self2.scrolling = true;
					if (Math.abs(self2.fillHeight - self2.mapY) > 15) {
						self2.mapY += self2.fillHeight > self2.mapY ? 15 : -15;
					} else {
						self2.mapY += self2.fillHeight - self2.mapY;
					}
					if (Math.abs(self2.mapY) > self2.currentImage.getHeight() - 320) {
						self2.mapY = -(self2.currentImage.getHeight() - 320);
					}
					if (self2.mapY > 0) {
						self2.mapY = 0;
					}
				}
			}
		}
	}

	public final void initPuzzle() {
        try {
            if (this.hud == null) {
                this.hud = new TextScroller(ChessCanvas.rsrImages.getData(11), this.engine);
                ChessCanvas.rsrImages.release();
            }
            if (this.hud != null) {
                // The masks choose the story part. A newly completed chapter c starts part 2c+2, a
                // newly opened chapter c shows part 2c+1, and with neither set part 0 is shown.
                // For example, emptyMask 3 starts part 8.
                if (ChessCanvas2.emptyMask != 65535) {
                    this.hud.startPart((ChessCanvas2.emptyMask << 1) + 1 + 1, true);
                } else if (ChessCanvas2.maskHigh != 65535) {
                    this.hud.showPart((ChessCanvas2.maskHigh << 1) + 1);
                } else {
                    this.hud.showPart(0);
                }
            } else {
                setPendingState(12, false);
            }
        } catch (Exception ex) {
        }
    }
	public final void suspendPuzzle() {
		if (this.hud != null) {
			this.hud.reset();
		}
	}
	public final void releasePuzzle() {
		if (this.hud != null) {
			this.hud.release();
			this.hud = null;
			System.gc();
		}
	}

	/**
	 * kind 0 is a chapter cell. Each chapter owns a 110-entry block of cellSolved/bookFlags
	 * starting at group * 110, and the first 16 cells are the ones that unlock the next city. Any
	 * other kind uses the block from 1100.
	 */
	private void checkCell(int kind, int group, int cell) {
		if (kind == 0) {
			int allSolved = 1;
			// The unlock path runs only while the next chapter (group + 1) has not been achieved
			// yet, so replaying a chapter that is already done cannot trigger it twice.
			if (cell < 16 && !this.achievedFlags[group + 1]) {
				cellSolved[group * 110 + cell] = true;

				for (int j = group * 110; j < group * 110 + 16; j++) {
					if (!this.cellSolved[j]) {
						allSolved = 0;
						break;
					}
				}
				if (allSolved != 0) {

					// Finishing all 16 key cells opens all 80 puzzles of that chapter.
					for (int j = 0; j < 80; j++) {
						bookFlags[group * 110 + j] = true;
					}
					int chapter = group;
					ChessCanvas2 self = this;
					if (self.menu == null) {
						self.menu = new TextLines();
						self.menu.setLineHeight(8);
					}
					ChessCanvas2.emptyMask = chapter;
					self.chapterUnlocked[chapter] = true;
					// Every third chapter also unlocks a bonus book at index 10 + chapter/3.
					// Chapter 0 unlocks index 10 and chapter 3 unlocks index 11.
					if (chapter % 3 == 0) {
						self.chapterUnlocked[10 + chapter / 3] = true;
					}
					String[] numerals = { "零", "壹", "贰", "叁", "肆", "伍", "陆", "柒", "捌", "玖" };
					// Chapters below 8 announce the next city, indexed through rankOrderInverse at
					// chapter + 2. Chapter 8 is the last and shows the completion message instead.
					if (chapter < 8) {
						String nextCityLabel = new StringBuffer().append("【").append(ChessCanvas2.cityNames[ChessCanvas2.rankOrderInverse[chapter + 2]]).append("】").toString();
						String currentCityLabel = new StringBuffer().append("【").append(ChessCanvas2.cityNames[ChessCanvas2.rankOrderInverse[chapter + 1]]).append("】").toString();
						String rewardLine = new StringBuffer().append("得到【上古残篇").append(numerals[chapter + 1]).append("之卷】").toString();
						String remainLine = new StringBuffer().append(currentCityLabel).append("剩余").append(64).append("个残局解锁").toString();
						String openLine = new StringBuffer().append("新场景").append(nextCityLabel).append("开启!").toString();
						self.menuLabels = new String[] { rewardLine, remainLine, openLine };
						self.isWaiting = true;
						ChessCanvas3.playSoundLoop(ChessCanvas.unlockSound, false);
					} else {
						self.menuLabels = new String[] { "恭喜您打通全关", "本模式共720个残局", "您可以随时挑战剩余的残局。" };
						self.isWaiting = true;
						ChessCanvas3.playSoundLoop(ChessCanvas.unlockSound, false);
					}
					ChessCanvas.changeState(13);
					self.engine.applyPendingState();
					// open the next city
					if (chapter < 8) {
						chapter++;
						ChessCanvas2.maskHigh = chapter;
						self.openChapter(chapter, false);
					}

					// selectCell ignores offsets of 80 and above, so passing 16 here opens cell 16
					// of the finished chapter.
					selectCell(group, 16);
					self.saveExtras();
					ChessCanvas3.saveGame();

				} else if (cell < 15) {
					selectCell(group, cell + 1);
				}
			} else if (cell >= 16) {
				cellSolved[group * 110 + cell] = true;
				// Later cells open their successor, but selectCell stops at offset 80.
				if (cell < 108) {
					selectCell(group, cell + 1);
				}
			} else if (cell < 108) {
				cellSolved[group * 110 + cell] = true;
			}
			saveExtras();

			ChessCanvas3.saveGame();
		} else {
			cellSolved[cell + 1100] = true;
			saveExtras();
			ChessCanvas3.saveGame();
		}
	}

	/**
	 * When advance is true the page and slot move to the chapter after the one being opened, and
	 * the cursors are reset first. chapterCursor always points at the book for chapter + 1,
	 * because cursor 0 is the first entry in the book list.
	 */
	public final void openChapter(int chapter, boolean advance) {
			achievedFlags[chapter] = true;
			bookFlags[chapter * 110] = true;
			currentPage = advance ? chapter + 1 : chapter;
			if (advance) {
				offsetY2 = 0;
				ChessCanvas2.scrollTick = 0;
				lastScore = 0;
			}
			chapterCursor = chapter + 1;
			offsetY2 = 0;
			ChessCanvas2.scrollTick = 0;
			setSlot(advance ? chapter + 1 : chapter);
			saveExtras();
			ChessCanvas3.saveGame();

	}

	private void selectCell(int group, int offset) {
		if (offset >= 80) {
			return;
		}
		bookFlags[group * 110 + offset] = true;
		this.offsetY2 = offset;
		// lastScore is the row of eight puzzles shown on the page. Offset 19 puts the view on row
		// 2.
		this.lastScore = this.offsetY2 / 8;
		saveExtras();
		ChessCanvas3.saveGame();
	}

	/**
	 * The sheet holds 11 equal glyphs: digits 0-9, then a lock mark used for cells that are still
	 * closed. Digits are drawn from least significant to most, each one step left. For a
	 * multi-digit number x is first shifted right by a third of a glyph so the group stays
	 * centred.
	 */
	private void drawNumber(int imageId, int number, int x, int posY, int anchor) {
		ChessCanvas.smlImages.getImage(65);
		if (number == 0) {
			ChessCanvas.drawRegion(ChessCanvas3.graphics, ChessCanvas.smlImages.current, x, posY, 0, 0, ChessCanvas.smlImages.current.getWidth() / 11, ChessCanvas.smlImages.current.getHeight(), anchor);
			return;
		}
		for (; number > 0; number /= 10) {
			if (number > 9) {
				x += ChessCanvas.smlImages.current.getWidth() / 11 / 3;
			}
			ChessCanvas.drawRegion(ChessCanvas3.graphics, ChessCanvas.smlImages.current, x, posY, number % 10 * ChessCanvas.smlImages.current.getWidth() / 11, 0, ChessCanvas.smlImages.current.getWidth() / 11, ChessCanvas.smlImages.current.getHeight(), anchor);
			x -= ChessCanvas.smlImages.current.getWidth() * 2 / 11 / 3;
		}
	}

	public final void paintScreen(Graphics graphics) {
		drawMap(graphics);
		String hint = "按右软键可跳过剧情。 ";
		int textWidth = graphics.getFont().stringWidth(hint);
		int posX = (240 - textWidth) >> 1;
		int y = 0;
		drawScrollingText(graphics, hint, posX, y, 240, 26, 1);

		if (hud.leftHead != -1) {
			drawButton(0, 254, hud.leftHead, true);
		}
		if (hud.rightHead != -1) {
			drawButton(240, 254, hud.rightHead, false);
		}
		hud.update();
		// 268435455 means no key was pressed. Any key press closes an open toast and uses up that
		// frame's input.
		if (ChessCanvas3.previousHeight != 268435455 && engine.toastShown) {
			engine.hideToast();
			return;
		}
		if (dirty2 && !ChessCanvas.fullVersion && hud.part == 0) {
			dirty2 = false;
			engine.showToast("欢迎来到“残局模式”，在这个模式中，除了多达720个经典残局供您破解之外，还有一段扣人心弦的精彩剧情等待您体验。", -1);
			return;
		}
		hud.onNextKey(ChessCanvas3.pendingKey);
		hud.onKey(ChessCanvas3.previousHeight);
	}

	public final void paintChapters(Graphics graphics) {
		drawMap(graphics);
		if (this.currentPage == 0) {
			Graphics g = graphics;
			ChessCanvas2 self = this;
			engine.drawBackground();
			self.scrollX = 0;
			// scrollX is recomputed on every frame so the cursor cell, 21 pixels wide, stays
			// inside 0..219.
			while (0 + self.scrollX + self.chapterCursor * 21 < 0) {
				self.scrollX += 21;
			}
			while (0 + self.scrollX + self.chapterCursor * 21 > 219) {
				self.scrollX -= 21;
			}

			for (int col = 0; col < 10; col++) {
					self.currentImage = ChessCanvas.eeImages.getImage(7);
					g.drawImage(self.currentImage, (col * 240 / 10) + 12, 320, 33);
					if (col == 0) {
						self.currentImage = ChessCanvas.smlImages.getImage(17);
						ChessCanvas.drawRegion(g, self.currentImage, (col * 240 / 10) + 12, 287, 9 * self.currentImage.getWidth() / 10, 0, self.currentImage.getWidth() / 10, self.currentImage.getHeight(), 3);
					} else if (!self.chapterUnlocked[col - 1]) {
						self.currentImage = ChessCanvas.smlImages.getImage(34);
						ChessCanvas.drawRegion(g, self.currentImage, (col * 240 / 10) + 12, 287, (col - 1) * self.currentImage.getWidth() / 10, 0, self.currentImage.getWidth() / 10, self.currentImage.getHeight(), 3);
					} else {
						self.currentImage = ChessCanvas.smlImages.getImage(17);

						ChessCanvas.drawRegion(g, self.currentImage, (col * 240 / 10) + 12, 287, (col - 1) * self.currentImage.getWidth() / 10, 0, self.currentImage.getWidth() / 10, self.currentImage.getHeight(), 3);
					}
				}
			self.currentImage = ChessCanvas.smlImages.getImage(33);
			if (self.chapterCursor == 0) {
				ChessCanvas.drawRegion(g, self.currentImage, (self.chapterCursor * 240 / 10) + 12, 287, 9 * self.currentImage.getWidth() / 10, 0, self.currentImage.getWidth() / 10, self.currentImage.getHeight(), 3);
			} else {
				ChessCanvas.drawRegion(g, self.currentImage, (self.chapterCursor * 240 / 10) + 12, 287, (self.chapterCursor - 1) * self.currentImage.getWidth() / 10, 0, self.currentImage.getWidth() / 10, self.currentImage.getHeight(), 3);
			}
		} else if (this.currentPage > 0) {
			Graphics g = graphics;
			ChessCanvas2 self = this;
			engine.drawBackground();
			self.scrollX = 0;
			while (5 + self.scrollX + self.offsetY2 * 30 < 5) {
				self.scrollX += 30;
			}
			while (5 + self.scrollX + self.offsetY2 * 30 > 205) {
				self.scrollX -= 30;
			}

			// animated cursor above the selected puzzle
			g.drawImage(ChessCanvas.smlImages.getImage(0 + self.dialogType), self.pageMarginX + ((self.offsetY2 % 8 + 1) * 2 - 1) * (240 - 2 * self.pageMarginX) / 16, 272, 3);
			self.blinkTimer++;
			if (self.blinkTimer % 3 == 1) {
				self.dialogType++;
			}
			if (self.blinkTimer == 100) {
				self.blinkTimer = 0;
			}
			if (self.dialogType > 2) {
				self.dialogType = 0;
			}

			self.currentImage = ChessCanvas.smlImages.getImage(65);
			int base = self.lastScore << 3;
			for (int col = 0; col < 8; col++) {
				// Puzzles that are not open yet show the lock glyph, which is the 11th cell of
				// sheet 65, instead of their number.
				if (!self.bookFlags[(self.currentPage - 1) * 110 + base + col]) {
					ChessCanvas.drawRegion(g, self.currentImage, self.pageMarginX + ((col + 1) * 2 - 1) * (240 - 2 * self.pageMarginX) / 16, 287, self.currentImage.getWidth() / 11 * 10, 0, self.currentImage.getWidth() / 11, self.currentImage.getHeight(), 3);
				} else {

					drawNumber(65, col + base + 1, self.pageMarginX + ((col + 1) * 2 - 1) * (240 - 2 * self.pageMarginX) / 16, 287, 3);
				}
				if (self.cellSolved[(this.currentPage - 1) * 110 + col + base]) {
					 g.drawImage ( ChessCanvas.smlImages.getImage ( 69 ), self.pageMarginX + ( ( col + 1 ) * 2 - 1 ) * ( 240 - 2 * self.pageMarginX ) / 16, 287, 17 );
				}
			}
			self.engine.drawPageArrows( 120, 263, 295, 17, 17 );
		}

		drawScrollingText(graphics, "按4/6键选择关卡，按2/8键可翻页，按1/3键可切换解锁后的城池，按右软键返回主菜单。", 0, 0, 240, 26, 1);
		ChessCanvas.smlImages.getImage(90);
		graphics.drawImage(ChessCanvas.smlImages.current, 240 -  ChessCanvas.smlImages.current.getWidth() - 2, 260 - ( ChessCanvas.smlImages.current.getHeight() << 1), 20 );
		if (this.isWaiting && ChessCanvas.currentState != 13) {
			ChessCanvas.drawTitleLogo();
			// The popup lines are centred vertically in a 120-pixel band starting at y 100, with
			// room for two extra lines for the gap and the prompt.
			int point = 100 + ((120 - (this.menuLabels.length + 2) * 20) / 2) ;
			graphics.setColor(0xffff00);
			for (int line = 0; line < menuLabels.length ; line++) {
				graphics.drawString(menuLabels[line], 120, point, 17);
				point += 20;
			}
			point += 20;
			graphics.drawString("按0键继续", 120, point, 17);
			// Key 48 is '0', which closes the unlock popup.
			if (ChessCanvas3.pendingKey == 48) {
				this.isWaiting = false;
				this.menuLabels = null;
			}
			return;
		}
		if (ChessCanvas.currentState != 13)
		{
			String pointString = "当前积分:" + ChessCanvas2.frameCounter;
			ChessCanvas.drawOutlinedString(graphics, pointString, 12, 34, 20, 0xffffff, 0);
			if ( engine.overlay != null && paused ) {
				paused = false;
				int mark = 0;
				for (int c = 0; c < 9 + extraChapters; c++) {
					if (achievedFlags[c]) {
						for (int j = c * 110; j < c * 110 + 80; j++) {
							if (cellSolved[j]) {
								// Each solved puzzle in an achieved chapter c scores c + 1 points
								// times 10. The j < 16 test only holds in chapter 0, so every
								// other cell in every chapter scores 11 times.
								mark += (c + 1) * (j < 16 ? 10 : 11);
							}
						}
					}
				}
				frameCounter = mark;
				if (ChessCanvas.fullVersion) {
					ChessCanvas3.setSaveBits(frameCounter, 35588, 0);
					ChessCanvas3.saveGame();
				}
				System.out .println ( "上传QQ积分: " + mark );
				engine.overlay.setScore ( mark );

				engine.overlay.sendRequest ( 60001 );

				return;
			}

		}
		this.handleKeys();
	}

	private void handleKeys() {
		if (ChessCanvas3.previousHeight != 268435455 && engine.toastShown) {
			engine.hideToast();
			return;
		}
		if (ChessCanvas.purchasing)
			return;
		switch (ChessCanvas3.previousHeight) {
		case -7:
			offsetY2 = 0;
			ChessCanvas2.scrollTick = 0;
			lastScore = 0;
			ChessCanvas2.solvedCount = 0;
			ChessCanvas.playSound("press");
			ChessCanvas.changeState(2);
			return;
		case -6:
		case -5:
		case 53:
			// The key is consumed right away so the same press cannot fire again on the next
			// frame.
			ChessCanvas3.previousHeight = 268435455;
			if (!ChessCanvas.fullVersion) {
				ChessCanvas2.solvedCount = 0;
				for (int col = 0; col < 9 + extraChapters; col++) {
					if (this.achievedFlags[col]) {
						for (int j = col * 110; j < col * 110 + 80; j++) {
							if (this.cellSolved[j]) {
								ChessCanvas2.solvedCount++;
							}
						}
					}

				}
				System.out.println(ChessCanvas2.solvedCount + " akljdflk;ajsdlkfjflksjldk");
				// Without the full version, solving more than two puzzles sends select into the
				// purchase state 101 instead of opening a puzzle.
				if ( ! ChessCanvas.fullVersion && ChessCanvas2.solvedCount > 2) {
					ChessCanvas.purchasing = true;
					ChessCanvas.purchaseType = 1;
					setPendingState(101, true);
					return;
				}

			}
			if (currentPage == 0) {
				if (chapterCursor == 0) {
					ChessCanvas.changeState(14);
					return;
				}

				if ( ! this.chapterUnlocked[chapterCursor - 1] ) {
					engine.showToast("尚未获得这本棋书！", 20);
					ChessCanvas.playSound("press");
					return;
				} else {
					ChessCanvas.changeState(15);
					return;
				}
			}
	            enterSection ( 0 );
		    break;
		case -4:
		case 54:
			if (currentPage == 0) {
				// On the book list the cursor wraps around 10 entries. On a chapter page it wraps
				// around the 80 puzzles and the row follows.
				chapterCursor = ChessCanvas3.nextIndex(chapterCursor, 10, true);
			} else {
				offsetY2 = ChessCanvas3.nextIndex(offsetY2, 80, true);
				lastScore = offsetY2 / 8;
			}
			ChessCanvas.playSound("move");
			return;
		case -3:
		case 52:
			if (currentPage == 0) {
				chapterCursor = ChessCanvas3.prevIndex(chapterCursor, 10, true);
			} else {
				offsetY2 = ChessCanvas3.prevIndex(offsetY2, 80, true);
				lastScore = offsetY2 / 8;
			}
			ChessCanvas.playSound("move");
			return;
		case -2:
		case 56:
			lastScore = ChessCanvas3.nextIndex(lastScore, 10, true);
			offsetY2 = lastScore << 3;
			ChessCanvas2.scrollTick = 0;
			ChessCanvas.playSound("move");
			return;
		case -1:
		case 50:
			lastScore = ChessCanvas3.prevIndex(lastScore, 10, true);
			offsetY2 = lastScore << 3;
			ChessCanvas2.scrollTick = 0;
			ChessCanvas.playSound("move");
			return;
		case 49: {
			offsetY2 = 0;
			ChessCanvas2.scrollTick = 0;
			lastScore = 0;
			int first = 1;
			boolean found = true;
			// first becomes the lowest chapter index that is not achieved, or 9 if all are
			// achieved. It is the fallback page when stepping back lands on the book list.
			for (int idx = 0; idx < 9 + extraChapters; idx++) {
				if (!this.achievedFlags[idx]) {
					first = idx;
					found = false;
					break;
				}
			}
			if (found) {
				first = 9;
			}
			// Cycling skips pages whose chapter is not achieved. Page 0 is the book list and ends
			// the loop.
			do {
				this.currentPage = ChessCanvas3.prevIndex(this.currentPage, 9 + extraChapters, true);
			} while (this.currentPage > 0 && !this.achievedFlags[this.currentPage - 1]);
			if (this.currentPage == 0) {
				this.currentPage = first;
			}
			selectPage(currentPage);
			ChessCanvas.playSound("move");
		    return;
		}
		case 51:
			offsetY2 = 0;
			ChessCanvas2.scrollTick = 0;
			lastScore = 0;
			do {
				this.currentPage = ChessCanvas3.nextIndex(this.currentPage, 9 + extraChapters, true);
			} while (this.currentPage > 0 && !this.achievedFlags[this.currentPage - 1]);
			if (this.currentPage == 0) {
				this.currentPage = 1;
			}
			selectPage(currentPage);
			ChessCanvas.playSound("move");
			return;
		default:
			break;
		}
	}

	private void enterSection(int section) {
		bestScore = section;
		switch (bestScore) {
		case 0:
			if (this.currentPage == 0) {
				this.currentPage = 1;
			}
			// Only puzzles that have been opened in bookFlags can be started, and page 0 is
			// treated as page 1.
			if (!bookFlags[(currentPage - 1) * 110 + offsetY2]) {
				engine.showToast("该残局尚未开启!", 20);
				ChessCanvas.playSound("press");
				return;
			}
			break;
		case 2:
			// Section 2 needs the first bonus book, at chapterUnlocked index 10.
			if (!chapterUnlocked[10]) {
				engine.showToast("尚未获得该残局！", 20);
				ChessCanvas.playSound("press");
				return;
			}
			break;
		default:
			break;
		}
		engine.startGame(2);
	}

}
