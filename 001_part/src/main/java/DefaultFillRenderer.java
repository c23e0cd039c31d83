import javax.microedition.lcdui.Graphics;

// fills with one ARGB row repeated down the rectangle
public final class DefaultFillRenderer implements FillRenderer {
    public final void fill(Graphics graphics, int x, int y, int width, int height, int argb) {
    }
}
