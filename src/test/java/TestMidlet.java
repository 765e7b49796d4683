import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

// The game behind the splash: starts it as the splash would once it is done
public class TestMidlet extends solitpuzdlx {
	static TestMidlet midlet;

	public void startApp() {
		midlet = this;
		xConst();
		xCont();
	}

	static GameCanvas start() throws Exception {
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--propertiesjad", "src/test/test.jad", "TestMidlet" });
		for (int i = 0; i < 100 && !(Display.getDisplay(midlet).getCurrent() instanceof GameCanvas); i++)
			Thread.sleep(50);
		return (GameCanvas) Display.getDisplay(midlet).getCurrent();
	}
}
