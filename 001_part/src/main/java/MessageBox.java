import javax.microedition.lcdui.Graphics;

// a message over the race, wrapped with TextBlock; select dismisses it
public final class MessageBox {
    static boolean visible;
    static short boxHeight;

    static void init() {
    }

    static void show(int type, String text) {
    }

    static void update(int ms) {
    }

    static void handleInput() {
    }

    static void paint(Graphics graphics) {
    }

    static void paintBox(Graphics graphics, int x, int y, int width, int height) {
    }

    static void paintKeys(Graphics graphics) {
    }
}
