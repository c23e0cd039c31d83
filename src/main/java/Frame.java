import javax.microedition.lcdui.Graphics;

// glyphs placed at offsets, drawn as one picture
public final class Frame {
    short width;
    short height;
    SpriteSet set;
    // glyph, x, y per part; x0, y0, x1, y1 per anchor
    short[] parts;
    short[] anchors;

    final int getOffsetX(int index) {
        // parts holds three shorts per part, so part i starts at i * 3.
        return parts[index * 3 + 1];
    }

    final int getOffsetY(int index) {
        return parts[index * 3 + 2];
    }

    // mode 0 gives the anchor's first point, mode 1 its second
    final void getAnchor(int index, int[] out, int mode) {
        // Four shorts per anchor, e.g. index 2, mode 1 reads anchors 10 and 11.
        int at = (index << 2) + (mode << 1);
        out[0] = anchors[at];
        out[1] = anchors[at + 1];
    }

    // anchor as in Glyph.draw, on the frame's size; 0 puts the frame's origin at x, y
    final void draw(Graphics graphics, int x, int y, int anchor) {
        x = Glyph.align(x, width, anchor, 1, 8);
        y = Glyph.align(y, height, anchor, 2, 32);
        for (int i = 0; i < parts.length; i += 3) {
            // parts[i] indexes the glyphs of this frame's set.
            set.glyphs[parts[i]].draw(graphics, x + parts[i + 1], y + parts[i + 2], 0);
        }
    }
}
