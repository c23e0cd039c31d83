import javax.microedition.lcdui.Graphics;

// a text pop-up shown for a time
public final class Panel {
    public Panel(byte style, int marginX, int marginY, int width, int height, int duration) {
    }

    final void update(int ms) {
    }

    final void paint(Graphics graphics) {
    }

    final void showText(String text, int x, int y, int offsetX, int offsetY, byte style, int anchor, int duration, boolean replace) {
    }
}
