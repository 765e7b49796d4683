/*
 * Full-screen game canvas that runs the game at half the physical resolution. It reports halved
 * sizes through getWidth and getHeight, lets GameEngine.render draw into a half-size image, and
 * doubles that image onto the screen in paint. Touch points are halved into the same space and
 * turned into key presses by testing them against rectangles in public static arrays, which other
 * code must fill before taps can land. sendKey and releaseKey forward those keys to
 * GameEngine.dispatchKey. run hands its thread to GameEngine.gameLoop, size changes rebuild the
 * buffers and resize the engine, and a landscape size blocks all touch handling.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {

	/**
	 * Side in pixels of each of the three on-screen numpad squares. Touch tests compare it with
	 * halved coordinates, while paint draws the squares with it in screen coordinates.
	 */
	private int cellSize = 30;

	public GameCanvas() {
		setFullScreenMode(true);
		// super is needed because this class's getWidth and getHeight return these halved fields.
		// That makes buf half the physical size, and bufWide full physical width by half height.
		canvasWidth = super.getWidth() >> 1;
		canvasHeight = super.getHeight() >> 1;
		
		buf = Image.createImage(getWidth(), getHeight());
		buf2 = buf.getGraphics();
		
		bufWide = Image.createImage(getWidth() << 1, getHeight());
		buf2Wide = bufWide.getGraphics();
	}

	/**
	 * Unless the engine is already suspended, hiding the canvas saves state and pauses. showNotify
	 * resumes under the same condition.
	 */
	public final void hideNotify() {
		if (!GameEngine.suspended) {
			GameEngine.saveState();
			GameEngine.setPaused(true);
		}
	}

	public final void showNotify() {
		if (!GameEngine.suspended) {
			GameEngine.resumeGame();
		}
	}

	protected final void pointerPressed(int x, int y) {
		if (landscapeLocked)
			return;

		// Halving maps physical touch points into the half-resolution space that the engine and
		// every bounds array use.
		x >>= 1;
		y >>= 1;

		int mx;
		int my;

		// Touch support for the puzzle grid (on-screen numpad)
		puzzle: {
			if (GameEngine.screen == 28) {
				my = y;
				mx = x;
				int offsetX = GameEngine.boardX();
				int offsetY = GameEngine.boardY();
				// Each arrow hit zone starts at arrowTop, two pixels below a small-font line plus
				// its padding, and reaches one and a half sprite heights down. The mode 1 arrow is
				// at the right edge and the mode 0 arrow at the left; both send 7, and only when
				// the engine is not busy.
				int arrowTop = 2 + (2 + GameEngine.smallFont.height());

				if (GameEngine.mode == 1 && !GameEngine.isBusy() && mx >= getWidth() - GameEngine.arrowSprite.width() && mx <= getWidth() && my >= arrowTop
						&& my <= arrowTop + GameEngine.arrowSprite.height() + (GameEngine.arrowSprite.height() >> 1)) {
					sendKey(KEY_NUM7);
				}

				if (GameEngine.mode == 0 && !GameEngine.isBusy() && mx >= 0 && mx <= GameEngine.arrowSprite.width() && my >= arrowTop
						&& my <= arrowTop + GameEngine.arrowSprite.height() + (GameEngine.arrowSprite.height() >> 1)) {
					sendKey(KEY_NUM7);
				}

				if (GameEngine.numpadVisible) {
					// The tests are strict, so points exactly on 0, cellSize or its multiples fall
					// in no square. A hit on a square skips the rest of the grid handling through
					// break puzzle.
					if (mx > 0 && mx < cellSize && my > 0 && my < cellSize) {
						sendKey(KEY_NUM3);
						break puzzle;
					}
					if (mx > cellSize && mx < cellSize << 1 && my > 0 && my < cellSize) {
						sendKey(KEY_POUND);
						break puzzle;
					}
					if (mx > cellSize << 1 && mx < cellSize * 3 && my > 0 && my < cellSize) {
						sendKey(KEY_NUM1);
						break puzzle;
					}
				}

				// A non-zero touchLayout replaces the menu and grid tests with one action
				// rectangle (left, top, right, bottom) that sends 5.
				if (GameEngine.touchLayout != 0) {
					if (mx > actionBounds[0] && mx < actionBounds[2] && my > actionBounds[1] && my < actionBounds[3]) {
						sendKey(KEY_NUM5);
					}
				} else {
					if (GameEngine.mode == 0 && mx <= menuRight && mx >= menuRight - GameEngine.backSprite.width() - GameEngine.backSprite.width() && my >= menuTop
							&& my <= menuTop + GameEngine.backSprite.height() + GameEngine.backSprite.height()) {
						sendKey(KEY_STAR);
					}

					if ((GameEngine.mode == 0 || GameEngine.mode == 7) && mx <= (GameEngine.viewWidth >> 1) + (GameEngine.confirmSprite.width() >> 1) + GameEngine.confirmSprite.width()
							&& mx >= (GameEngine.viewWidth >> 1) + (GameEngine.confirmSprite.width() >> 1) && my >= menuTop && my <= menuTop + GameEngine.confirmSprite.height()) {
						sendKey(KEY_NUM9);
						// armed records that 9 was pressed here, so pointerReleased sends the
						// matching release.
						armed = true;
					}

					for (int col = 0; col < 6; col++) {
						for (int row = 0; row < 5; row++) {
							// Cells are numbered row by row with six per row, so column 3 of row 2
							// is index 15. Each cell's rectangle is its engine origin plus the
							// board offset, inclusive on all edges.
							int cellIndex = row * 6 + col;
							int cellX = offsetX + GameEngine.cellX(cellIndex);
							int cellY = offsetY + GameEngine.cellY(cellIndex);
							if (mx >= cellX && mx <= cellX + GameEngine.cellWidth && my >= cellY && my <= cellY + GameEngine.cellHeight) {
								if (GameEngine.mode == 0) {
									// In mode 0 the cell's state picks the action: 0 reveals it
									// and moves the cursor, 1 uses a hint, and 2 and 3 flag it;
									// other states do nothing. In modes 7 and 8 a tap only moves
									// the cursor and then confirms with 5.
									switch (GameEngine.cells[cellIndex].state) {
									case 0:
										GameEngine.beginAction(0);
										GameEngine.revealCell(cellIndex);
										GameEngine.cursorIndex = cellIndex;
										GameEngine.refreshBoard();
										GameEngine.repaintBoard();
										break;
									case 1:
										GameEngine.beginAction(0);
										GameEngine.useHint();
										break;
									case 2:
									case 3:
										GameEngine.beginAction(0);
										GameEngine.flagCell(cellIndex);
										GameEngine.refreshBoard();
										GameEngine.repaintBoard();
										break;
									}
								} else if (GameEngine.mode == 7 || GameEngine.mode == 8) {
									GameEngine.cursorIndex = cellIndex;
									GameEngine.refreshBoard();
									sendKey(KEY_NUM5);
								}
							}
						}
					}

					if (GameEngine.mode != 7 && GameEngine.mode != 8) {
						GameEngine.repaintBoard();
					}
				}
			}
		}
		// Touch support for settings screen
		if (GameEngine.screen == 49) {
			my = y;
			mx = x;
			// Each option takes four consecutive entries of optionBounds as left, top, right,
			// bottom. The first tap on an option selects it, and a tap on the already selected
			// option sends 5.
			if (mx > optionBounds[0] && mx < optionBounds[2] && my > optionBounds[1] && my < optionBounds[3]) {
				selectedIndex = 0;

				if (selectedIndex == GameEngine.optionIndex) {
					sendKey(KEY_NUM5);
				} else {
					GameEngine.optionIndex = selectedIndex;
				}
			}

			if (mx > optionBounds[4] && mx < optionBounds[6] && my > optionBounds[5] && my < optionBounds[7]) {
				selectedIndex = 1;
				if (selectedIndex == GameEngine.optionIndex) {
					sendKey(KEY_NUM5);
				} else {
					GameEngine.optionIndex = selectedIndex;
				}
			}

			if (mx > optionBounds[8] && mx < optionBounds[10] && my > optionBounds[9] && my < optionBounds[11]) {
				selectedIndex = 2;
				if (selectedIndex == GameEngine.optionIndex) {
					sendKey(KEY_NUM5);
				} else {
					GameEngine.optionIndex = selectedIndex;
				}
			}

			if (mx > optionBounds[12] && mx < optionBounds[14] && my > optionBounds[13] && my < optionBounds[15]) {
				selectedIndex = 3;
				if (selectedIndex == GameEngine.optionIndex) {
					sendKey(KEY_NUM5);
				} else {
					GameEngine.optionIndex = selectedIndex;
				}
			}

			if (mx <= menuRight && mx >= menuRight - GameEngine.backSprite.width() && my >= menuTop && my <= menuTop + GameEngine.backSprite.height()) {
				sendKey(KEY_STAR);
			}
		}
		// List handling runs on any screen while listSize is positive. When not every item fits,
		// the page-up and page-down rectangles are tested first, and each fires only if there is
		// something to scroll to in its direction.
		if (GameEngine.listSize > 0) {
			my = y;
			mx = x;
			if (GameEngine.visibleCount < GameEngine.listSize) {
				if (mx > pageUpBounds[0] && mx < pageUpBounds[2] && my > pageUpBounds[1] && my < pageUpBounds[3] && GameEngine.listOffset > 0) {
					sendKey(KEY_NUM2);
				} else if (mx > pageDownBounds[0] && mx < pageDownBounds[2] && my > pageDownBounds[1] && my < pageDownBounds[3]
						&& GameEngine.listOffset + GameEngine.visibleCount < GameEngine.listSize) {
					sendKey(KEY_NUM8);
				} else {
					for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
						// rowBounds entries are x, y, width, height, tested inclusively. Rows wrap
						// around the list: with listOffset 4, row 3 and listSize 6, the item is (4
						// + 3) % 6 = 1.
						if (mx >= rowBounds[rowIndex][0] && mx <= rowBounds[rowIndex][0] + rowBounds[rowIndex][2] && my >= rowBounds[rowIndex][1]
								&& my <= rowBounds[rowIndex][1] + rowBounds[rowIndex][3]) {
							if (GameEngine.listSelected == (GameEngine.listOffset + rowIndex) % GameEngine.listSize) {
								sendKey(KEY_NUM5);
							} else {
								GameEngine.listSelected = (GameEngine.listOffset + rowIndex) % GameEngine.listSize;
							}
						}
					}
				}
			} else {
				for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
					if (mx >= rowBounds[rowIndex][0] && mx <= rowBounds[rowIndex][0] + rowBounds[rowIndex][2] && my >= rowBounds[rowIndex][1]
							&& my <= rowBounds[rowIndex][1] + rowBounds[rowIndex][3]) {
						if (GameEngine.listSelected == (GameEngine.listOffset + rowIndex) % GameEngine.listSize) {
							sendKey(KEY_NUM5);
						} else {
							GameEngine.listSelected = (GameEngine.listOffset + rowIndex) % GameEngine.listSize;
						}
					}
				}
			}
		}
		// Touch support for scrollable text screens
		if (GameEngine.screen == 27 || GameEngine.screen == 20 || GameEngine.screen == 21 || GameEngine.screen == 22
				|| GameEngine.screen == 23 || GameEngine.screen == 24 || GameEngine.screen == 25 || GameEngine.screen == 26
				|| GameEngine.screen == 42) {
			my = y;
			mx = x;
			if (x > scrollUpBounds[0] && mx < scrollUpBounds[2] && my > scrollUpBounds[1] && my < scrollUpBounds[3]) {
				sendKey(KEY_NUM2);
			}

			if (mx > scrollDownBounds[0] && mx < scrollDownBounds[2] && my > scrollDownBounds[1] && my < scrollDownBounds[3]) {
				sendKey(KEY_NUM8);
			}
		}
		// Touch support for the hint screen
		if (GameEngine.screen == 37) {
			my = y;
			mx = x;
			if (x > hintBounds[0] && mx < hintBounds[2] && my > hintBounds[1] && my < hintBounds[3]) {
				sendKey(KEY_NUM4);
			}

			if (mx > backBounds[0] && mx < backBounds[2] && my > backBounds[1] && my < backBounds[3]) {
				sendKey(KEY_NUM6);
			}
		}
		// On screens 5 through 9, any tap not on the top or left edge sends 5.
		if (GameEngine.screen >= 5 && GameEngine.screen <= 9 && x > 0 && y > 0) {
			sendKey(KEY_NUM5);
		}

		// A tap within 20 half-resolution pixels of a bottom corner sends a full press and release
		// of the engine's left or right key.
		if (y >= getHeight() - 20) {

			if (x < 20) {
				sendKey(GameEngine.leftKey);
				releaseKey(GameEngine.leftKey);
			} else if (x > getWidth() - 20) {
				sendKey(GameEngine.rightKey);
				releaseKey(GameEngine.rightKey);
			}
		}

	}

	protected final void pointerReleased(int x, int y) {
		if (landscapeLocked)
			return;

		// Only the release of 9 is handled, and only once per armed press, so a press that missed
		// the confirm button produces no release.
		if (GameEngine.screen == 28 && (GameEngine.mode == 0 || GameEngine.mode == 7)) {
			int my = y >> 1;
			int mx = x >> 1;
			if (mx > 0 && my > 0) {
				if (armed) {
					releaseKey(KEY_NUM9);
					armed = false;
				}

			}
		}
	}

	protected final void pointerDragged(int x, int y) {
		if (landscapeLocked)
			return;
	}

	/**
	 * Presses and releases are both dropped while landscapeLocked is set.
	 */
	private static void sendKey(int keyCode) {
		if (landscapeLocked)
			return;

		// keyRemap holds pairs of (original key, replacement key)
		if (keyRemap != null) {
			int i = 0;

			while (true) {
				if (i >= keyRemap.length) {
					break;
				}

				if (keyRemap[i] == keyCode) {
					keyCode = keyRemap[i + 1];
					break;
				}

				i += 2;
			}
		}

		// Codes -10, -11 and -12, checked after remapping, are never passed on as presses.
		if (keyCode != -10 && keyCode != -11 && keyCode != -12) {
			GameEngine.dispatchKey(keyCode, true);
		}
	}

	private static void releaseKey(int keyCode) {
		if (landscapeLocked)
			return;

		// Releases are passed with the code as given, without consulting keyRemap.
		GameEngine.dispatchKey(keyCode, false);
	}

	/**
	 * Engine state is saved first, then platformMode picks how the link opens. Mode 1 hands it to
	 * dispatchAction(1, ...). Mode 2 requests it, waits 100 ms and exits. Mode 3 calls
	 * dispatchAction(2, null), then requests it without exiting. Mode 4 exits only when
	 * platformRequest returns true, which means the MIDlet must close before the request is
	 * served. Any other mode requests and then exits. All exceptions are swallowed.
	 */
	public static void openUrl(MIDlet midlet, String url) {
		try {
			GameEngine.saveState();
			if (GameEngine.platformMode == 1) {
				GameEngine.dispatchAction(1, new Object[] { url });
			} else if (GameEngine.platformMode == 2) {
				midlet.platformRequest(url);
				GameEngine.waitMillis(100L);
				midlet.notifyDestroyed();
			} else {
				if (GameEngine.platformMode == 3) {
					GameEngine.dispatchAction(2, null);
					midlet.platformRequest(url);
					return;
				}

				if (GameEngine.platformMode == 4) {
					if (midlet.platformRequest(url)) {
						midlet.notifyDestroyed();
					}
				} else {
					midlet.platformRequest(url);
					midlet.notifyDestroyed();
				}
			}
		} catch (Exception e) {
		}

	}

	public final void run() {
		// run only delegates to GameEngine.gameLoop, so whichever thread runs this Runnable drives
		// the game.
		GameEngine.gameLoop();
	}

	/**
	 * Menu anchors, top and right edge, set by other code and used for the back and confirm hit
	 * zones.
	 */
	static public int menuTop = 0;
	static public int menuRight = 0;
	static public boolean armed = false;
	private int selectedIndex = 0;
	/**
	 * Each bounds array here holds left, top, right, bottom in half-resolution coordinates, tested
	 * with strict comparisons. While all zeros they match no point.
	 */
	static public int[] actionBounds = { 0, 0, 0, 0 };
	static public int[] hintBounds = { 0, 0, 0, 0 };
	static public int[] backBounds = { 0, 0, 0, 0 };
	static public int[] optionBounds = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	/**
	 * rowCount rows are read from rowBounds, so it must hold at least that many entries.
	 */
	static public int[][] rowBounds;
	static public int rowCount;
	static public int[] pageUpBounds = { 0, 0, 0, 0 };
	static public int[] pageDownBounds = { 0, 0, 0, 0 };
	static public int[] scrollUpBounds = { 0, 0, 0, 0 };
	static public int[] scrollDownBounds = { 0, 0, 0, 0 };
	/**
	 * Flat list of key pairs; null turns remapping off.
	 */
	static public int[] keyRemap = null;
	/**
	 * Set by sizeChanged whenever width exceeds height.
	 */
	static public boolean landscapeLocked = false;
	private static Image buf;
	private static Graphics buf2;
	private static Image bufWide;
	private static Graphics buf2Wide;
	private static int canvasWidth;
	private static int canvasHeight;

	public final void paint(Graphics g) {
		// The one-pixel left shift pairs with the strip offsets below. Strip j of bufWide draws
		// buf at j/2 + 1, and after the shift screen columns j and j + 1 both show source column
		// j/2; for j = 4, both show column 2.
		g.translate(-1, 0);

		// The black fill covers the full physical area plus five extra columns, including the
		// column exposed by the shift.
		g.setClip(0, 0, (getWidth() << 1) + 5, getHeight() << 1);
		g.setColor(0);
		g.fillRect(0, 0, (getWidth() << 1) + 5, getHeight() << 1);
		
		// The engine draws one frame into the half-size buffer.
		GameEngine.render(buf2);
		
		buf2Wide.drawImage(buf, getWidth() << 1, 0, Graphics.RIGHT | Graphics.TOP);
		buf2Wide.drawImage(buf, 0, 0, Graphics.LEFT | Graphics.TOP);
		// Horizontal doubling: each two-column clip of bufWide receives buf shifted so that a
		// single source column fills it.
		for (int j = 0, jj=1; j < getWidth() << 1; j+=2,jj++) {
			buf2Wide.setClip(j, 0, 2, getHeight() << 1);
			buf2Wide.drawImage(buf, jj, 0, 0);
		}
		g.drawImage(bufWide, 0, getHeight() << 1, Graphics.BOTTOM | Graphics.LEFT);
		g.drawImage(bufWide, 0, 0, Graphics.LEFT | Graphics.TOP);
		// Vertical doubling uses the same strip technique on rows, copying bufWide to the screen
		// two rows at a time.
		for (int j = 0, jj=1; j < getHeight() << 1; j+=2,jj++) {
			g.setClip(0, j, getWidth() << 1, 2);
			g.drawImage(bufWide, 0, jj, 0);
		}
		// The shift is undone and the clip reset, so the overlay below is drawn in unshifted
		// screen coordinates.
		g.translate(1, 0);
		g.setClip(0, 0, getWidth() << 1, getHeight() << 1);
		// Draw on-screen numpad overlay during gameplay
		if (GameEngine.screen == 28 && GameEngine.numpadVisible) {
			// The overlay outlines the three numpad squares in magenta and labels them; its
			// coordinates are not doubled.
			g.setColor(255, 0, 255);
			g.drawRect(0, 0, cellSize, cellSize);
			g.drawRect(cellSize, 0, cellSize, cellSize);
			g.drawRect(cellSize << 1, 0, cellSize, cellSize);

			g.drawString("3", cellSize >> 1, cellSize >> 2, 0);
			g.drawString("#", (cellSize << 1) - (cellSize >> 1), cellSize >> 2, 0);
			g.drawString("1", cellSize * 3 - (cellSize >> 1), cellSize >> 2, 0);
		}
	}

	/**
	 * Commands go straight to GameEngine.handleCommand; the Displayable is ignored.
	 */
	public final void commandAction(Command c, Displayable d) {
		GameEngine.handleCommand(c);
	}

	public final void sizeChanged(int w, int h) {
		// On screens 28 and 49 a right-key press and release is sent first. It goes through
		// sendKey, so it is dropped if an earlier change already set landscapeLocked.
		if (GameEngine.screen == 28 || GameEngine.screen == 49) {
			sendKey(GameEngine.rightKey);
			releaseKey(GameEngine.rightKey);
		}

		// A landscape size blocks all touch input and synthesized keys. Returning to portrait
		// lifts the block and, on screens 2 and 29, resizes the engine and re-enters the screen.
		if (w > h) {
			landscapeLocked = true;
		} else {
			landscapeLocked = false;
			if (GameEngine.screen == 2) {
				// Here getWidth and getHeight still return the previous halved size, because
				// canvasWidth and canvasHeight change only below.
				GameEngine.resize(this.getWidth(), getHeight());
				GameEngine.changeScreen(2);
			} else if (GameEngine.screen == 29) {
				GameEngine.resize(this.getWidth(), getHeight());
				GameEngine.changeScreen(29);
			}
		}

		canvasWidth = w >> 1;
		canvasHeight = h >> 1;

		// The new buffers use the updated halved size, and the engine is then resized to match.
		buf = Image.createImage(getWidth(), getHeight());
		buf2 = buf.getGraphics();
		
		bufWide = Image.createImage(getWidth() << 1, getHeight());
		buf2Wide = bufWide.getGraphics();
		
		GameEngine.resize(canvasWidth, canvasHeight);
	}

	/**
	 * Returns half the physical height. All code in this class that calls it, including buffer
	 * sizes and the bottom-edge touch test, works in this halved space.
	 */
	public final int getHeight() {
		return canvasHeight;
	}

	public final int getWidth() {

		return canvasWidth;
	}

}
