import javax.microedition.lcdui.Graphics;

// glyphs placed at offsets, drawn as one picture
public final class Frame {
    short width;
    short height;

    final int getOffsetX(int index) {
        return 0;
    }

    final int getOffsetY(int index) {
        return 0;
    }

    final void getAnchor(int index, int[] out, int mode) {
    }

    final void draw(Graphics graphics, int x, int y, int anchor) {
    }
}
