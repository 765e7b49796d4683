/*
 * Connects the MIDlet life cycle to the static game in GameEngine. startApp shows the splash on
 * its first call and only resumes after that, while pauseApp and destroyApp save state. xConst
 * builds the canvas, font and sprites, reads JAD settings and the saved record, and shows the
 * title screen. xCont must follow it, because it displays the canvas xConst made and starts that
 * canvas's thread.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class solitpuzdlx extends MIDlet {

	// The splash image, hidden from a reader: its content is not part of the project
	public byte[] xBbt;
	private GameCanvas canvas;
	private boolean started;

	public void startApp() {
		// A later startApp follows a pause, so the game resumes instead of being built again.
		if (started) {
			GameEngine.suspended = false;
			GameEngine.resumeGame();
			return;
		}
		started = true;
		new SplashCanvas(this).start2();
	}

	public void pauseApp() {
		GameEngine.suspended = true;
		GameEngine.saveState();
		GameEngine.setPaused(true);
	}

	public void destroyApp(boolean unconditional) {
		GameEngine.saveState();
		GameEngine.destroyed = true;
	}

	// Called by the splash when it is done
	public void xConst() {
		canvas = new GameCanvas();
		GameEngine.midlet = this;
		GameEngine.canvas = canvas;
		GameEngine.smallFont = new BitmapFont(0, 1);
		GameEngine.arrowSprite = new GameEngine(GameEngine.loadBytes(2));
		GameEngine.backSprite = new GameEngine(GameEngine.loadBytes(3));
		GameEngine.confirmSprite = new GameEngine(GameEngine.loadBytes(4));
		String s = getAppProperty("Platform-Mode");
		if (s != null)
			GameEngine.platformMode = Integer.parseInt(s.trim());
		s = getAppProperty("Key-Remap");
		if (s != null) {
			// Key-Remap is a comma-separated list of integers: "35,51" has one comma, so two
			// entries, 35 and 51.
			int n = 1;
			for (int i = 0; i < s.length(); i++)
				if (s.charAt(i) == ',')
					n++;
			GameCanvas.keyRemap = new int[n];
			for (int i = 0, start = 0; i < n; i++) {
				int end = s.indexOf(',', start);
				if (end < 0)
					end = s.length();
				GameCanvas.keyRemap[i] = Integer.parseInt(s.substring(start, end).trim());
				start = end + 1;
			}
		}
		try {
			RecordStore rs = RecordStore.openRecordStore("state", true);
			if (rs.getNumRecords() > 0) {
				// Fields are read in the order that saveState writes them.
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
				GameEngine.unlocked = in.readInt();
				GameEngine.level = in.readInt();
				GameEngine.score = in.readInt();
				GameEngine.best = in.readInt();
				GameEngine.numpadVisible = in.readBoolean();
				GameEngine.vibrate = in.readBoolean();
			}
			rs.closeRecordStore();
		} catch (Exception e) {
		}
		canvas.addCommand(new Command("Exit", Command.EXIT, 1));
		canvas.setCommandListener(canvas);
		// Layout uses the font and sprites loaded above, so it must come after them.
		GameEngine.resize(canvas.getWidth(), canvas.getHeight());
		GameEngine.changeScreen(5);
	}

	public void xCont() {
		Display.getDisplay(this).setCurrent(canvas);
		new Thread(canvas).start();
	}
}
