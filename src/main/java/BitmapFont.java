import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class BitmapFont {
    private GameEngine sheet;
    public int charHeight;
    public int baseline;
    public int letterSpacing;
    private int glyphCount;
    private int[] charCodes;
    private int[] charIndices;
    private short[] glyphX;
    private short[] glyphY;
    private byte[] glyphW;
    private byte[] glyphH;
    private byte[] glyphOffsetX;
    private byte[] glyphOffsetY;
    private byte[] glyphAdvance;
    private byte[] extraX;
    private byte[] extraAdvance;

    public BitmapFont(int idSheet, int idMetrics) {
        DataInputStream in = null;
        try {
            this.sheet = new GameEngine(GameEngine.loadBytes(idSheet));
            in = new DataInputStream(GameEngine.openResource(idMetrics));
            in.readUnsignedByte();
            in.readUnsignedByte();
            in.readUnsignedByte();
            in.readUnsignedByte();
            this.charHeight = in.readUnsignedByte();
            this.baseline = in.readUnsignedByte();
            this.letterSpacing = in.readByte();
            in.readByte();
            int count = in.readUnsignedShort();
            int extraCount = in.readUnsignedShort();
            this.glyphCount = count + extraCount;
            this.charCodes = new int[this.glyphCount];
            this.charIndices = new int[this.glyphCount];
            this.glyphX = new short[count];
            this.glyphY = new short[count];
            this.glyphW = new byte[count];
            this.glyphH = new byte[count];
            this.glyphOffsetX = new byte[count];
            this.glyphOffsetY = new byte[count];
            this.glyphAdvance = new byte[count];
            this.extraX = new byte[extraCount];
            this.extraAdvance = new byte[extraCount];
            char[] codes = in.readUTF().toCharArray();
            for (int i = 0; i < count; ++i) {
                this.glyphX[i] = in.readShort();
                this.glyphY[i] = in.readShort();
                this.glyphW[i] = in.readByte();
                this.glyphH[i] = in.readByte();
                this.glyphOffsetX[i] = in.readByte();
                this.glyphOffsetY[i] = in.readByte();
                this.glyphAdvance[i] = in.readByte();
                in.readByte();
            }
            char[] extraCodes = in.readUTF().toCharArray();
            for (int i = 0; i < extraCount; ++i) {
                this.extraX[i] = in.readByte();
                this.extraAdvance[i] = in.readByte();
            }
            // Merge both sorted code lists; positive indices are glyphs, negative ones are spacing-only entries
            int i = 0;
            int codeIndex = 0;
            int extraIndex = 0;
            while (i < this.glyphCount) {
                if (extraIndex != extraCount && (codeIndex >= count || codes[codeIndex] >= extraCodes[extraIndex])) {
                    this.charIndices[i] = -extraIndex - 1;
                    this.charCodes[i++] = extraCodes[extraIndex++];
                    continue;
                }
                this.charIndices[i] = codeIndex + 1;
                this.charCodes[i++] = codes[codeIndex++];
            }
        }
        catch (Exception e) {
        }
        finally {
            try {
                in.close();
            }
            catch (Exception e) {
            }
        }
    }

    public final int height() {
        return this.charHeight;
    }

    private int findGlyph(char ch) {
        int index;
        if ((index = GameEngine.binarySearch(this.charCodes, ch, -1, this.glyphCount - 1)) >= 0) return this.charIndices[index];
        return 0;
    }

    public final int charWidth(char ch) {
        if (ch == '\u0001') {
            return 0;
        }
        if (ch == '\u0002') {
            return 1;
        }
        int idx;
        if ((idx = this.findGlyph(ch)) > 0) {
            return this.glyphAdvance[idx - 1] + this.letterSpacing;
        }
        if (idx >= 0) return 0;
        return this.extraAdvance[-1 - idx];
    }

    private int textWidth(char[] text, int start, int length) {
        int w = 0;
        int end = start + length;
        int i = start;
        while (i < end) {
            w += this.charWidth(text[i]);
            ++i;
        }
        return w;
    }

    public final int textWidth(char[] text) {
        return this.textWidth(text, 0, GameEngine.charCount(text));
    }

    public final void drawText(Graphics g, char[] text, int x, int y, int anchor) {
        this.drawText(g, text, 0, GameEngine.charCount(text), x, y, anchor);
    }

    public final void drawText(Graphics g, char[] text, int start, int length, int x, int y, int anchor) {
        try {
            if ((anchor & 1) != 0) {
                x -= this.textWidth(text, start, length) / 2;
            }
            if ((anchor & 8) != 0) {
                x -= this.textWidth(text, start, length);
            }
            if ((anchor & 32) != 0) {
                y -= this.baseline;
            }
            int end = start + length;
            int i = start;
            while (i < end) {
                if (text[i] != '\u0001') {
                    if (text[i] == '\u0002') {
                        ++x;
                    } else {
                        int idx;
                        if ((idx = this.findGlyph(text[i])) > 0) {
                            --idx;
                            this.sheet.drawGlyph(g, this.glyphX[idx], this.glyphY[idx], this.glyphW[idx], this.glyphH[idx], x + this.glyphOffsetX[idx], y + this.glyphOffsetY[idx]);
                            x += this.glyphAdvance[idx] + this.letterSpacing;
                        } else if (idx < 0) {
                            x += this.extraAdvance[-1 - idx];
                        }
                    }
                }
                ++i;
            }
        }
        catch (Exception e) {
        }
    }
}
