import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// the pause menu: resume or quit
public final class Menu {
    // the items' string ids: resume, quit
    private static final short RESUME = 8;
    /**
     * paint and handleInput need RESUME and QUIT to be consecutive ids.
     */
    private static final short QUIT = 9;

    static Image cache;
    static MenuList list;

    private static int rowHeight;

    static void load() {
        list = new MenuList();
    }

    static void open() {
        list.select(RESUME);
    }

    static void close() {
        cache = null;
    }

    static void layout() {
        Engine.canvas.setFont(0);
        // Must run before paint; rows are spaced by the font height plus 6 pixels.
        rowHeight = Engine.canvas.getFontHeight() + 6;
    }

    // mode 5: the pause menu, select on the left soft key and back on the right
    static void setMode(short mode) {
        Engine.setSoftkeys((short) 1, (short) 2);
    }

    // the items centred on y, the selected one highlighted
    static void paint(Graphics graphics, int y) {
        Engine.canvas.setFont(0);
        for (short item = RESUME; item <= QUIT; item++) {
            graphics.setColor(Engine.colorFor((byte) (item == list.selected ? 3 : 0)));
            // RESUME is drawn one row above y and QUIT at y. Anchor 17 is HCENTER | TOP.
            Engine.canvas.drawString(graphics, Engine.canvas.getString(item), Engine.centerX, y + (item - RESUME) * rowHeight - rowHeight, 17);
        }
    }

    static void handleInput() {
        Engine canvas = Engine.canvas;
        // RESUME + QUIT - selected swaps them: 8 + 9 - 8 gives 9. Key 29 always resumes, while
        // keys 8 and 27 resume or quit depending on the selection.
        if (canvas.isKeyJustPressed((byte) 1) || canvas.isKeyJustPressed((byte) 6)) {
            // two items: up and down both move to the other one
            list.select((short) (RESUME + QUIT - list.selected));
        } else if (canvas.isKeyJustPressed((byte) 29) || (canvas.isKeyJustPressed((byte) 8) || canvas.isKeyJustPressed((byte) 27)) && list.selected == RESUME) {
            GameView.setPaused(false);
        } else if (canvas.isKeyJustPressed((byte) 8) || canvas.isKeyJustPressed((byte) 27)) {
            // quit the program through the canvas's lifecycle
            canvas.changeState(3);
        }
    }

    static void update(int ms) {
        // nothing in the pause menu moves
    }
}
