import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

// reads the race's resources, one file per id: /res/<id & 0x3FF>.bin
public final class ResourceLoader {
    static int[] sizes = new int[1024];

    static DataInputStream open(int id) {
        byte[] data = new byte[0];
        try {
            InputStream in = ResourceLoader.class.getResourceAsStream("/res/" + (id & 0x3FF) + ".bin");
            if (in != null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                }
                in.close();
                data = out.toByteArray();
            }
        } catch (Exception e) {
        }
        sizes[id & 0x3FF] = data.length;
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    static Glyph[] loadGlyphs(int id) {
        return new Glyph[0];
    }

    static SpriteSet loadSpriteSet(int id) {
        return null;
    }

    static void collectGarbage() {
        System.gc();
    }
}
