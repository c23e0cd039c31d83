import javax.microedition.lcdui.Graphics;

// fills a rectangle with a colour that may be translucent (ARGB)
public interface FillRenderer {
    /**
     * Coordinates are screen pixels. The top byte of argb is the alpha.
     */
    void fill(Graphics graphics, int x, int y, int width, int height, int argb);
}
