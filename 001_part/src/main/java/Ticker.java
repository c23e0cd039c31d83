// a line of text that scrolls across the top strip
public final class Ticker {
    static String text;
    static int offset;
    static int textY;
    static int height;
    static boolean visible;

    static void show(String s) {
        text = s;
        offset = Engine.screenWidth << 6;
        visible = true;
    }

    static void update(short ms) {
    }
}
