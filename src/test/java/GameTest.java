/*
 * JUnit tests run the game once inside a headless emulator, then drive it through canvas taps and
 * direct state changes, checking screens, board rules, layout helpers and saved state. The helpers
 * turn the touch rectangles recorded by the last render into taps, so each tap waits for a frame
 * before the next tap reads them. play deals a fresh level and rewrites every cell to one type,
 * which makes the rules predictable. The tests share static game state and run in name order, so
 * each test sets up what it needs.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

// One game behind the splash for all tests; each test taps the canvas at view (half-size) coordinates
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
	static GameCanvas canvas;
	static int startScreen;

	@BeforeClass
	public static void start() throws Exception {
		canvas = TestMidlet.start();
		startScreen = GameEngine.screen;
	}

	static void tap(int x, int y) throws Exception {
		// A view point maps to twice its coordinates on the canvas; a press and a release make one
		// tap.
		canvas.pointerPressed(x * 2, y * 2);
		canvas.pointerReleased(x * 2, y * 2);
		Thread.sleep(120); // a frame draws the new screen and its touch bounds
	}

	static void tapIn(int[] b) throws Exception {
		tap((b[0] + b[2]) / 2, (b[1] + b[3]) / 2);
	}

	static void tapRow(int row) throws Exception {
		int[] b = GameCanvas.rowBounds[row];
		// rowBounds holds x, y, width and height, so the centre is the corner plus half the size,
		// whereas tapIn averages corner pairs.
		tap(b[0] + b[2] / 2, b[1] + b[3] / 2);
	}

	static void tapOption(int k) throws Exception {
		// x 44 lies within the span of every option row.
		tap(44, (GameCanvas.optionBounds[k * 4 + 1] + GameCanvas.optionBounds[k * 4 + 3]) / 2);
	}

	static void tapCell(int i) throws Exception {
		tap(GameEngine.boardX() + GameEngine.cellX(i) + 3, GameEngine.boardY() + GameEngine.cellY(i) + 3);
	}

	static void show(int screen) throws Exception {
		GameEngine.changeScreen(screen);
		Thread.sleep(120);
	}

	// PLAY from the menu, then every cell of one type
	static LevelSettings[] play(int type) throws Exception {
		// Without a board, menu row 0 starts a new level instead of resuming.
		GameEngine.cells = null;
		GameEngine.numpadVisible = false;
		show(2);
		tapRow(0);
		assertEquals(28, GameEngine.screen);
		for (int i = 0; i < 30; i++) {
			LevelSettings c = GameEngine.cells[i];
			c.type = type;
			c.score = (type + 1) * 10;
			c.initTimeout();
		}
		return GameEngine.cells;
	}

	static int[] saved() throws Exception {
		RecordStore rs = RecordStore.openRecordStore("state", false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
		rs.closeRecordStore();
		// The first four ints of the record are unlocked, level, score and best, so index 2 is the
		// score.
		return new int[] { in.readInt(), in.readInt(), in.readInt(), in.readInt() };
	}

	@Test
	public void startShowsTheTitleOnTheCanvas() {
		assertNotNull(canvas);
		assertEquals(5, startScreen);
	}

	@Test
	public void fontMeasuresWithItsMetrics() {
		BitmapFont font = new BitmapFont(0, 1);
		assertEquals(6, font.height());
		assertEquals(3 * (4 + 1) + 3, font.textWidth("AB C".toCharArray()));
	}

	@Test
	public void fontBinarySearch() {
		int[] codes = { 32, 33, 65, 126 };
		assertEquals(0, GameEngine.binarySearch(codes, ' ', -1, 3));
		assertEquals(2, GameEngine.binarySearch(codes, 'A', -1, 3));
		// 31 narrows high down to 0 and 127 narrows low up to 2; neither lands on a match.
		assertEquals(-1, GameEngine.binarySearch(codes, (char) 31, -1, 3));
		assertEquals(-1, GameEngine.binarySearch(codes, (char) 127, -1, 3));
	}

	@Test
	public void screenTitleTapOpensMenu() throws Exception {
		show(5);
		tap(44, 50);
		assertEquals(2, GameEngine.screen);
	}

	@Test
	public void screenMenuRowSelectsThenOpens() throws Exception {
		show(2);
		// The first tap on a row only selects it, and the second opens SETTINGS.
		tapRow(2);
		assertEquals(2, GameEngine.listSelected);
		assertEquals(2, GameEngine.screen);
		tapRow(2);
		assertEquals(49, GameEngine.screen);
	}

	@Test
	public void screenLevelListPages() throws Exception {
		// Twenty unlocked levels are more than fit on the screen, so the pager is drawn.
		GameEngine.unlocked = 20;
		show(29);
		tapIn(GameCanvas.pageDownBounds);
		assertEquals(GameEngine.visibleCount, GameEngine.listOffset);
		tapIn(GameCanvas.pageUpBounds);
		assertEquals(0, GameEngine.listOffset);
	}

	@Test
	public void screenSettingsOptionSelectsThenToggles() throws Exception {
		GameEngine.numpadVisible = false;
		show(49);
		// Tapping another option first moves the selection; only a tap on the selected option
		// toggles it.
		tapOption(1);
		assertEquals(1, GameEngine.optionIndex);
		tapOption(0);
		assertFalse(GameEngine.numpadVisible);
		tapOption(0);
		assertTrue(GameEngine.numpadVisible);
	}

	@Test
	public void screenSettingsBackButton() throws Exception {
		show(49);
		tap(GameCanvas.menuRight - 4, GameCanvas.menuTop + 3);
		assertEquals(2, GameEngine.screen);
	}

	@Test
	public void screenHelpScrollsAndStopsAtItsEnds() throws Exception {
		show(20);
		tapIn(GameCanvas.scrollUpBounds);
		assertEquals(0, GameEngine.helpScroll);
		// Forty taps reach the end, helpLines.size() minus helpRows, after which further taps
		// stop.
		for (int i = 0; i < 40; i++)
			tapIn(GameCanvas.scrollDownBounds);
		int end = GameEngine.helpScroll;
		assertTrue(end > 0);
		tapIn(GameCanvas.scrollDownBounds);
		assertEquals(end, GameEngine.helpScroll);
		tapIn(GameCanvas.scrollUpBounds);
		assertEquals(end - 1, GameEngine.helpScroll);
	}

	@Test
	public void screenBottomCornersAreSoftKeys() throws Exception {
		GameEngine.unlocked = 3;
		show(29);
		// The bottom-left corner acts as '5' on row 0 and starts level 1; on the help screen, the
		// bottom-right corner acts as '*' and returns to the menu.
		tap(4, GameEngine.viewHeight - 4);
		assertEquals(28, GameEngine.screen);
		assertEquals(1, GameEngine.level);
		show(20);
		tap(GameEngine.viewWidth - 4, GameEngine.viewHeight - 4);
		assertEquals(2, GameEngine.screen);
	}

	@Test
	public void boardTapOpensCellAndScores() throws Exception {
		LevelSettings[] cells = play(0);
		int score = GameEngine.score;
		tapCell(7);
		// A type 0 cell opens and is worth 10.
		assertEquals(4, cells[7].state);
		assertEquals(score + 10, GameEngine.score);
	}

	@Test
	public void boardTapOnFlagGivesQuestionMark() throws Exception {
		LevelSettings[] cells = play(0);
		cells[3].state = 2;
		tapCell(3);
		assertEquals(3, cells[3].state);
	}

	@Test
	public void boardConfirmButtonFlagMode() throws Exception {
		LevelSettings[] cells = play(0);
		int confirm = GameEngine.confirmSprite.width();
		// The confirm button switches to flag mode 7, in which a cell tap flags; a second press
		// returns to mode 0.
		tap(44 + confirm, GameCanvas.menuTop + 3);
		assertEquals(7, GameEngine.mode);
		tapCell(4);
		assertEquals(2, cells[4].state);
		tap(44 + confirm, GameCanvas.menuTop + 3);
		assertEquals(0, GameEngine.mode);
	}

	@Test
	public void boardHintPickAndItsButtons() throws Exception {
		LevelSettings[] cells = play(0);
		cells[0].type = 6;
		// Cells 1 and 2 are tokens: tapping one enters mode 8, and picking trap cell 0 shows the
		// hint screen, whose confirm flags it; back later leaves cell 5 closed.
		cells[1].state = cells[2].state = 1;
		tapCell(1);
		assertEquals(8, GameEngine.mode);
		tapCell(0);
		assertEquals(37, GameEngine.screen);
		tapIn(GameCanvas.hintBounds);
		assertEquals(2, cells[0].state);
		assertEquals(28, GameEngine.screen);
		tapCell(2);
		tapCell(5);
		tapIn(GameCanvas.backBounds);
		assertEquals(0, cells[5].state);
		assertEquals(0, GameEngine.mode);
	}

	@Test
	public void boardArrowTogglesInfoPanel() throws Exception {
		play(0);
		int y = 6 + GameEngine.smallFont.height();
		tap(2, y);
		assertEquals(1, GameEngine.mode);
		tap(GameEngine.viewWidth - 2, y);
		assertEquals(0, GameEngine.mode);
	}

	@Test
	public void boardUndoFromTheOnScreenKeys() throws Exception {
		LevelSettings[] cells = play(0);
		tapCell(10);
		GameEngine.numpadVisible = true;
		Image shot = Image.createImage(canvas.getWidth() * 2, canvas.getHeight() * 2);
		canvas.paint(shot.getGraphics());
		int[] px = new int[1];
		// A frame is drawn into a double-size image to check the overlay's pixel.
		shot.getRGB(px, 0, 1, 0, 15, 1, 1);
		assertEquals(0xFF00FF, px[0] & 0xFFFFFF); // the overlay's first key shows at the top
		tap(45, 15);
		assertEquals(0, cells[10].state);
	}

	@Test
	public void boardWinShowsBannerThenNextLevel() throws Exception {
		LevelSettings[] cells = play(0);
		// With every other cell open, opening cell 0 clears the board.
		for (int i = 1; i < 30; i++)
			cells[i].state = 4;
		int level = GameEngine.level;
		tapCell(0);
		assertEquals(1, GameEngine.touchLayout);
		assertTrue(GameEngine.unlocked > level);
		tapIn(GameCanvas.actionBounds);
		assertEquals(level + 1, GameEngine.level);
		assertEquals(0, GameEngine.touchLayout);
		show(29);
		assertEquals(GameEngine.unlocked, GameEngine.listSize);
	}

	@Test
	public void boardTrapOrTimerLoses() throws Exception {
		play(6);
		tapCell(0);
		assertEquals(1, GameEngine.touchLayout);
		assertFalse(GameEngine.won);
		LevelSettings[] cells = play(7);
		int level = GameEngine.level;
		// Every cell has type 7; cell 9 gets the earliest timeout, which the game loop runs out
		// within 400 ms, and after the loss the banner replays the same level.
		cells[9].timeout = 100;
		Thread.sleep(400);
		assertEquals(1, GameEngine.touchLayout);
		tapIn(GameCanvas.actionBounds);
		assertEquals(level, GameEngine.level);
	}

	@Test
	public void ruleType8NeedsItsTaps() throws Exception {
		LevelSettings[] cells = play(8);
		// A type 8 cell stays closed for one tap fewer than its timeout and opens on the last tap.
		for (int i = cells[0].timeout; i > 1; i--)
			tapCell(0);
		assertEquals(0, cells[0].state);
		tapCell(0);
		assertEquals(4, cells[0].state);
	}

	@Test
	public void ruleWinIgnoresClosedSpecialTypes() throws Exception {
		LevelSettings[] cells = play(0);
		for (int i = 3; i < 30; i++)
			cells[i].state = 4;
		// Closed cells 0 and 1 get types 5 and 6; the board is still unfinished until ordinary
		// cell 2 opens.
		cells[0].type = 5;
		cells[1].type = 6;
		cells[1].state = 2;
		GameEngine.refreshBoard();
		assertEquals(0, GameEngine.touchLayout);
		tapCell(2);
		assertEquals(1, GameEngine.touchLayout);
		assertTrue(GameEngine.won);
	}

	@Test
	public void lifeHideSavesAndPausesShowResumes() throws Exception {
		LevelSettings[] cells = play(4);
		GameEngine.score = 123;
		// Hiding is expected to save and to freeze the type 4 timers, and showing again to resume
		// the countdown.
		canvas.hideNotify();
		assertEquals(123, saved()[2]);
		Thread.sleep(100);
		int timeout = cells[0].timeout;
		Thread.sleep(300);
		assertEquals(timeout, cells[0].timeout);
		canvas.showNotify();
		Thread.sleep(300);
		assertTrue(cells[0].timeout < timeout);
	}

	@Test
	public void lifeNewStartFindsSavedState() throws Exception {
		GameEngine.unlocked = 7;
		GameEngine.level = 3;
		GameEngine.vibrate = GameEngine.numpadVisible = true;
		GameEngine.saveState();
		GameEngine.unlocked = GameEngine.level = 1;
		GameEngine.vibrate = GameEngine.numpadVisible = false;
		// TestMidlet.startApp runs xConst and xCont again, which reads the saved record and
		// creates a new canvas.
		TestMidlet.midlet.startApp();
		canvas = GameEngine.canvas;
		assertEquals(7, GameEngine.unlocked);
		assertEquals(3, GameEngine.level);
		assertTrue(GameEngine.vibrate && GameEngine.numpadVisible);
		assertEquals(5, GameEngine.screen);
		// Cleared so that later taps do not vibrate.
		GameEngine.vibrate = false;
	}

	@Test
	public void lifeMoreAsksToOpenInfoUrl() throws Exception {
		final Vector messages = new Vector();
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable t) {
				messages.addElement(title + text);
			}
		});
		show(2);
		// Row 4 is MORE: the first tap selects it, and the second asks the platform to open the
		// MIDlet-Info-URL from the test JAD, which the emulator reports as a message.
		tapRow(4);
		tapRow(4);
		Thread.sleep(300);
		assertTrue(messages.toString().indexOf("http://localhost/") >= 0);
	}

	@Test
	public void lifeLandscapeLeavesGameAndIgnoresTaps() throws Exception {
		play(0);
		// A landscape size drops the game back to the menu and ignores taps; the portrait size
		// restores a view half of 176 pixels wide.
		canvas.sizeChanged(220, 176);
		assertEquals(2, GameEngine.screen);
		Thread.sleep(120);
		tapRow(3);
		assertEquals(0, GameEngine.listSelected);
		canvas.sizeChanged(176, 220);
		assertEquals(88, GameEngine.viewWidth);
		Thread.sleep(120);
		tapRow(3);
		assertEquals(3, GameEngine.listSelected);
	}

	@Test
	public void lifeKeyRemapTurnsOneKeyIntoAnother() throws Exception {
		LevelSettings[] cells = play(0);
		GameEngine.numpadVisible = true;
		GameEngine.cursorIndex = 7;
		tap(75, 15); // the on-screen '1', remapped to '3': flag the cursor cell
		assertEquals(2, cells[7].state);
	}

	@Test
	public void zExitCommandSavesAndEnds() throws Exception { // runs last: it ends the MIDlet
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
		commands.setAccessible(true);
		listener.setAccessible(true);
		// getCommands and getCommandListener are not public in the emulator's Displayable, so
		// reflection reads the Exit command and the listener that xConst installed.
		Command exit = (Command) ((Vector) commands.invoke(canvas)).elementAt(0);
		assertEquals(Command.EXIT, exit.getCommandType());
		GameEngine.score = 77;
		((CommandListener) listener.invoke(canvas)).commandAction(exit, canvas);
		assertEquals(77, saved()[2]);
		assertTrue(GameEngine.destroyed);
		Thread.sleep(200);
		// Once the MIDlet has ended, the emulator no longer holds its context.
		assertNull(MIDletBridge.getMIDletContext(TestMidlet.midlet));
	}
}
