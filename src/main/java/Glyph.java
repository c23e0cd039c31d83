import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// one cell of an image; in a font, one character
public final class Glyph {
    int metric;
    short codeHigh;
    short codeLow;
    short charCode;
    short extraCode;
    int advance;
    // the cell in the image
    Image image;
    short cellX;
    short cellY;
    short cellWidth;
    short cellHeight;

    /**
     * The index is ignored; the size is always this glyph's cell.
     */
    final int getWidth(int index) {
        return cellWidth;
    }

    final int getHeight(int index) {
        return cellHeight;
    }

    // moves a coordinate by the anchor's bits: the centre bit by half the size, the far bit by all of it
    static int align(int at, int size, int anchor, int centre, int far) {
        // Example: at 100 with size 20 gives 90 centred and 80 far-aligned; if both bits are set,
        // the centre bit wins.
        return (anchor & centre) != 0 ? at - (size >> 1) : (anchor & far) != 0 ? at - size : at;
    }

    // anchor: Graphics' HCENTER 1, RIGHT 8, VCENTER 2, BOTTOM 32; 0 is the top left
    final void draw(Graphics graphics, int x, int y, int anchor) {
        x = Glyph.align(x, cellWidth, anchor, 1, 8);
        y = Glyph.align(y, cellHeight, anchor, 2, 32);
        GameLoopCanvas.drawClippedImage(image, cellX, cellY, cellWidth, cellHeight, graphics, x, y);
    }
}
