/*
 * Shows a black splash screen and draws an image rebuilt at run time from the midlet's xBbt bytes.
 * The image is drawn only after screen-size checks whose thresholds and anchor come from digits of
 * keyString; a failed check or an exception calls notifyDestroyed. start2 starts a thread that
 * sleeps for a time parsed from encodedStrings[0] and then calls the midlet's xConst and xCont.
 * Both strings come from decodeString when the class loads.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Splash screen
public class SplashCanvas extends Canvas implements Runnable {

    private solitpuzdlx midlet;
    /**
     * Every character of keyString that is read must be a decimal digit, because digitValue parses
     * it with Integer.parseInt, which throws otherwise.
     */
    private String keyString = encodedStrings[1];
    private final static String[] encodedStrings = new String[]{
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
    };

    public SplashCanvas(solitpuzdlx midlet) {
        setFullScreenMode(true);
        this.midlet = midlet;
    }

    public void start2() {
        new Thread(this).start();
        Display.getDisplay(midlet).setCurrent(this);
    }

    protected void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        Image i;
        int x, y, w;
        // x and y are assigned inside the condition, so short-circuit evaluation computes each
        // only after the earlier tests pass. w is passed to drawImage as the anchor.
        if ((i = loadImage()) != null && (x = shiftByScale(getWidth())) > digitValue(keyString.charAt(digitValue(keyString.charAt(0)))) && (y = shiftByScale(getHeight())) > digitValue(keyString.charAt(digitValue(keyString.charAt(0)))) && (w = shiftByScale(digitValue(keyString.charAt(0)) * digitValue(keyString.charAt(1)))) == digitValue(keyString.charAt(digitValue(keyString.charAt(3))))) {
            g.drawImage(i, x, y, w);
        } else {
            exitApp();
        }
    }

    private int shiftByScale(int i) {
        // Shifting right by a digit divides by a power of two; for example, a digit of 1 halves
        // the value.
        return i >> digitValue(keyString.charAt(digitValue(keyString.charAt(digitValue(keyString.charAt(3))))));
    }

    private Image loadImage() {
        Image img = null;
        try {
            byte[] x = midlet.xBbt;
            byte[] y = new byte[x.length];
            for (int i = 0; i < y.length; i++) {
                // Each output byte is the complement of the input byte minus one digit, plus one
                // wherever the index modulo another digit equals a third. createImage then decodes
                // the result.
                byte val = (byte) (~x[i] - digitValue(keyString.charAt(1)));
                if ((i % digitValue(keyString.charAt(0))) == digitValue(keyString.charAt(2))) {
                    val += 1;
                }
                y[i] = val;
            }
            img = Image.createImage(y, 0, y.length);
        } catch (Exception x) {
            exitApp();
        }
        return img;
    }


    public int digitValue(char c) {
        return Integer.parseInt(String.valueOf(c));
    }

    private void exitApp() {
        midlet.notifyDestroyed();
    }

    public void run() {
        try {
            // Any failure here, including a non-numeric string, ends the app.
            long curMillis = Long.parseLong(encodedStrings[0]);
            Thread.sleep(curMillis);
            midlet.xConst();
            midlet.xCont();
        } catch (Exception z) {
            exitApp();
        }
    }

    private static char[] decodeChars(String xor) {
        char[] chars = xor.toCharArray();
        // Only a one-character input has its character XORed with 'G' before decodeString runs.
        if (chars.length < 2) {
            chars[0] = (char) (chars[0] ^ 'G');
        }
        return chars;
    }

    private static String decodeString(char[] chars) {
        char result[] = chars;
        // The array is changed in place. Each position is XORed with the key chosen by i % 5, so
        // positions 2 and 7 use the same key.
        for (int i = 0, len = chars.length; i < len; i++) {
            // XOR with a key that repeats every five characters
            int key;
            switch (i % 5) {
                case 0:
                    key = 120;
                    break;
                case 1:
                    key = 57;
                    break;
                case 2:
                    key = 26;
                    break;
                case 3:
                    key = 79;
                    break;
                default:
                    key = 71;
                    break;
            }
            result[i] = (char) (result[i] ^ key);
        }
        return new String(result);
    }
}
