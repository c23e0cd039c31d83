import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// a message over the race, wrapped with TextBlock; select dismisses it, and the next waiting message follows
public final class MessageBox {
    static boolean visible;
    static short boxHeight;
    private static int type;
    private static TextBlock block;
    private static int time;
    private static int height;
    // messages shown while one is up, in turn: type (Integer), then text
    private static Vector queue;

    // the tallest box: half the screen
    static void init() {
        boxHeight = (short) (Engine.screenHeight >> 1);
        block = new TextBlock();
        queue = new Vector();
        visible = false;
    }

    // types below 10 are tips, shown under the top strip; the others (results) in the middle
    static void show(int type, String text) {
        // While one message shows, later ones wait in arrival order, two queue elements each.
        if (visible) {
            queue.addElement(new Integer(type));
            queue.addElement(text);
            return;
        }
        MessageBox.type = type;
        Engine.canvas.setFont(Engine.getFont((byte) 0));
        // The text wraps 16 px narrower than the screen, leaving room for the box edge and the x 8
        // text start.
        block.wrap(text, Engine.screenWidth - 16, (byte) -1);
        // For example, 3 lines of 12 px give 46. Taller text is cut at boxHeight by the clip in
        // paint.
        height = Math.min(block.getLineCount() * block.getHeight() + 10, boxHeight);
        time = 0;
        visible = true;
    }

    static void update(int ms) {
        time += ms;
    }

    // select (FIRE or the left soft key) dismisses, once the box has been up 300 ms
    static void handleInput() {
        Engine canvas = Engine.canvas;
        if (time >= 300 && (canvas.isKeyJustPressed((byte) 8) || canvas.isKeyJustPressed((byte) 27))) {
            next();
        }
    }

    // the message is dismissed: the next waiting one shows
    static void next() {
        visible = false;
        if (!queue.isEmpty()) {
            int nextType = ((Integer) queue.elementAt(0)).intValue();
            String text = (String) queue.elementAt(1);
            queue.removeElementAt(0);
            // The second removal at index 0 takes the text, which moved up when the type was
            // removed.
            queue.removeElementAt(0);
            // show resets time, so the 300 ms guard applies to each queued message.
            show(nextType, text);
        }
    }

    static void paint(Graphics graphics) {
        if (visible) {
            int y = type < 10 ? GameScreen.topFrameHeight + 4 : Engine.centerY - (height >> 1);
            paintBox(graphics, 3, y, Engine.screenWidth - 6, height);
            Engine.canvas.setFont(Engine.getFont((byte) 0));
            graphics.setColor(Engine.colorFor((byte) 0));
            graphics.setClip(3, y, Engine.screenWidth - 6, height);
            block.paint(graphics, 8, y + 5, 0);
            // The clip is reset to the full screen so later painting is not cut to the box.
            graphics.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
        }
    }

    // a dark translucent box with a white border
    static void paintBox(Graphics graphics, int x, int y, int width, int height) {
        Engine.fillShade(graphics, x, y, width, height, 0x000040, 200);
        graphics.setColor(0xFFFFFF);
        graphics.drawRect(x, y, width - 1, height - 1);
    }

    // while a message is up: a mark over the left soft key, which dismisses it
    static void paintKeys(Graphics graphics) {
        if (visible) {
            int y = Engine.screenHeight - (Engine.footerHeight >> 1);
            graphics.setColor(0xFFFFFF);
            graphics.fillTriangle(4, y - 4, 4, y + 4, 10, y);
        }
    }
}
