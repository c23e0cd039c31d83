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

    final int getWidth(int index) {
        return cellWidth;
    }

    final int getHeight(int index) {
        return cellHeight;
    }

    // anchor: Graphics' HCENTER 1, RIGHT 8, VCENTER 2, BOTTOM 32; 0 is the top left
    final void draw(Graphics graphics, int x, int y, int anchor) {
        if ((anchor & 1) != 0) {
            x -= cellWidth >> 1;
        } else if ((anchor & 8) != 0) {
            x -= cellWidth;
        }
        if ((anchor & 2) != 0) {
            y -= cellHeight >> 1;
        } else if ((anchor & 32) != 0) {
            y -= cellHeight;
        }
        GameLoopCanvas.drawClippedImage(image, cellX, cellY, cellWidth, cellHeight, graphics, x, y);
    }
}
