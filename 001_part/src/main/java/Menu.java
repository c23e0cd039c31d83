import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// the pause menu: resume or quit
public final class Menu {
    static Image cache;
    static MenuList list;

    static void load() {
    }

    static void open() {
    }

    static void close() {
    }

    static void layout() {
    }

    static void setMode(short mode) {
    }

    static void paint(Graphics graphics, int y) {
    }

    static void handleInput() {
    }

    static void update(int ms) {
    }
}
