// a line of text that scrolls across the top strip
public final class Ticker {
    static String text;
    static int offset;
    static int textY;
    static int height;
    static boolean visible;
    private static int width;

    // starts the line at the right edge
    static void show(String s) {
        text = s;
        // The offset is in 1/64 pixel, so a 240-pixel screen starts it at 15360.
        offset = Engine.screenWidth << 6;
        visible = true;
        Engine.canvas.setFont(Engine.getFont((byte) 0));
        width = Engine.canvas.measureString(s);
    }

    // moves the line left by 6/64 pixel a ms; hides it once it has left the screen
    static void update(short ms) {
        // The ticker hides only when the whole text is left of the screen edge.
        if (visible && (offset -= 6 * ms) >> 6 < -width) {
            visible = false;
        }
    }
}
