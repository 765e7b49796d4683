/*
 * Runs a six-by-five tile game held in static state: dispatchKey turns key presses into changes of
 * screen, mode, cursorIndex and the 30 cells, and render draws the current screen while recording
 * its touch rectangles in GameCanvas. startLevel deals a board, and revealCell, flagCell and
 * useHint change it. Before a flag or a hint, dispatchKey copies the board into undo with
 * beginAction. refreshBoard judges a win and saves progress through saveState. gameLoop runs until
 * destroyed, lowering the timers of timed cells by the measured time between frames and repainting
 * about every 50 ms. Instances wrap one decoded image that the drawing helpers copy from.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// An instance is an image (the font sheet, a sprite); the statics are the game: screens, board, life cycle
public final class GameEngine {

	/**
	 * dispatchKey turns this code into '5', and rightKey into '*', or into '6' on the hint screen
	 * 37.
	 */
	public static final int leftKey = -6;
	public static final int rightKey = -7;
	private static final String[] MENU = { "PLAY", "LEVELS", "SETTINGS", "HELP", "MORE", "EXIT" };
	/**
	 * Screen ids for menu rows 0 to 3: board, level list, settings and help; rows 4 and 5 are
	 * handled directly in dispatchKey.
	 */
	private static final int[] MENU_SCREENS = { 28, 29, 49, 20 };
	// closed, hint token, flagged, question mark, open
	private static final int[] CELL_COLORS = { 0x808080, 0x00c000, 0xc00000, 0x0000c0, 0x303030 };

	public static solitpuzdlx midlet;
	public static GameCanvas canvas;
	public static BitmapFont smallFont;
	public static GameEngine arrowSprite, backSprite, confirmSprite;
	public static boolean suspended, paused, destroyed, numpadVisible, vibrate, won;
	/**
	 * mode is 0 for the board, 1 for the info panel, 7 for flag mode and 8 for picking a hint
	 * cell; a nonzero touchLayout means the result banner is up; busy counts game-loop frames left
	 * after a move.
	 */
	public static int platformMode, screen, mode, touchLayout, cursorIndex, optionIndex, busy;
	public static int listSize, visibleCount, listOffset, listSelected, helpScroll, helpRows;
	public static int viewWidth, viewHeight, cellWidth, cellHeight;
	public static int level = 1, unlocked = 1, score, best;
	/**
	 * Thirty cells, six columns by five rows, in row-major order; undo holds the copy taken by the
	 * last beginAction, which '#' restores.
	 */
	public static LevelSettings[] cells, undo;
	private static Vector helpLines = new Vector();
	private static Random random = new Random();

	private Image image;

	public GameEngine(byte[] png) {
		image = Image.createImage(png, 0, png.length);
	}

	public int width() {
		return image.getWidth();
	}

	public int height() {
		return image.getHeight();
	}

	/**
	 * Copies the w by h region at (sx, sy) untransformed to (x, y), so a sheet can supply one
	 * glyph; draw passes the whole image.
	 */
	public void drawGlyph(Graphics g, int sx, int sy, int w, int h, int x, int y) {
		g.drawRegion(image, sx, sy, w, h, 0, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public static InputStream openResource(int id) {
		return GameEngine.class.getResourceAsStream("/" + id);
	}

	/**
	 * Reads resource "/id" one byte at a time until end of stream; any exception stops reading,
	 * and the bytes gathered so far, possibly none, are returned.
	 */
	public static byte[] loadBytes(int id) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			InputStream in = openResource(id);
			for (int b = in.read(); b >= 0; b = in.read())
				out.write(b);
			in.close();
		} catch (Exception e) {
		}
		return out.toByteArray();
	}

	// low is exclusive, high inclusive
	public static int binarySearch(int[] a, char key, int low, int high) {
		// The array must be ascending. Each step halves the range while keeping a match, if there
		// is one, inside it: for {32,33,65,126} and 'A' from -1 to 3, mid 1 moves low to 1, mid 2
		// moves high to 2, and index 2 is returned.
		while (high - low > 1) {
			int mid = (low + high) >> 1;
			if (a[mid] < key)
				low = mid;
			else
				high = mid;
		}
		// An empty range (high equal to low) or a miss gives -1.
		return high > low && a[high] == key ? high : -1;
	}

	/**
	 * Length of a NUL-terminated buffer: the index of the first zero char, or the whole length if
	 * there is none.
	 */
	public static int charCount(char[] t) {
		for (int i = 0; i < t.length; i++)
			if (t[i] == 0)
				return i;
		return t.length;
	}

	public static int randomRange(int a, int b) {
		// >>> 1 clears the sign bit, so the remainder is never negative; randomRange(0, 8) yields
		// 0 to 8 inclusive. b must be at least a.
		return a + (random.nextInt() >>> 1) % (b - a + 1);
	}

	public static void waitMillis(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	public static void changeScreen(int id) {
		screen = id;
		// Every screen change resets the list, option and help positions; only the menu, with 6
		// entries, and the level list, with one row per unlocked level, have a list size.
		listOffset = listSelected = optionIndex = helpScroll = 0;
		listSize = id == 2 ? MENU.length : id == 29 ? unlocked : 0;
	}

	public static void resize(int w, int h) {
		viewWidth = w;
		viewHeight = h;
		int fh = smallFont.height();
		// Rows that fit between the list top and a 20-pixel bottom margin: with h 110 and a
		// 6-pixel font, (110 - 20 - 12) / 10 = 7.
		visibleCount = (h - 20 - listTop()) / (fh + 4);
		// One x, y, width, height slot per visible row, filled by render.
		GameCanvas.rowBounds = new int[visibleCount][4];
		GameCanvas.menuTop = h - confirmSprite.height() - 4;
		GameCanvas.menuRight = w - 2;
		// Six columns in the width less 4: w 88 gives cellWidth 14, and boardX gives (88 - 84) / 2
		// = 2.
		cellWidth = (w - 4) / 6;
		cellHeight = (h - 20 - boardY()) / 5;
		helpRows = (h - 22) / (fh + 1);
		// The help text is wrapped again for each new width.
		helpLines.removeAllElements();
		try {
			String text = new String(loadBytes(5), "UTF-8");
			int start = 0, space = -1;
			// Break points are spaces and newlines, plus a newline past the end so that the last
			// line is flushed.
			for (int i = 0; i <= text.length(); i++) {
				char ch = i < text.length() ? text.charAt(i) : '\n';
				if (ch != ' ' && ch != '\n')
					continue;
				// When the text since start no longer fits in w - 4, the line ends at the previous
				// break; requiring space > start keeps a single over-long word on a line of its
				// own rather than emitting an empty line.
				if (space > start && smallFont.textWidth(text.substring(start, i).toCharArray()) > w - 4) {
					helpLines.addElement(text.substring(start, space));
					start = space + 1;
				}
				if (ch == '\n') {
					helpLines.addElement(text.substring(start, i));
					start = i + 1;
				}
				space = i;
			}
		} catch (Exception e) {
		}
	}

	private static int listTop() {
		return smallFont.height() + 6;
	}

	public static int boardX() {
		return (viewWidth - 6 * cellWidth) >> 1;
	}

	public static int boardY() {
		// The board starts below the status text and one and a half arrow-sprite heights.
		return 6 + smallFont.height() + arrowSprite.height() + (arrowSprite.height() >> 1);
	}

	public static int cellX(int i) {
		// Row-major: cell 7 is column 1, row 1, at (cellWidth, cellHeight) from the board origin.
		return i % 6 * cellWidth;
	}

	public static int cellY(int i) {
		return i / 6 * cellHeight;
	}

	public static void render(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, viewWidth, viewHeight);
		int fh = smallFont.height(), cx = viewWidth >> 1;
		switch (screen) {
		case 5:
			text(g, midlet.getAppProperty("MIDlet-Name"), cx, viewHeight >> 1, 1);
			break;
		case 2:
		case 29:
			text(g, screen == 2 ? "MENU" : "LEVELS", cx, 2, 1);
			// Rows stop at the list's end: with 20 entries, 7 visible and offset 14, 6 rows are
			// drawn. Touch bounds exist only once a frame has drawn them.
			GameCanvas.rowCount = Math.min(visibleCount, listSize - listOffset);
			for (int r = 0; r < GameCanvas.rowCount; r++) {
				int i = listOffset + r, y = listTop() + r * (fh + 4);
				set(GameCanvas.rowBounds[r], 0, 2, y, viewWidth - 4, fh + 3);
				fill(g, i == listSelected, 2, y, viewWidth - 4, fh + 3);
				text(g, screen == 2 ? MENU[i] : "LEVEL " + (i + 1), cx, y + 2, 1);
			}
			// The pager appears only when the list is longer than the screen.
			if (visibleCount < listSize)
				pager(g, GameCanvas.pageUpBounds, GameCanvas.pageDownBounds);
			break;
		case 49:
			// Labels are rebuilt every frame, so a toggle shows at once; bounds go into
			// optionBounds as corner pairs, four values per option at offset k * 4.
			String[] options = { "KEYS " + (numpadVisible ? "ON" : "OFF"), "VIBRA " + (vibrate ? "ON" : "OFF"), "RESET", "BACK" };
			for (int k = 0; k < 4; k++) {
				int y = listTop() + k * (fh + 4);
				set(GameCanvas.optionBounds, k * 4, 2, y, viewWidth - 2, y + fh + 3);
				fill(g, k == optionIndex, 2, y, viewWidth - 4, fh + 3);
				text(g, options[k], cx, y + 2, 1);
			}
			draw(g, backSprite, GameCanvas.menuRight - backSprite.width(), GameCanvas.menuTop);
			break;
		case 20:
			for (int i = helpScroll; i < helpLines.size() && i < helpScroll + helpRows; i++)
				text(g, (String) helpLines.elementAt(i), 2, 2 + (i - helpScroll) * (fh + 1), 0);
			pager(g, GameCanvas.scrollUpBounds, GameCanvas.scrollDownBounds);
			break;
		case 37:
			// The hint screen says whether the cursor cell is a trap and records the rectangles of
			// its confirm and back buttons.
			LevelSettings c = cells[cursorIndex];
			int x = (viewWidth >> 2) - 5, y = viewHeight >> 1;
			text(g, c.type == 6 ? "TRAP" : "SAFE " + c.score, cx, viewHeight >> 2, 1);
			draw(g, confirmSprite, x, y);
			set(GameCanvas.hintBounds, 0, x, y, x + confirmSprite.width(), y + confirmSprite.height());
			x += cx;
			draw(g, backSprite, x, y);
			set(GameCanvas.backBounds, 0, x, y, x + backSprite.width(), y + backSprite.height());
			break;
		case 28:
			renderBoard(g, fh, cx);
		}
	}

	private static void renderBoard(Graphics g, int fh, int cx) {
		int left = timeLeft(), tokens = 0;
		for (int i = 0; i < 30; i++)
			if (cells[i].state == 1)
				tokens++;
		// Seconds are rounded up: 1001 ms shows 2 and 1000 shows 1; '-' appears when no closed
		// timed cell remains.
		String time = left < 0 ? "-" : "" + (left + 999) / 1000;
		text(g, "L" + level + " " + score + " " + time, 2, 2, 0);
		draw(g, arrowSprite, mode == 1 ? viewWidth - arrowSprite.width() : 0, 4 + fh);
		if (mode == 1) {
			String[] info = { "LEVEL " + level, "SCORE " + score, "BEST " + best, "TOKENS " + tokens, "TIME " + time };
			for (int k = 0; k < 5; k++)
				text(g, info[k], 4, boardY() + k * (fh + 2), 0);
		} else {
			for (int i = 0; i < 30; i++) {
				LevelSettings c = cells[i];
				// An opened trap shows red; every other cell takes its state's colour, so state
				// must lie in 0 to 4.
				g.setColor(c.state == 4 && c.type == 6 ? 0xff0000 : CELL_COLORS[c.state]);
				g.fillRect(boardX() + cellX(i), boardY() + cellY(i), cellWidth - 1, cellHeight - 1);
			}
			g.setColor(0xffffff);
			g.drawRect(boardX() + cellX(cursorIndex), boardY() + cellY(cursorIndex), cellWidth - 1, cellHeight - 1);
			draw(g, confirmSprite, cx + (confirmSprite.width() >> 1), GameCanvas.menuTop);
			draw(g, backSprite, GameCanvas.menuRight - backSprite.width(), GameCanvas.menuTop);
		}
		// While the banner is up it covers the board, and its tap area is recorded.
		if (touchLayout != 0) {
			int y = (viewHeight >> 1) - 12;
			set(GameCanvas.actionBounds, 0, 4, y, viewWidth - 4, y + 24);
			fill(g, true, 4, y, viewWidth - 8, 24);
			text(g, won ? "CLEAR" : "FAILED", cx, y + 3, 1);
			draw(g, confirmSprite, cx - (confirmSprite.width() >> 1), y + 12);
		}
	}

	private static void pager(Graphics g, int[] up, int[] down) {
		int x = viewWidth >> 1, y = viewHeight - 16;
		set(up, 0, x - 16, y, x - 2, y + 12);
		set(down, 0, x + 2, y, x + 16, y + 12);
		fill(g, true, x - 16, y, 14, 12);
		fill(g, true, x + 2, y, 14, 12);
		text(g, "^", x - 9, y + 3, 1);
		text(g, "v", x + 9, y + 3, 1);
	}

	/**
	 * Writes four values at b[at] to b[at + 3]; callers store either x, y, width, height or two
	 * corner points.
	 */
	private static void set(int[] b, int at, int v0, int v1, int v2, int v3) {
		b[at] = v0;
		b[at + 1] = v1;
		b[at + 2] = v2;
		b[at + 3] = v3;
	}

	/**
	 * Only the highlighted case paints; otherwise the black background stays.
	 */
	private static void fill(Graphics g, boolean shown, int x, int y, int w, int h) {
		if (shown) {
			g.setColor(0x404080);
			g.fillRect(x, y, w, h);
		}
	}

	private static void text(Graphics g, String s, int x, int y, int anchor) {
		smallFont.drawText(g, s.toCharArray(), x, y, anchor);
	}

	private static void draw(Graphics g, GameEngine sprite, int x, int y) {
		sprite.drawGlyph(g, 0, 0, sprite.width(), sprite.height(), x, y);
	}

	public static void dispatchKey(int key, boolean pressed) {
		if (!pressed)
			return;
		if (key == leftKey)
			key = '5';
		if (key == rightKey)
			key = screen == 37 ? '6' : '*';
		// '*' returns to the menu from every screen except the title, the menu and the hint
		// screen.
		if (key == '*' && screen != 5 && screen != 2 && screen != 37) {
			changeScreen(2);
			return;
		}
		switch (screen) {
		case 5:
			if (key == '5')
				changeScreen(2);
			break;
		case 2:
		case 29:
			if (key == '2')
				listSelected = listOffset = Math.max(0, listOffset - visibleCount);
			if (key == '8' && listOffset + visibleCount < listSize)
				listSelected = listOffset += visibleCount;
			if (key != '5')
				break;
			// Row 0 starts a level only when no board exists; otherwise it reaches MENU_SCREENS[0]
			// and resumes the board. In the level list, row n starts level n + 1.
			if (screen == 29 || listSelected == 0 && cells == null)
				startLevel(screen == 29 ? listSelected + 1 : level);
			else if (listSelected < 4)
				changeScreen(MENU_SCREENS[listSelected]);
			else if (listSelected == 4)
				GameCanvas.openUrl(midlet, midlet.getAppProperty("MIDlet-Info-URL"));
			else
				exit();
			break;
		case 49:
			if (key != '5')
				break;
			// Index 2 is RESET: progress returns to level 1 with no score, and the board is
			// dropped so that PLAY deals a new one.
			if (optionIndex == 0)
				numpadVisible = !numpadVisible;
			else if (optionIndex == 1)
				vibrate = !vibrate;
			else if (optionIndex == 3)
				changeScreen(2);
			else {
				unlocked = level = 1;
				best = score = 0;
				cells = null;
				saveState();
			}
			break;
		case 20:
			if (key == '2' && helpScroll > 0)
				helpScroll--;
			if (key == '8' && helpScroll < helpLines.size() - helpRows)
				helpScroll++;
			break;
		case 37:
			LevelSettings c = cells[cursorIndex];
			// Confirming a trap flags it; confirming a non-trap cell that is not yet open opens it
			// and adds its score. Either key then returns to plain board mode and checks for a
			// win.
			if (key == '4' && c.type == 6)
				c.state = 2;
			else if (key == '4' && c.state != 4) {
				c.state = 4;
				score += c.score;
			}
			if (key == '4' || key == '6') {
				mode = 0;
				changeScreen(28);
				refreshBoard();
			}
			break;
		case 28:
			// With the banner up, only '5' acts: it starts the next level after a win and the same
			// level after a loss.
			if (touchLayout != 0) {
				if (key == '5')
					startLevel(won ? level + 1 : level);
				break;
			}
			if (key == '7' && !isBusy() && mode < 2)
				mode ^= 1;
			if (key == '9' && (mode == 0 || mode == 7))
				mode ^= 7;
			if (key == '5' && mode == 8)
				changeScreen(37);
			// '3', or '5' in flag mode, flags the cursor cell after the board is copied for undo.
			if (key == '5' && mode == 7 || key == '3') {
				beginAction(0);
				flagCell(cursorIndex);
				refreshBoard();
			}
			if (key == '1') {
				beginAction(0);
				useHint();
			}
			if (key == '#')
				for (int i = 0; i < 30; i++)
					cells[i].copyFrom(undo[i]);
		}
	}

	// A level's board comes from the level's number
	private static void startLevel(int n) {
		level = n;
		random = new Random(n);
		cells = new LevelSettings[30];
		undo = new LevelSettings[30];
		for (int i = 0; i < 30; i++) {
			LevelSettings c = cells[i] = new LevelSettings();
			// Types 0 to 8, each worth (type + 1) * 10: type 3 scores 40.
			c.type = randomRange(0, 8);
			c.score = (c.type + 1) * 10;
			c.initTimeout();
			(undo[i] = new LevelSettings()).copyFrom(c);
		}
		// Clears the banner, the mode and the cursor for the new board.
		touchLayout = mode = cursorIndex = 0;
		changeScreen(28);
	}

	public static void revealCell(int i) {
		LevelSettings c = cells[i];
		// A type 8 cell opens only on the reveal that brings its timeout to 0: with timeout 3, the
		// first two reveals leave it closed.
		if (c.type == 8 && --c.timeout > 0)
			return;
		// Type 5 becomes a hint token instead of opening.
		if (c.type == 5) {
			c.state = 1;
			return;
		}
		c.state = 4;
		// Opening a trap loses at once; every other type adds its score.
		if (c.type == 6) {
			won = false;
			touchLayout = 1;
		} else
			score += c.score;
	}

	public static void flagCell(int i) {
		LevelSettings c = cells[i];
		// The cycle is closed 0, flag 2, question 3, then closed again because (3 + 1) & 3 = 0;
		// tokens and open cells are left alone.
		if (c.state == 0)
			c.state = 2;
		else if (c.state == 2 || c.state == 3)
			c.state = (c.state + 1) & 3;
	}

	/**
	 * Spends the first token in index order, opening that cell and entering mode 8, in which '5'
	 * leads to the hint screen; with no token, nothing changes.
	 */
	public static void useHint() {
		for (int i = 0; i < 30; i++)
			if (cells[i].state == 1) {
				cells[i].state = 4;
				mode = 8;
				return;
			}
	}

	public static void refreshBoard() {
		if (touchLayout != 0)
			return;
		// Any closed cell whose type is not special keeps the level going.
		for (int i = 0; i < 30; i++)
			if (closed(cells[i]) && !LevelSettings.isSpecialType(cells[i].type))
				return;
		won = true;
		touchLayout = 1;
		// A win unlocks the next level at most once and saves progress.
		if (unlocked <= level)
			unlocked = level + 1;
		if (score > best)
			best = score;
		saveState();
	}

	private static boolean closed(LevelSettings c) {
		return c.state != 1 && c.state != 4;
	}

	private static boolean timed(LevelSettings c) {
		// Types 4 and 7 count down only while closed.
		return (c.type == 4 || c.type == 7) && closed(c);
	}

	private static int timeLeft() {
		// Returns the smallest remaining timeout among closed timed cells, or -1 if there is none.
		int least = -1;
		for (int i = 0; i < 30; i++)
			if (timed(cells[i]) && (least < 0 || cells[i].timeout < least))
				least = cells[i].timeout;
		return least;
	}

	public static void beginAction(int kind) {
		for (int i = 0; i < 30; i++)
			undo[i].copyFrom(cells[i]);
		// Three loop frames, about 150 ms, during which isBusy blocks the info toggle.
		busy = 3;
		if (vibrate)
			Display.getDisplay(midlet).vibrate(100);
	}

	public static boolean isBusy() {
		return busy > 0;
	}

	public static void repaintBoard() {
		// View coordinates are half the canvas pixels, so doubling them covers the whole canvas.
		canvas.repaint(0, 0, viewWidth << 1, viewHeight << 1);
	}

	public static void gameLoop() {
		long last = System.currentTimeMillis();
		while (!destroyed) {
			long now = System.currentTimeMillis();
			// hidden and paused time does not count
			if (!paused && screen == 28 && touchLayout == 0)
				for (int i = 0; i < 30; i++)
					if (timed(cells[i]) && (cells[i].timeout -= now - last) <= 0) {
						// Any timer at or below zero ends the level as a loss.
						won = false;
						touchLayout = 1;
					}
			last = now;
			if (busy > 0)
				busy--;
			repaintBoard();
			// Timers drop by the measured elapsed time, so a late frame still charges its full
			// interval.
			waitMillis(50);
		}
	}

	public static void setPaused(boolean b) {
		paused = b;
	}

	public static void resumeGame() {
		setPaused(false);
	}

	public static void saveState() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// The field order must match the reads in solitpuzdlx.xConst.
			out.writeInt(unlocked);
			out.writeInt(level);
			out.writeInt(score);
			out.writeInt(best);
			out.writeBoolean(numpadVisible);
			out.writeBoolean(vibrate);
			byte[] b = bytes.toByteArray();
			RecordStore rs = RecordStore.openRecordStore("state", true);
			// The single record is created on the first save and overwritten as record 1
			// afterwards.
			if (rs.getNumRecords() == 0)
				rs.addRecord(b, 0, b.length);
			else
				rs.setRecord(1, b, 0, b.length);
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	public static void dispatchAction(int action, Object[] args) {
		// Action 2 pauses; action 1 asks the platform to open args[0], ignoring any failure.
		if (action == 2)
			setPaused(true);
		else if (action == 1)
			try {
				midlet.platformRequest((String) args[0]);
			} catch (Exception e) {
			}
	}

	public static void handleCommand(Command c) {
		if (c.getCommandType() == Command.EXIT)
			exit();
	}

	private static void exit() {
		// State is saved before the loop is told to stop and the MIDlet ends.
		saveState();
		destroyed = true;
		midlet.notifyDestroyed();
	}
}
