import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

// reads the race's resources, one file per id: /res/<id & 0x3FF>.bin
// Formats (DataInputStream, big-endian):
// glyphs (loadGlyphs): UTF image path ("/race/hud.png"), short count, then per glyph
//   short x, y, width, height (its cell in the image), short metric, short code, short advance.
//   Only fonts use metric, code and advance (others write 0): glyphs sorted by char, code is
//   the char minus the previous glyph's char (first glyph: its char), kept as codeHigh = code >> 8,
//   codeLow = code & 0xFF; metric of glyph 0 is the line height, of glyph 1 the baseline,
//   of glyph 2 the advance of a missing char, of glyph 3 255 (the font marker); the rest 0.
// sprite set (loadSpriteSet), drawn with the glyphs that setGlyphs gives it:
//   short frames, then per frame: short width, height; byte parts, per part short glyph, x, y
//   (offset from the frame's origin, the point given to draw); byte anchors, per anchor
//   short x0, y0, x1, y1 (getAnchor(i, out, 0) gives x0, y0; mode 1 gives x1, y1);
//   short animations, then per animation: byte loops (1 repeats, 0 plays once and holds its
//   last frame, Sprite.getState() 0), byte steps, per step short frame, short ms (at least 1).
//   A sequence (Sprite.setSequence) is a list of step numbers of the animation, played once.
public final class ResourceLoader {
    static int[] sizes = new int[1024];

    static DataInputStream open(int id) {
        // A missing or unreadable file gives an empty stream, so the loaders' first read fails and
        // they return empty results.
        byte[] data = new byte[0];
        try {
            // The mask folds ids into 0-1023, which are also the indexes of sizes.
            InputStream in = ResourceLoader.class.getResourceAsStream("/res/" + (id & 0x3FF) + ".bin");
            if (in != null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int count;
                // read returns -1 at the end of the stream, which ends the loop.
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                }
                in.close();
                data = out.toByteArray();
            }
        } catch (Exception e) {
        }
        // The byte count is recorded per id, and is 0 when the file is missing.
        sizes[id & 0x3FF] = data.length;
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    static Glyph[] loadGlyphs(int id) {
        DataInputStream in = open(id);
        try {
            Image image = Image.createImage(in.readUTF());
            Glyph[] glyphs = new Glyph[in.readShort()];
            for (int i = 0; i < glyphs.length; i++) {
                Glyph glyph = glyphs[i] = new Glyph();
                glyph.image = image;
                glyph.cellX = in.readShort();
                glyph.cellY = in.readShort();
                glyph.cellWidth = in.readShort();
                glyph.cellHeight = in.readShort();
                glyph.metric = in.readShort();
                short code = in.readShort();
                // Example: code 0x0141 gives codeHigh 1 and codeLow 0x41. A negative code keeps
                // its sign in codeHigh.
                glyph.codeHigh = (short) (code >> 8);
                glyph.codeLow = (short) (code & 0xFF);
                glyph.advance = in.readShort();
            }
            return glyphs;
        } catch (Exception e) {
            // Any failure, a missing image included, gives no glyphs at all rather than a partial
            // array.
            return new Glyph[0];
        }
    }

    static SpriteSet loadSpriteSet(int id) {
        DataInputStream in = open(id);
        SpriteSet set = new SpriteSet();
        try {
            Frame[] frames = set.frames = new Frame[in.readShort()];
            for (int i = 0; i < frames.length; i++) {
                Frame frame = frames[i] = new Frame();
                frame.set = set;
                frame.width = in.readShort();
                frame.height = in.readShort();
                // Each part is 3 shorts (glyph, x, y) and each anchor is 4, so the counts are
                // multiplied.
                frame.parts = readShorts(in, in.readUnsignedByte() * 3);
                frame.anchors = readShorts(in, in.readUnsignedByte() * 4);
            }
            int count = in.readShort();
            set.loops = new boolean[count];
            set.steps = new short[count][];
            for (int i = 0; i < count; i++) {
                set.loops[i] = in.readByte() != 0;
                // Each step is a (frame, ms) pair, so the array holds 2 shorts per step.
                set.steps[i] = readShorts(in, in.readUnsignedByte() * 2);
            }
        } catch (Exception e) {
        }
        return set;
    }

    private static short[] readShorts(DataInputStream in, int count) throws IOException {
        short[] values = new short[count];
        for (int i = 0; i < count; i++) {
            values[i] = in.readShort();
        }
        return values;
    }

    static void collectGarbage() {
        System.gc();
    }
}
