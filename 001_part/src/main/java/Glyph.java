import javax.microedition.lcdui.Graphics;

// one cell of an image; in a font, one character
public final class Glyph {
    int metric;
    short codeHigh;
    short codeLow;
    short charCode;
    short extraCode;
    int advance;

    final int getWidth(int index) {
        return 0;
    }

    final int getHeight(int index) {
        return 0;
    }

    final void draw(Graphics graphics, int x, int y, int anchor) {
    }
}
